/*
 * Runs a list of cube expressions in order over one OLAP connection inside one transaction, then
 * closes that connection. Callers obtain a connection (for example through `getOlapConnection`),
 * wrap it with `getIntance`, and call an `execute` overload. The overloads taking a model id
 * resolve the model cache first, and every overload ends in the list version. The connection is
 * closed in the `finally` block of that method, so each command's connection is closed by the
 * first `execute` call.
 */
package kd.epm.eb.business.expr.command;

import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * 表达式执行命令：在一个立方体连接上按顺序执行表达式（同一事务，失败全部回滚），执行完关闭连接
 */
public final class ScriptCommand {

    private static final Log log = LogFactory.getLog(ScriptCommand.class);

    private final OlapConnection connection;

    private ScriptCommand(OlapConnection connection) {
        this.connection = connection;
    }

    /** 在立方体连接上建立命令 */
    public static ScriptCommand getIntance(OlapConnection connection) {
        // Rejecting null here means `execute` can use the connection without checking it.
        if (connection == null) {
            throw new IllegalArgumentException("olap connection is null");
        }
        return new ScriptCommand(connection);
    }

    /** 打开立方体连接（EB 模型立方体编码为模型编码） */
    public static OlapConnection getOlapConnection(String cubeNumber) {
        return OlapServiceHelper.getOlapConnection(cubeNumber);
    }

    public void execute(Long modelId, IExpress expr) {
        execute(ModelCacheContext.getOrCreate(modelId), Collections.singletonList(expr));
    }

    public void execute(Long modelId, List<IExpress> exprs) {
        execute(ModelCacheContext.getOrCreate(modelId), exprs);
    }

    public void execute(IModelCacheHelper modelCache, IExpress expr) {
        execute(modelCache, Collections.singletonList(expr));
    }

    /** 按顺序执行表达式 */
    public void execute(IModelCacheHelper modelCache, List<IExpress> exprs) {
        // Any RuntimeException from an expression marks the transaction for rollback before it is
        // rethrown, so work done by earlier expressions in this call is rolled back with it.
        try (TXHandle tx = TX.required("ScriptCommand.execute")) {
            try {
                for (IExpress expr : exprs) {
                    // Null entries in the list are skipped without logging.
                    if (expr != null) {
                        log.info("ScriptCommand.execute " + connection.getCubeNumber() + ": " + expr);
                        expr.execute(modelCache, connection);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        } finally {
            // Runs on every path, including rollback and an empty list, so the caller must not
            // reuse the connection afterwards.
            connection.Close();
        }
    }
}
