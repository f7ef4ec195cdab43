/*
 * Creates the preset default execution-analysis scheme for each dataset reachable from the
 * budget-control business models of models with report type '7', then bulk-inserts them into
 * t_eb_execschemeentity. beforeExecuteSqlWithResult runs three phases in order.
 * getAllControlBizModels joins the control rows with their datasets, control dimensions and
 * still-valid control versions. getSchemeSaveInfos builds one insert row per dataset that does not
 * yet have a '<number>_default' scheme, serializing a SchemeDimension to Base64 as the member
 * JSON. batchSaveSchemes writes the rows. Dimensions, account dimensions and default members are
 * bulk-loaded once into maps passed down through getMemberJson, with single-model queries used
 * when a bulk map lacks the key.
 */
package kd.epm.eb.service.execAnalyse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 预算分析执行表默认方案升级脚本
 *
 */
public class AnalyseSchemePreSetServiceImpl implements IUpgradeService{
    private final static Log log = LogFactory.getLog(AnalyseSchemePreSetServiceImpl.class);
    /**
     * Column order of the insert statement. Each Object[] built in getSchemeSaveInfos must list
     * its 12 values in exactly this order: id, name, number, model id, the dataset id in the
     * fbizmodelid slot, type, status, desc, preset flag, member JSON, create date and modify date.
     */
    private final static List<String> fieldKeys = Arrays.asList("fid", "fname", "fnumber", "fmodelid", "fbizmodelid", "ftype", "fstatus", "fdesc",
                                                            "fispreset", "fmemberjson", "fcreatedate", "fmodifydate");

    /**
     * Runs before the upgrade's SQL file. Any exception from any phase is caught, logged and
     * returned as a failed result carrying the stack trace text instead of propagating, so a
     * failure while reading data stops before batchSaveSchemes is reached.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts unset and is marked successful only after all three phases complete.
        UpgradeResult result = new UpgradeResult();
        try {
            // The calls must run in this order: the models carry the datasets, control dimensions
            // and control versions that scheme building reads, and rows are saved only once every
            // scheme row has been built.
            List<ControlBizModel> controlBizModels = getAllControlBizModels();
            List<Object[]> schemeInfos = getSchemeSaveInfos(controlBizModels);
            batchSaveSchemes(schemeInfos);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
            log.error(e);
        }
        return result;
    }

    /**
     * Reads each control-dimension row of models with report type '7' into a ControlBizModel, then
     * fills it from three bulk lookups keyed by row id or business model id. Rows whose business
     * model has no dataset are dropped, so every returned model has a non-empty dataset list.
     * Control dimension ids and control versions are set only when some were found.
     */
    private List<ControlBizModel> getAllControlBizModels() {
        List<ControlBizModel> controlBizModels = new ArrayList<>(16);
        // Holds every queried row before filtering; only rows that have datasets are copied into
        // controlBizModels.
        List<ControlBizModel> controlBizModels_tmp = new ArrayList<>(16);
        // 查询所有业务模型
        String controlSql = "select fid, fmodel, fbasedatafield from t_eb_bgmcontroldimension where fmodel in (select fid from t_eb_model where freporttype = '7')";
        DataSet dataSet = DB.queryDataSet("queryControlBizModel", DBRoute.of("epm"), controlSql);

        // A null or empty result returns the empty list, so later phases have nothing to build or
        // save.
        if (dataSet == null || dataSet.isEmpty()) {
            return controlBizModels;
        }
        if (!dataSet.hasNext()) {
            return controlBizModels;
        }

        Row row = null;
        // Ids go into sets so each bulk query below lists every id once, even when several control
        // rows share a business model.
        Set<Long> bizModelIds = new HashSet<>(16);
        Set<Long> pkIds = new HashSet<>(16);
        while (dataSet.hasNext()) {
            // 表id
            row = dataSet.next();
            Long pkId = row.getLong("fid");
            pkIds.add(pkId);

            // The control row id is kept as pkId because getAllControlDimMap keys its result by
            // that id.
            ControlBizModel bizModel = new ControlBizModel();
            bizModel.setPkId(pkId);
            // 模型id
            bizModel.setModelId(row.getLong("fmodel"));
            // 业务模型id
            Long bizModelId = row.getLong("fbasedatafield");
            bizModelIds.add(bizModelId);
            bizModel.setBizModelId(bizModelId);
            controlBizModels_tmp.add(bizModel);
        }
        // 查询业务模型对应数据集信息
        Map<Long, List<Map<String, String>>> dataSetMap = getAllDataSetMap(bizModelIds);
        // 查询维度信息
        Map<Long, List<Long>> controlDimIdMap = getAllControlDimMap(pkIds);
        // 预算控制表
        Map<Long, Map<String, List<Long>>> controlVersionMap = getAllControlVersionMap(bizModelIds);

        // Attaches the bulk lookups to each row; the lookups are keyed by business model id except
        // control dimensions, which use the row id.
        for (ControlBizModel controlBizModel : controlBizModels_tmp) {
            Long bizModelId = controlBizModel.getBizModelId();
            // 业务模型的数据集map
            List<Map<String, String>> datasetInfos = dataSetMap.get(bizModelId);
            // A model without datasets could produce no scheme, so it is dropped here.
            // getSchemeSaveInfos depends on getDataSetInfos being filled for every kept model.
            if (datasetInfos == null || datasetInfos.size() == 0) {
                continue;
            }
            controlBizModel.setDataSetInfos(datasetInfos);
            // 控制维度信息
            List<Long> controlDimIds = controlDimIdMap.get(controlBizModel.getPkId());
            // An empty or missing dimension list leaves the model's control dimension ids unset
            // rather than set to an empty list.
            if (controlDimIds != null && controlDimIds.size() != 0) {
                controlBizModel.setControlDimIds(controlDimIds);
            }
            // 控制版本信息
            Map<String, List<Long>> controlVersions = controlVersionMap.get(bizModelId);
            if (controlVersions != null && controlVersions.size() != 0) {
                controlBizModel.setControlVersions(controlVersions);
            }
            controlBizModels.add(controlBizModel);
        }

        return controlBizModels;
    }


    /**
     * 获取所有数据集信息
     * @param bizModelIds
     * @return
     */
    private Map<Long, List<Map<String, String>>> getAllDataSetMap(Set<Long> bizModelIds) {
        // Groups dataset rows by business model id. Each entry is a map with the string keys id,
        // name and number; the id is converted with toString, so getSchemeSaveInfos parses it back
        // with Long.parseLong. Example: datasets 11 and 12 of business model 5 give
        // {5=[{id=11,...},{id=12,...}]}.
        Map<Long, List<Map<String, String>>> dataSetMap = new HashMap<>(16);
        // An empty set would make joining produce '()', which is not a valid IN list, so the query
        // is skipped and an empty map returned.
        if (bizModelIds.size() == 0) {
            return dataSetMap;
        }
        // joining with prefix '(' and suffix ')' turns the set {5, 7} into '(5,7)'.
        String sql = "select fid, fname, fnumber, fbizmodelid from t_eb_dataset where fbizmodelid in "
                + bizModelIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        DataSet dataSet = DB.queryDataSet("queryDataSet", DBRoute.of("epm"), sql);

        if (dataSet == null || dataSet.isEmpty()) {
            return dataSetMap;
        }
        if (!dataSet.hasNext()) {
            return dataSetMap;
        }

        Row row = null;
        Map<String, String> dataSetInfoMap = null;
        List<Map<String, String>> dataSetInfos = null;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            Long bizModelId = row.getLong("fbizmodelid");
            // The first row of a business model creates its list; later rows append to the same
            // list.
            dataSetInfos = dataSetMap.computeIfAbsent(bizModelId, key -> new ArrayList<>(16));
            dataSetInfoMap = new HashMap<>(16);
            Long dataSetId = row.getLong("fid");
            dataSetInfoMap.put("id", dataSetId.toString());
            String name = row.getString("fname");
            dataSetInfoMap.put("name", name);
            String number = row.getString("fnumber");
            dataSetInfoMap.put("number", number);
            dataSetInfos.add(dataSetInfoMap);
        }

        return dataSetMap;
    }

    /**
     * 获取控制维度信息
     * @param pkIds
     * @return
     */
    private Map<Long, List<Long>> getAllControlDimMap(Set<Long> pkIds) {
        // Maps each control-dimension row id to its distinct dimension ids in query order.
        Map<Long, List<Long>> controlDims = new HashMap<>(16);
        if (pkIds.size() == 0) {
            return controlDims;
        }
        String sql = "select fid, fdimensionid from t_eb_controldimdetail where fid in "
                + pkIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        DataSet dataSet = DB.queryDataSet("queryControlDim", DBRoute.of("epm"), sql);
        if (dataSet == null || dataSet.isEmpty()) {
            return controlDims;
        }
        if (!dataSet.hasNext()) {
            return controlDims;
        }

        Row row = null;
        // A dimension id repeated for the same row id is added once, because of the contains
        // check.
        while (dataSet.hasNext()) {
            row = dataSet.next();
            Long pkId = row.getLong("fid");
            List<Long> dimensionIds = controlDims.computeIfAbsent(pkId, key -> new ArrayList<>(16));
            Long dimensionId = row.getLong("fdimensionid");
            if (!dimensionIds.contains(dimensionId)) {
                dimensionIds.add(dimensionId);
            }
        }

        return controlDims;
    }

    /**
     * 获取控制版本信息
     * @param bizModelIds
     * @return
     */
    private Map<Long, Map<String, List<Long>>> getAllControlVersionMap(Set<Long> bizModelIds) {
        // Collects, per business model, the distinct non-zero version, data type and audit trail
        // member ids from control-version rows. Only rows with no invalid time, or one not before
        // the current server time, are used. The inner map is keyed by the SysDimensionEnum
        // numbers, so setDefaultMembers and setControlVersionMember can look it up by dimension
        // number.
        Map<Long, Map<String, List<Long>>> controlVersions = new HashMap<>(16);
        if (bizModelIds.size() == 0) {
            return controlVersions;
        }
        String sql = "select fversion, fbussmodelid, finvalidtime, fdatatype, faudittrail from t_eb_controlversion where fbussmodelid in "
                + bizModelIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        DataSet dataSet = DB.queryDataSet("queryControlVersion", DBRoute.of("epm"), sql);

        if (dataSet == null || dataSet.isEmpty()) {
            return controlVersions;
        }
        if (!dataSet.hasNext()) {
            return controlVersions;
        }

        // Read once, so every row is compared against the same instant.
        Date now = TimeServiceHelper.now();

        Row row = null;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            // 过滤无效数据
            Date invalidTime = row.getDate("finvalidtime");
            // Because before is strict, a row whose invalid time equals now is still kept; a null
            // invalid time means the row never expires.
            if (invalidTime != null && invalidTime.before(now)) {
                continue;
            }
            Long bizModelId = row.getLong("fbussmodelid");
            // All three lists are created for every business model seen, even when every id in the
            // row is zero. A model can therefore map to empty lists, which setControlVersionMember
            // treats the same as having no control members.
            Map<String, List<Long>> memberMap = controlVersions.computeIfAbsent(bizModelId, key -> new HashMap<>(16));
            List<Long> versions = memberMap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), key -> new ArrayList<>(16));
            List<Long> dataTypes = memberMap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), key -> new ArrayList<>(16));
            List<Long> auditTrails = memberMap.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), key -> new ArrayList<>(16));
            Long versionId = row.getLong("fversion");
            // Zero marks an unset column and is not added. Example: the row (version 101, data
            // type 0, audit trail 0) adds only 101 to the version list.
            if (versionId != 0L && !versions.contains(versionId)) {
                versions.add(versionId);
            }
            Long dataTypeId = row.getLong("fdatatype");
            if (dataTypeId != 0L && !dataTypes.contains(dataTypeId)) {
                dataTypes.add(dataTypeId);
            }
            Long auditTrailId = row.getLong("faudittrail");
            if (auditTrailId != 0L && !auditTrails.contains(auditTrailId)) {
                auditTrails.add(auditTrailId);
            }
        }

        return controlVersions;
    }

    /**
     * 获取默认方案信息
     * @param controlBizModels
     * @return
     */
    private List<Object[]> getSchemeSaveInfos(List<ControlBizModel> controlBizModels) {
        // 查询已经设置好的默认方案
        String checkNumberSql = "select fnumber, fmodelid from t_eb_execschemeentity where fnumber like '%_default'";
        // Existing scheme numbers matched by the LIKE pattern are grouped by model id, so a
        // dataset whose default scheme already exists under the same model is not inserted again
        // when the upgrade runs a second time.
        DataSet dataSet = DB.queryDataSet("queryControlVersion", DBRoute.of("epm"), checkNumberSql);
        Map<Long, Set<String>> defaultNumbers = new HashMap<>(16);

        Row row = null;
        // Only a null check is done here; an empty result simply leaves defaultNumbers empty.
        if (dataSet != null) {
            while (dataSet.hasNext()){
                row = dataSet.next();
                Long modelId = row.getLong("fmodelid");
                // Numbers are kept per model, so the same dataset number under a different model
                // does not block insertion.
                Set<String> numbers = defaultNumbers.computeIfAbsent(modelId, key -> new HashSet<>());
                numbers.add(row.getString("fnumber"));
            }
        }

        List<Object[]> saveInfos = new ArrayList<>(16);
        // 所有模型id
        Set<Long> modelIds = new HashSet<>(16);
        // 所有数据集id
        List<Long> dataSetId_tmp = new ArrayList<>(16);
        // 所有控制版本id
        Map<String, Set<Long>> controlVersionIds = new HashMap<>(16);
        // The first pass gathers ids across all models so the bulk loaders further down can query
        // once: model ids, dataset ids, and for each control dimension number the union of member
        // ids.
        for (ControlBizModel controlBizModel : controlBizModels) {
            modelIds.add(controlBizModel.getModelId());
            // Dataset ids were stored as strings in getAllDataSetMap and are parsed back to longs
            // here.
            dataSetId_tmp.addAll(controlBizModel.getDataSetInfos().stream().map(e -> Long.parseLong(e.get("id"))).collect(Collectors.toList()));
            // Merges each model's version, data type and audit trail id lists into one set per
            // dimension number. Example: models with versions [1,2] and [2,3] give
            // Version={1,2,3}.
            controlBizModel.getControlVersions().forEach((key, value) -> {
                Set<Long> memberIds = controlVersionIds.computeIfAbsent(key, k -> new HashSet<>(16));
                memberIds.addAll(value);
            });
        }
        // Duplicates are removed so the number of ids generated below equals the distinct dataset
        // count.
        Set<Long> dataSetIds = new HashSet<>(dataSetId_tmp);
        // 维度信息
        Map<Long, List<Dimension>> dimensionLists = new HashMap<>(16);
        // 科目维度信息
        Map<Long, Dimension> accounts = new HashMap<>(16);
        // 默认成员信息
        Map<Long, Map<String, List<Member>>> members = new HashMap<>(16);
        // 所有自定义成员信息
        Map<Long, Map<String, Member>> customMembers = new HashMap<>(16);
        // 方案id
        long[] pkIds = DB.genGlobalLongIds(dataSetIds.size());

        // index walks the ids generated by DB.genGlobalLongIds. Each saved row takes the next id,
        // and skipped datasets take none.
        int index = 0;

        // 状态值
        String status = "1";
        // 固定值，写死就行
        Timestamp timeStamp = new Timestamp(199, 11, 30, 23, 59, 59,  100);
        // 名称
        String name;
        // 编码
        String number;
        // 描述
        String desc;
        // The second pass builds one insert row per dataset of each model. Every row gets type
        // '2', status '1' and preset flag '1'.
        for (ControlBizModel controlBizModel : controlBizModels) {
            Long modelId = controlBizModel.getModelId();
            // 类型
            String type = "2";
            // 控制维度id
            List<Long> controlDimIds = controlBizModel.getControlDimIds();
            // 控制版本信息
            Map<String, List<Long>> controlVersions = controlBizModel.getControlVersions();
            // 数据集id
            List<Map<String, String>> dataSetInfos = controlBizModel.getDataSetInfos();
            // 是否预设
            String ispreset = "1";

            // 已经设置好的信息
            Set<String> defaultDatasetNums = defaultNumbers.get(modelId);
            // The scheme number is the dataset number plus '_default'. Example: dataset number
            // DS01 becomes DS01_default, and the dataset is skipped if that number already exists
            // under the same model id.
            for (Map<String, String> dataSetInfo : dataSetInfos) {
                number = dataSetInfo.get("number") + "_default";
                if (defaultDatasetNums != null && defaultDatasetNums.contains(number)) {
                    continue;
                }
                // The name is a localized resource with the dataset name substituted for %1.
                name = ResManager.loadResFormat("%1默认方案", "", "", dataSetInfo.get("name"));
                String dataSetId = dataSetInfo.get("id");
                // Every scheme gets the same localized description.
                desc = ResManager.loadKDString("默认方案", "", "");
                // 按照数据集及控制维度信息获取方案成员json
                String memberJson = getMemberJson(Long.parseLong(dataSetId), controlDimIds, modelId, dimensionLists, modelIds,
                        dataSetIds, accounts, members, controlVersionIds, controlVersions, customMembers);
                // null means the dataset has no dimensions left, so no row is written and no id is
                // consumed.
                if (memberJson == null) {
                    continue;
                }
                // Stops the upgrade with a business exception instead of reading past the
                // generated ids. The message reports the id count and the dataset id count before
                // de-duplication.
                if (index >= pkIds.length) {
                    throw new KDBizException(ResManager.loadResFormat("数组越界：Set:%1, List:%2", "", "", pkIds.length, dataSetId_tmp.size()));
                }
                // Values follow the order of fieldKeys; the same fixed timestamp fills both the
                // create and modify dates.
                saveInfos.add(new Object[]{pkIds[index++], name, number, modelId, Long.parseLong(dataSetId), type, status, desc, ispreset, memberJson, timeStamp, timeStamp});
            }
        }
        return saveInfos;
    }

    /**
     * 根据控制维度和数据集得到方案json数据
     * @param dataSetId
     * @param controlDimIds
     * @param modelId
     * @param dimensionLists
     * @param modelIds
     * @param dataSetIds
     * @param accounts
     * @param controlVersions
     * @return
     */
    private String getMemberJson(Long dataSetId, List<Long> controlDimIds, Long modelId, Map<Long, List<Dimension>> dimensionLists,
                                 Set<Long> modelIds, Set<Long> dataSetIds, Map<Long, Dimension> accounts, Map<Long, Map<String, List<Member>>> members,
                                 Map<String, Set<Long>> controlVersionIds, Map<String, List<Long>> controlVersions, Map<Long, Map<String, Member>> customMembers) {
        // 获取默认维度信息(裁剪维度，还需要添加科目维度信息，还需要处理不同维度属性信息)
        List<Dimension> dimensionList = getDimensionList(dataSetId, controlDimIds, modelId, dimensionLists, modelIds, dataSetIds, accounts);
        // Builds the scheme for one dataset in three steps: keep the dataset's control dimensions
        // plus the account dimension, attach default members to each, then place them in rows,
        // columns and pages and serialize the result with SerializationUtils.serializeToBase64. An
        // empty dimension list ends here with null, so the caller skips the dataset.
        if (dimensionList.size() == 0) {
            return null;
        }
        // 维度属性信息
        setDefaultMembers(dimensionList, members, controlVersionIds, controlVersions, modelId, modelIds, customMembers);
        SchemeDimension schemeDimension = getDefaultSchemeDimension(dimensionList);
        return SerializationUtils.serializeToBase64(schemeDimension);
    }

    /**
     * 根据数据集和当前模型id获取维度信息
     * @param dataSetId
     * @param controlDimIds
     * @param modelId
     * @param dimensionLists
     * @param modelIds
     * @param dataSetIds
     * @param accounts
     * @return
     */
    private List<Dimension> getDimensionList(Long dataSetId, List<Long> controlDimIds, Long modelId, Map<Long, List<Dimension>> dimensionLists,
                                             Set<Long> modelIds, Set<Long> dataSetIds, Map<Long, Dimension> accounts) {

        // The shared cache is filled for all dataset ids on the first call and reused afterwards.
        if (dimensionLists.size() == 0) {
            getAllDimensionLists(dimensionLists, dataSetIds);
        }

        List<Dimension> dimensionList = dimensionLists.get(dataSetId);
        // A dataset missing from the bulk result is loaded alone through DatasetServiceHelper.
        if (dimensionList == null) {
            dimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(dataSetId);
        }
        // A dataset without dimensions returns before the account dimension is added, which makes
        // getMemberJson return null.
        if (dimensionList.size() == 0) {
            return dimensionList;
        }

        // Account dimensions are cached per model in the same way. getAccount is the single-model
        // fallback.
        if (accounts.size() == 0) {
            getAllAccounts(accounts, modelIds);
        }
        Dimension dimension = accounts.get(modelId);
        if (dimension == null) {
            dimension = getAccount(modelId);
        }
        // The account dimension is appended before filtering, so it survives only if its id is
        // among the control dimension ids.
        dimensionList.add(dimension);
        // 只保留控制维度
        List<Dimension> tmp = new ArrayList<>(dimensionList);
        dimensionList.clear();
        for (Dimension dim : tmp) {
            Long pkId = dim.getId();
            // Example: dataset dimensions [Entity 1, Period 2, Custom 3] plus Account 4, with
            // control ids [1,4], leave [Entity 1, Account 4] in their original order.
            if (controlDimIds.contains(pkId)) {
                dimensionList.add(dim);
            }
        }
        return dimensionList;
    }

    /**
     * 获取所有维度信息
     * @param dimensionLists
     * @param dataSetIds
     */
    private void getAllDimensionLists(Map<Long, List<Dimension>> dimensionLists, Set<Long> dataSetIds) {
        // Loads the dimensions of all datasets in one query, joined with their zh_CN names. The
        // link table's fid is read as the dataset id, and rows are grouped under it in query
        // order.
        String sql = "select a.fid as id,a.fnumber,a.fshortnumber,a.fmembermodel,a.fmodelid fmodelid,l.fname as name,a.fdseq as seq, b.fid as datasetid from t_eb_dimension a "
                + "LEFT JOIN t_eb_dimension_l l ON a.fid = l.fid left join t_eb_datasetdim b ON a.fid = b.fdatasetdim where l.FLOCALEID = 'zh_CN' and b.fid in "
                + dataSetIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"), sql)) {
            List<Dimension> dimensionList = null;
            Dimension dimension = null;
            // A dimension linked to several datasets becomes a separate Dimension object for each
            // dataset.
            while (ds.hasNext()) {
                Row next = ds.next();
                Long datasetId = next.getLong("datasetid");
                dimensionList = dimensionLists.computeIfAbsent(datasetId, k -> new ArrayList<>(16));
                dimension = new Dimension(next.getLong("id"));
                dimension.setModelId(next.getLong("fmodelid"));
                dimension.setName(next.getString("name"));
                dimension.setNumber(next.getString("fnumber"));
                dimension.setShortNumber(next.getString("fshortnumber"));
                dimension.setMemberModel(next.getString("fmembermodel"));
                dimension.setSeq(next.getInteger("seq"));
                dimensionList.add(dimension);
            }
        }
    }

    /**
     * Loads the dimension numbered 'Account' of every listed model, with its zh_CN name, into
     * accounts keyed by model id. If a model returns several rows, the last one read replaces the
     * others.
     */
    private void getAllAccounts(Map<Long, Dimension> accounts, Set<Long> modelIds) {
        String sql = "select a.fid as id,a.fnumber,a.fshortnumber,a.fmembermodel,a.fmodelid fmodelid,l.fname as name,a.fdseq as seq from t_eb_dimension a " +
                "LEFT JOIN t_eb_dimension_l l ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and a.fnumber = 'Account' and a.fmodelid in "
                + modelIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        Dimension dimension = null;

        // No null check is made on the DataSet here, unlike the earlier queries that test for null
        // or empty results.
        try (DataSet ds = DB.queryDataSet("account", DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long modelId = next.getLong("fmodelid");
                dimension = new Dimension(next.getLong("id"));
                dimension.setModelId(modelId);
                dimension.setName(next.getString("name"));
                dimension.setNumber(next.getString("fnumber"));
                dimension.setShortNumber(next.getString("fshortnumber"));
                dimension.setMemberModel(next.getString("fmembermodel"));
                dimension.setSeq(next.getInteger("seq"));
                accounts.put(modelId, dimension);
            }
        }
    }

    /**
     * Single-model fallback for the account dimension. Only the first row is read; when no row
     * matches, the returned Dimension is the one built by the no-argument constructor with no
     * fields set.
     */
    private Dimension getAccount(Long modelId) {
        Dimension dimension = new Dimension();
        String sql = "select a.fid as id,a.fnumber,a.fshortnumber,a.fmembermodel,a.fmodelid fmodelid,l.fname as name,a.fdseq as seq from t_eb_dimension a " +
                "LEFT JOIN t_eb_dimension_l l ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and a.fnumber = 'Account' and a.fmodelid = " + modelId;
        try (DataSet ds = DB.queryDataSet("account", DBRoute.of("epm"), sql)) {
            if (ds.hasNext()) {
                Row next = ds.next();
                dimension.setId(next.getLong("id"));
                dimension.setModelId(next.getLong("fmodelid"));
                dimension.setName(next.getString("name"));
                dimension.setNumber(next.getString("fnumber"));
                dimension.setShortNumber(next.getString("fshortnumber"));
                dimension.setMemberModel(next.getString("fmembermodel"));
                dimension.setSeq(next.getInteger("seq"));
            }
        }
        return dimension;
    }

    /**
     * 设置默认成员
     * @param dimensionList
     * @param members
     * @param controlVersionIds
     * @param controlVersions
     * @param modelId
     * @param modelIds
     * @param customMembers
     */
    private void setDefaultMembers(List<Dimension> dimensionList, Map<Long, Map<String, List<Member>>> members, Map<String,
            Set<Long>> controlVersionIds, Map<String, List<Long>> controlVersions, Long modelId, Set<Long> modelIds,
                                   Map<Long, Map<String, Member>> customMembers) {
        // Attaches members to each dimension by kind. System dimensions take members from the
        // per-model default member map; custom dimensions take the single custom member whose
        // number equals the dimension number. Each map is bulk-loaded for all models when it is
        // still empty, and falls back to a single-model load when this model is absent.
        if (members.size() == 0) {
            getAllMembers(members, modelIds, controlVersionIds);
        }
        // The per-model map is keyed by dimension number, as filled by addMembers,
        // addControlVersionMembers or getMemberMap.
        Map<String, List<Member>> memberMap = members.get(modelId);
        if (memberMap == null) {
            memberMap = getMemberMap(modelId, controlVersions);
        }
        if (customMembers.size() == 0) {
            getAllCustomMembers(customMembers, modelIds);
        }
        // The custom members are keyed by member number, which is matched against the dimension
        // number below.
        Map<String, Member> customMemberMap = customMembers.get(modelId);
        if (customMemberMap == null) {
            customMemberMap = getCustomMemberMap(modelId);
        }
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            // Numbers not known to SysDimensionEnum are treated as custom dimensions.
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            if (dimensionEnum == null) {
                // A custom dimension gets, as its only member, the custom member numbered like the
                // dimension, with its range set to ALL_EXCLUDE.
                Member member = customMemberMap.get(number);
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                dimension.setMembers(Collections.singletonList(member));
                continue;
            }
            switch (dimensionEnum) {
                // 通用维度中，对于实体、期间、科目维度，选中全部并且排除
                case Entity:
                case Account:
                case BudgetPeriod:
                    // Entity, Account and BudgetPeriod use the members numbered like the dimension
                    // itself, all switched to ALL_EXCLUDE. The Member objects come from the shared
                    // cache, so the range change stays on them for later datasets of the same
                    // model.
                    List<Member> memberList = memberMap.get(dimensionEnum.getNumber());
                    memberList.forEach(e -> e.setRange(RangeEnum.ALL_EXCLUDE.getIndex()));
                    dimension.setMembers(memberList);
                    break;
                // 控制版本对应维度
                case DataType:
                case Version:
                case AuditTrail:
                    // Version, DataType and AuditTrail select members from this model's control
                    // versions, or fall back to the member numbered like the dimension.
                    setControlVersionMember(dimension, controlVersions, number, memberMap.get(number));
                    break;
                // 通用维度中，其他维度，选中全部再排除都可以
                case ChangeType:
                case Currency:
                case Metric:
                case InternalCompany:
                    // The other four system dimensions keep their default member loaded by number
                    // (CurrentPeriod, CNY, Money or ICNone), with the range left unchanged.
                    dimension.setMembers(memberMap.get(dimensionEnum.getNumber()));
                    break;
                // System dimensions outside these cases get no members set here.
                default:
                    break;
            }
        }
    }

    /**
     * 获取所有默认成员
     * @param members
     * @param modelIds
     * @param controlVersionIds
     */
    private void getAllMembers(Map<Long, Map<String, List<Member>>> members, Set<Long> modelIds, Map<String, Set<Long>> controlVersionIds) {
        // Fills members for all models, one query per handled system dimension. Entity, Account
        // and BudgetPeriod load the member numbered like the dimension; the three control-version
        // dimensions load members from controlVersionIds; the other four each load one fixed
        // member number. Dimensions outside these cases are not loaded.
        for (SysDimensionEnum sysDimension : SysDimensionEnum.values()) {
            switch (sysDimension) {
                // 通用维度中，对于实体、期间、科目维度，选中全部
                case Entity:
                case Account:
                case BudgetPeriod:
                    addMembers(modelIds, sysDimension.getNumber(), members, sysDimension);
                    break;
                // 控制版本维度
                case DataType:
                case Version:
                case AuditTrail:
                    addControlVersionMembers(modelIds, controlVersionIds.get(sysDimension.getNumber()), sysDimension, members);
                    break;
                // 通用维度中，其他维度，选中全部再排除都可以
                case ChangeType:
                    addMembers(modelIds, "CurrentPeriod", members, sysDimension);
                    break;
                case Currency:
                    addMembers(modelIds, "CNY", members, sysDimension);
                    break;
                case Metric:
                    addMembers(modelIds, "Money", members, sysDimension);
                    break;
                case InternalCompany:
                    addMembers(modelIds, "ICNone", members, sysDimension);
                    break;
                default:
            }
        }
    }

    /**
     * Queries the dimension's member table (its name from getMemberTreetable, with localized names
     * in the same table suffixed '_l') for members numbered memberNumber in any of the models.
     * Results are grouped by each row's own model id under the dimension number. Example: Currency
     * with 'CNY' for models (5,7) puts model 5's CNY member under 5 and model 7's under 7.
     */
    private void addMembers(Set<Long> modelIds, String memberNumber, Map<Long, Map<String, List<Member>>> members,
                            SysDimensionEnum sysDimension) {
        String number = sysDimension.getNumber();

        String memberTreeTable = sysDimension.getMemberTreetable();
        String multiTable = memberTreeTable + "_l";
        String sql = "select a.fid as id, l.fname as name, a.fnumber as number, a.flongnumber as longnumber, a.fisleaf as isleaf, a.fmodelid as modelid from %s a LEFT JOIN %s l" +
                " ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and a.fnumber = '%s' and a.fmodelid in %s";
        // Built from the same id set as the other bulk loaders, so only the collected models are
        // queried.
        String modelFilter = modelIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        try (DataSet ds = DB.queryDataSet("addMember", DBRoute.of("epm"), String.format(sql, memberTreeTable, multiTable, memberNumber, modelFilter))) {
            Map<String, Object> memberInfo = null;
            List<Member> memberList = null;
            while (ds.hasNext()) {
                Row next = ds.next();
                Long modelId = next.getLong("modelid");
                // A model with no matching row gets no entry; setDefaultMembers then falls back to
                // getMemberMap for it.
                Map<String, List<Member>> memberMap = members.computeIfAbsent(modelId, k -> new HashMap<>(16));
                memberList = memberMap.computeIfAbsent(number, k -> new ArrayList<>(16));
                memberInfo = new HashMap<>(16);
                memberInfo.put("id", next.getLong("id"));
                memberInfo.put("name", next.getString("name"));
                String dimNumber = next.getString("number");
                memberInfo.put("number", dimNumber);
                memberInfo.put("longnumber", next.getString("longnumber"));
                memberInfo.put("isleaf", next.getBoolean("isleaf"));
                Member member = Member.loadFromDynamicObject(memberInfo);
                memberList.add(member);
            }
        }
    }


    /**
     * Works like addMembers, but selects the members whose id is in controlMemberIds or whose
     * number equals the dimension number. The id set is the union across all models, but rows are
     * still grouped by their own model id, so each model receives only its own members.
     */
    private void addControlVersionMembers(Set<Long> modelIds, Set<Long> controlMemberIds, SysDimensionEnum sysDimension,
                                          Map<Long, Map<String, List<Member>>> members) {
        String number = sysDimension.getNumber();

        String memberTreeTable = sysDimension.getMemberTreetable();
        String multiTable = memberTreeTable + "_l";
        String sql = "select a.fid as id, l.fname as name, a.fnumber as number, a.flongnumber as longnumber, a.fisleaf as isleaf, a.fmodelid as modelid from %s a LEFT JOIN %s l" +
                " ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and (%s) and a.fmodelid in %s";
        String filter = "a.fnumber = '" + number + "'";
        if (controlMemberIds != null && controlMemberIds.size() != 0) {
            // Example: ids {101,102} for Version give the filter 'a.fid in (101,102) or a.fnumber
            // = <Version number>'. The parentheses in the SQL template keep the 'or' from escaping
            // the locale and model conditions.
            filter = "a.fid in " + controlMemberIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")) + " or " + filter;
        }
        String modelFilter = modelIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));

        try (DataSet ds = DB.queryDataSet("controlVersion", DBRoute.of("epm"), String.format(sql, memberTreeTable, multiTable, filter, modelFilter))) {
            Map<String, Object> memberInfo = null;
            List<Member> members_tmp = null;
            while (ds.hasNext()) {
                Row next = ds.next();
                Long modelId = next.getLong("modelid");
                Map<String, List<Member>> memberMap = members.computeIfAbsent(modelId, k -> new HashMap<>(16));
                members_tmp = memberMap.computeIfAbsent(number, k -> new ArrayList<>(16));
                memberInfo = new HashMap<>(16);
                memberInfo.put("id", next.getLong("id"));
                memberInfo.put("name", next.getString("name"));
                String dimNumber = next.getString("number");
                memberInfo.put("number", dimNumber);
                memberInfo.put("longnumber", next.getString("longnumber"));
                memberInfo.put("isleaf", next.getBoolean("isleaf"));
                Member member = Member.loadFromDynamicObject(memberInfo);
                members_tmp.add(member);
            }
        }
    }

    /**
     * 获取默认成员map
     * @param modelId
     * @param controlVersions
     * @return
     */
    private Map<String, List<Member>> getMemberMap(Long modelId, Map<String, List<Long>> controlVersions) {
        // Single-model counterpart of getAllMembers, used when the bulk map lacks this model. It
        // filters with this model's own control version ids instead of the union across models.
        Map<String, List<Member>> memberMap = new HashMap<>(16);
        for (SysDimensionEnum sysDimension : SysDimensionEnum.values()) {
            switch (sysDimension) {
                // 通用维度中，对于实体、期间、科目维度，选中全部并且排除
                case Entity:
                case Account:
                case BudgetPeriod:
                    addMember(modelId, sysDimension.getNumber(), memberMap, sysDimension);
                    break;
                case DataType:
                case Version:
                case AuditTrail:
                    // A null id list is accepted; addControlVersionMember then selects only the
                    // member numbered like the dimension.
                    addControlVersionMember(modelId, controlVersions.get(sysDimension.getNumber()), sysDimension, memberMap);
                    break;
                // 通用维度中，其他维度，选中全部再排除都可以
                case ChangeType:
                    addMember(modelId, "CurrentPeriod", memberMap, sysDimension);
                    break;
                case Currency:
                    addMember(modelId, "CNY", memberMap, sysDimension);
                    break;
                case Metric:
                    addMember(modelId, "Money", memberMap, sysDimension);
                    break;
                case InternalCompany:
                    addMember(modelId, "ICNone", memberMap, sysDimension);
                    break;
                default:
            }
        }
        return memberMap;
    }

    /**
     * Single-model version of addMembers. The list under the dimension number is created before
     * the query, so it exists, possibly empty, even when no member matches.
     */
    private void addMember(Long modelId, String memberNumber, Map<String, List<Member>> memberMap, SysDimensionEnum sysDimension) {
        String number = sysDimension.getNumber();
        List<Member> members = memberMap.computeIfAbsent(number, k -> new ArrayList<>(16));

        String memberTreeTable = sysDimension.getMemberTreetable();
        String multiTable = memberTreeTable + "_l";
        String sql = "select a.fid as id, l.fname as name, a.fnumber as number, a.flongnumber as longnumber, a.fisleaf as isleaf from %s a LEFT JOIN %s l" +
                " ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and a.fnumber = '%s' and a.fmodelid = %s";
        // modelId is formatted straight into the SQL text with %s, like the other single-model
        // queries.
        try (DataSet ds = DB.queryDataSet("addMember", DBRoute.of("epm"), String.format(sql, memberTreeTable, multiTable, memberNumber, modelId))) {
            Map<String, Object> memberInfo = null;
            while (ds.hasNext()) {
                Row next = ds.next();
                memberInfo = new HashMap<>(16);
                memberInfo.put("id", next.getLong("id"));
                memberInfo.put("name", next.getString("name"));
                String dimNumber = next.getString("number");
                memberInfo.put("number", dimNumber);
                memberInfo.put("longnumber", next.getString("longnumber"));
                memberInfo.put("isleaf", next.getBoolean("isleaf"));
                Member member = Member.loadFromDynamicObject(memberInfo);
                members.add(member);
            }
        }
    }

    /**
     * Single-model version of addControlVersionMembers. With null or empty ids, only the member
     * numbered like the dimension is selected.
     */
    private void addControlVersionMember(Long modelId, List<Long> controlMemberIds, SysDimensionEnum sysDimension, Map<String, List<Member>> memberMap) {
        String number = sysDimension.getNumber();
        List<Member> members = memberMap.computeIfAbsent(number, k -> new ArrayList<>(16));

        String memberTreeTable = sysDimension.getMemberTreetable();
        String multiTable = memberTreeTable + "_l";
        String sql = "select a.fid as id, l.fname as name, a.fnumber as number, a.flongnumber as longnumber, a.fisleaf as isleaf from %s a LEFT JOIN %s l" +
                " ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and (%s) and a.fmodelid = %s";
        String filter = "a.fnumber = '" + number + "'";
        if (controlMemberIds != null && controlMemberIds.size() != 0) {
            filter = "a.fid in " + controlMemberIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")) + " or " + filter;
        }

        try (DataSet ds = DB.queryDataSet("controlVersion", DBRoute.of("epm"), String.format(sql, memberTreeTable, multiTable, filter, modelId))) {
            Map<String, Object> memberInfo = null;
            while (ds.hasNext()) {
                Row next = ds.next();
                memberInfo = new HashMap<>(16);
                memberInfo.put("id", next.getLong("id"));
                memberInfo.put("name", next.getString("name"));
                String dimNumber = next.getString("number");
                memberInfo.put("number", dimNumber);
                memberInfo.put("longnumber", next.getString("longnumber"));
                memberInfo.put("isleaf", next.getBoolean("isleaf"));
                Member member = Member.loadFromDynamicObject(memberInfo);
                members.add(member);
            }
        }
    }

    /**
     * Loads, for all models, the members of t_eb_structofdefined whose number matches a dimension
     * with fissysdimension '0', keyed by model id and then by member number. setDefaultMembers
     * uses these for dimensions not in SysDimensionEnum. A later row with the same number replaces
     * an earlier one.
     */
    private void getAllCustomMembers(Map<Long, Map<String, Member>> customMembers, Set<Long> modelIds) {
        String sql = "select a.fid as id, l.fname as name, a.fnumber as number, a.flongnumber as longnumber, a.fisleaf as isleaf, a.fmodelid as modelid from t_eb_structofdefined a LEFT JOIN t_eb_structofdefined_l l"
                + " ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and a.fnumber in (select fnumber from t_eb_dimension where fissysdimension = '0') and a.fmodelid in "
                + modelIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        try (DataSet ds = DB.queryDataSet("customMembers", DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long modelId = next.getLong("modelid");
                // A model with no custom members gets no entry, which sends setDefaultMembers to
                // getCustomMemberMap for it.
                Map<String, Member> customMap = customMembers.computeIfAbsent(modelId, k -> new HashMap<>(16));
                Map<String, Object> memberInfo = new HashMap<>(16);
                memberInfo.put("id", next.getLong("id"));
                memberInfo.put("name", next.getString("name"));
                String number = next.getString("number");
                memberInfo.put("number", number);
                memberInfo.put("longnumber", next.getString("longnumber"));
                memberInfo.put("isleaf", next.getBoolean("isleaf"));
                Member member = Member.loadFromDynamicObject(memberInfo);
                customMap.put(number, member);
            }
        }
    }

    /**
     * Single-model fallback of getAllCustomMembers; returns an empty map when nothing matches.
     */
    private Map<String, Member> getCustomMemberMap(Long modelId) {
        Map<String, Member> customMap = new HashMap<>(16);
        String sql = "select a.fid as id, l.fname as name, a.fnumber as number, a.flongnumber as longnumber, a.fisleaf as isleaf from t_eb_structofdefined a LEFT JOIN t_eb_structofdefined_l l" +
                " ON a.fid = l.fid where l.FLOCALEID = 'zh_CN' and a.fnumber in (select fnumber from t_eb_dimension where fissysdimension = '0') and a.fmodelid = " + modelId;
        try (DataSet ds = DB.queryDataSet("customMember", DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Map<String, Object> memberInfo = new HashMap<>(16);
                memberInfo.put("id", next.getLong("id"));
                memberInfo.put("name", next.getString("name"));
                String number = next.getString("number");
                memberInfo.put("number", number);
                memberInfo.put("longnumber", next.getString("longnumber"));
                memberInfo.put("isleaf", next.getBoolean("isleaf"));
                Member member = Member.loadFromDynamicObject(memberInfo);
                customMap.put(number, member);
            }
        }
        return customMap;
    }


    /**
     * With control ids present for this dimension, the members whose id is listed are kept and
     * their range is left unchanged. Otherwise only the member numbered like the dimension is
     * kept, set to ALL_EXCLUDE. Example: Version ids [101] over members [101, 200, Version root]
     * keep [101]; with no ids, only the root is kept.
     */
    private void setControlVersionMember(Dimension dimension, Map<String, List<Long>> controlVersions, String number, List<Member> members) {
        List<Long> memberIds = controlVersions.get(number);
        if (memberIds != null && memberIds.size() != 0) {
            List<Member> memberList_new = new ArrayList<>(16);
            // contains on the id list is a linear scan per member, which is fine for the few
            // control ids a model has.
            members.forEach(e -> {
                if (memberIds.contains(e.getId())) {
                    memberList_new.add(e);
                }
            });
            dimension.setMembers(memberList_new);
            return;
        }
        // 选择当前维度且排除
        List<Member> memberList = new ArrayList<>(16);
        // The Member objects are the cached ones, so setting ALL_EXCLUDE here also changes them
        // for later datasets of the same model.
        members.stream().filter(e -> e.getNumber().equals(number)).forEach(e -> {
            e.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
            memberList.add(e);
        });
        dimension.setMembers(memberList);
    }

    /**
     * 根据列表获取默认schemeDimension
     * @param dimensionList
     * @return
     */
    private SchemeDimension getDefaultSchemeDimension(List<Dimension> dimensionList) {
        // Lays out the dimensions for the analysis table: Account goes to rows, BudgetPeriod to
        // columns and every other dimension to pages, keeping list order within each area.
        SchemeDimension schemeDimension = new SchemeDimension();
        dimensionList.forEach(e -> {
            // 添加分析表默认维度设程
            // 科目维度放行
            if (SysDimensionEnum.Account.getNumber().equals(e.getNumber())) {
                // Matching is by dimension number, so a custom dimension can land only in the page
                // area.
                schemeDimension.getRowDimensions().add(e);
                // 期间维度放列
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getNumber())) {
                schemeDimension.getColDimensions().add(e);
                // 其他维度放页
            } else {
                schemeDimension.getPageDimensions().add(e);
            }
        });

        return schemeDimension;
    }

    /**
     * 批量保存默认方案
     * @param schemeInfos
     */
    private void batchSaveSchemes(List<Object[]> schemeInfos) {
        // Nothing to insert means no statement is run.
        if (schemeInfos.size() == 0) {
            return;
        }
        String sql = getSql();
        // Each Object[] is bound positionally to the placeholders built by getSql.
        DB.executeBatch(DBRoute.of("epm"), sql, schemeInfos);
    }

    /**
     * Builds the insert statement from fieldKeys with one '?' per column. The 12 columns give 12
     * placeholders, which matches the 12 values in each row built by getSchemeSaveInfos.
     */
    private String getSql() {
        return "insert into t_eb_execschemeentity(" + String.join(",", fieldKeys) + ") values" + fieldKeys.stream().map(e -> "?").collect(Collectors.joining(",", "(", ")"));
    }


}
