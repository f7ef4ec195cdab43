/*
 * An upgrade step. Each dimension relation that has no rows in t_eb_dimensionrelation_e is split
 * into two entry rows, one per dimension with its view. A missing view is filled with the model's
 * view from t_eb_dimensionview whose fsource is '1'. The relation is marked with faffectrange '1',
 * and its member relation rows are rewritten so the two members sit in fdimension1 and
 * fdimension2. beforeExecuteSqlWithResult runs excute inside a new transaction. excute reads the
 * relations into parameter lists, fills the views, and then runs three batch statements.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 将视图放到分录上
 */
public class DimensionRelationServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(DimensionRelationServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The transaction is new. If excute throws, the batch inserts and updates are rolled back,
        // and the message and stack trace go into the result instead of being thrown.
        try(TXHandle tx = TX.requiresNew("DimensionRelationServiceImpl")) {
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    /**
     * 原来关系表上的两个维度及视图拆分存储到新增的分录表中（每个维度一行），
     * 视图为空且需要视图的维度，从视图表中取该维度的基础视图；
     * 同时更新关系方案和关系维度成员数据
     */
    private void excute() {
        // Relations that already have entry rows are not read again, so a second run does not
        // duplicate entries.
        String sql = "select fid,fmodelid,fdimension1,fdimensionview1,fdimension2,fdimensionview2 from t_eb_dimensionrelation"
            + " where fid not in (select fid from t_eb_dimensionrelation_e)";
        DataSet ds = DB.queryDataSet("DimensionRelationServiceImpl", BgBaseConstant.epm, sql);
        List<Object[]> paramList = new ArrayList<>(10);//分录数据
        List<Object[]> upList = new ArrayList<>(10);//更新的关系维度成员数据
        List<Object[]> schemeParamList = new ArrayList<>(10);//更新的关系数据
        List<String> schemeList = new ArrayList<>(10);//更新的关系数据
        Set<String> modelSet = new HashSet<>(16);//存储 模型id
        // The key has the form model_dimension, for example "100_7" for dimension 7 in model 100.
        // It matches the keys of viewMap built below, and the map itself is keyed by dimension id
        // alone.
        Map<Long, String> dimModelMap = new HashMap<>(16);//存储维度与 模型_维度 键的关联关系
        Map<Long, List<Dimension>> schemeDimMap = new HashMap<>(16);//存储需要的维度
        while (ds != null && ds.hasNext()) {
            try {
                Row row = ds.next();
                Long fmodelid = row.getLong("fmodelid");
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(fmodelid);
                Long fid = row.getLong("fid");
                //获取维度
                Long fdimension1 = row.getLong("fdimension1");
                Long fdimension2 = row.getLong("fdimension2");
                //判断维度是否存在 不存在跳过本次循环
                Dimension dimension1 = modelCache.getDimension(fdimension1);
                log.info("scheme=" + fid);
                // A skipped relation gets no entry rows and is not marked, so a later run reads it
                // again.
                if (dimension1 == null) {
                    log.info("fdimension1 is not exist:" + fdimension1);
                    continue;
                }
                Dimension dimension2 = modelCache.getDimension(fdimension2);
                if (dimension2 == null) {
                    log.info("fdimension2 is not exist:" + fdimension2);
                    continue;
                }
                dimModelMap.put(fdimension1, fmodelid + "_" + fdimension1);
                dimModelMap.put(fdimension2, fmodelid + "_" + fdimension2);
                Long fdimensionview1 = row.getLong("fdimensionview1");
                // A view counts as missing when it is null or 0. Only dimensions that need a view
                // add the model to modelSet, which is what triggers the view query. The entry row
                // is still added, with the empty view.
                if ((fdimensionview1 == null || fdimensionview1 == 0) && needView(dimension1)) {
                    modelSet.add(String.valueOf(fmodelid));//需要更新
                    log.info(fid + " fdimensionview1 is not exist:");
                }
                getDim(row, 1, paramList, fdimension1, fdimensionview1);
                Long fdimensionview2 = row.getLong("fdimensionview2");
                if ((fdimensionview2 == null || fdimensionview2 == 0) && needView(dimension2)) {
                    modelSet.add(String.valueOf(fmodelid));//需要更新
                    log.info(fid + " fdimensionview2 is not exist:");
                }
                getDim(row, 2, paramList, fdimension2, fdimensionview2);
                // This holds one parameter per row for the batch update that sets faffectrange.
                Object[] scheme = new Object[1];
                scheme[0] = fid;
                schemeParamList.add(scheme);
                schemeList.add(String.valueOf(fid));
                // The order dimension1, dimension2 is kept here because the member step reads
                // index 0 and index 1.
                schemeDimMap.put(fid, Arrays.asList(dimension1, dimension2));
            } catch (Exception e) {
                log.info("error dimension relation:" + e.getMessage());
            }
        }

        //判断视图是否需要更新
        if (!modelSet.isEmpty()) {
            // The IN list is built from Long model ids, so it holds only numbers.
            DataSet viewds = DB.queryDataSet("DimensionRelationServiceImpl", BgBaseConstant.epm,
                "select fid,fmodelid,fdimensionid from t_eb_dimensionview where fsource = '1' and fmodelid in ( "
                    + String.join(",", new ArrayList(modelSet)) + " )");
            Map<String, Long> viewMap = new HashMap<>(16);
            while (viewds != null && viewds.hasNext()) {
                Row next = viewds.next();
                Long fid = next.getLong("fid");
                Long fmodelid = next.getLong("fmodelid");
                Long fdimensionid = next.getLong("fdimensionid");
                // If several views with fsource '1' exist for the same model and dimension, the
                // last one read wins.
                viewMap.put(fmodelid + "_" + fdimensionid, fid);
            }
            //找出需要更新的数据进行更新
            for (Object[] objects : paramList) {
                //如果视图为空，则更新
                Long view = (Long) objects[4];
                // Only entries with a null or 0 view are filled. When no view is found for the
                // model_dimension key, the entry keeps its empty view.
                if (view == null || view == 0) {
                    Long dimension = (Long) objects[3];
                    // Worked example: an entry for dimension 7 gets "100_7" from dimModelMap, and
                    // viewMap maps that key to the view id written into objects[4].
                    Long baseview = viewMap.get(dimModelMap.get(dimension));
                    if (baseview != null) {
                        objects[4] = baseview;
                    }
                }
            }
        }

        //关联数据更新
        if (!schemeList.isEmpty()) {
            // The member rows of every relation processed above are fetched in one query, keyed by
            // frelationid.
            DataSet relationMembersDs = DB.queryDataSet("DimensionRelationServiceImpl", BgBaseConstant.epm,
                "select fid,frelationid,fcustomdimnumber1,fcustomdimnumber2,fcustomdim1,fcustomdim2,fentity,faccount,fyear,fperiod,fbudgetperiod,fversion,fcurrency,fdatatype,fchangetype,faudittrail,fmetric,finternalcompany,fscenario,fprocess from t_eb_dimmemberrelation where frelationid"
                    + " in ( " + String.join(",", schemeList) + " )");
            while (relationMembersDs != null && relationMembersDs.hasNext()) {
                Row next = relationMembersDs.next();
                Long frelationid = next.getLong("frelationid");
                // Each fid in schemeList was also put into schemeDimMap, so rows returned by this
                // IN query find their dimension pair.
                List<Dimension> dimensionList = schemeDimMap.get(frelationid);
                Dimension dimension1 = dimensionList.get(0);
                Dimension dimension2 = dimensionList.get(1);

                // A preset dimension numbered X is read from column fX, which must be one of the
                // selected columns. A non-preset dimension is read from fcustomdim1 or fcustomdim2
                // according to its position.
                String flied1;
                if (dimension1.isPreset()) {
                    flied1 = "f" + dimension1.getNumber();
                } else {
                    flied1 = "fcustomdim1";
                }
                String flied2;
                if (dimension2.isPreset()) {
                    flied2 = "f" + dimension2.getNumber();
                } else {
                    flied2 = "fcustomdim2";
                }
                Long member1;
                Long member2;
                String fcustomdimnumber2 = next.getString("fcustomdimnumber2");
                // When dimension1's number is stored as custom dimension number 2, the row holds
                // the members in reverse order, so the two columns are swapped.
                if (dimension1.getNumber().equals(fcustomdimnumber2)) {
                    member1 = next.getLong(flied2);
                    member2 = next.getLong(flied1);
                } else {
                    member1 = next.getLong(flied1);
                    member2 = next.getLong(flied2);
                }
                // A member row whose two members are both 0 is left unchanged.
                if (member1 == 0 && member2 == 0) {
                    continue;
                }
                Object[] dim = new Object[3];
                dim[0] = member1;
                dim[1] = member2;
                // The member row's own fid fills the WHERE parameter, which is the third
                // placeholder of upSql.
                dim[2] = next.getLong("fid");
                upList.add(dim);
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("INSERT INTO t_eb_dimensionrelation_e paramList = ");
            for (Object[] objects : paramList) {
                for (Object object : objects) {
                    stringBuilder.append(object).append(",");
                }
                stringBuilder.append(";");
            }
            log.info(stringBuilder.toString());
            //数据更新
            String insertSql = "INSERT INTO t_eb_dimensionrelation_e (fid,fentryid,fseq,fdimension,fdimview) values(?,?,?,?,?) ";
            if (!paramList.isEmpty()) {
                int[] ints = DB.executeBatch(BgBaseConstant.epm, insertSql, paramList);
                log.info("insert success:" + Arrays.toString(ints));
            }

            log.info("update t_eb_dimensionrelation upList = " + schemeList);
            String upSchemeSql = "update t_eb_dimensionrelation set faffectrange = '1' where fid = ?";
            if (!schemeList.isEmpty()) {
                int[] ints = DB.executeBatch(BgBaseConstant.epm, upSchemeSql, schemeParamList);
                log.info("update t_eb_dimensionrelation success:" + Arrays.toString(ints));
            }
            //更新成员数据
            log.info("update t_eb_dimmemberrelation upList = " + upList);
            // fdimension3 to fdimension6 are zeroed because a relation now carries only two
            // dimensions.
            String upSql =
                "update t_eb_dimmemberrelation set fdimension1 = ?, fdimension2 = ?,fdimension3 =0,fdimension4 =0,fdimension5 =0,fdimension6 =0  where fid = ?";
            if (!upList.isEmpty()) {
                int[] ints = DB.executeBatch(BgBaseConstant.epm, upSql, upList);
                log.info("update t_eb_dimmemberrelation success:" + Arrays.toString(ints));
            }
        }
    }

    /**
     * 根据维度看是否需要判断它的视图
     */
    private boolean needView(Dimension dimension) {
        // A dimension needs a view when it is the Entity system dimension or when it is not
        // preset.
        return SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) || !dimension.isPreset();
    }

    /**
     * Builds one entry row. index becomes fseq (1 or 2), and each row gets a freshly generated
     * global id as fentryid.
     */
    private void getDim(Row row, int index, List<Object[]> paramList, Long dim1, Long view) {
        Object[] dim = new Object[5];
        dim[0] = row.getLong("fid");
        dim[1] = GlobalIdUtil.genGlobalLongId();
        dim[2] = index;
        dim[3] = dim1;
        dim[4] = view;
        paramList.add(dim);
    }

}
