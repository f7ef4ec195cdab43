/*
 * handleInputData drives the flow: findTask loads the running task, toRows checks the payload, and
 * save validates and writes. The task row is then marked done or failed. save resolves the model
 * and cube through Target and expands the task scope with the model cache. It picks per-dimension
 * defaults and checks every row before anything is written. Deletion and saving share one
 * transaction. The delete-data flag can come from the DataIntegrationInService cache entry keyed
 * by trigger, which findTask reads and which is removed after a successful save.
 */
package kd.epm.eb.business.dataintegration.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.apiservice.SyncCommonService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * 集成云带回的输入数据存入立方体（EB 体系为体系的立方体，数据中心体系为集成数据集的立方体）。
 * 回调参数 {triggerId（集成云的触发器）或 taskId（执行 id）, data: [{维度编码: 成员编码, ..., value}]（或其 JSON 文本）}：
 * 取该触发器最近一次执行中的集成（DataIntegrationInService 记下的），校验各行在执行的成员范围内（范围为所给成员及其下级），
 * 行中未给出的维度：范围中只有一个成员时取该成员，变动类型取 DataIntegration（数据采集），其他取维度的空成员。
 * 有错误时不保存，执行记为失败并报错；否则按设置先删除范围内的旧数据，再覆盖保存，执行记为完成。
 */
public class DataIntegrationDataService {

    private static final Log log = LogFactory.getLog(DataIntegrationDataService.class);

    /** 集成数据的变动类型 */
    public static final String CT_INTEGRATION = "DataIntegration";

    /**
     * Row key that holds the cell value. Every other key must be a cube dimension number.
     */
    private static final String VALUE = "value";

    private static final DataIntegrationDataService INSTANCE = new DataIntegrationDataService();

    public static DataIntegrationDataService getInstance() {
        return INSTANCE;
    }

    private DataIntegrationDataService() {
    }

    /** 保存回调带回的数据，返回保存的行数 */
    public int handleInputData(Map<String, Object> callbackMap) {
        if (callbackMap == null || callbackMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-business"));
        }
        Task task = findTask(callbackMap);
        List<Map<String, Object>> rows = toRows(callbackMap.get("data"));
        try {
            int saved = save(task, rows);
            // On success the status, end time and saved row count are set, and any old message is
            // cleared.
            DB.update(BgBaseConstant.epm, "update t_eb_integration_task set fstatus = ?, fendtime = ?, frows = ?, fmessage = null where fid = ?",
                    new Object[]{DataIntegrationInService.STATUS_DONE, new Timestamp(System.currentTimeMillis()), saved, task.id});
            // Removing the cache entry means the next run on this trigger reads the delete flag
            // from its task row again.
            DataIntegrationInService.getCache().remove(DataIntegrationInService.DELETE_DATA_KEY + task.triggerId);
            log.info("data integration task " + task.id + " saved " + saved + " rows.");
            return saved;
        } catch (RuntimeException e) {
            // Messages longer than 2000 characters are cut. A 2500-character message keeps its
            // first 2000. The exception is then rethrown to the caller.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            DB.update(BgBaseConstant.epm, "update t_eb_integration_task set fstatus = ?, fendtime = ?, fmessage = ? where fid = ?",
                    new Object[]{DataIntegrationInService.STATUS_FAILED, new Timestamp(System.currentTimeMillis()),
                            message.length() > 2000 ? message.substring(0, 2000) : message, task.id});
            throw e;
        }
    }

    private int save(Task task, List<Map<String, Object>> rows) {
        Target target = new Target(task);
        Model model = target.model;
        Dataset cube = target.cube;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        // dims and cubeMembers come from the keySet and values of the same map, so index i refers
        // to the same dimension in both.
        Map<String, Set<String>> membersByDim = ShrekOlapServiceHelper.getCubeMembers(model, cube);
        String[] dims = membersByDim.keySet().toArray(new String[0]);
        List<Set<String>> cubeMembers = new ArrayList<>(membersByDim.values());
        // 范围：所给成员及其全部下级
        Map<String, Set<String>> scope = new LinkedHashMap<>(16);
        // Given members the model cache cannot find add nothing. A scoped dimension whose members
        // are all unknown gets an empty set, and then every row fails its scope check.
        task.scope.forEach((dim, numbers) -> {
            Set<String> all = new HashSet<>();
            for (String number : numbers) {
                Member member = modelCache.getMember(dim, number);
                if (member != null) {
                    member.getAllMembers().forEach(sub -> all.add(sub.getNumber()));
                }
            }
            scope.put(dim, all);
        });
        Map<String, String> defaults = defaults(modelCache, task.scope, dims, cubeMembers);

        List<String> errors = new ArrayList<>();
        List<String[]> keys = new ArrayList<>(rows.size());
        List<BigDecimal> values = new ArrayList<>(rows.size());
        List<String> dimList = Arrays.asList(dims);
        for (int r = 0; r < rows.size(); r++) {
            Map<String, Object> row = rows.get(r);
            String error = null;
            // The value key is allowed. Any other key that is not a cube dimension is an error,
            // and the last such key is the one reported.
            for (String key : row.keySet()) {
                if (!VALUE.equals(key) && !dimList.contains(key)) {
                    error = ResManager.loadResFormat("维度%1不存在", "AbstractSyncDataService_2", "epm-eb-business", key);
                }
            }
            String[] members = new String[dims.length];
            // Stops at the first failing dimension. Members already placed in the array are
            // dropped with the row.
            for (int i = 0; i < dims.length && error == null; i++) {
                Object given = row.get(dims[i]);
                // A missing or blank member, after trimming, falls back to the dimension default.
                // A null default means the row must name the member itself.
                String number = given == null || given.toString().trim().isEmpty() ? defaults.get(dims[i]) : given.toString().trim();
                if (number == null) {
                    error = ResManager.loadResFormat("维度%1没有给出成员", "AbstractSyncDataService_4", "epm-eb-business", dims[i]);
                } else if (!cubeMembers.get(i).contains(number)) {
                    error = ResManager.loadResFormat("维度%1的成员%2不存在", "AbstractSyncDataService_5", "epm-eb-business", dims[i], number);
                } else if (scope.containsKey(dims[i]) && !scope.get(dims[i]).contains(number)) {
                    error = ResManager.loadResFormat("维度%1的成员%2不在集成范围内", "DataIntegrationDataService_0", "epm-eb-business",
                            dims[i], number);
                }
                members[i] = number;
            }
            BigDecimal value = null;
            Object given = row.get(VALUE);
            // A missing or blank value stays null and is saved as null, the same value
            // deleteOldData writes to clear cells.
            if (error == null && given != null && !given.toString().trim().isEmpty()) {
                try {
                    value = new BigDecimal(given.toString().trim());
                } catch (NumberFormatException e) {
                    error = ResManager.loadResFormat("数值%1不是数字", "AbstractSyncDataService_7", "epm-eb-business", given);
                }
            }
            if (error != null) {
                // Row numbers in messages are 1-based, so rows.get(2) is reported as row 3.
                errors.add(ResManager.loadResFormat("第%1行：", "AbstractSyncDataService_0", "epm-eb-business", r + 1) + error);
                continue;
            }
            keys.add(members);
            values.add(value);
        }
        // Errors from all rows are joined with "; ". If any row is bad, nothing is deleted or
        // saved.
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("; ", errors));
        }
        try (TXHandle tx = TX.required("DataIntegrationDataService.handleInputData")) {
            try {
                // Old data is deleted inside the same transaction as the save, so a failed save
                // also rolls back the deletion.
                if (task.deleteData) {
                    deleteOldData(model, cube, dims, scope);
                }
                SyncCommonService.getInstance().saveCells(model, cube, dims, keys, values);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // Counts every accepted row, including rows whose value is null.
        return keys.size();
    }

    /** 删除范围内的数据：读出范围内的单元格，逐个清除 */
    private static void deleteOldData(Model model, Dataset cube, String[] dims, Map<String, Set<String>> scope) {
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(dims);
        scope.forEach((dim, members) -> command.addFilter(dim, members.toArray(new String[0])));
        command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        List<MembersKey> cells = ShrekOlapServiceHelper.queryData(model, cube, command);
        if (cells.isEmpty()) {
            return;
        }
        List<String[]> keys = new ArrayList<>(cells.size());
        for (MembersKey cell : cells) {
            Object[] cellKeys = cell.getKeys();
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                // Members are read from position i + 1 of the cell keys, one place after the
                // matching dimension index.
                members[i] = String.valueOf(cellKeys[i + 1]);
            }
            keys.add(members);
        }
        SyncCommonService.getInstance().saveCells(model, cube, dims, keys, Collections.nCopies(keys.size(), null));
        log.info("data integration deleted " + cells.size() + " cells of cube " + cube.getNumber() + " in " + scope.keySet());
    }

    /** 行中未给出维度时的成员 */
    private static Map<String, String> defaults(IModelCacheHelper modelCache, Map<String, List<String>> taskScope, String[] dims,
            List<Set<String>> cubeMembers) {
        Map<String, String> defaults = new LinkedHashMap<>(16);
        for (int i = 0; i < dims.length; i++) {
            List<String> scoped = taskScope.get(dims[i]);
            String member;
            if (scoped != null && scoped.size() == 1) {
                member = scoped.get(0);
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dims[i]) && cubeMembers.get(i).contains(CT_INTEGRATION)) {
                member = CT_INTEGRATION;
            } else {
                Dimension dimension = modelCache.getDimension(dims[i]);
                member = dimension == null ? null : dimension.getNoneNumber();
            }
            defaults.put(dims[i], member != null && cubeMembers.get(i).contains(member) ? member : null);
        }
        return defaults;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toRows(Object data) {
        if (data instanceof String) {
            data = JSON.parse((String) data);
        }
        if (!(data instanceof Collection) || ((Collection<?>) data).isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "data"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : (Collection<?>) data) {
            if (!(row instanceof Map)) {
                throw new KDBizException(ResManager.loadKDString("数据行应为维度编码到成员编码的对象", "AbstractSyncDataService_1", "epm-eb-business"));
            }
            rows.add((Map<String, Object>) row);
        }
        return rows;
    }

    /** 回调对应的执行：taskId 给出的执行，否则 triggerId 上最近一次执行中的 */
    private static Task findTask(Map<String, Object> callbackMap) {
        Object taskId = callbackMap.get("taskId");
        Object triggerId = callbackMap.get("triggerId");
        String sql = "select fid, fmodelid, fdatasetid, ftriggerid, fscope, fisdeletedata from t_eb_integration_task where ";
        Object[] params;
        if (taskId != null && !taskId.toString().trim().isEmpty()) {
            sql += "fid = ? and fstatus = ?";
            // Long.valueOf throws NumberFormatException for an id that is not numeric.
            params = new Object[]{Long.valueOf(taskId.toString().trim()), DataIntegrationInService.STATUS_RUNNING};
        } else if (triggerId != null && !triggerId.toString().trim().isEmpty()) {
            sql += "ftriggerid = ? and fstatus = ? order by fstarttime desc, fid desc";
            params = new Object[]{Long.valueOf(triggerId.toString().trim()), DataIntegrationInService.STATUS_RUNNING};
        } else {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "triggerId"));
        }
        try (DataSet ds = DB.queryDataSet("DataIntegrationDataService.findTask", BgBaseConstant.epm, sql, params)) {
            if (!ds.hasNext()) {
                throw new KDBizException(ResManager.loadResFormat("没有执行中的数据集成：%1", "DataIntegrationDataService_1",
                        "epm-eb-business", taskId != null ? taskId : triggerId));
            }
            Row row = ds.next();
            Task task = new Task();
            task.id = row.getLong("fid");
            task.modelId = row.getLong("fmodelid");
            task.datasetId = row.getLong("fdatasetid");
            task.triggerId = row.getLong("ftriggerid");
            String scope = row.getString("fscope");
            // A null or empty scope becomes an empty map, which leaves every dimension unchecked
            // for scope and adds no delete filter.
            task.scope = scope == null || scope.isEmpty() ? new LinkedHashMap<>()
                    : JSON.parseObject(scope, new TypeReference<LinkedHashMap<String, List<String>>>() {
                    });
            String cached = DataIntegrationInService.getCache().get(DataIntegrationInService.DELETE_DATA_KEY + task.triggerId);
            // A cached flag for the trigger overrides the task column. In both sources only "1"
            // means delete.
            task.deleteData = cached != null ? "1".equals(cached) : "1".equals(row.getString("fisdeletedata"));
            return task;
        }
    }

    /** 一次集成执行 */
    private static final class Task {
        private long id;
        private long modelId;
        private long datasetId;
        private long triggerId;
        /**
         * Dimension number to the member numbers given for it, in stored order.
         */
        private Map<String, List<String>> scope;
        private boolean deleteData;
    }

    /** 执行的体系与数据立方体（EB 体系为体系的立方体） */
    private static final class Target {
        private final Model model;
        private final Dataset cube;

        /**
         * Throws if the model id has no epm_model row. EB models use the model's own cube, other
         * models the dataset named by the task.
         */
        Target(Task task) {
            model = Model.of(QueryServiceHelper.queryOne("epm_model", "id,number,shownumber,reporttype",
                    new QFilter("id", "=", task.modelId).toArray()));
            if (model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "AbstractImpl_1", "epm-eb-business", task.modelId));
            }
            cube = model.isModelByEB() ? SyncCommonService.getInstance().getModelCube(model)
                    : SyncCommonService.getInstance().getDatasetById(model.getId(), task.datasetId);
        }
    }
}
