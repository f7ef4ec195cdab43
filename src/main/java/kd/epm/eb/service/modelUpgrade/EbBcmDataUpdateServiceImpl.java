/*
 * Runs once as a platform upgrade step that copies data for bcm models of report type 4 from the
 * bcm database into the epm tables listed in a bundled workbook. It then rewrites Java-serialized
 * payloads so they load into the local classes. The upgrade entry point reads the table mappings
 * and model ids, then runs three steps in one new transaction: plain table copy, template and
 * report copy with payload conversion, and in-place conversion of approval bill payloads.
 * TempObjectInputStream is shared by every deserializing path and maps source class names to local
 * ones. Progress is written through UpdateRecordHelper under millisecond keys.
 */
package kd.epm.eb.service.modelUpgrade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@SuppressWarnings("deprecation")
public class EbBcmDataUpdateServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(EbBcmDataUpdateServiceImpl.class);

    /**
     * Record key checked before running and written after a successful run, so the upgrade runs
     * once.
     */
    private static final String updateKey = "EbBcmDataUpdateServiceImpl";
    /**
     * Routes for the copy: rows are read through bcmRoute (source) and written through epmRoute
     * (target).
     */
    private DBRoute epmRoute = new DBRoute("epm");
    private DBRoute bcmRoute = new DBRoute("bcm");

    @Override @SuppressWarnings("all")
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        // When the upgrade is already recorded, this result is returned without any step being
        // run.
        UpgradeResult result = new UpgradeResult();
        if (!UpdateRecordHelper.isUpdated(updateKey)) {
            // Mappings and model ids are loaded before the transaction opens; a failure to read
            // the workbook throws out of this method instead of being reported in the result.
            List<EbModelMapping> tables = resolveTables();
            List<Long> ebModelIds = initModelIds();
            try(TXHandle tx = TX.requiresNew("EbBcmDataUpdateImpl")){
                try {
                    // Order matters: plain tables are copied first, then templates and reports
                    // whose serialized columns are rewritten after insert, then bill payloads
                    // already stored in epm are converted.
                    beginCopy(tables, ebModelIds);
                    dealTemplateAndReport(tables, ebModelIds);
                    updateBill();
                    result.setSuccess(true);
                    UpdateRecordHelper.addRecord(updateKey, null, null, true);
                } catch (Exception e) {
                    log.error(e);
                    // Any exception from the three steps rolls back everything done in this
                    // transaction and fills the result with the message and the stack trace, one
                    // frame per line.
                    tx.markRollback();
                    result.setSuccess(false);
                    StackTraceElement[] arr = e.getStackTrace();
                    StringBuilder sb = new StringBuilder();
                    for (StackTraceElement ele : arr) {
                        sb.append(ele.toString()).append("\r\n");
                    }
                    result.setLog(e.getMessage());
                    result.setErrorInfo(sb.toString());
                }
            }
        }
        return result;
    }

    /**
     * 初始化该平台已有的需要转移数据的模型 id
     * @return Ids List
     */
    private List<Long> initModelIds() {
        // An empty list, when t_bcm_model is absent or has no matching rows, makes both copy steps
        // return at once; updateBill still runs.
        List<Long> ebModelIds = new ArrayList<>(16);
        DBRoute bcmRoute = new DBRoute("bcm");
        if (DB.exitsTable(bcmRoute, "t_bcm_model")) {
            try (DataSet dataSet = DB.queryDataSet("initEbModelIds", bcmRoute,
                    "select fid from t_bcm_model where freporttype = '4'")) {
                for (Row row : dataSet) {
                    ebModelIds.add(row.getLong("fid"));
                }
            }
        }
        return ebModelIds;
    }

    /**
     * 所有要迁移的表
     * @return EbModelMapping
     */
    private List<EbModelMapping> resolveTables() {
        // Parses the first sheet as blocks separated by empty rows; each block becomes one
        // EbModelMapping.
        List<EbModelMapping> tables = new ArrayList<>(16);
        XSSFWorkbook xssfWorkbook = null;
        try {
            xssfWorkbook = new XSSFWorkbook(this.getClass().getResourceAsStream("/eb_migrate_tables.xlsx"));
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("获取xml文件失败", "EbBcmDataUpdateServiceImpl_0", "epm-eb-mservice", new Object[0]));
        }
        XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
        // The loop runs to lastRowNum + 1 inclusive, so it always ends on a missing row and the
        // last block is closed and added even when the sheet has no trailing blank row.
        int rowCount = xssfSheet.getLastRowNum() + 1;
        EbModelMapping table = null;
        boolean beginField = false;
        XSSFCell cellInfo;
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row <= rowCount; row++) {
            XSSFRow rowInfo = xssfSheet.getRow(row);
            if (rowInfo != null && rowInfo.getLastCellNum() > 0) {
                // First row of a block: column 0 is the target table, column 1 the source table,
                // and optional column 2 the model-id column used to filter rows.
                if (!beginField){
                    table = new EbModelMapping();
                    cellInfo = rowInfo.getCell(0);
                    table.setTargetTable(cellInfo.getStringCellValue().trim());
                    cellInfo = rowInfo.getCell(1);
                    table.setSourceTable(cellInfo.getStringCellValue().trim());
                    cellInfo = rowInfo.getCell(2);
                    if (cellInfo != null){
                        table.setPartField(cellInfo.getStringCellValue().trim());
                    }
                    beginField = true;
                    // Together with the loop increment this skips the row after the header row, so
                    // field rows start two rows below it.
                    row++;
                }else {
                    // Field rows add column 1 to a comma list. Example: fields fid and fname
                    // followed by a blank row give sourceFields "fid,fname"; with no field rows
                    // sourceFields is left unset.
                    cellInfo = rowInfo.getCell(1);
                    sb.append(cellInfo.getStringCellValue().trim());
                    sb.append(',');
                }
            }else if (table != null){
                if (sb.length() > 0){
                    sb.deleteCharAt(sb.length() -1);
                    table.setSourceFields(sb.toString());
                    sb.setLength(0);
                }
                beginField = false;
                tables.add(table);
                table = null;
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("allTable:");
        for (EbModelMapping t : tables) {
            stringBuilder.append(t.getTargetTable()).append("|");
        }
        // Logs the names of all parsed target tables under a millisecond key.
        UpdateRecordHelper.addRecord(String.valueOf(System.currentTimeMillis()), stringBuilder.toString(), null, true);
        return tables;
    }

    /**
     * 开始复制指定表的数据
     * @param tables 需要复制的表
     * @param ebModelIds 包含的模型id
     */
    private void beginCopy(List<EbModelMapping> tables, List<Long> ebModelIds) {
        // With no mappings or no model ids nothing is copied.
        if (tables.isEmpty() || ebModelIds.isEmpty()){
            return;
        }
        StringBuilder sql = new StringBuilder();
        List<Object[]> values = new ArrayList<>(16);
        // Builds the id filter once for all tables, e.g. ids 5 and 7 give " in (5,7," and the last
        // comma becomes ")" to give " in (5,7)".
        StringBuilder modelQfilterStr = new StringBuilder(" in (");
        for (int i = 0; i < ebModelIds.size(); i++) {
            modelQfilterStr.append(ebModelIds.get(i)).append(',');
        }
        modelQfilterStr.setCharAt(modelQfilterStr.length() - 1, ')');
        int j = 0;
        for (EbModelMapping table : tables) {
            //异常表数据特殊处理
            if (!table.getTargetTable().equals("T_EB_REPORT") && !table.getTargetTable().equals("T_EB_EBTEMPLATE")){
                // Source tables missing from bcm are skipped, and sql stays empty for the next
                // table.
                if (DB.exitsTable(bcmRoute, table.getSourceTable())){
                    sql.append("select ").append(table.getSourceFields()).append(" from ").append(table.getSourceTable());
                    if (table.getPartField() != null){
                        // Without a partition column every row of the source table is copied,
                        // whatever its model.
                        sql.append(" where ").append(table.getPartField()).append(modelQfilterStr);
                    }
                    // The same field list names both the select columns and the insert columns, so
                    // source and target tables must share these column names.
                    String[] fields = table.getSourceFields().split(",");
                    try (DataSet data = DB.queryDataSet("ebCopyBcmData", bcmRoute, sql.toString())) {
                        for (Row row : data) {
                            Object[] rowValue = new Object[fields.length];
                            for (int index = 0; index < fields.length; index++) {
                                rowValue[index] = row.get(fields[index]);
                            }
                            values.add(rowValue);
                        }
                    }
                    // Drops rule catalog rows whose ids already exist in epm before the insert.
                    reMoveRuleCataLog(values, table);
                    if (!values.isEmpty()) {
                        sql.setLength(0);
                        sql.append("insert into ").append(table.getTargetTable()).append('(').append(table.getSourceFields())
                                .append(')').append("values(");
                        for (int i = 0; i < fields.length; i++) {
                            sql.append('?').append(',');
                        }
                        sql.setCharAt(sql.length() - 1, ')');
                        DB.executeBatch(epmRoute, sql.toString(), values);
                        // j keeps record keys distinct when several tables finish within the same
                        // millisecond.
                        UpdateRecordHelper.addRecord(String.valueOf(System.currentTimeMillis() + j++), "table:" + table.getTargetTable() + " size:" + values.size(), null, true);
                        // values is shared across tables, so it is cleared after each insert; it
                        // is only non-empty here when rows remain to insert.
                        values.clear();
                    }
                    sql.setLength(0);
                }
            }
        }
    }

    /**
     * 处理模板和报表数据
     * @param allTables 所有要迁移的表
     * @param ebModelIds 包含的模型 id
     * @throws Exception Deserialze Exception
     */
    private void dealTemplateAndReport(List<EbModelMapping> allTables, List<Long> ebModelIds) throws Exception {
        // The mapping list is not checked here; a missing report or template mapping leaves its
        // variable null and dealTempOrReport skips it.
        if (ebModelIds.isEmpty()){
            return;
        }
        EbModelMapping reporTable = null;
        EbModelMapping tempTable = null;
        // If several mappings share a target name, the last one wins.
        for (EbModelMapping table : allTables) {
            if (table.getTargetTable().equals("T_EB_REPORT")){
                reporTable = table;
            }
            if (table.getTargetTable().equals("T_EB_EBTEMPLATE")){
                tempTable = table;
            }
        }
        StringBuilder modelQfilterStr = new StringBuilder("(");
        for (int i = 0; i < ebModelIds.size(); i++) {
            modelQfilterStr.append(ebModelIds.get(i)).append(',');
        }
        // Gives a filter such as "(5,7)", appended right after "fmodelid in".
        modelQfilterStr.setCharAt(modelQfilterStr.length() - 1, ')');
        // Reports are handled before templates; each uses a different source table and update
        // statement.
        dealTempOrReport(reporTable, modelQfilterStr.toString(), false);
        dealTempOrReport(tempTable, modelQfilterStr.toString(), true);
    }

    /**
     * 模板或报表数据的处理
     * @param table 模板或报表表名
     * @param modelQfStr 模型id
     * @param isTemp 是否是模板
     * @throws Exception Deserialze Exception
     */
    private void dealTempOrReport(EbModelMapping table, String modelQfStr, boolean isTemp) throws Exception {
        if (table == null){
            return;
        }
        // Collects the ids of all source rows whose fmodelid is among the models, then copies and
        // converts them in chunks of 100.
        List<Long> reportIds = new LinkedList<>();
        try(DataSet data = DB.queryDataSet("dealTempOrReport_getID", bcmRoute
                , "select fid from " + table.getSourceTable() + " where fmodelid in" + modelQfStr)){
            for (Row row : data) {
                reportIds.add(row.getLong("fid"));
            }
        }
        StringBuilder idStr = new StringBuilder();
        List<Object[]> values = new ArrayList<>(16);
        // The id list is appended per chunk; the insert statement is built once with one
        // placeholder per field.
        String sql = "select " + table.getSourceFields() + " from " + table.getSourceTable() + " where fid in ";
        String[] fields = table.getSourceFields().split(",");
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("insert into ").append(table.getTargetTable()).append('(').append(table.getSourceFields())
                .append(')').append("values(");
        for (int i = 0; i < fields.length; i++) {
            insertSql.append('?').append(',');
        }
        insertSql.setCharAt(insertSql.length() - 1, ')');
        int begin = 0, end = 0, size = reportIds.size();
        while (begin < size){
            // Chunk bounds for 250 ids: [0,100), [100,200), then end is capped at 250 for
            // [200,250), after which begin equals size and the loop ends.
            end += 100;
            if (end > size){
                end = size;
            }
            List<Long> ids = reportIds.subList(begin, end);
            if (ids.isEmpty()){
                break;
            }
            idStr.append(sql);
            idStr.append('(');
            for (int i = 0; i < ids.size(); i++) {
                idStr.append(ids.get(i)).append(',');
            }
            idStr.setCharAt(idStr.length() - 1, ')');
            try(DataSet data = DB.queryDataSet("dealTempOrReport_getStr", bcmRoute, idStr.toString())){
                for (Row row : data) {
                    Object[] rowValue = new Object[fields.length];
                    for (int index = 0; index < fields.length; index++) {
                        rowValue[index] = row.get(fields[index]);
                    }
                    values.add(rowValue);
                }
            }
            if (!values.isEmpty()) {
                DB.executeBatch(epmRoute, insertSql.toString(), values);
                values.clear();
            }
            // Runs after the insert because it updates the target rows just inserted for these
            // ids, reading the original payloads again from the source.
            updateTempStr(ids, isTemp);
            begin = end;
            idStr.setLength(0);
        }
    }

    /**
     * 删除重复规则目录
     * @param values insert sql data
     * @param table table info
     */
    private void reMoveRuleCataLog(List<Object[]> values, EbModelMapping table){
        String targetTable = table.getTargetTable();
        // Only the rule catalog table is filtered; every other table passes through unchanged.
        if (!values.isEmpty() && targetTable != null && targetTable.equals("T_EB_BIZRULECATALOG")){
            Set<Long> existIds = new HashSet<>(16);
            try(DataSet data = DB.queryDataSet("reMoveRuleCataLog", new DBRoute("epm"), "select fid from T_EB_BIZRULECATALOG")){
                for (Row row : data) {
                    existIds.add(row.getLong("fid"));
                }
            }
            if (existIds.isEmpty()){
                return;
            }
            // Compares the first column of each row with the Long ids already in epm, so the first
            // source field of this mapping must be its id.
            values.removeIf(value -> existIds.contains(value[0]));
        }
    }

    /**
     * init templates data
     * @param ids ids
     * @return templates info list
     */
    private List<Object[]> initTempSearializStr(List<Long> ids){
        // Each element is {fdata, frptdata, fid}, matching the placeholder order of the template
        // update in save2DB.
        List<Object[]> tempOrRptModels = new ArrayList<>(16);
        if (ids.isEmpty()){
            return tempOrRptModels;
        }
        if (DB.exitsTable(bcmRoute, "t_bcm_template")){
            StringBuilder sb = new StringBuilder("select fid,fdata,frptdata from t_bcm_template where fid in(");
            for (int i = 0; i < ids.size(); i++) {
                sb.append('?').append(',');
            }
            sb.setCharAt(sb.length() - 1, ')');
            // Ids are bound as parameters, one placeholder each; a missing t_bcm_template yields
            // an empty list and no update.
            try(DataSet dataSet = DB.queryDataSet("initTempSearializStr", bcmRoute, sb.toString(), ids.toArray())) {
                for (Row row : dataSet) {
                    tempOrRptModels.add(new Object[]{row.getString("fdata"), row.getString("frptdata"), row.getLong("fid")});
                }
            }
        }
        return tempOrRptModels;
    }

    /**
     * 初始化报表的序列化数据
     * @param id 报表id
     * @return data
     */
    private List<Object[]> initRptSearializStr(List<Long> id){
        // Each element is {fdata, fid}; two elements instead of three is how deSerialize tells
        // report rows from template rows.
        List<Object[]> tempOrRptModels = new ArrayList<>(16);
        if (id.isEmpty()){
            return tempOrRptModels;
        }
        if (DB.exitsTable(bcmRoute, "t_bcm_report")){
            StringBuilder sb = new StringBuilder("select fid,fdata from t_bcm_report where fid in(");
            for (int i = 0; i < id.size(); i++) {
                sb.append('?').append(',');
            }
            sb.setCharAt(sb.length() - 1, ')');
            try(DataSet dataSet = DB.queryDataSet("initRptSearializStr", bcmRoute, sb.toString(), id.toArray())) {
                for (Row row : dataSet) {
                    tempOrRptModels.add(new Object[]{row.getString("fdata"), row.getLong("fid")});
                }
            }
        }
        return tempOrRptModels;
    }

    /**
     * 反序列化
     * @param tempOrRptModels temp info
     * @throws Exception Deserialze Exception
     */
    private void deSerialize(List<Object[]> tempOrRptModels) throws Exception {
        // Converts each payload in place: the column is normally a JSON map whose "ma" entry is a
        // Base64 serialized SpreadManager, which is read with local classes and written back with
        // ObjectSerialUtil.
        SpreadManager spreadManager;
        for (Object[] dataModel : tempOrRptModels) {
            Map<String, String> values;
            boolean mainDone = false;
            try{
                values = SerializationUtils.fromJsonString((String) dataModel[0], Map.class);
                spreadManager = deSerialize(values.get("ma"));
                // A null result (missing or blank "ma") leaves the column as it was.
                if (spreadManager != null){
                    values.put("ma", ObjectSerialUtil.toByteSerialized(spreadManager));
                    dataModel[0] = SerializationUtils.toJsonString(values);
                }
                // Marks the first column as converted so the fallback below does not read it again
                // when the failure came from the second column.
                mainDone = true;
                // Only template rows have three elements, and their frptdata in the second slot is
                // converted the same way.
                if (dataModel.length > 2){
                    values = SerializationUtils.fromJsonString((String) dataModel[1], Map.class);
                    spreadManager = deSerialize(values.get("ma"));
                    if (spreadManager != null){
                        values.put("ma", ObjectSerialUtil.toByteSerialized(spreadManager));
                        dataModel[1] = SerializationUtils.toJsonString(values);
                    }
                }
            }catch (Exception e){
                log.error(e);
                spreadManager = mainDone ? null : deSerialize((String) dataModel[0]);
                if (spreadManager != null){
                    dataModel[0] = ObjectSerialUtil.toByteSerialized(spreadManager);
                }
                if (dataModel.length > 2){
                    spreadManager = deSerialize((String) dataModel[1]);
                    if (spreadManager != null){
                        dataModel[1] = ObjectSerialUtil.toByteSerialized(spreadManager);
                    }
                }
            }
        }
    }

    /**
     * 反序列化
     * @param dataString String base64
     * @return SpreadManager
     * @throws Exception Deserialze Exception
     */
    private SpreadManager deSerialize(String dataString) throws Exception {
        // Null or blank input returns null so callers keep the original value.
        if (dataString != null && !dataString.trim().equals("")) {
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(dataString));
            TempObjectInputStream objectInputStream = new TempObjectInputStream(arrayInputStream);
            // The stream must hold a SpreadManager at its top level, otherwise the cast throws.
            SpreadManager spreadManager = (SpreadManager) objectInputStream.readObject();
            return spreadManager;
        }
        return null;
    }

    /**
     * 更新临时字段及处理其中的序列化数据
     * @param ids 模板或者报表id
     * @param isTemp 是否是模板
     * @throws Exception Deserialze Exception
     */
    private void updateTempStr(List<Long> ids, boolean isTemp) throws Exception {
        if (isTemp){
            List<Object[]> tempOrRptModels = initTempSearializStr(ids);
            deSerialize(tempOrRptModels);
            save2DB(true, tempOrRptModels);
        }else {
            List<Object[]> tempOrRptModels = initRptSearializStr(ids);
            deSerialize(tempOrRptModels);
            save2DB(false, tempOrRptModels);
        }
    }

    /**
     * 入库
     * @param isTemplate 是否是模板
     * @param tempOrRptModels models
     */
    private void save2DB(boolean isTemplate, List<Object[]> tempOrRptModels){
        if (tempOrRptModels.isEmpty()){
            return;
        }
        if (isTemplate){
            DB.executeBatch(epmRoute, "update t_eb_ebtemplate set fdata = ?,frptdata = ? where fid = ?", tempOrRptModels);
        }else {
            DB.executeBatch(epmRoute, "update t_eb_report set fdata = ? where fid = ?", tempOrRptModels);
        }
    }

    /**
     * 临时反序列化类
     */
    static class TempObjectInputStream extends ObjectInputStream {

        public TempObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Renames classes from the two source package prefixes to the local eb packages before
         * loading, so streams written by the source classes resolve to local classes with the same
         * simple names.
         */
        @Override protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
            String name = desc.getName();
            if (name.contains("kd.fi.bcm.spread")){
                name = name.replaceAll("kd.fi.bcm.spread", "kd.epm.eb.ebSpread");
            }else if (name.contains("kd.fi.bcm.common")){
                name = name.replaceAll("kd.fi.bcm.common", "kd.epm.eb.common.ebcommon.common");
            }
            // Loads with Class.forName after the rename; names matching neither prefix load
            // unchanged.
            return Class.forName(name);
        }
    }

    /**
     * 查询单据的序列化数据
     * @return data
     */
    private List<Object[]> initBillInfoSearializStr(){
        // Each element is {FDIMENSIONJSON, fid}, matching the bill update's placeholder order.
        List<Object[]> searializStr = new ArrayList<>(16);
        if (DB.exitsTable(epmRoute, "t_eb_ebapprovebill")){
            try(DataSet dataSet = DB.queryDataSet("initBillInfoSearializStr", epmRoute
                    , "select fid,FDIMENSIONJSON from t_eb_ebapprovebill")){
                for (Row row : dataSet) {
                    Object[] values = new Object[2];
                    values[1] = row.getLong("fid");
                    values[0] = row.getString("FDIMENSIONJSON");
                    searializStr.add(values);
                }
            }
        }
        return searializStr;
    }

    /**
     * 查询单据分录的序列化数据
     * @return data
     */
    private List<Object[]> initBillEntitySearializStr(){
        // Each element is {FPageDimJson, ftaskprocessjson, FENTRYID}, matching the entry update's
        // placeholder order.
        List<Object[]> searializStr = new ArrayList<>(16);
        if (DB.exitsTable(epmRoute, "T_EB_ebApproveBillEntry")){
            try(DataSet dataSet = DB.queryDataSet("initBillEntitySearializStr", epmRoute,
                    "select FENTRYID,FPageDimJson,ftaskprocessjson from T_EB_ebApproveBillEntry")){
                for (Row row : dataSet) {
                    Object[] values = new Object[3];
                    values[2] = row.getLong("FENTRYID");
                    values[1] = row.getString("ftaskprocessjson");
                    values[0] = row.getString("FPageDimJson");
                    searializStr.add(values);
                }
            }
        }
        return searializStr;
    }

    /**
     * Converts column 0 of each row, and for entry rows also column 1, leaving the id column as it
     * is.
     */
    private void deSerialize(List<Object[]> searializStr, boolean isEntity) throws Exception {
        for (Object[] values : searializStr) {
            values[0] = deBillSerialize((String) values[0]);
            if (isEntity){
                values[1] = deBillSerialize((String) values[1]);
            }
        }
    }

    /**
     * Reads a Java-serialized Base64 object with the class renaming and re-encodes it with
     * SerializationUtils.serializeToBase64; null or blank input is returned unchanged.
     */
    private String deBillSerialize(String dataString) throws Exception {
        if (dataString != null && !dataString.trim().equals("")) {
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(dataString));
            TempObjectInputStream objectInputStream = new TempObjectInputStream(arrayInputStream);
            Object tempPojo = objectInputStream.readObject();
            dataString = SerializationUtils.serializeToBase64(tempPojo);
        }
        return dataString;
    }

    /**
     * Works on rows already in the epm bill tables, not on bcm data, so it runs even when no model
     * ids were found.
     */
    private void updateBill() throws Exception {
        List<Object[]> values = initBillInfoSearializStr();
        deSerialize(values, false);
        save2DB(values, false);
        UpdateRecordHelper.addRecord(String.valueOf(System.currentTimeMillis()), "bill:t_eb_ebapprovebill size:" + values.size(), null, true);
        values = initBillEntitySearializStr();
        deSerialize(values, true);
        save2DB(values, true);
        // Here the digit 1 is appended as text, so a millisecond value 123 gives key "1231",
        // keeping it apart from the header record's key.
        UpdateRecordHelper.addRecord(String.valueOf(System.currentTimeMillis()) + 1, "bill:T_EB_ebApproveBillEntry size:" + values.size(), null, true);
    }

    /**
     * Overload of save2DB told apart by parameter order; isEntity picks the entry table with two
     * payload columns or the header table with one.
     */
    private void save2DB(List<Object[]> values, boolean isEntity){
        if (values.isEmpty()){
            return;
        }
        if (isEntity){
            DB.executeBatch(epmRoute, "update T_EB_ebApproveBillEntry set FPageDimJson = ?,ftaskprocessjson = ? where FENTRYID = ?", values);
        }else {
            DB.executeBatch(epmRoute, "update t_eb_ebapprovebill set FDIMENSIONJSON = ? where fid = ?", values);
        }
    }
}
