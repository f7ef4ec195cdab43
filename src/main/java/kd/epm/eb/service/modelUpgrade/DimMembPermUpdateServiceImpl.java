/*
 * Migrates the old per-user, per-member permission rows of t_eb_dataperm into new main and detail
 * permission records, once per environment, inside a new transaction that is rolled back on any
 * exception. Rows are streamed sorted by model, dimension and business model; each contiguous
 * group is collected into data and manager detail maps, keyed by user and then member, and flushed
 * by selectRecordAndSave. That method builds one main record per user and group, fills missing
 * read, write and give flags from the nearest parent member, and copies data permissions to the
 * model's other business models for dimensions named in noViewDimNums. Records are buffered and
 * saved in batches. A thread-local map caches lookups between groups and is cleared when the
 * upgrade ends.
 */
package kd.epm.eb.service.modelUpgrade;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord4Up;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * Upgrade hook; the work starts in beforeExecuteSqlWithResult.
 */
public class DimMembPermUpdateServiceImpl implements IUpgradeService {

    private static final DBRoute EPM_ROUTE = DBRoute.of("epm");
    /**
     * Dimension numbers whose data permissions copyRecord copies from one business model to the
     * model's other business models.
     */
    private static Set<String> noViewDimNums = Sets.newHashSet(
            "DataType", "Version", "Currency", "Metric", "AuditTrail", "BudgetPeriod", "ChangeType");
    /**
     * Per-thread cache for the keys below: parentInfo and currentView hold the member hierarchy
     * for the last dimension and view key. allDimMapTable and viewMapOnBizCtrlRange are loaded
     * once per thread. It is removed in the finally block so a reused thread starts empty.
     */
    private static final ThreadLocal<Map<String, Object>> currentInfo = new ThreadLocal<>();
    private static final String key_parentInfo = "parentInfo";
    private static final String key_currentView = "currentView";
    private static final String key_allDimMapTable = "allDimMapTable";
    private static final String key_viewMapOnBizCtrlRange = "viewMapOnBizCtrlRange";

    /**
     * Only these three types are filled from parents in checkAndFixPerm; other types are left as
     * read.
     */
    private static final List<DimMembPermType> dataPermType = Arrays.asList(DimMembPermType.READ, DimMembPermType.WRITE, DimMembPermType.GIVE);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Every save made by the migration runs in this new transaction, so markRollback in the
        // catch block undoes a partial migration.
        try (TXHandle ignored = TX.requiresNew("DimMembPermUpdateServiceImpl")) {
            try {
                // The marker is added only after upgradeEbDataPerm returns without throwing, so a
                // failed run is attempted again on the next upgrade.
                if(!UpdateRecordHelper.isUpdated("DimMembPermUpdateServiceImpl")) {
                    upgradeEbDataPerm();
                    UpdateRecordHelper.addRecord("DimMembPermUpdateServiceImpl",null,null,true);
                }

                result.setSuccess(true);
            } catch (Exception e) {
                ignored.markRollback();
                result.setSuccess(false);
                String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
                result.setErrorInfo(stackTraceStr);
                result.setLog(stackTraceStr);
            } finally {

                currentInfo.remove();
            }

        }

        return result;
    }

    /**
     * 升级EB旧权限
     */
    public void upgradeEbDataPerm() throws Exception {
        // Lookups loaded up front: business model ids per model, ids of the no-view dimensions,
        // and dimension short-number strings.
        Map<Long, Set<Long>> allBizCtrlRangeIds = getAllBizCtrlRangeIds();
        Set<Long> noViewDimIds = getNoViewDimIds();
        Map<Long, String> dimShortNumMap = selDimShortNumMap();

        // The grouping loop depends on this order: all rows of one model, dimension and business
        // model must be adjacent, or one group would be flushed several times as separate main
        // records.
        String selectSql =
                "select fid,fusersid,fmember,fmodel,fdimension,fbusinessmodel,fdatatype,"
                        //权限修改时间
                        + "fmodifydate,"
                        //权限修改人
                        + "fmodifier,"
                        //权限值
                        + "fpermission from t_eb_dataperm"
                        + " order by fmodel,fdimension,fbusinessmodel";
        List<DimMembPermRecord> mainRecords = new ArrayList<>(16);

        try (DataSet dataSet = DB.queryDataSet("DimMembPermUpdateServiceImpl", EPM_ROUTE, selectSql)) {
            // Key of the group being collected; each part is taken from the first row.
            Long lastDimId = null;
            Long lastModelId = null;
            Long lastBcrId = null;
            //-->UserId-->MembId
            Map<Long, Map<Long, DimMembPermDetailRecord4Up>> detailRecords4Data = new HashMap<>();
            // Manager rows are kept apart because they form their own MANAGER main record and are
            // never checked against existRecords.
            Map<Long, Map<Long, DimMembPermDetailRecord4Up>> detailRecords4Manager = new HashMap<>();
            // Business model id mapped to the users who already have data records for the current
            // dimension, filled only by copyRecord; it spans several groups and is cleared only
            // when the dimension changes.
            Map<Long, Set<Long>> existRecords = new HashMap<>(16);

            Long modifier = null;
            Timestamp modifydate = null;
            // Number of buffered detail records plus one per main record; it decides when
            // selectRecordAndSave writes the buffer.
            Count allRecordCount = new Count(0);
            for (Row row : dataSet) {
                Long bcrId = row.getLong("fbusinessmodel");
                Long cDimId = row.getLong("fdimension");
                Long modelId = row.getLong("fmodel");

                if (lastModelId == null) {
                    lastModelId = modelId;
                }

                if (lastDimId == null) {
                    lastDimId = cDimId;
                }

                if (lastBcrId == null) {
                    lastBcrId = bcrId;
                }

                // A change in any key part closes the previous group; the flush uses the previous
                // key and the modifier and date of that group's last row, because modifier and
                // modifydate are updated only after this check.
                if (!bcrId.equals(lastBcrId) || !lastDimId.equals(cDimId) || !lastModelId.equals(modelId)) {

                    selectRecordAndSave(noViewDimIds, existRecords, detailRecords4Data, detailRecords4Manager, mainRecords, allBizCtrlRangeIds, lastModelId,
                            lastDimId, lastBcrId, modifier, modifydate, false, allRecordCount, dimShortNumMap);

                    lastBcrId = bcrId;
                    // Copy bookkeeping is per dimension, so it survives a business model change
                    // but not a dimension change.
                    if (!lastDimId.equals(cDimId)) {
                        existRecords.clear();
                        lastDimId = cDimId;
                    }

                    lastModelId = modelId;
                }
                modifier = row.getLong("fmodifier");
                modifydate = row.getTimestamp("fmodifydate");

                Long userId = row.getLong("fusersid");
                Long memberId = row.getLong("fmember");
                // The old numeric value is mapped to a new permission type; the value being
                // greater than zero decides whether that type is granted.
                int permVal = row.getInteger("fpermission");
                DataPermTypeEnum permTypeEnum = DataPermTypeEnum.getPermTypeEnumByPermNum(permVal);
                DimMembPermType newPermType = DimMembPermHelper.switchOldPermType(permTypeEnum);

                DimMembPermDetailRecord4Up detailRecord;
                if (newPermType == DimMembPermType.MANAGER) {
                    detailRecord = detailRecords4Manager
                            .computeIfAbsent(userId, id -> new HashMap<>(16))
                            .computeIfAbsent(memberId, id -> new DimMembPermDetailRecord4Up(0L, GlobalIdUtil.genGlobalLongId(), memberId, (byte) 0));
                } else {
                    // A user whose data permissions were already copied into this business model
                    // from an earlier group keeps the copy, and their own rows here are skipped.
                    // For example, with business models A, B and C, users u1 and u2 from group A
                    // are copied to B, so later rows for u1 under B are ignored.
                    Set<Long> userIds = existRecords.get(bcrId);
                    if (userIds != null && userIds.contains(userId)) {
                        continue;
                    }

                    detailRecord = detailRecords4Data
                            .computeIfAbsent(userId, id -> new HashMap<>(16))
                            .computeIfAbsent(memberId, id -> new DimMembPermDetailRecord4Up(0L, GlobalIdUtil.genGlobalLongId(), memberId, (byte) 0));
                }

                // Several rows for the same user and member merge into one detail record, each row
                // updating only its own type in the accumulated value.
                detailRecord.setPermVal(newPermType.setPermValue(detailRecord.getPermVal(), permVal > 0));

                // The type is recorded in the record's sign, which checkAndFixPerm reads as
                // already decided.
                detailRecord.addSign(newPermType);
            }

            // The final flush passes end=true so the remaining buffer is saved even below the
            // batch threshold; with no rows at all, the maps are empty and only an empty list
            // reaches savePermRecord.
            selectRecordAndSave(noViewDimIds, existRecords, detailRecords4Data, detailRecords4Manager, mainRecords, allBizCtrlRangeIds, lastModelId,
                    lastDimId, lastBcrId, modifier, modifydate, true, allRecordCount, dimShortNumMap);

        }

    }

    /**
     * Dimension id mapped to the short-number string that every saved main record carries.
     */
    private Map<Long, String> selDimShortNumMap() {
        String dimSql = "select fid,fshortnumber from t_eb_dimension";
        Map<Long, String> dimIdShortNumMap = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("getDimShortNum", BgFormConstant.DBROUTE, dimSql)) {
            for (Row row : dataSet) {
                dimIdShortNumMap.put(row.getLong("fid"), DimMembPermUtil.getDimShortNumsStr(row.getString("fshortnumber")));
            }
        }
        return dimIdShortNumMap;
    }

    private void selectRecordAndSave(Set<Long> noViewDimIds, Map<Long, Set<Long>> existRecords, Map<Long, Map<Long, DimMembPermDetailRecord4Up>> detailRecords4Data,
                                     Map<Long, Map<Long, DimMembPermDetailRecord4Up>> detailRecords4Manager, List<DimMembPermRecord> mainRecords,
                                     Map<Long, Set<Long>> allBizCtrlRangeIds,
                                     Long modelId, Long dimId, Long cBcrId, Long modifierId, Timestamp modifytime, boolean end, Count allRecordCount, Map<Long, String> dimShortNumMap) {


        // Data records are built first; buildMainRecord also adds DATAPERMEXTENDS and the parent
        // fill-ins, so copies made by copyRecord below carry them as well.
        buildMainRecord(detailRecords4Data, modelId, dimId, cBcrId, PermGroupEnum.DATA, mainRecords, modifierId, modifytime, allRecordCount);
        buildMainRecord(detailRecords4Manager, modelId, dimId, cBcrId, PermGroupEnum.MANAGER, mainRecords, modifierId, modifytime, allRecordCount);

        // Manager details can be dropped now; the data map must survive until copyRecord has read
        // it.
        detailRecords4Manager.clear();

        //为无Entry的维度复制权限
        if (noViewDimIds.contains(dimId)) {

            copyRecord(existRecords, detailRecords4Data, mainRecords, allBizCtrlRangeIds, modelId, dimId, cBcrId, modifierId,
                    modifytime, allRecordCount);

        }

        detailRecords4Data.clear();

        // The counter spans several groups; once it passes 10000, or at the end, the whole buffer
        // is written and both the counter and the buffer are reset.
        if (allRecordCount.getCount() > 10000 || end) {

            mainRecords.forEach(record -> {

                Long dimensionId = record.getDimensionId();
                String dimShortNumStr = dimShortNumMap.get(dimensionId);
                // A dimension without a short number falls back to its id as a string.
                if (dimShortNumStr == null) {
                    dimShortNumStr = String.valueOf(dimensionId);
                }
                record.setDimShortNumStr(dimShortNumStr);

                // Detail records are moved from the member-keyed map into the seq-keyed map of all
                // detail records, each in a one-element array and marked as a member record; the
                // member map is then emptied.
                Map<Long, DimMembPermDetailRecord> detailRecords = record.getDetailRecords();
                if (detailRecords != null) {
                    detailRecords.values().forEach(detailRecord -> {
                        detailRecord.setMember(true);
                        record.getAllDetailRecords().put(detailRecord.getSeq(), new DimMembPermDetailRecord[]{detailRecord});
                    });
                    detailRecords.clear();
                }

            });

            MembPermRecordUtil.savePermRecord(mainRecords);

            allRecordCount.setCount(0);
            mainRecords.clear();
        }
    }

    /**
     * 检车权限是否为空,无则加入权限
     */
    private void checkNoRecordPerm(DimMembPermRecord permRecord) {
        //管理权限不处理
        if (permRecord.getPermGrop() == PermGroupEnum.MANAGER) {
            // Manager records get no parent fill-in.
            return;
        }

        //获取父级信息
        Map<Long, List<Long>> parentInfo = getParentInfo(permRecord.getModelId(), permRecord.getDimensionId(), permRecord.getBizCtrlRangeId());

        //权限记录
        Map<Long, DimMembPermDetailRecord> detailRecords = permRecord.getDetailRecords();

        //检车是否有父级权限,无则增加权限
        detailRecords.forEach((membId, record) -> checkAndFixPerm((DimMembPermDetailRecord4Up) record, parentInfo, detailRecords));
    }

    /**
     * 检查制和修复父级权限
     *
     * @param record           权限记录
     * @param parentInfo       父级关系
     * @param allDetailRecords 所有权限记录
     */
    private void checkAndFixPerm(DimMembPermDetailRecord4Up record, Map<Long, List<Long>> parentInfo, Map<Long, DimMembPermDetailRecord> allDetailRecords) {
        //已赋值的权限
        byte recordSign = record.getRecordSign();
        //权限值
        byte permVal = record.getPermVal();

        //是否对父级成员权限检查过了
        boolean checkedParent = false;
        //检查父级权限
        DimMembPermDetailRecord4Up pRecord = null;
        //基本权限
        for (DimMembPermType permType : dataPermType) {

            // A type that is already granted, or already decided according to the sign, is kept as
            // is.
            if (permType.hasPerm(permVal) || permType.hasPerm(recordSign)) {
                continue;
            }

            //第一次且未处理时，增加父级权限
            if (pRecord == null && !checkedParent) {
                // The nearest parent is looked up at most once per call, and checkedParent also
                // stops repeated lookups when none is found. The parent is completed first, so
                // inherited flags reflect its own inheritance.
                pRecord = getCompleteParentPerm(parentInfo, record.getMemberId(), allDetailRecords);
                checkedParent = true;
            }

            if (pRecord == null) {
                //缺少父级权限，不做后续处理
            } else {
                //填充父级权限
                if (permType.hasPerm(pRecord.getPermVal())) {
                    // For example, a child holding only READ, whose parent holds READ and WRITE,
                    // gains WRITE; GIVE stays off if the parent lacks it.
                    permVal = permType.setPermValue(permVal, true);
                }
            }

            //标识了该权限
            recordSign = permType.setPermValue(recordSign, true);
        }

        record.setRecordSign(recordSign);
        record.setPermVal(permVal);
    }

    /**
     * 递归获取最近的父级权限记录（先补全其权限），无则返回空
     */
    private DimMembPermDetailRecord4Up getCompleteParentPerm(Map<Long, List<Long>> parentInfo, Long currentMemb, Map<Long, DimMembPermDetailRecord> allDetailRecords) {
        // The parent ids are ordered nearest first, so the first one with a detail record in the
        // same main record is the closest parent holding permissions.
        List<Long> pIds = parentInfo.get(currentMemb);
        if (pIds != null) {
            for (Long pid : pIds) {

                DimMembPermDetailRecord4Up pRecord = (DimMembPermDetailRecord4Up) allDetailRecords.get(pid);
                if (pRecord != null) {
                    //检查当前父级权限
                    checkAndFixPerm(pRecord, parentInfo, allDetailRecords);
                    return pRecord;
                }

            }
        }

        return null;
    }

    /**
     * 为无实体的维度复制基于业务模型的数据权限
     */
    private void copyRecord(Map<Long, Set<Long>> existRecords, Map<Long, Map<Long, DimMembPermDetailRecord4Up>> detailRecords4Data, List<DimMembPermRecord> mainRecords, Map<Long, Set<Long>> allBizCtrlRangeIds,
                            Long modelId, Long dimId, Long cBcrId, Long modifierId, Timestamp modifytime, Count allRecordCount) {
        Set<Long> allBcrIds = allBizCtrlRangeIds.get(modelId);
        // Nothing is copied for business model 0, for an empty group, or when the model has fewer
        // than two business models.
        if (cBcrId == 0 || detailRecords4Data.isEmpty() || allBcrIds == null || allBcrIds.size() < 2) {
            return;
        }

        for (Long bcrId : allBcrIds) {
            Set<Long> existUids = existRecords.computeIfAbsent(bcrId, key -> new HashSet<>(16));
            if (bcrId.equals(cBcrId)) {
                // The source business model only records its own users, so later rows there are
                // not copied over them.
                existUids.addAll(detailRecords4Data.keySet());
                continue;
            }
            detailRecords4Data.forEach((uId, detailRecords) -> {
                // add returns false for users already present in that business model, so each user
                // gets at most one copy per business model and dimension.
                if (existUids.add(uId)) {
                    DimMembPermRecord permRecord = new DimMembPermRecord(GlobalIdUtil.genGlobalLongId(), modelId, dimId, uId, bcrId, PermGroupEnum.DATA, modifierId, modifytime);
                    detailRecords.values().forEach(detailRecord -> {
                        // Clones get the new main id; each clone adds one to the batch count, but
                        // the new main record itself adds nothing.
                        DimMembPermDetailRecord4Up newRecord = (DimMembPermDetailRecord4Up) detailRecord.cloneObj();
                        newRecord.setMainId(permRecord.getId());
                        permRecord.getDetailRecords().put(newRecord.getMemberId(), newRecord);
                        allRecordCount.addOne();
                    });
                    mainRecords.add(permRecord);
                }
            });
        }

    }

    private Set<Long> getNoViewDimIds() {
        Set<Long> dimIds = new HashSet<>(16);
        //查询无entry维度
        String sql = "select fid from t_eb_dimension where fnumber in (" + SqlBatchUtils.getBatchParamsSql(noViewDimNums.size()) + ")";
        try (DataSet dataSet = DB.queryDataSet("getNoViewDimIds", EPM_ROUTE, sql, noViewDimNums.toArray())) {
            for (Row row : dataSet) {
                dimIds.add(row.getLong("fid"));
            }
        }
        return dimIds;
    }

    private Map<Long, Set<Long>> getAllBizCtrlRangeIds() {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        String sqlStr = "select fmodelid,fid from t_eb_businessmodel";
        try (DataSet dataSet = DB.queryDataSet("getAllBizCtrlRangeIds", EPM_ROUTE, sqlStr)) {
            for (Row row : dataSet) {
                // Model id mapped to all of its business model ids.
                Set<Long> bcrIds = result.computeIfAbsent(row.getLong("fmodelid"), key -> new HashSet<>(16));
                bcrIds.add(row.getLong("fid"));
            }
        }
        return result;
    }

    private void buildMainRecord(Map<Long, Map<Long, DimMembPermDetailRecord4Up>> allDetailRecords, Long modelId, Long dimId, Long bizCtrlRangeId,
                                 PermGroupEnum permGroup, List<DimMembPermRecord> mainRecords, Long modifierId, Timestamp modifytime, Count allRecordCount) {

        // Seq numbers restart at zero for each user. For example, a user with three members gets
        // seqs 0, 1 and 2, and four is added to the batch count, three details plus the main
        // record.
        Count seq = new Count(0);
        allDetailRecords.forEach((uId, detailRecords) -> {
            DimMembPermRecord permRecord = new DimMembPermRecord(GlobalIdUtil.genGlobalLongId(), modelId, dimId, uId, bizCtrlRangeId,
                    permGroup, modifierId, modifytime);

            seq.setCount(0);
            detailRecords.values().forEach(detailRecord -> {

                detailRecord.setMainId(permRecord.getId());
                if (permGroup == PermGroupEnum.DATA) {
                    detailRecord.setPermVal(DimMembPermType.DATAPERMEXTENDS.setPermValue(detailRecord.getPermVal(), true));
                }

                detailRecord.setSeq(seq.getCount());
                seq.addOne();

                permRecord.getDetailRecords().put(detailRecord.getMemberId(), detailRecord);
            });

            mainRecords.add(permRecord);
            allRecordCount.add(seq.getCount() + 1);

            //检查并添加父级权限，没有权限则不添加
            checkNoRecordPerm(permRecord);
        });
    }

    private Map<Long, Map<Long, Long>> getViewMapOnBizCtrlRange() {
        // The result is computed once per thread; later calls return the cached map.
        Map<Long, Map<Long, Long>> result = (Map<Long, Map<Long, Long>>) getCurrentInfo().get(key_viewMapOnBizCtrlRange);
        if (result != null) {
            return result;
        }

        result = new HashMap<>(16);

        Set<Long> allBaseViewIds = getAllBaseViewIds();
        String sql = "select fid,fdimensionid,fviewid from t_eb_viewentry";
        try (DataSet dataSet = DB.queryDataSet("viewMapOnBizCtrlRange", EPM_ROUTE, sql)) {
            for (Row row : dataSet) {
                Long bcrId = row.getLong("fid");
                Long dimId = row.getLong("fdimensionid");
                Long viewId = row.getLong("fviewid");
                // Base views (fsource '1') and view 0 are left out, so their dimensions fall back
                // to the dimension member table in getParentInfo.
                if (allBaseViewIds.contains(viewId) || viewId.equals(0L)) {
                    continue;
                }

                // Rows are keyed by fid, which this code treats as the business model id.
                Map<Long, Long> dimViewMap = result.computeIfAbsent(bcrId, key -> new HashMap<>(16));
                dimViewMap.put(dimId, viewId);

            }
        }

        getCurrentInfo().put(key_viewMapOnBizCtrlRange, result);

        return result;
    }

    private Set<Long> getAllBaseViewIds() {
        Set<Long> result = new HashSet<>(16);
        String sql = "select fid from t_eb_dimensionview where fsource = '1'";
        try (DataSet dataSet = DB.queryDataSet("getAllBaseViewIds", EPM_ROUTE, sql)) {
            for (Row row : dataSet) {
                result.add(row.getLong("fid"));
            }
        }
        return result;
    }

    private Map<Long, String> getAllDimMapTable() {
        Map<Long, String> result = (Map<Long, String>) getCurrentInfo().get(key_allDimMapTable);
        if (result != null) {
            return result;
        }

        result = new HashMap<>(16);
        // Only dimensions with fissysdimension other than '0' map to their own member table;
        // getParentInfo uses t_eb_structofdefined for the rest.
        String sql = "select fid,fmembertable from t_eb_dimension where fissysdimension != '0'";
        try (DataSet dataSet = DB.queryDataSet("getAllBaseViewIds", EPM_ROUTE, sql)) {
            for (Row row : dataSet) {
                result.put(row.getLong("fid"), row.getString("fmembertable"));
            }
        }

        getCurrentInfo().put(key_allDimMapTable, result);

        return result;
    }

    private Map<Long, List<Long>> getParentInfo(Long modelId, Long dimId, Long bizCtrlRangeId) {
        //最后缓存查询的位置
        String preViewId = (String) getCurrentInfo().get(key_currentView);

        Long viewId;
        Map<Long, Long> dimViewMap = getViewMapOnBizCtrlRange().get(bizCtrlRangeId);
        if (dimViewMap != null) {
            viewId = dimViewMap.get(dimId);
        } else {
            viewId = 0L;
        }


        // Only the last dimension and view key is cached; because rows are sorted, consecutive
        // groups of the same dimension reuse it. viewId can be null here, giving keys such as
        // 5_null.
        String sign = dimId + "_" + viewId;
        if (sign.equals(preViewId)) {
            return (Map<Long, List<Long>>) getCurrentInfo().get(key_parentInfo);
        }

        Map<Long, List<Long>> parentInfo = new HashMap<>(16);

        String table = getAllDimMapTable().get(dimId);
        if (table == null) {
            table = "t_eb_structofdefined";
        }

        boolean tableExits = true;
        String sql;
        // Without a custom view, the hierarchy comes from the member table, which is queried only
        // if it exists; a missing table yields, and caches, an empty parent map.
        if (viewId == null || viewId.equals(0L)) {
            tableExits = DB.exitsTable(EPM_ROUTE, table);
            sql = "select fid,fnumber,flongnumber from " + table + " where fmodelid = " + modelId + " and fdimensionid = " + dimId;
        } else {
            sql = "select fmemberid as fid,fnumber,flongnumber from t_eb_viewmember where fmodelid = " + modelId + " and fviewid = " + viewId;
        }

        if (tableExits) {
            Map<String, Pair<Long, String>> membInfo = new HashMap<>(16);

            try (DataSet dataSet = DB.queryDataSet("getParentInfo", EPM_ROUTE, sql)) {

                for (Row row : dataSet) {
                    String membLongNum = row.getString("flongnumber");
                    Long membId = row.getLong("fid");
                    String membNum = row.getString("fnumber");
                    // Members are keyed by number, so a duplicate number keeps the last row read.
                    membInfo.put(membNum, new Pair<>(membId, membLongNum));
                }
            }

            // Each long number is split on "!" and mapped back to ids, skipping the member itself
            // and unknown numbers. addFirst reverses the order: for A!B!C, member C gets [B, A],
            // nearest ancestor first.
            membInfo.forEach((number, otherInfo) -> {
                LinkedList<Long> pIds = new LinkedList<>();
                for (String num : otherInfo.p2.split("!")) {
                    Pair<Long, String> pair = membInfo.get(num);
                    //排除自身的父级记录
                    if (pair == null || number.equals(num)) {
                        continue;
                    }
                    pIds.addFirst(pair.p1);
                }

                parentInfo.put(otherInfo.p1, pIds);
            });
        }

        getCurrentInfo().put(key_currentView, sign);
        getCurrentInfo().put(key_parentInfo, parentInfo);

        return parentInfo;
    }

    private Map<String, Object> getCurrentInfo() {
        // The map is created on first use in each thread.
        Map<String, Object> stringObjectMap = currentInfo.get();
        if (stringObjectMap == null) {
            stringObjectMap = new HashMap<>(16);
            currentInfo.set(stringObjectMap);
        }
        return stringObjectMap;
    }


}
