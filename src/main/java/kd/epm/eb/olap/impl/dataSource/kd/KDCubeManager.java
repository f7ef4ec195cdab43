package kd.epm.eb.olap.impl.dataSource.kd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.epm.eb.olap.api.dataSource.IKDCubeManager;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

/**
 * 立方体管理：把模型、数据集、维度成员同步到立方体服务器上的立方体，删除前检查数据。
 * 立方体经 ShrekOlapServiceHelper 打开（不存在时按模型表创建）；只做检查或删除时不存在的立方体跳过。
 * 立方体成员 = 维度成员表（fid, fnumber, fparentid）的行，上级为上级行的编码；视图独有的成员取自视图。
 */
public class KDCubeManager implements IKDCubeManager {

    private static final Log log = LogFactory.getLog(KDCubeManager.class);

    @Override
    public void checkCube(Long cubeId, Long datasetId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        List<Dataset> cubes = CubeManagerUtils.isNull(datasetId) ? CubeManagerUtils.getCubes(model)
                : Collections.singletonList(CubeManagerUtils.getCube(model, null, datasetId));
        for (Dataset cube : cubes) {
            syncCube(helper, model, cube);
        }
    }

    @Override
    public void checkCube(Long cubeId, Long[] versionIds) {
        if (versionIds == null || versionIds.length == 0) {
            checkCube(cubeId, (Long) null);
            return;
        }
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension version = helper.getDimension(SysDimensionEnum.Version.getNumber());
        Set<Long> ids = new HashSet<>(Arrays.asList(versionIds));
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                syncDimensions(conn, helper, model, cube);
                if (version != null && contains(conn.getDimensions(), version.getNumber())) {
                    syncMembers(conn, model.getId(), version, ids);
                }
            }
        }
    }

    @Override
    public void checkDeleteCube(Long cubeId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            if (!ShrekOlapServiceHelper.existCube(model, cube)) {
                continue;
            }
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                if (hasData(conn)) {
                    throw new KDBizException(String.format("cube %s has data, can not delete.", conn.getCubeNumber()));
                }
            }
        }
    }

    @Override
    public void checkDimension(Long cubeId, Long[] dimensionIds) {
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

    @Override
    public void checkDimension(Long cubeId, Long datasetId, Long dimensionId, Long viewId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        for (Dataset cube : getCubes(model, datasetId)) {
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                syncDimensions(conn, helper, model, cube);
                if (!contains(conn.getDimensions(), dimension.getNumber())) {
                    continue;
                }
                syncMembers(conn, model.getId(), dimension, null);
                if (isCustomView(viewId)) {
                    syncViewMembers(conn, helper, dimension, viewId);
                }
            }
        }
    }

    @Override
    public void checkDeleteDimension(Long cubeId, Long datasetId, Long dimensionId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        for (Dataset cube : getCubes(model, datasetId)) {
            if (!ShrekOlapServiceHelper.existCube(model, cube)) {
                continue;
            }
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                if (!contains(conn.getDimensions(), dimension.getNumber())) {
                    continue;
                }
                String member = findDataMember(conn, dimension.getNumber(), conn.getMembers(dimension.getNumber()));
                if (member != null) {
                    throw new KDBizException(String.format("dimension %s has data in cube %s (member %s), can not delete.",
                            dimension.getNumber(), conn.getCubeNumber(), member));
                }
            }
        }
    }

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
        for (Dataset cube : CubeManagerUtils.getCubesByBusModel(model, busModelId)) {
            syncCube(helper, model, cube);
        }
    }

    @Override
    public void checkDataset(Long cubeId, Long datasetId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        syncCube(helper, model, CubeManagerUtils.getCube(model, null, datasetId));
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
                if (!contains(conn.getDimensions(), account)) {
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
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                if (contains(conn.getDimensions(), dimension.getNumber())) {
                    syncViewMembers(conn, helper, dimension, viewId);
                }
            }
        }
    }

    @Override
    public void checkDeleteView(Long cubeId, Long dimensionId, Long viewId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        Set<String> viewMembers = getViewOnlyMembers(helper, model.getId(), dimension, viewId);
        if (viewMembers.isEmpty()) {
            return;
        }
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            if (!ShrekOlapServiceHelper.existCube(model, cube)) {
                continue;
            }
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                if (!contains(conn.getDimensions(), dimension.getNumber())) {
                    continue;
                }
                Set<String> members = new LinkedHashSet<>(viewMembers);
                members.retainAll(conn.getMembers(dimension.getNumber()));
                String member = findDataMember(conn, dimension.getNumber(), members);
                if (member != null) {
                    throw new KDBizException(String.format("view member %s has data in cube %s, can not delete view.",
                            member, conn.getCubeNumber()));
                }
            }
        }
    }

    @Override
    public void deleteView(Long cubeId, Long dimensionId, Long viewId) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
        Dimension dimension = getDimension(helper, dimensionId);
        Set<String> viewMembers = getViewOnlyMembers(helper, model.getId(), dimension, viewId);
        if (viewMembers.isEmpty()) {
            return;
        }
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            if (!ShrekOlapServiceHelper.existCube(model, cube)) {
                continue;
            }
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                if (contains(conn.getDimensions(), dimension.getNumber())) {
                    deleteMembers(conn, dimension.getNumber(), viewMembers);
                }
            }
        }
    }

    @Override
    public void checkMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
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
            numbers.removeAll(loadMemberRows(model.getId(), dimension).keySet());
        }
        if (numbers.isEmpty()) {
            return;
        }
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            if (!ShrekOlapServiceHelper.existCube(model, cube)) {
                continue;
            }
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                if (contains(conn.getDimensions(), dimension.getNumber())) {
                    deleteMembers(conn, dimension.getNumber(), numbers);
                }
            }
        }
    }

    /** 成员（或其下级）在立方体中有数据时抛出异常，异常信息含成员编码 */
    private void checkMemberData(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds) {
        if (memberIds == null || memberIds.length == 0) {
            return;
        }
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(cubeId, true);
        Model model = CubeManagerUtils.getModel(helper);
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
        for (Dataset cube : CubeManagerUtils.getCubes(model)) {
            if (!ShrekOlapServiceHelper.existCube(model, cube)) {
                continue;
            }
            try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
                for (Map.Entry<String, Set<String>> entry : numbersByDim.entrySet()) {
                    if (!contains(conn.getDimensions(), entry.getKey())) {
                        continue;
                    }
                    Set<String> members = new LinkedHashSet<>(entry.getValue());
                    members.retainAll(conn.getMembers(entry.getKey()));
                    String member = findDataMember(conn, entry.getKey(), members);
                    if (member != null) {
                        throw new KDBizException(String.format("member %s of dimension %s has data in cube %s.",
                                member, entry.getKey(), conn.getCubeNumber()));
                    }
                }
            }
        }
    }

    /** 同步一个立方体：打开（不存在时创建）、校正维度、补充全部维度的缺少成员 */
    private void syncCube(IModelCacheHelper helper, Model model, Dataset cube) {
        try (OlapConnection conn = ShrekOlapServiceHelper.getConnection(model, cube)) {
            syncDimensions(conn, helper, model, cube);
            for (String dimNumber : conn.getDimensions()) {
                Dimension dimension = helper.getDimension(dimNumber);
                if (dimension != null) {
                    syncMembers(conn, model.getId(), dimension, null);
                }
            }
            log.info("olap-checkCube: " + conn.getCubeNumber());
        }
    }

    /** 立方体的维度与模型（或数据集）的维度不同时重新定义 */
    private void syncDimensions(OlapConnection conn, IModelCacheHelper helper, Model model, Dataset cube) {
        String[] dimensions = CubeManagerUtils.getCubeDimensions(helper, model, cube);
        if (dimensions == null || dimensions.length == 0) {
            return;
        }
        String[] current = conn.getDimensions();
        if (current == null || !new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(dimensions)))) {
            conn.createCube(dimensions);
        }
    }

    /**
     * 把维度成员表中立方体缺少的成员加入立方体（先加上级）。
     * @param onlyIds 只同步这些成员（及其上级），为 null 时同步全部
     */
    private void syncMembers(OlapConnection conn, Long modelId, Dimension dimension, Set<Long> onlyIds) {
        Map<String, MemberRow> rows = loadMemberRows(modelId, dimension);
        Map<Long, MemberRow> byId = new LinkedHashMap<>(rows.size());
        rows.values().forEach(row -> byId.put(row.id, row));
        Set<String> exists = new HashSet<>(conn.getMembers(dimension.getNumber()));
        for (MemberRow row : rows.values()) {
            if (onlyIds == null || onlyIds.contains(row.id)) {
                addMember(conn, dimension.getNumber(), row, byId, exists, new HashSet<>());
            }
        }
    }

    private void addMember(OlapConnection conn, String dimNumber, MemberRow row, Map<Long, MemberRow> byId,
                           Set<String> exists, Set<Long> visiting) {
        if (exists.contains(row.number) || !visiting.add(row.id)) {
            return;
        }
        MemberRow parent = row.parentId == null ? null : byId.get(row.parentId);
        if (parent != null) {
            addMember(conn, dimNumber, parent, byId, exists, visiting);
        }
        conn.addMember(dimNumber, row.number, parent == null ? null : parent.number);
        exists.add(row.number);
    }

    /** 把视图的成员中立方体缺少的加入立方体（上级取视图中的上级） */
    private void syncViewMembers(OlapConnection conn, IModelCacheHelper helper, Dimension dimension, Long viewId) {
        List<Member> members = helper.getMembers(viewId, dimension.getNumber());
        if (members == null || members.isEmpty()) {
            return;
        }
        Map<String, Member> byNumber = new LinkedHashMap<>(members.size());
        members.forEach(m -> byNumber.put(m.getNumber(), m));
        Set<String> exists = new HashSet<>(conn.getMembers(dimension.getNumber()));
        for (Member member : members) {
            addViewMember(conn, dimension.getNumber(), member, byNumber, exists, new HashSet<>());
        }
    }

    private void addViewMember(OlapConnection conn, String dimNumber, Member member, Map<String, Member> byNumber,
                               Set<String> exists, Set<String> visiting) {
        if (exists.contains(member.getNumber()) || !visiting.add(member.getNumber())) {
            return;
        }
        String parentNumber = member.getParentNumber();
        Member parent = parentNumber == null ? null : byNumber.get(parentNumber);
        if (parent != null) {
            addViewMember(conn, dimNumber, parent, byNumber, exists, visiting);
        }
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
        numbers.removeAll(loadMemberRows(modelId, dimension).keySet());
        return numbers;
    }

    /**
     * 成员id 对应的编码：先查维度成员表，视图不为空时再查视图成员（视图成员id 或其维度成员id），
     * 都查不到的（已删除）取缓存中的成员。
     */
    private Set<String> getMemberNumbers(IModelCacheHelper helper, Long modelId, Dimension dimension, Long viewId, Long[] memberIds) {
        Set<Long> ids = new LinkedHashSet<>(Arrays.asList(memberIds));
        Set<Long> found = new HashSet<>(ids.size());
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        for (MemberRow row : loadMemberRows(modelId, dimension).values()) {
            if (ids.contains(row.id)) {
                numbers.add(row.number);
                found.add(row.id);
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
                        found.add(ids.contains(id) ? id : memberId);
                    }
                }
            }
        }
        for (Long id : ids) {
            if (!found.contains(id)) {
                Member member = dimension.getMember(id);
                if (member != null) {
                    numbers.add(member.getNumber());
                }
            }
        }
        return numbers;
    }

    /** 维度成员表的行：编码 -> 行，按 fseq 排序 */
    private Map<String, MemberRow> loadMemberRows(Long modelId, Dimension dimension) {
        Map<String, MemberRow> rows = new LinkedHashMap<>(64);
        String sql = "select fid, fnumber, fparentid from " + SysDimensionEnum.getMemberTableByNumber(dimension.getNumber())
                + " where fmodelid = ? and fdimensionid = ? order by fseq, fid";
        try (DataSet ds = DB.queryDataSet("KDCubeManager.members", BgBaseConstant.epm, sql, new Object[]{modelId, dimension.getId()})) {
            for (Row row : ds) {
                MemberRow member = new MemberRow(row.getLong("fid"), row.getString("fnumber"), row.getLong("fparentid"));
                rows.put(member.number, member);
            }
        }
        return rows;
    }

    /** 从立方体删除给定的成员（立方体中没有的跳过） */
    private void deleteMembers(OlapConnection conn, String dimNumber, Collection<String> numbers) {
        for (String number : numbers) {
            // 上级删除时下级随之删除，每次重新取立方体成员
            if (conn.getMembers(dimNumber).contains(number)) {
                conn.deleteMember(dimNumber, number);
            }
        }
    }

    /** 立方体有数据：每个单元格都落在第一个维度的某个成员上 */
    private boolean hasData(OlapConnection conn) {
        String[] dimensions = conn.getDimensions();
        if (dimensions == null || dimensions.length == 0) {
            return false;
        }
        return findDataMember(conn, dimensions[0], conn.getMembers(dimensions[0])) != null;
    }

    /** 第一个有数据的成员，没有为 null */
    private String findDataMember(OlapConnection conn, String dimNumber, Collection<String> members) {
        for (String member : members) {
            if (conn.hasData(dimNumber, member)) {
                return member;
            }
        }
        return null;
    }

    private void dropCube(Model model, Dataset cube) {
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
        return new ArrayList<>(Collections.singletonList(CubeManagerUtils.getCube(model, null, datasetId)));
    }

    private Dimension getDimension(IModelCacheHelper helper, Long dimensionId) {
        Dimension dimension = helper.getDimension(dimensionId);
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
            return !ds.hasNext() || !"1".equals(ds.next().getString("fsource"));
        }
    }

    private static boolean contains(String[] values, String value) {
        return values != null && Arrays.asList(values).contains(value);
    }

    /** 维度成员表的一行 */
    private static class MemberRow {
        private final Long id;
        private final String number;
        private final Long parentId;

        MemberRow(Long id, String number, Long parentId) {
            this.id = id;
            this.number = number;
            this.parentId = parentId;
        }
    }
}
