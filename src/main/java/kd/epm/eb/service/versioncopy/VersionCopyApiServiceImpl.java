/*
 * Two entry points feed one flow. copyExecuteV1 turns a raw parameter map into a request entry and
 * hands it to copyExecute, which resolves the request through checkRequest into a CopyScope,
 * writes a RUNNING log row under a class-wide lock, and answers with the log id at once while a
 * pool thread runs execute and copy. copy reads the source and target version cells from the cube,
 * builds one write per target cell, saves the writes in batches and keeps the log row's total,
 * progress and counts current; execute then stamps SUCCESS or FAIL. The progress methods only read
 * that log row, so callers poll with the returned id or the model number.
 */
package kd.epm.eb.service.versioncopy;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * 版本拷贝：把体系立方体中源版本的数据拷贝到目标版本。
 * 范围为所给的期间、数据类型、组织（各含其下级）与业务模型的科目（属于业务模型数据集的科目和不属于任何数据集的科目），
 * 其他维度不限；范围内目标版本原有而源版本没有的数据清除，使目标版本在范围内与源版本一致。
 * 拷贝在后台执行，每次拷贝记入 t_eb_versioncopylog（状态、进度），进度接口答复体系最近一次拷贝。
 */
public class VersionCopyApiServiceImpl implements VersionCopyApiService {

    private static final Log log = LogFactory.getLog(VersionCopyApiServiceImpl.class);

    public static final String RUNNING = "RUNNING";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";

    /** 每次保存到立方体的单元格数 */
    private static final int BATCH = 500;

    /**
     * A null or empty map fails before conversion; any runtime error while fastjson maps the keys
     * onto VersionCopyExecuteRequestEntry is answered as a format error rather than thrown.
     */
    @Override
    public ApiResult copyExecuteV1(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }
        VersionCopyExecuteRequestEntry entry;
        try {
            entry = new JSONObject(params).toJavaObject(VersionCopyExecuteRequestEntry.class);
        } catch (RuntimeException e) {
            return ApiResult.fail(ResManager.loadKDString("数据格式有误", "CommonApi_1", "epm-eb-mservice"));
        }
        return copyExecute(entry);
    }

    /**
     * Reads modelNumber and options by key and passes on their string forms; an absent key becomes
     * null, which getVersionExecuteProgress treats as a blank model number or as no copy id.
     */
    @Override
    public ApiResult getVersionExecuteProgressV1(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }
        Object options = params.get("options");
        return getVersionExecuteProgress(params.get("modelNumber") == null ? null : params.get("modelNumber").toString(),
                options == null ? null : options.toString());
    }

    /**
     * Validation errors raised as KDBizException come back as a plain failure carrying their
     * message; any other exception is logged and returned through ApiResult.ex. A success answer
     * only says the copy started: its outcome is read later through getVersionExecuteProgress with
     * the returned id.
     */
    @Override
    public ApiResult copyExecute(VersionCopyExecuteRequestEntry executeRequestEntry) {
        if (executeRequestEntry == null) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }
        try {
            // checkRequest runs before the lock is taken, so its database and cache lookups do not
            // hold other callers back.
            CopyScope scope = checkRequest(executeRequestEntry);
            // The running check and the insert share one lock, so two requests in this process
            // cannot both see no RUNNING row for the model and both start; the second request gets
            // the busy message instead.
            synchronized (VersionCopyApiServiceImpl.class) {
                if (isRunning(scope.modelId)) {
                    return ApiResult.fail(ResManager.loadResFormat("体系(%1)正在进行版本拷贝，请稍后再试",
                            "VersionCopyApiService_10", "epm-eb-mservice", executeRequestEntry.getModelNumber()));
                }
                // The generated id is both the log row key and the id returned to the caller,
                // which getVersionExecuteProgress accepts in options.
                scope.logId = DB.genGlobalLongId();
                // The row starts as RUNNING with progress, total, copied and deleted all 0, and it
                // keeps the request as JSON in fparams; isRunning sees it until execute writes the
                // final status.
                DB.execute(BgBaseConstant.epm, "insert into t_eb_versioncopylog (fid, fmodelid, fbusinessmodelid, fsrcversion,"
                                + " ftargetversion, fparams, fstatus, fprogress, ftotal, fcopied, fdeleted, fcreatorid, fstarttime)"
                                + " values (?,?,?,?,?,?,?,0,0,0,0,?,?)",
                        new Object[]{scope.logId, scope.modelId, scope.businessModelId, scope.srcVersion, scope.targetVersion,
                                JSON.toJSONString(executeRequestEntry), RUNNING, scope.userId, new Timestamp(System.currentTimeMillis())});
            }
            // The user id is read here on the request thread because the pool task runs on another
            // thread; the task binds it before calling execute.
            String userId = RequestContext.get().getUserId();
            EpmThreadPools.CommPools.execute(() -> {
                RequestContext.bind(userId);
                execute(scope);
            });
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", scope.logId);
            data.put("modelNumber", executeRequestEntry.getModelNumber());
            data.put("status", RUNNING);
            return ApiResult.success(data);
        } catch (KDBizException e) {
            return ApiResult.fail(e.getMessage());
        } catch (Exception e) {
            log.error("version copy failed to start", e);
            return ApiResult.ex(e);
        }
    }

    /**
     * 版本拷贝进度
     * @param modelNumber 体系编码
     * @param options 为空时答复体系最近一次拷贝；为拷贝id（copyExecute 答复的 id）时答复该次拷贝
     */
    @Override
    public ApiResult getVersionExecuteProgress(String modelNumber, String options) {
        // A blank model number fails first; queryModelId then throws KDBizException for an unknown
        // model, which the catch below turns into a plain failure.
        if (StringUtils.isBlank(modelNumber)) {
            return ApiResult.fail(ResManager.loadKDString("体系编码为空", "VersionCopyApiService_0", "epm-eb-mservice"));
        }
        try {
            Long modelId = queryModelId(modelNumber);
            String sql = "select fid, fsrcversion, ftargetversion, fstatus, fprogress, ftotal, fcopied, fdeleted, fmessage,"
                    + " fstarttime, fendtime from t_eb_versioncopylog where fmodelid = ?";
            List<Object> params = new ArrayList<>();
            params.add(modelId);
            // Without options the query matches every copy of the model. With options, the value
            // must parse as a long: ' 42 ' is trimmed to 42, while 'abc' fails with the bad-id
            // message.
            if (StringUtils.isNotBlank(options)) {
                long copyId;
                try {
                    copyId = Long.parseLong(options.trim());
                } catch (NumberFormatException e) {
                    return ApiResult.fail(ResManager.loadResFormat("拷贝记录id(%1)有误", "VersionCopyApiService_12",
                            "epm-eb-mservice", options));
                }
                // The id filter is added on top of the model filter, so an id that belongs to
                // another model finds no row and gets the no-record failure.
                sql += " and fid = ?";
                params.add(copyId);
            }
            // Newest start time comes first, with fid breaking ties, so the single row read below
            // is the latest copy when no id is given.
            sql += " order by fstarttime desc, fid desc";
            Map<String, Object> progress = DB.query(BgBaseConstant.epm, sql, params.toArray(), rs -> {
                if (!rs.next()) {
                    return null;
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("id", rs.getLong("fid"));
                data.put("modelNumber", modelNumber);
                data.put("srcVersion", rs.getString("fsrcversion"));
                data.put("targetVersion", rs.getString("ftargetversion"));
                String status = rs.getString("fstatus");
                data.put("status", status);
                // finished is derived from status: SUCCESS and FAIL count as finished, RUNNING
                // does not.
                data.put("finished", !RUNNING.equals(status));
                data.put("progress", rs.getInt("fprogress"));
                data.put("total", rs.getInt("ftotal"));
                data.put("copied", rs.getInt("fcopied"));
                data.put("deleted", rs.getInt("fdeleted"));
                data.put("message", rs.getString("fmessage"));
                data.put("startTime", rs.getTimestamp("fstarttime") == null ? null : rs.getTimestamp("fstarttime").toString());
                // End time stays null until execute records the outcome.
                data.put("endTime", rs.getTimestamp("fendtime") == null ? null : rs.getTimestamp("fendtime").toString());
                return data;
            });
            if (progress == null) {
                return ApiResult.fail(ResManager.loadResFormat("体系(%1)没有版本拷贝记录", "VersionCopyApiService_11",
                        "epm-eb-mservice", modelNumber));
            }
            return ApiResult.success(progress);
        } catch (KDBizException e) {
            return ApiResult.fail(e.getMessage());
        } catch (Exception e) {
            return ApiResult.ex(e);
        }
    }

    /** 校验请求，答复拷贝范围 */
    private CopyScope checkRequest(VersionCopyExecuteRequestEntry entry) {
        // Checks run in a fixed order and the first failure is thrown, so a request missing
        // several fields reports only the earliest one.
        String modelNumber = entry.getModelNumber();
        if (StringUtils.isBlank(modelNumber)) {
            throw new KDBizException(ResManager.loadKDString("体系编码为空", "VersionCopyApiService_0", "epm-eb-mservice"));
        }
        if (StringUtils.isBlank(entry.getBusinessModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码为空", "VersionCopyApiService_1", "epm-eb-mservice"));
        }
        if (StringUtils.isBlank(entry.getSrcVersion())) {
            throw new KDBizException(ResManager.loadKDString("源版本为空", "VersionCopyApiService_2", "epm-eb-mservice"));
        }
        if (StringUtils.isBlank(entry.getTargetVersion())) {
            throw new KDBizException(ResManager.loadKDString("目标版本为空", "VersionCopyApiService_3", "epm-eb-mservice"));
        }
        // Versions are compared as trimmed text before they are resolved, so 'V1' and ' V1 ' are
        // rejected as equal.
        if (entry.getSrcVersion().trim().equals(entry.getTargetVersion().trim())) {
            throw new KDBizException(ResManager.loadKDString("源版本与目标版本相同", "VersionCopyApiService_4", "epm-eb-mservice"));
        }
        // isEmpty also rejects lists whose items are all blank, such as ["", " "].
        if (isEmpty(entry.getPriodNumbers())) {
            throw new KDBizException(ResManager.loadKDString("期间为空", "VersionCopyApiService_5", "epm-eb-mservice"));
        }
        if (isEmpty(entry.getDatatypeNumbers())) {
            throw new KDBizException(ResManager.loadKDString("数据类型为空", "VersionCopyApiService_6", "epm-eb-mservice"));
        }
        if (isEmpty(entry.getEntityNumbers())) {
            throw new KDBizException(ResManager.loadKDString("组织为空", "VersionCopyApiService_7", "epm-eb-mservice"));
        }
        CopyScope scope = new CopyScope();
        // queryModelId throws for an unknown model; the business model must belong to that model
        // and match its trimmed number.
        scope.modelId = queryModelId(modelNumber);
        scope.businessModelId = DB.query(BgBaseConstant.epm,
                "select fid from t_eb_businessmodel where fmodelid = ? and fnumber = ?",
                new Object[]{scope.modelId, entry.getBusinessModelNumber().trim()}, rs -> rs.next() ? rs.getLong(1) : null);
        if (scope.businessModelId == null) {
            throw new KDBizException(ResManager.loadResFormat("业务模型(%1)不存在", "VersionCopyApiService_8", "epm-eb-mservice",
                    entry.getBusinessModelNumber()));
        }
        // Version, period, data type and entity numbers are resolved against the model cache, so a
        // number that is not a member throws from member().
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(scope.modelId, true);
        scope.cubeNumber = cache.getModelobj().getNumber();
        scope.versionDim = SysDimensionEnum.Version.getNumber();
        // The stored versions are the cache members' own numbers, not the raw input.
        scope.srcVersion = member(cache, scope.versionDim, entry.getSrcVersion()).getNumber();
        scope.targetVersion = member(cache, scope.versionDim, entry.getTargetVersion()).getNumber();
        // The period range goes under BudgetPeriod when the model has that dimension, and under
        // Period otherwise.
        String periodDim = cache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()) != null
                ? SysDimensionEnum.BudgetPeriod.getNumber() : SysDimensionEnum.Period.getNumber();
        // Each range holds the given members and all their descendants; blank items are skipped
        // and unknown ones throw.
        scope.ranges.put(periodDim, withDescendants(cache, periodDim, entry.getPriodNumbers()));
        scope.ranges.put(SysDimensionEnum.DataType.getNumber(),
                withDescendants(cache, SysDimensionEnum.DataType.getNumber(), entry.getDatatypeNumbers()));
        scope.ranges.put(SysDimensionEnum.Entity.getNumber(),
                withDescendants(cache, SysDimensionEnum.Entity.getNumber(), entry.getEntityNumbers()));
        // Without an Account dimension no account range is put, so inScope leaves accounts
        // unrestricted.
        Dimension account = cache.getDimension(SysDimensionEnum.Account.getNumber());
        if (account != null) {
            Set<Long> datasets = DB.query(BgBaseConstant.epm, "select fid from t_eb_dataset where fmodel = ? and fbizmodelid = ?",
                    new Object[]{scope.modelId, scope.businessModelId}, rs -> {
                        Set<Long> ids = new HashSet<>();
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    });
            Set<String> accounts = new HashSet<>();
            for (Member member : account.getAllMembers()) {
                Long dataset = member.getDatasetId();
                // An account is in range when it has no dataset (null or 0) or when its dataset
                // belongs to the business model. For example, with the business model's datasets
                // {31}, accounts on 31 or on none are kept and an account on 32 is dropped.
                if (dataset == null || dataset == 0L || datasets.contains(dataset)) {
                    accounts.add(member.getNumber());
                }
            }
            scope.ranges.put(account.getNumber(), accounts);
        }
        // The user id is taken from the request context as a long and stored in the log row's
        // creator column.
        scope.userId = Long.parseLong(RequestContext.get().getUserId());
        return scope;
    }

    /** 后台执行一次拷贝，结果记入拷贝记录 */
    private void execute(CopyScope scope) {
        // Exceptions from copy, including the KDBizException for a cube without a version
        // dimension, are caught here, so the log row moves to FAIL instead of staying RUNNING.
        try {
            copy(scope);
            // On success, progress is set to 100; progress() caps at 99, so 100 is written only
            // here or by copy's last update.
            DB.update(BgBaseConstant.epm, "update t_eb_versioncopylog set fstatus = ?, fprogress = 100, fendtime = ? where fid = ?",
                    new Object[]{SUCCESS, new Timestamp(System.currentTimeMillis()), scope.logId});
        } catch (Exception e) {
            log.error("version copy " + scope.logId + " failed", e);
            // An exception without a message falls back to its toString, and the text is cut to
            // its first 2000 characters before it is stored.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            DB.update(BgBaseConstant.epm, "update t_eb_versioncopylog set fstatus = ?, fmessage = ?, fendtime = ? where fid = ?",
                    new Object[]{FAIL, message.length() > 2000 ? message.substring(0, 2000) : message,
                            new Timestamp(System.currentTimeMillis()), scope.logId});
        }
    }

    private void copy(CopyScope scope) {
        // The connection is closed in the finally block whether the copy succeeds or throws.
        OlapConnection connection = OlapServiceHelper.getOlapConnection(scope.cubeNumber);
        try {
            String[] dims = connection.getDimensions();
            // versionAt is the version dimension's position in the cube's dimension order; each
            // row's member array is indexed by that same order here and in inScope.
            int versionAt = Arrays.asList(dims).indexOf(scope.versionDim);
            if (versionAt < 0) {
                throw new KDBizException(ResManager.loadResFormat("体系立方体(%1)没有版本维度", "VersionCopyApiService_13",
                        "epm-eb-mservice", scope.cubeNumber));
            }
            // The target version is created in the cube when missing, so the save below has a
            // member to write to.
            if (!connection.getMembers(scope.versionDim).contains(scope.targetVersion)) {
                OlapServiceHelper.createMember(scope.cubeNumber, scope.versionDim, scope.targetVersion);
            }
            // Both versions are read whole; scope filtering happens in memory through inScope.
            CellSet source = select(connection, dims, scope.versionDim, scope.srcVersion);
            CellSet target = select(connection, dims, scope.versionDim, scope.targetVersion);
            // The measure list is the union of both sides, with source measures first and then any
            // target-only ones, so every save row has one slot for each measure that either side
            // has.
            Set<String> measures = new LinkedHashSet<>(Arrays.asList(source.getMeasures()));
            measures.addAll(Arrays.asList(target.getMeasures()));
            String[] measureArray = measures.toArray(new String[0]);

            // 目标单元格（版本为目标版本）-> 各度量的值；源版本没有的目标单元格值为空，即清除
            Map<String, Object[]> writes = new LinkedHashMap<>();
            // keys keeps the member array for each joined key, because the save needs the arrays
            // and writes holds only the values.
            Map<String, String[]> keys = new LinkedHashMap<>();
            int copied = 0;
            for (int row = 0; row < source.size(); row++) {
                // The row is cloned because its version slot is overwritten with the target
                // version, which turns a source cell into its target cell.
                String[] members = source.getMembers(row).clone();
                if (!inScope(scope, dims, members)) {
                    continue;
                }
                members[versionAt] = scope.targetVersion;
                String key = String.join(OlapConnection.SEPARATOR, members);
                Object[] values = new Object[measureArray.length];
                // Values are placed by measure name; slots for target-only measures stay null, so
                // those measures are cleared on copied cells.
                for (int m = 0; m < source.getMeasures().length; m++) {
                    values[measures(measureArray, source.getMeasures()[m])] = value(source.getValue(row, m));
                }
                writes.put(key, values);
                keys.put(key, members);
                copied++;
            }
            int deleted = 0;
            // Target cells in scope that no source cell maps to get an all-null row, which clears
            // them; target cells already in writes are overwritten by the copy and not counted as
            // deleted. Example: source A1/E1=5 and target A1/E1=3, A2/E1=4 give writes A1/E1=5 and
            // A2/E1=null, with copied 1, deleted 1 and total 2.
            for (int row = 0; row < target.size(); row++) {
                String[] members = target.getMembers(row);
                String key = String.join(OlapConnection.SEPARATOR, members);
                if (!writes.containsKey(key) && inScope(scope, dims, members)) {
                    writes.put(key, new Object[measureArray.length]);
                    keys.put(key, members);
                    deleted++;
                }
            }
            int total = writes.size();
            // The total is stored before saving starts, so polling callers can see the size of the
            // copy.
            DB.update(BgBaseConstant.epm, "update t_eb_versioncopylog set ftotal = ? where fid = ?", new Object[]{total, scope.logId});
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(dims);
            command.setMeasures(measureArray);
            CellSet batch = new CellSet(dims, measureArray);
            int done = 0;
            for (Map.Entry<String, Object[]> cell : writes.entrySet()) {
                batch.add(keys.get(cell.getKey()), cell.getValue());
                // Each full batch of 500 is saved and reported. With 1200 writes, progress goes to
                // 41 and then 83, and the last 200 are saved after the loop.
                if (batch.size() >= BATCH) {
                    connection.save(command, batch);
                    done += batch.size();
                    progress(scope, done, total);
                    batch = new CellSet(dims, measureArray);
                }
            }
            if (batch.size() > 0) {
                connection.save(command, batch);
                done += batch.size();
            }
            // Once every batch is saved, done equals total, so this writes 100; when total is 0,
            // 100 is written directly to avoid dividing by zero.
            DB.update(BgBaseConstant.epm, "update t_eb_versioncopylog set fcopied = ?, fdeleted = ?, fprogress = ? where fid = ?",
                    new Object[]{copied, deleted, total == 0 ? 100 : done * 100 / total, scope.logId});
        } finally {
            connection.Close();
        }
    }

    /** 版本维度为 version 的全部单元格，各维度答复单元格自身的成员 */
    private static CellSet select(OlapConnection connection, String[] dims, String versionDim, String version) {
        // Only the version filter is applied, so the result covers every member of every other
        // dimension.
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(dims);
        command.addFilter(versionDim, new String[]{version});
        return connection.select(command);
    }

    /** 单元格的成员都在拷贝范围内（不限的维度不论） */
    private static boolean inScope(CopyScope scope, String[] dims, String[] members) {
        // A dimension with no entry in ranges passes any member; a dimension with a range rejects
        // the cell as soon as its member falls outside it.
        for (int i = 0; i < dims.length; i++) {
            Set<String> range = scope.ranges.get(dims[i]);
            if (range != null && !range.contains(members[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every source measure is in the merged array, so the caller always gets a valid index.
     */
    private static int measures(String[] measures, String measure) {
        return Arrays.asList(measures).indexOf(measure);
    }

    /** 数值原样，文本原样，空值不拷贝 */
    private static Object value(Object value) {
        // BigDecimal and null pass through unchanged. Other Number types go through toString, so a
        // Double 1.5 becomes BigDecimal 1.5 rather than its binary expansion. Anything else, such
        // as text, is returned as it is.
        return value instanceof BigDecimal || value == null ? value : value instanceof Number ? new BigDecimal(value.toString()) : value;
    }

    private static void progress(CopyScope scope, int done, int total) {
        // Math.max(total, 1) avoids division by zero, and the cap of 99 keeps a running copy from
        // looking done; 500 done of 1200 gives 41.
        DB.update(BgBaseConstant.epm, "update t_eb_versioncopylog set fprogress = ? where fid = ?",
                new Object[]{Math.min(99, done * 100 / Math.max(total, 1)), scope.logId});
    }

    /**
     * Any RUNNING row for the model counts, whichever versions it copies.
     */
    private static boolean isRunning(Long modelId) {
        return DB.query(BgBaseConstant.epm, "select 1 from t_eb_versioncopylog where fmodelid = ? and fstatus = ?",
                new Object[]{modelId, RUNNING}, rs -> rs.next());
    }

    private static Long queryModelId(String modelNumber) {
        // A model may be named by fnumber or fshownumber. When the two match different models, the
        // order by puts the fnumber match first. The input is trimmed for all three parameters.
        Long modelId = DB.query(BgBaseConstant.epm,
                "select fid from t_eb_model where fnumber = ? or fshownumber = ? order by case when fnumber = ? then 0 else 1 end",
                new Object[]{modelNumber.trim(), modelNumber.trim(), modelNumber.trim()}, rs -> rs.next() ? rs.getLong(1) : null);
        if (modelId == null) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", modelNumber));
        }
        return modelId;
    }

    private static Member member(IModelCacheHelper cache, String dimNumber, String number) {
        // A missing dimension and a missing member both end in the same not-found error; the
        // number is trimmed before the lookup.
        Member member = cache.getDimension(dimNumber) == null ? null : cache.getMember(dimNumber, number.trim());
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("维度(%1)的成员(%2)不存在", "VersionCopyApiService_9",
                    "epm-eb-mservice", dimNumber, number));
        }
        return member;
    }

    /** 成员及其全部下级的编码 */
    private static Set<String> withDescendants(IModelCacheHelper cache, String dimNumber, List<String> numbers) {
        // A set is used, so overlapping inputs such as a parent and its child add each member
        // once.
        Set<String> all = new HashSet<>();
        for (String number : numbers) {
            if (StringUtils.isBlank(number)) {
                continue;
            }
            for (Member member : member(cache, dimNumber, number).getAllMembers()) {
                all.add(member.getNumber());
            }
        }
        return all;
    }

    private static boolean isEmpty(List<String> list) {
        // Returns true for null, for an empty list and for a list of only blank items.
        if (list == null) {
            return true;
        }
        for (String item : list) {
            if (StringUtils.isNotBlank(item)) {
                return false;
            }
        }
        return true;
    }

    /** 一次拷贝的范围 */
    private static final class CopyScope {
        /**
         * logId is set in copyExecute after checkRequest; every other field comes from
         * checkRequest.
         */
        Long logId;
        Long modelId;
        Long businessModelId;
        Long userId;
        String cubeNumber;
        /**
         * The version dimension number, which copy looks up among the cube's dimension names.
         */
        String versionDim;
        /**
         * srcVersion and targetVersion are member numbers taken from the model cache.
         */
        String srcVersion;
        String targetVersion;
        /** 维度编码 -> 范围内的成员编码；不在其中的维度不限 */
        final Map<String, Set<String>> ranges = new LinkedHashMap<>();
    }
}
