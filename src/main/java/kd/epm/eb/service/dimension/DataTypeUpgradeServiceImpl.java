/*
 * Adds a RollBudget member under the DataType root for each data-type dimension that lacks one, in
 * models whose freporttype is '7'. It does this only when both T_EB_MODEL and
 * T_EB_STRUCTOFDATETYPE exist. queryParams reads the DataType and RollBudget rows of those models
 * and groups them by dimension. It builds one parameter array per dimension that has a root but no
 * RollBudget. batchInsertRollBudgetMember then batch-inserts the members and their name rows
 * inside one new transaction, which is rolled back on any exception.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

public class DataTypeUpgradeServiceImpl implements IUpgradeService {

    private static final DBRoute DB_EPM = DBRoute.of("epm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName
                                                                        )
    {
        UpgradeResult result = new UpgradeResult();
        try (final TXHandle tx = TX.requiresNew("DataTypeUpgrade")) {
            try {
                // When either table is missing, the step is still reported as successful and
                // nothing is written.
                if (tableExist("T_EB_MODEL") && tableExist("T_EB_STRUCTOFDATETYPE")) {
                    //兼容已有轮动数据
                    batchInsertRollBudgetMember();
                    result.setSuccess(Boolean.TRUE);
                } else {
                    result.setSuccess(true);
                    result.setLog("t_eb_model or t_eb_structofdatatype not exist.");
                }
            } catch (Exception ex) {
                result.setSuccess(Boolean.FALSE);
                result.setLog("RollBudget update error" + ex.getMessage());
                // Error info holds the whole stack trace as one bracketed, comma-separated string.
                result.setErrorInfo(Arrays.toString(ex.getStackTrace()));
                tx.markRollback();
            }
        }
        return result;
    }

    private void batchInsertRollBudgetMember() {
        // Number, status, level 2, seq 3, leaf flag and long number DataType!RollBudget are fixed
        // in the statement. The nine placeholders take id, master id, parent, creator, modifier,
        // both times, dimension and model, in that order.
        String sql = "insert into T_EB_STRUCTOFDATETYPE ( FID,FMASTERID,FPARENTID,FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FDIMENSIONID,FMODELID,FNUMBER,FSTATUS,FENABLE,FLEVEL,FISLEAF,FAGGOPRT,FSEQ,FMEMBERSOURCE,FLONGNUMBER)" +
                " values (?,?,?,?,?,?,?,?,?,'RollBudget','C','1',2,'1','1',3,'1','DataType!RollBudget')";

        // The name is loaded as localized text and then spliced into the SQL literal as the zh_CN
        // name.
        String name = ResManager.loadKDString("滚动预算", "DataTypeUpgradeServiceImpl_0", "epm-eb-mservice", new Object[0]);
        String sqlLanguage = "insert into T_EB_STRUCTOFDATETYPE_L (FPKID, FID, FLOCALEID, FNAME)" +
                " values (?,?,'zh_CN','"+ name +"')";

        List<List<Object[]>> lists = queryParams();
        // queryParams always returns two lists, members first and name rows second; each batch
        // runs only when it has rows.
        if (lists.size() == 2) {
            if (lists.get(0).size() > 0) {
                DB.executeBatch(DB_EPM, sql, lists.get(0));
            }
            if (lists.get(1).size() > 0) {
                DB.executeBatch(DB_EPM, sqlLanguage, lists.get(1));
            }
        }
    }

    private List<List<Object[]>> queryParams() {
        String sql = "select FID,FNUMBER,FDIMENSIONID,FMODELID,FCREATORID,FMODIFIERID ,FCREATETIME,FMODIFYTIME  from T_EB_STRUCTOFDATETYPE where" +
                " fmodelid in (select fid from t_eb_model where freporttype = '7') and fnumber in ('DataType','RollBudget')";
        DataSet dataSet = DB.queryDataSet("queryDataTypeMembers", DB_EPM,
                sql);

        // Groups rows as dimension id, then member number, then that row's column values.
        Map<String, Map<String, Map<String, Object>>> groupByDimensin = new HashMap<>(16);
        if (dataSet != null && !dataSet.isEmpty()) {
            String[] fields = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> properties = new HashMap<>(16);
                for (String field : fields) {
                    properties.put(field, row.get(field));
                }
                Map<String, Map<String, Object>> map = groupByDimensin
                        .computeIfAbsent(row.getString("fdimensionid"), k -> new HashMap<>(4));
                // computeIfAbsent keeps the first row seen for each number in a dimension.
                map.computeIfAbsent(row.getString("fnumber"), k -> properties);
            }
        }
        // A dimension with two entries has both DataType and RollBudget, so it is dropped. For
        // example, a dimension with {DataType} stays and gets one insert, one with {DataType,
        // RollBudget} is removed, and one with only {RollBudget} stays but is skipped below
        // because it has no root.
        groupByDimensin.entrySet().removeIf(e -> e.getValue().size() > 1);
        List<Object[]> members = new ArrayList<>(groupByDimensin.size());
        List<Object[]> membersLanguage = new ArrayList<>(groupByDimensin.size());
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : groupByDimensin.entrySet()) {
            Map<String, Map<String, Object>> value = entry.getValue();
            Map<String, Object> root = value.get("DataType");
            if (root != null) {
                Object[] param = new Object[9];
                // One generated id serves as both FID and FMASTERID of the new member and links
                // its name row.
                long id = DBServiceHelper.genGlobalLongId();
                param[0] = id;
                param[1] = id;
                // The new member's parent is the DataType root, and it copies the root's audit
                // fields, dimension and model.
                param[2] = root.get("FID");        //parent
                param[3] = root.get("FCREATORID"); //Creator
                param[4] = root.get("FMODIFIERID"); //Modifier
                param[5] = root.get("FCREATETIME"); //CreateTime
                param[6] = root.get("FMODIFYTIME"); //ModifyTime
                param[7] = root.get("FDIMENSIONID"); //Dimension
                param[8] = root.get("FMODELID"); //Model
                members.add(param);

                Object[] paramLanguage = new Object[2];
                // The name row gets its own string primary key and points at the new member
                // through FID.
                paramLanguage[0] = DBServiceHelper.genStringId();
                paramLanguage[1] = id;
                membersLanguage.add(paramLanguage);
            }
        }
        List<List<Object[]>> params = new ArrayList<>(2);
        params.add(members);
        params.add(membersLanguage);
        return params;
    }

    private boolean tableExist(String tableName) {
        return DB.exitsTable(DB_EPM, tableName);
    }

}
