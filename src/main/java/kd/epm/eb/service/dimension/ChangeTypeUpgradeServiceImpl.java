/*
 * Reattaches change-type members that have no view to their dimension's base view. For each
 * dimension numbered ChangeType, it looks up that model's view whose source is '1'. It then sets
 * that view id on every member of the dimension that still has fviewid 0, except the root member
 * ChangeType. Dimensions without such a view are skipped. Everything runs in one new transaction.
 * Any exception marks it for rollback and reports only the exception's toString.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.enums.dimensionEnums.ChangeTypeFormulaEnum;

/**
 * @Description 变动类型升级
 */
public class ChangeTypeUpgradeServiceImpl  implements IUpgradeService {


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName
                                                                        ) {
        UpgradeResult result = new UpgradeResult();

        // The named requiresNew transaction is separate from any caller's transaction.
        // markRollback in the catch undoes the updates already done for earlier dimensions.
        try (final TXHandle tx = TX.requiresNew("changetytpeUpgrade")) {
            try {
                // 查询变动类型维度
                List<DimensionEntity> dimension = getDimension();

                for (DimensionEntity dim : dimension) {
                    // 查询基础视图
                    long baseviewid = queryBaseViewId(dim.getModelid(), dim.getDimensionId());
                    // A result of 0 means the model has no base view for this dimension, so its
                    // members keep fviewid 0.
                    if (baseviewid == 0) {
                        continue;
                    }

                    // 更新原固定成员
                    updateMembers(baseviewid, dim.getModelid(), dim.dimensionId);
                }

                result.setSuccess(Boolean.TRUE);
            } catch (Exception ex) {
                tx.markRollback();
                result.setSuccess(Boolean.FALSE);
                result.setErrorInfo(ex.toString());
            }
        }
            return result;
    }

    /**
     * 查询出变动类型维度
     */
    private List<DimensionEntity> getDimension() {
        // Reads model and dimension ids together, so a model that has its own ChangeType dimension
        // is handled with its own base view.
        String sql = "select fid , fmodelid from t_eb_dimension where fnumber = 'ChangeType'";
        List<DimensionEntity> list = new ArrayList<>(16);
        DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("epm"), sql);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            list.add(new DimensionEntity(row.getLong("fmodelid"), row.getLong("fid")));
        }

        return list;
    }

    /**
     * The lookup is scoped by both model and dimension and returns the first hit only; with no row
     * it returns 0 and the caller skips the dimension.
     */
    private Long queryBaseViewId(long modelid, long dimid) {
        String sql = "select fid from t_eb_dimensionview where fmodelid = " + modelid +
                " and fdimensionid = " + dimid +
                " and fsource = '1' ";
        DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("epm"), sql);
        if (dataSet != null && dataSet.hasNext()) {
            return dataSet.next().getLong("fid");
        }
        return 0L;
    }

    private void updateMembers(long baseviewid, long modelid, long dimid) {
        // Only rows still at fviewid 0 are changed, and the root member ChangeType is excluded.
        // For example, with base view 500, every detached non-root member of that model and
        // dimension gets fviewid 500. A second run finds no rows with fviewid 0.
        String sql = "update t_eb_structofchangetype set fviewid = " + baseviewid     +
                " where  fmodelid = " + modelid +
                " and fdimensionid = " + dimid +
                " and fnumber != 'ChangeType' and fviewid = 0";
        DB.execute(DBRoute.of("epm"), sql);
    }

    private void updateFormual() {
        List<String> currentPeriod = ChangeTypeFormulaEnum.getFormulaData("CurrentPeriod");
        String sql = "update t_eb_structofchangetype set fformula = '" + currentPeriod.get(0) + "' , fformulaname = '" + currentPeriod.get(1)
                + "' where fnumber = 'CurrentPeriod' ";

        DB.execute(DBRoute.of("epm"), sql);

        List<String> EndingBalance = ChangeTypeFormulaEnum.getFormulaData("EndingBalance");
        String sql1 = "update t_eb_structofchangetype set fformula = '" + EndingBalance.get(0) + "' , fformulaname = '" + EndingBalance.get(1)
                + "' where fnumber = 'EndingBalance' ";

        DB.execute(DBRoute.of("epm"), sql1);
    }

    /**
     * Pairs a model id with its ChangeType dimension id, as read from t_eb_dimension.
     */
    static class DimensionEntity {
        private long modelid;
        private long dimensionId;


        public DimensionEntity(long modelid, long dimensionId) {
            this.modelid = modelid;
            this.dimensionId = dimensionId;
        }

        public long getModelid() {
            return modelid;
        }

        public void setModelid(long modelid) {
            this.modelid = modelid;
        }

        public long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(long dimensionId) {
            this.dimensionId = dimensionId;
        }
    }

}
