/*
 * Keeps the cubes on the cube server in step with a model's metadata, and refuses deletions that
 * would discard stored values. Each public method resolves the model through ModelCacheContext and
 * CubeManagerUtils and picks its cubes: all of the model's, one dataset's, or one business
 * model's. It then passes them to forEachCube with an open mode and an action. syncCubes,
 * addMissingMembers and syncViewMembers add members, while the check-delete methods probe members
 * with findDataMember and throw KDBizException at the first member that holds data. Member numbers
 * are read straight from the member tables through loadMemberIds and getMemberNumbers, and fall
 * back to the cached members when a row is gone.
 */
package kd.epm.eb.olap.impl.dataSource.kd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDCubeManager;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

/**
 * 立方体管理：把模型、数据集、维度成员同步到立方体服务器上的立方体，删除前检查数据。
 * 立方体经 ShrekOlapServiceHelper 打开（不存在时按模型表创建）；只做检查或删除时不存在的立方体跳过。
 * 立方体成员 = 维度成员表的成员（经模型缓存，由 ShrekCubeServiceHelper 补充），上级为成员表中的上级；视图独有的成员取自视图。
 */
public class KDCubeManager implements IKDCubeManager {

    private static final Log log = LogFactory.getLog(KDCubeManager.class);

    /**
     * Syncs every dimension of the chosen cubes. A null or 0 datasetId selects all cubes of the
     * model, per getCubes.
     */
    @Override
    public void checkCube(Long cubeId, Long datasetId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        syncCubes(helper, model, getCubes(model, datasetId));
    }

    /**
     * Adds only the listed version ids to every cube, passing them as onlyIds to
     * addMissingMembers. When the model has no Version dimension, each cube is still opened in
     * SYNC mode, but the action adds nothing.
     */
    @Override
    public void checkCube(Long cubeId, Long[] versionIds) {
        if (versionIds == null || versionIds.length == 0) {
            // The cast to Long picks the datasetId overload; an uncast null would be ambiguous
            // against Long[].
            checkCube(cubeId, (Long) null);
            return;
        }
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension version = helper.getDimension(SysDimensionEnum.Version.getNumber());
        Set<Long> ids = new HashSet<>(Arrays.asList(versionIds));
        forEachCube(helper, model, CubeManagerUtils.getCubes(model), OpenMode.SYNC,
                version == null ? null : version.getNumber(), (conn, cube) -> {
                    if (version != null) {
                        addMissingMembers(conn, model, cube, version, ids);
                    }
                });
    }

    /**
     * Only existing cubes are probed. The first cube with data throws, and the cubes after it are
     * not examined.
     */
    @Override
    public void checkDeleteCube(Long cubeId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        forEachCube(helper, model, CubeManagerUtils.getCubes(model), OpenMode.EXISTING, null, (conn, cube) -> {
            if (hasData(conn)) {
                throw new KDBizException(String.format("cube %s has data, can not delete.", conn.getCubeNumber()));
            }
        });
    }

    @Override
    public void checkDimension(Long cubeId, Long[] dimensionIds) {
        // A null array does nothing. Otherwise each id runs its own pass over all cubes, with no
        // view.
        if (dimensionIds == null) {
            return;
        }
        for (Long dimensionId : dimensionIds) {
            checkDimension(cubeId, null, dimensionId, null);
        }
    }

    @Override
    public void checkDimension(Long cubeId, Long dimensionId, Long viewId) {
        checkDimension(cubeId, null, dimensionId, viewId);
    }

    /**
     * Cubes still lacking the dimension after SYNC are skipped. isCustomView runs inside the
     * action, so it queries the view table once for each cube visited.
     */
    @Override
    public void checkDimension(Long cubeId, Long datasetId, Long dimensionId, Long viewId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        forEachCube(helper, model, getCubes(model, datasetId), OpenMode.SYNC, dimension.getNumber(), (conn, cube) -> {
            addMissingMembers(conn, model, cube, dimension, null);
            if (isCustomView(viewId)) {
                syncViewMembers(conn, helper, dimension, viewId);
            }
        });
    }

    @Override
    public void checkDeleteDimension(Long cubeId, Long datasetId, Long dimensionId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        forEachCube(helper, model, getCubes(model, datasetId), OpenMode.EXISTING, dimension.getNumber(), (conn, cube) -> {
            // Every member the cube currently holds for the dimension is probed, in the order the
            // connection returns them.
            String member = findDataMember(conn, dimension.getNumber(), conn.getMembers(dimension.getNumber()));
            if (member != null) {
                throw new KDBizException(String.format("dimension %s has data in cube %s (member %s), can not delete.",
                        dimension.getNumber(), conn.getCubeNumber(), member));
            }
        });
    }

    /**
     * Drops each existing cube of the model without any data check; checkDeleteCube is the method
     * that performs that check.
     */
    @Override
    public void deleteCube(Long cubeId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId);
        Model model = CubeManagerUtils.getModel(helper);
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            dropCube(model, cube);
        }
    }

    @Override
    public void checkBusModel(Long cubeId, Long busModelId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        // For an EB model this syncs the single model cube, whatever the busModelId.
        syncCubes(helper, model, CubeManagerUtils.getCubesByBusModel(model, busModelId));
    }

    @Override
    public void checkDataset(Long cubeId, Long datasetId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        // getCube throws when the dataset does not belong to the model, before any cube is opened.
        syncCubes(helper, model, Collections.singletonList(CubeManagerUtils.getCube(model, null, datasetId)));
    }

    @Override
    public void checkDeleteDataset(Long cubeId, Long datasetId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dataset cube = CubeManagerUtils.getCube(model, null, datasetId);
        if (!ShrekOlapServiceHelper.existCube(model, cube)) {
            return;
        }
        try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
            if (model.isModelByEB()) {
                // EB 模型的数据集共用模型立方体：数据集的数据 = 数据集科目下的数据
                String account = SysDimensionEnum.Account.getNumber();
                // The check passes when the shared cube has no Account dimension.
                if (!ShrekCubeServiceHelper.hasDimension(conn, account)) {
                    return;
                }
                Set<String> accounts = new LinkedHashSet<>(16);
                try (DataSet ds = DB.queryDataSet("KDCubeManager.datasetAccounts", BgBaseConstant.epm,
                        "select fnumber from " + SysDimensionEnum.Account.getMemberTreetable() + " where fmodelid = ? and fdataset = ?",
                        new Object[]{model.getId(), datasetId})) {
                    for (Row row : ds) {
                        accounts.add(row.getString("fnumber"));
                    }
                }
                // Only accounts the cube actually holds are probed, in the query's row order.
                // Example: dataset accounts {A1, A2} with cube members {A2, A3} probes A2 alone.
                accounts.retainAll(conn.getMembers(account));
                String member = findDataMember(conn, account, accounts);
                if (member != null) {
                    throw new KDBizException(String.format("dataset %s has data (account %s), can not delete.", datasetId, member));
                }
            } else if (hasData(conn)) {
                throw new KDBizException(String.format("dataset %s has data in cube %s, can not delete.", datasetId, conn.getCubeNumber()));
            }
        }
    }

    @Override
    public void deleteDataset(Long cubeId, Long datasetId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId);
        Model model = CubeManagerUtils.getModel(helper);
        if (model.isModelByEB()) {
            // EB 模型的数据集与模型共用一个立方体，不删除立方体
            return;
        }
        dropCube(model, CubeManagerUtils.getCube(model, null, datasetId));
    }

    @Override
    public void checkView(Long cubeId, Long dimensionId, Long viewId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        // CREATE mode does not re-align the cube dimensions, unlike checkDimension. Cubes without
        // the dimension are skipped.
        forEachCube(helper, model, CubeManagerUtils.getCubes(model), OpenMode.CREATE, dimension.getNumber(),
                (conn, cube) -> syncViewMembers(conn, helper, dimension, viewId));
    }

    @Override
    public void checkDeleteView(Long cubeId, Long dimensionId, Long viewId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        Set<String> viewMembers = getViewOnlyMembers(helper, model.getId(), dimension, viewId);
        // The set is empty for a null, 0 or base view, or when every view member is also a
        // dimension member. In those cases no cube is opened.
        if (viewMembers.isEmpty()) {
            return;
        }
        forEachCube(helper, model, CubeManagerUtils.getCubes(model), OpenMode.EXISTING, dimension.getNumber(), (conn, cube) -> {
            // The set is copied for each cube because retainAll mutates it, and viewMembers is
            // shared by all cubes.
            Set<String> members = new LinkedHashSet<>(viewMembers);
            members.retainAll(conn.getMembers(dimension.getNumber()));
            String member = findDataMember(conn, dimension.getNumber(), members);
            if (member != null) {
                throw new KDBizException(String.format("view member %s has data in cube %s, can not delete view.",
                        member, conn.getCubeNumber()));
            }
        });
    }

    @Override
    public void deleteView(Long cubeId, Long dimensionId, Long viewId) {
        // 视图可能已从表中删除：不重载缓存，以便从缓存取视图成员
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        Set<String> viewMembers = getViewOnlyMembers(helper, model.getId(), dimension, viewId);
        if (viewMembers.isEmpty()) {
            return;
        }
        // Removes the same view-only numbers from every existing cube that has the dimension,
        // without checking for data first.
        forEachCube(helper, model, CubeManagerUtils.getCubes(model), OpenMode.EXISTING, dimension.getNumber(),
                (conn, cube) -> ShrekCubeServiceHelper.deleteMembers(conn, dimension.getNumber(), viewMembers));
    }

    @Override
    public void checkMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        // checkMember and checkDeleteMember run the same data check; neither adds members.
        checkMemberData(cubeId, dimensionId, viewId, memberIds);
    }

    @Override
    public void checkDeleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        checkMemberData(cubeId, dimensionId, viewId, memberIds);
    }

    @Override
    public void deleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        // 成员可能已从成员表删除：不重载缓存，以便从缓存取其编码
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        Set<String> numbers = getMemberNumbers(helper, model.getId(), dimension, viewId, memberIds);
        if (isCustomView(viewId)) {
            // 视图中删除的成员仍是维度成员时保留在立方体中
            numbers.removeAll(loadMemberIds(model.getId(), dimension).keySet());
        }
        if (numbers.isEmpty()) {
            return;
        }
        forEachCube(helper, model, CubeManagerUtils.getCubes(model), OpenMode.EXISTING, dimension.getNumber(),
                (conn, cube) -> ShrekCubeServiceHelper.deleteMembers(conn, dimension.getNumber(), numbers));
    }

    /** 成员（或其下级）在立方体中有数据时抛出异常，异常信息含成员编码 */
    private void checkMemberData(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        if (memberIds == null || memberIds.length == 0) {
            return;
        }
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        // A null or 0 dimensionId searches every cached dimension for the ids. Only dimensions
        // where at least one id resolves to a number take part.
        List<Dimension> dimensions = CubeManagerUtils.isNull(dimensionId)
                ? helper.getDimensionList() : Collections.singletonList(getDimension(helper, dimensionId));
        Map<String, Set<String>> numbersByDim = new LinkedHashMap<>(8);
        for (Dimension dimension : dimensions) {
            Set<String> numbers = getMemberNumbers(helper, model.getId(), dimension, viewId, memberIds);
            if (!numbers.isEmpty()) {
                numbersByDim.put(dimension.getNumber(), numbers);
            }
        }
        if (numbersByDim.isEmpty()) {
            return;
        }
        // dimNumber is null, so every existing cube is opened. Each dimension is then filtered per
        // cube with hasDimension.
        forEachCube(helper, model, CubeManagerUtils.getCubes(model), OpenMode.EXISTING, null, (conn, cube) -> {
            for (Map.Entry<String, Set<String>> entry : numbersByDim.entrySet()) {
                if (!ShrekCubeServiceHelper.hasDimension(conn, entry.getKey())) {
                    continue;
                }
                // The set is copied per cube and per dimension because retainAll would otherwise
                // shrink the shared numbersByDim entry.
                Set<String> members = new LinkedHashSet<>(entry.getValue());
                members.retainAll(conn.getMembers(entry.getKey()));
                String member = findDataMember(conn, entry.getKey(), members);
                if (member != null) {
                    throw new KDBizException(String.format("member %s of dimension %s has data in cube %s.",
                            member, entry.getKey(), conn.getCubeNumber()));
                }
            }
        });
    }

    /** 立方体的打开方式 */
    private enum OpenMode {
        /** 只处理已存在的立方体 */
        EXISTING,
        /** 打开立方体，不存在时按模型表创建 */
        CREATE,
        /** 同 CREATE，并且立方体的维度与模型（或数据集）的维度不同时重新定义 */
        SYNC
    }

    /**
     * 按打开方式逐个打开立方体，执行 action。
     * @param dimNumber 不为空时跳过没有该维度的立方体
     */
    private void forEachCube(IModelCacheHelper helper, Model model, List<Dataset> cubes, OpenMode mode,
                             String dimNumber, BiConsumer<OlapConnection, Dataset> action) {
        // Each connection is closed by try-with-resources once its action ends, even when the
        // action throws. Because that exception ends the loop, later cubes are left untouched.
        for (Dataset cube : cubes) {
            if (mode == OpenMode.EXISTING && !ShrekOlapServiceHelper.existCube(model, cube)) {
                continue;
            }
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                if (mode == OpenMode.SYNC) {
                    // SYNC re-aligns the dimensions before the hasDimension test, so a dimension
                    // the sync adds already counts for this cube.
                    ShrekCubeServiceHelper.syncDimensions(conn, cube, helper, ShrekConfigServiceHelper.getDefaultConfig(model));
                }
                if (dimNumber == null || ShrekCubeServiceHelper.hasDimension(conn, dimNumber)) {
                    action.accept(conn, cube);
                }
            }
        }
    }

    /** 同步立方体：打开（不存在时创建）、校正维度、补充全部维度的缺少成员 */
    private void syncCubes(IModelCacheHelper helper, Model model, List<Dataset> cubes) {
        forEachCube(helper, model, cubes, OpenMode.SYNC, null, (conn, cube) -> {
            // Iterates the cube's dimensions after the sync. Cube dimensions the cache does not
            // know are skipped instead of failing.
            for (String dimNumber : conn.getDimensions()) {
                Dimension dimension = helper.getDimension(dimNumber);
                if (dimension != null) {
                    addMissingMembers(conn, model, cube, dimension, null);
                }
            }
            log.info("olap-checkCube: " + conn.getCubeNumber());
        });
    }

    /**
     * 把维度成员中立方体缺少的成员加入立方体（先加上级），按成员表的顺序（fseq, fid）。
     * @param onlyIds 只加入这些成员（及其上级），为 null 时加入全部
     */
    private void addMissingMembers(OlapConnection conn, Model model, Dataset cube, Dimension dimension, Set<Long> onlyIds) {
        // The result is copied into a new list because sort mutates it.
        List<Member> members = new ArrayList<>(ShrekCubeServiceHelper.getCubeMembers(dimension, cube,
                ShrekConfigServiceHelper.getDefaultConfig(model)));
        // Example: (seq 1, id 9), (seq 1, id 3), (seq 0, id 5) sort to ids 5, 3, 9.
        members.sort(Comparator.comparingInt(Member::getSeq).thenComparing(Member::getId));
        ShrekCubeServiceHelper.addMissingMembers(conn, dimension.getNumber(), members, onlyIds);
    }

    /** 把视图的成员中立方体缺少的加入立方体（上级取视图中的上级） */
    private void syncViewMembers(OlapConnection conn, IModelCacheHelper helper, Dimension dimension, Long viewId) {
        List<Member> members = helper.getMembers(viewId, dimension.getNumber());
        if (members == null || members.isEmpty()) {
            return;
        }
        Map<String, Member> byNumber = new LinkedHashMap<>(members.size());
        members.forEach(m -> byNumber.put(m.getNumber(), m));
        // exists starts as the cube's members and grows as members are added, so each number is
        // added at most once across the loop.
        Set<String> exists = new HashSet<>(conn.getMembers(dimension.getNumber()));
        for (Member member : members) {
            // A fresh visiting set is used for each top-level member; it guards only against
            // parent cycles within one chain.
            addViewMember(conn, dimension.getNumber(), member, byNumber, exists, new HashSet<>());
        }
    }

    private void addViewMember(OlapConnection conn, String dimNumber, Member member, Map<String, Member> byNumber,
                               Set<String> exists, Set<String> visiting) {
        // Stops on members already in the cube and on a number seen twice in the current chain,
        // which breaks parent cycles.
        if (exists.contains(member.getNumber()) || !visiting.add(member.getNumber())) {
            return;
        }
        String parentNumber = member.getParentNumber();
        Member parent = parentNumber == null ? null : byNumber.get(parentNumber);
        if (parent != null) {
            // Parents are added first. Example: view C under B, B under A, with A neither in the
            // view nor the cube. C recurses to B; A is not found, so B is added as a root, and
            // then C is added under B.
            addViewMember(conn, dimNumber, parent, byNumber, exists, visiting);
        }
        // The parent is passed only if the cube already holds it, otherwise the member is added
        // without one. A null parentNumber is never found in the HashSet.
        conn.addMember(dimNumber, member.getNumber(), exists.contains(parentNumber) ? parentNumber : null);
        exists.add(member.getNumber());
    }

    /** 视图中不是维度成员的成员（视图独有） */
    private Set<String> getViewOnlyMembers(IModelCacheHelper helper, Long modelId, Dimension dimension, Long viewId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        if (!isCustomView(viewId)) {
            return numbers;
        }
        List<Member> members = helper.getMembers(viewId, dimension.getNumber());
        if (members != null) {
            members.forEach(m -> numbers.add(m.getNumber()));
        }
        // Subtracts the members listed in the dimension table, read directly and not from the
        // cache, leaving the members only the view has.
        numbers.removeAll(loadMemberIds(modelId, dimension).keySet());
        return numbers;
    }

    /**
     * 成员id 对应的编码：先查维度成员表，视图不为空时再查视图成员（视图成员id 或其维度成员id），
     * 都查不到的（已删除）取缓存中的成员。
     */
    private Set<String> getMemberNumbers(IModelCacheHelper helper, Long modelId, Dimension dimension, Long viewId, Long[] memberIds) {
        // Example: ids {10, 20, 30}, where 10 is "A" in the table, view row fid 20 is "V1", and 30
        // appears only in the cache as "Old". The result is {A, V1, Old}. Duplicate ids collapse
        // in the LinkedHashSet.
        Set<Long> ids = new LinkedHashSet<>(Arrays.asList(memberIds));
        Set<Long> found = new HashSet<>(ids.size());
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        for (Map.Entry<String, Long> entry : loadMemberIds(modelId, dimension).entrySet()) {
            if (ids.contains(entry.getValue())) {
                numbers.add(entry.getKey());
                found.add(entry.getValue());
            }
        }
        if (!CubeManagerUtils.isNull(viewId)) {
            try (DataSet ds = DB.queryDataSet("KDCubeManager.viewMembers", BgBaseConstant.epm,
                    "select fid, fmemberid, fnumber from t_eb_viewmember where fviewid = ?", new Object[]{viewId})) {
                for (Row row : ds) {
                    Long id = row.getLong("fid");
                    Long memberId = row.getLong("fmemberid");
                    if (ids.contains(id) || ids.contains(memberId)) {
                        numbers.add(row.getString("fnumber"));
                        // Records whichever id matched, the view row id first, so the cache
                        // fallback below skips it.
                        found.add(ids.contains(id) ? id : memberId);
                    }
                }
            }
        }
        for (Long id : ids) {
            if (!found.contains(id)) {
                // Only ids unresolved by both queries reach the cache, which can still hold
                // members already deleted from the tables.
                Member member = dimension.getMember(id);
                if (member != null) {
                    numbers.add(member.getNumber());
                }
            }
        }
        return numbers;
    }

    /** 维度成员表（不经缓存）的成员：编码 -> 成员id，按 fseq 排序 */
    private Map<String, Long> loadMemberIds(Long modelId, Dimension dimension) {
        Map<String, Long> ids = new LinkedHashMap<>(64);
        // The table name comes from SysDimensionEnum by dimension number. If two rows share an
        // fnumber, the later fid wins, but the key keeps its first position.
        String sql = "select fid, fnumber from " + SysDimensionEnum.getMemberTableByNumber(dimension.getNumber())
                + " where fmodelid = ? and fdimensionid = ? order by fseq, fid";
        try (DataSet ds = DB.queryDataSet("KDCubeManager.members", BgBaseConstant.epm, sql, new Object[]{modelId, dimension.getId()})) {
            for (Row row : ds) {
                ids.put(row.getString("fnumber"), row.getLong("fid"));
            }
        }
        return ids;
    }

    /** 立方体有数据：每个单元格都落在第一个维度的某个成员上 */
    private boolean hasData(OlapConnection conn) {
        String[] dimensions = conn.getDimensions();
        if (dimensions == null || dimensions.length == 0) {
            return false;
        }
        // Probes members one by one until one holds data, so an empty cube costs one probe per
        // member of its first dimension.
        return findDataMember(conn, dimensions[0], conn.getMembers(dimensions[0])) != null;
    }

    /** 第一个有数据的成员，没有为 null */
    private String findDataMember(OlapConnection conn, String dimNumber, Collection<String> members) {
        // Returns in the collection's iteration order; an empty collection gives null.
        for (String member : members) {
            if (conn.hasData(dimNumber, member)) {
                return member;
            }
        }
        return null;
    }

    private void dropCube(Model model, Dataset cube) {
        // A cube that does not exist is skipped, so repeating a drop does nothing.
        if (!ShrekOlapServiceHelper.existCube(model, cube)) {
            return;
        }
        try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
            conn.dropCube();
            log.info("olap-dropCube: " + conn.getCubeNumber());
        }
    }

    /** 数据集为空时模型的全部立方体，否则数据集的立方体 */
    private List<Dataset> getCubes(Model model, Long datasetId) {
        if (CubeManagerUtils.isNull(datasetId)) {
            return CubeManagerUtils.getCubes(model);
        }
        // Wrapped in an ArrayList so both branches return a mutable list.
        return new ArrayList<>(Collections.singletonList(CubeManagerUtils.getCube(model, null, datasetId)));
    }

    private Dimension getDimension(IModelCacheHelper helper, Long dimensionId) {
        Dimension dimension = helper.getDimension(dimensionId);
        // Throwing here lets callers use getNumber() without a null check.
        if (dimension == null) {
            throw new KDBizException(String.format("dimension %s is not exist.", dimensionId));
        }
        return dimension;
    }

    /** 视图不为空且不是维度的基础视图（fsource = '1'） */
    private boolean isCustomView(Long viewId) {
        if (CubeManagerUtils.isNull(viewId)) {
            return false;
        }
        try (DataSet ds = DB.queryDataSet("KDCubeManager.view", BgBaseConstant.epm,
                "select fsource from t_eb_dimensionview where fid = ?", new Object[]{viewId})) {
            // A null or 0 id is not custom. An id with no row in t_eb_dimensionview counts as
            // custom, and only fsource "1" counts as a base view.
            return !ds.hasNext() || !"1".equals(ds.next().getString("fsource"));
        }
    }
}
