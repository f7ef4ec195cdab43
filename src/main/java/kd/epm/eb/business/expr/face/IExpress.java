package kd.epm.eb.business.expr.face;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 立方体上的一个计算表达式（聚合、公式）：由 ScriptCommand 在一个立方体连接上执行，结果存回立方体
 */
public interface IExpress {

    /**
     * 在立方体上计算并保存结果
     *
     * @param modelCache 体系缓存（维度、成员树）
     * @param connection 立方体连接
     */
    void execute(IModelCacheHelper modelCache, OlapConnection connection);
}
