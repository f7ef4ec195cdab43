/*
 * Fills in the missing org view on report schemes. Rows in t_eb_rptscheme whose forgviewid is 0 or
 * null are read first. For each row, the model cache gives the entity dimension's view for the
 * scheme's business range, and every view found is written back in one batch update. A row whose
 * lookup throws or finds no view is left unchanged. The work runs inside a transaction that is
 * marked for rollback if an exception reaches beforeExecuteSqlWithResult.
 */
package kd.epm.eb.service.scheme;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.service.HandleErrorInfoHelper;

import org.apache.commons.collections4.CollectionUtils;

public class RptSchemeUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(RptSchemeUpgradeServiceImpl.class);

    private final DBRoute epmRoute = new DBRoute("epm");

    /**
     * Keyed by model id, so schemes that share a model load its helper once. It holds at most 50
     * helpers and drops one after 10 minutes without access.
     */
    private final LoadingCache<Long, IModelCacheHelper> modelLoadingCache = CacheBuilder.newBuilder()
            .maximumSize(50)
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build(new CacheLoader<Long, IModelCacheHelper>() {
                @Override
                public IModelCacheHelper load(Long modelId) {
                    return ModelCacheContext.getOrCreate(modelId);
                }
            });

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // db transaction
        try (TXHandle tx = TX.required("RptSchemeUpgradeServiceImpl")) {
            try {
                updateRptScheme();
                result.setSuccess(true);
            } catch (Exception e) {
                tx.markRollback();
                HandleErrorInfoHelper.handle(result, e);
            }
        }
        return result;
    }

    private void updateRptScheme() {
        // Each entry is {viewId, schemeId}, in the same order as the two placeholders of the
        // update statement.
        List<Object[]> paramList = new ArrayList<>(16);
        try (DataSet dataSet = DB.queryDataSet("getRptSchemeInfo", epmRoute,
                "select t.fid, t.fmodelid, t.fbizrangeid, t.forgviewid from t_eb_rptscheme t " +
                        "where t.forgviewid = 0 or t.forgviewid is null")) {
            for (Row row : dataSet) {
                try {
                    long id = row.getLong("fid");
                    long modelId = row.getLong("fmodelid");
                    long bizRangeId = row.getLong("fbizrangeid");
                    // getUnchecked wraps a failure of the loader in an unchecked exception, which
                    // the per-row catch below handles.
                    IModelCacheHelper modelCacheHelper = this.modelLoadingCache.getUnchecked(modelId);
                    Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizRangeId);
                    // A missing entity entry becomes 0, which fails the check below, so that
                    // scheme is not updated.
                    Long viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
                    if (viewId > 0L) {
                        Object[] oneRowVal = new Object[] {viewId, id};
                        paramList.add(oneRowVal);
                    }
                } catch (Exception e) {
                    // Only this row is skipped; the rows already collected are still written.
                    log.error(e.getMessage(), e);
                }
            }
        }
        // Skips the batch when no view was resolved, for example when no scheme lacked an org
        // view.
        if (CollectionUtils.isNotEmpty(paramList)) {
            String sql = "update t_eb_rptscheme set forgviewid = ? where fid = ?";
            DB.executeBatch(epmRoute, sql, paramList);
        }
    }
}
