/*
 * Rebuilds the permission-control dimension value for each model of report type '4' or '7' that
 * has no t_eb_permcontroldim row holding anything other than a single space. The value is the
 * model's dimension numbers, minus a fixed excluded set, joined by '!'. afterExecuteSqlWithResult
 * runs executeUp in a transaction. executeUp reads models with getAllBgmdModel, skips those found
 * by getAllHasDataModel, reads dimensions with getDimNumbers and builds three batches. It then
 * clears the old rows of every model not skipped, inserts the new rows, and replaces each model's
 * member-quote rows keyed by 'eb_permcontroldim-<model id>'.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * @Description 同步业务模型的权限控制维度
 */
public class BgmPermControlDimUpServiceImpl implements IUpgradeService {
    public static final Log log = LogFactory.getLog(BgmPermControlDimUpServiceImpl.class);

    /**
     * getDimNumbers drops these system dimensions, so they never appear in a model's
     * permission-control value or get a quote row.
     */
    private static final List<String> NoPermDimNumbers = Arrays.asList(
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Process.getNumber()
    );

    /**
     * TX.required makes all deletes and inserts of executeUp commit or roll back together. Any
     * Throwable, not only Exception, marks the transaction for rollback, is appended to the log
     * and sets success to false, so the bulk delete is undone if a later insert fails.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.required()) {
            try {
                executeUp(result);
                result.setSuccess(true);
            } catch (Throwable ex) {
                // 回滚事务
                tx.markRollback();
                result.setLog(result.getLog() + ThrowableHelper.toString(ex));
                result.setSuccess(false);
            }
        }
        return result;
    }

    /**
     * Every model is read and every row built before the first write. The log records each batch
     * size, plus the SQL and first parameter row of each batch that runs.
     */
    public void executeUp(UpgradeResult result) {
        List<Object[]> list = new ArrayList<>(16);
        List<Object[]> delQuoteList = new ArrayList<>(16);
        List<Object[]> insQuoteList = new ArrayList<>(16);
        String permControlDimsSql = "insert into t_eb_permcontroldim(fid,fpermcontroldim,fmodelid) VALUES (?,?,?)";
        String delQuoteSql = "delete from t_eb_member_quote where fmodelnumber = ? and fquotenumber = ? ";
        String insertQuoteSql = "insert into t_eb_member_quote (" +
                "FID," +
                "FDIMENSIONNUMBER ," +
                "FMEMBERNUMBER ," +
                "FMODELNUMBER ," +
                "FCREATEDATE ," +
                "FCREATORID ," +
                "FQUOTENUMBER ," +
                "FRESOURCE " +
                ") values (?,?,?,?,?,?,?,?) ";
        List<SimpleModelObject> allBgmdModel = getAllBgmdModel();
        // Models in this set already carry a value: they are skipped here and also kept out of the
        // bulk delete below.
        Set<Long> allHasDataModel = getAllHasDataModel();
        for (SimpleModelObject model : allBgmdModel) {
            if(allHasDataModel.contains(model.getId())){
                continue;
            }
            List<String> dimNumbers = getDimNumbers(model.getId());
            // A model with no dimensions, or only excluded ones, gets no new row, and its quote
            // rows are left untouched.
            if(dimNumbers.size() ==0){
                continue;
            }
            Object[] permRow = new Object[3];
            permRow[0] = DBServiceHelper.genGlobalLongId();
            // Dimension numbers A, B and C, where B is in NoPermDimNumbers, give "A!C", in the
            // order the query returned them.
            permRow[1] = String.join("!",dimNumbers);
            permRow[2] = model.getId();
            list.add(permRow);

            Object[] delRow = new Object[2];
            delRow[0] = model.getNumber();
            // Model id 1001 gives the key 'eb_permcontroldim-1001', the same value each inserted
            // quote row carries. Deleting by it first keeps a rerun from doubling the rows.
            delRow[1] = "eb_permcontroldim-"+model.getId();
            delQuoteList.add(delRow);
            for(String dimNumber : dimNumbers){
                Object[] quoteRow = new Object[8];
                quoteRow[0] = DBServiceHelper.genGlobalLongId();
                // The dimension number fills both the dimension and member columns. The creator id
                // and the resource code are the same fixed values on every row.
                quoteRow[1] = dimNumber;
                quoteRow[2] = dimNumber;
                quoteRow[3] = model.getNumber();
                quoteRow[4] = TimeServiceHelper.now();
                quoteRow[5] = 13466739L;
                quoteRow[6] = "eb_permcontroldim-"+model.getId();
                quoteRow[7] = "22";
                insQuoteList.add(quoteRow);
            }
        }
        long start = System.currentTimeMillis();
        result.setLog(result.getLog()+";list"+list.size());
        result.setLog(result.getLog()+";delQuoteList"+delQuoteList.size());
        result.setLog(result.getLog()+";insQuoteList"+insQuoteList.size());
        // With no skipped models the whole table is cleared. Otherwise only the rows of models
        // outside the set go, so every model re-inserted below starts with no old row.
        if(allHasDataModel.size()>0){
            result.setLog(result.getLog()+";allHasDataModel"+allHasDataModel.size());
            DB.execute(BgBaseConstant.epm,
                    "DELETE FROM t_eb_permcontroldim where fmodelid not in (" + StringUtils.join(allHasDataModel, ",") + ")");
        } else {
            DB.execute(BgBaseConstant.epm, "DELETE FROM t_eb_permcontroldim");
        }
        if(list.size() > 0){
            result.setLog(result.getLog()+" list"+list.size());
            DB.executeBatch(BgBaseConstant.epm, permControlDimsSql, list);
            result.setLog(result.getLog()+";"+permControlDimsSql+ SerializationUtils.toJsonString(list.get(0)));
        }
        // These deletes must run before the quote inserts, since both use the same model number
        // and quote key.
        if(delQuoteList.size()>0){
            result.setLog(result.getLog()+";delQuoteList"+delQuoteList.size());
            DB.executeBatch(BgBaseConstant.epm, delQuoteSql, delQuoteList);
            result.setLog(result.getLog()+";"+delQuoteSql+SerializationUtils.toJsonString(delQuoteList.get(0)));
        }
        if(insQuoteList.size()>0){
            DB.executeBatch(BgBaseConstant.epm, insertQuoteSql, insQuoteList);
            result.setLog(result.getLog()+";"+insertQuoteSql+SerializationUtils.toJsonString(insQuoteList.get(0)));
        }
        long end = System.currentTimeMillis();
        log.info("BgmPermControlDimUpServiceImpl:"+(end-start)+"ms");
    }

    static class SimpleModelObject {
        private Long id;
        private String number;

        public SimpleModelObject(Long id, String number) {
            this.id = id;
            this.number = number;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    /**
     * Keeps each dimension of the model that is not in NoPermDimNumbers. Returns an empty list
     * when the model has no dimensions; the null check covers a missing DataSet.
     */
    private List<String> getDimNumbers(Long modelId) {
        List<String> list = new ArrayList<>(16);
        DataSet ds = DB.queryDataSet("BgmPermControlDimUpServiceImpl", BgBaseConstant.epm,
                "select fnumber from t_eb_dimension where fmodelid = " + modelId, null);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String dimNumber = row.getString("fnumber");
                if(!NoPermDimNumbers.contains(dimNumber)){
                    list.add(dimNumber);
                }
            }
        }
        return list;
    }

    /**
     * The shown number read here is what the quote rows store as the model number.
     */
    private List<SimpleModelObject> getAllBgmdModel() {
        List<SimpleModelObject> list = new ArrayList<>(16);
        DataSet ds = DB.queryDataSet("BgmPermControlDimUpServiceImpl", BgBaseConstant.epm,
                "select fid,fshownumber from t_eb_model where freporttype in ('4','7')", null);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                SimpleModelObject simpleModelObject = new SimpleModelObject(row.getLong("fid"),row.getString("fshownumber"));
                list.add(simpleModelObject);
            }
        }
        return list;
    }

    /**
     * Any of a model's rows holding a value other than a single space marks it as having data;
     * duplicate model ids collapse in the set.
     */
    private Set<Long> getAllHasDataModel() {
        Set<Long> hasDataModel = new HashSet<>(16);
        DataSet ds = DB.queryDataSet("getAllHasDataModel", BgBaseConstant.epm,
                "select fmodelid from t_eb_permcontroldim where fpermcontroldim != ' ' ", null);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                hasDataModel.add(row.getLong("fmodelid"));
            }
        }
        return hasDataModel;
    }
}
