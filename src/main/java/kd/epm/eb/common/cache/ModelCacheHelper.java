/*
 * Caches one model's header row, its dimensions and each dataset's dimension numbers, all read
 * from the epm database in the constructor. Business-model view maps are loaded on demand and kept
 * in a concurrent map. Dimension members are not read here: each Dimension loads its own members
 * on first access, and the member and range lookups delegate to it. The constructor-filled maps
 * are written before the instance is returned and are only read afterwards.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 模型缓存：创建时从模型、维度、数据集维度表加载，业务模型视图首次使用时加载
 */
class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Filter for every query here, including the view query in loadViews, which runs long after
     * construction.
     */
    private final Long modelId;

    private final Model model = new Model();

    /**
     * Insertion order follows fdseq from the dimension query, so getDimensionList returns
     * dimensions in dimension order.
     */
    private final Map<Long, Dimension> dimensionsById = new LinkedHashMap<>(16);

    private final Map<String, Dimension> dimensionsByNumber = new LinkedHashMap<>(16);

    /**
     * Dataset id to the numbers of its dimensions in fdseq order; a dataset with no rows is absent
     * and reads as an empty array.
     */
    private final Map<Long, String[]> datasetDimensionNums = new HashMap<>(16);

    /**
     * Business model id to a map of dimension number to view id; each entry is filled once by
     * loadViews and kept for the life of this helper.
     */
    private final Map<Long, Map<String, Long>> busModelViews = new ConcurrentHashMap<>(16);

    ModelCacheHelper(Long modelId) {
        this.modelId = modelId;
        // With no model row this throws KDBizException, so no half-built helper is cached.
        try (DataSet ds = query("select fid, fnumber, freporttype, fdatasource from t_eb_model where fid = ?", modelId)) {
            if (!ds.hasNext()) {
                throw new KDBizException(ResManager.loadResFormat("体系不存在：%1", "ModelCacheHelper_0", "epm-eb-common", modelId));
            }
            Row row = ds.next();
            model.setId(modelId);
            model.setNumber(row.getString("fnumber"));
            model.setReportType(row.getString("freporttype"));
            model.setDataSourceId(toId(row.getString("fdatasource")));
        }
        // The left join adds the dimension name in the current language; fname is null when there
        // is no translation row.
        try (DataSet ds = query("select a.fid, a.fnumber, a.fshortnumber, a.fissysdimension, a.fmembermodel, a.ffieldmapped,"
                + " l.fname from t_eb_dimension a left join t_eb_dimension_l l on l.fid = a.fid and l.flocaleid = ?"
                + " where a.fmodelid = ? order by a.fdseq", Lang.get().name(), modelId)) {
            for (Row row : ds) {
                // Keeps the first row for a dimension id, so a repeated id from the join does not
                // create a second Dimension.
                if (dimensionsById.containsKey(row.getLong("fid"))) {
                    continue;
                }
                Dimension dimension = new Dimension(row.getLong("fid"), row.getString("fnumber"), modelId, row.getString("fname"),
                        row.getString("fshortnumber"), Boolean.TRUE.equals(row.getBoolean("fissysdimension")),
                        row.getString("fmembermodel"), row.getString("ffieldmapped"));
                dimensionsById.put(dimension.getId(), dimension);
                dimensionsByNumber.put(dimension.getNumber(), dimension);
            }
        }
        // Built after the loop, so the model's number array follows the fdseq order kept by
        // dimensionsByNumber.
        model.setDimensionNums(dimensionsByNumber.keySet().toArray(new String[0]));
        Map<Long, List<String>> datasetDims = new HashMap<>(16);
        // The inner join keeps only dimensions linked to a dataset, and b.fid is the dataset id;
        // ordering by a.fdseq makes each dataset's list follow dimension order.
        try (DataSet ds = query("select b.fid, a.fnumber from t_eb_dimension a inner join t_eb_datasetdim b"
                + " on a.fid = b.fdatasetdim where a.fmodelid = ? order by a.fdseq", modelId)) {
            for (Row row : ds) {
                datasetDims.computeIfAbsent(row.getLong("fid"), k -> new ArrayList<>(16)).add(row.getString("fnumber"));
            }
        }
        datasetDims.forEach((datasetId, numbers) -> datasetDimensionNums.put(datasetId, numbers.toArray(new String[0])));
    }

    /** 数据源 id：库中为文本，非数字时为 null */
    private static Long toId(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static DataSet query(String sql, Object... params) {
        // Every query goes to the epm route under this class's name.
        return DB.queryDataSet("ModelCacheHelper", BgBaseConstant.epm, sql, params);
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public List<Dimension> getDimensionList() {
        // Returns a read-only copy, so callers can neither reorder nor change the cached
        // dimensions.
        return Collections.unmodifiableList(new ArrayList<>(dimensionsById.values()));
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        // An unknown dataset gives an empty array and so an empty list.
        String[] numbers = getDimensionNums(datasetId);
        List<Dimension> dimensions = new ArrayList<>(numbers.length);
        for (String number : numbers) {
            // Looked up by number; a number with no entry in dimensionsByNumber adds null at that
            // position.
            dimensions.add(dimensionsByNumber.get(number));
        }
        return dimensions;
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        return dimensionsById.get(dimensionId);
    }

    @Override
    public Dimension getDimension(String number) {
        return dimensionsByNumber.get(number);
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        // A fresh empty array for each unknown dataset id.
        return datasetDimensionNums.getOrDefault(datasetId, new String[0]);
    }

    @Override
    public Member getMember(String dimensionNumber, String memberNumber) {
        Dimension dimension = getDimension(dimensionNumber);
        return dimension == null ? null : dimension.getMember(memberNumber);
    }

    @Override
    public List<Member> getMember(String dimensionNumber, String memberNumber, int range) {
        Dimension dimension = getDimension(dimensionNumber);
        Member member = dimension == null ? null : dimension.getMember(memberNumber);
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        // An unknown dimension, an unknown member or a range value that RangeEnum does not know
        // gives an empty list.
        if (member == null || rangeEnum == null) {
            return Collections.emptyList();
        }
        List<Member> result = new ArrayList<>(16);
        // Only these ranges include the member itself: ONLY, SONS_INCLUDE and ALL_INCLUDE always,
        // and ALL_DETAIL only when the member is a leaf.
        if (rangeEnum == RangeEnum.ONLY || rangeEnum == RangeEnum.SONS_INCLUDE || rangeEnum == RangeEnum.ALL_INCLUDE
                || (rangeEnum == RangeEnum.ALL_DETAIL && member.isLeaf())) {
            result.add(member);
        }
        if (rangeEnum == RangeEnum.ONLY) {
            return result;
        }
        // 全部成员为先序，本身之后、层级回到本身层级之前的成员即其全部下级
        List<Member> all = dimension.getAllMembers();
        int index = all.indexOf(member);
        // The scan stops at the first member that is not below the start member. For example, with
        // all = [A, A1, A11, A2, B], the scan for A checks A1, A11 and A2, then stops at B.
        for (int i = index + 1; i < all.size() && isUnder(dimension, all.get(i), member); i++) {
            Member sub = all.get(i);
            // True only when sub is a direct child, which is what the SONS ranges select.
            boolean direct = member.getId().equals(sub.getParentId());
            // SONS_EXCLUDE and SONS_INCLUDE take direct children only, ALL_DETAIL takes leaf
            // descendants only, and ALL_EXCLUDE and ALL_INCLUDE take every descendant.
            if ((rangeEnum == RangeEnum.SONS_EXCLUDE || rangeEnum == RangeEnum.SONS_INCLUDE) && direct
                    || rangeEnum == RangeEnum.ALL_DETAIL && sub.isLeaf()
                    || rangeEnum == RangeEnum.ALL_EXCLUDE || rangeEnum == RangeEnum.ALL_INCLUDE) {
                result.add(sub);
            }
        }
        return result;
    }

    /** sub 是否 parent 的下级：沿上级链能到 parent */
    private static boolean isUnder(Dimension dimension, Member sub, Member parent) {
        // Walks up the parent chain from sub until a member whose parent id is parent's id is
        // found.
        Member current = sub;
        int guard = 0;
        // The guard ends the walk after 1000 steps, so a parent cycle returns false instead of
        // looping.
        while (current != null && guard++ < 1000) {
            if (parent.getId().equals(current.getParentId())) {
                return true;
            }
            // A parent id that is not a loaded member, such as 0 for a root, gives null and ends
            // the walk with false.
            current = dimension.getMember(current.getParentId());
        }
        return false;
    }

    @Override
    public Member getMember(String dimensionNumber, Long memberId) {
        Dimension dimension = getDimension(dimensionNumber);
        return dimension == null ? null : dimension.getMember(memberId);
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        // Each business model's views are loaded once; ModelCacheContext.getOrCreate(modelId,
        // true) discards them together with the rest of this cache.
        return busModelViews.computeIfAbsent(busModelId, this::loadViews);
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        // When the dataset row is missing or has no business model, lookup falls back to business
        // model 0, that is the fsource = '1' views plus any t_eb_viewentry rows with fid 0.
        Long busModelId = 0L;
        // Queried on every call; only the resulting view map is cached.
        try (DataSet ds = query("select fbizmodelid from t_eb_dataset where fid = ?", datasetId)) {
            if (ds.hasNext()) {
                Long id = ds.next().getLong("fbizmodelid");
                busModelId = id == null ? 0L : id;
            }
        }
        return getViewsByBusModelIncludeBase(busModelId);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension dimension = getDimension(dimNumber);
        // An unknown dimension gives an empty list; a null or 0 view id gives the dimension's full
        // member list.
        return dimension == null ? Collections.emptyList() : dimension.getAllMembers(viewId);
    }

    private Map<String, Long> loadViews(Long busModelId) {
        Map<Long, Long> viewByDim = new HashMap<>(16);
        // Base views are the model's rows with fsource '1', keyed by dimension; a later row for
        // the same dimension replaces an earlier one.
        try (DataSet ds = query("select fdimensionid, fid from t_eb_dimensionview where fmodelid = ? and fsource = '1'", modelId)) {
            for (Row row : ds) {
                viewByDim.put(row.getLong("fdimensionid"), row.getLong("fid"));
            }
        }
        // Business-model entries replace the base view of the same dimension, and fviewid > 0
        // skips entries with no view set.
        try (DataSet ds = query("select fdimensionid, fviewid from t_eb_viewentry where fid = ? and fviewid > 0", busModelId)) {
            for (Row row : ds) {
                viewByDim.put(row.getLong("fdimensionid"), row.getLong("fviewid"));
            }
        }
        Map<String, Long> views = new HashMap<>(16);
        // Dimension ids that are not in this model are dropped, and the keys become dimension
        // numbers. For example, {10 → 100, 99 → 200} with only dimension 10 numbered "Entity"
        // gives {"Entity" → 100}.
        viewByDim.forEach((dimensionId, viewId) -> {
            Dimension dimension = dimensionsById.get(dimensionId);
            if (dimension != null) {
                views.put(dimension.getNumber(), viewId);
            }
        });
        return views;
    }
}
