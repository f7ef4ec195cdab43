/*
 * Holds one dimension's attributes and its member tree, which is loaded lazily. loadMembers runs
 * once under the object lock on the first member access and builds id and number maps, a preorder
 * list and child links. loadViewMembers builds a separate member list for each view id on first
 * request and takes ids, storage type and dataset from the base members. Both lists come from
 * treeOrder, whose preorder the range lookups in ModelCacheHelper rely on to find descendants by
 * scanning forward.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度缓存：维度属性及其成员（首次取成员时从成员表加载，视图成员首次按视图取时从视图成员表加载）
 */
public class Dimension extends BaseCache {

    /**
     * When null, as after the no-arg constructor, members are loaded by dimension id alone.
     */
    private Long modelId;

    private String name;

    private String shortNumber;

    private boolean preset;

    private String memberModel;

    private String fieldMapped;

    /**
     * Null until loadMembers finishes. Members sharing a number map to the first one loaded.
     */
    private Map<String, Member> membersByNumber;

    /**
     * Assigned last in loadMembers; a non-null value marks the members as loaded.
     */
    private Map<Long, Member> membersById;

    /** 全部成员：先上级后下级，同级按排序号 */
    private List<Member> allMembers;

    /**
     * View id to its read-only member list; each view is loaded once and kept, and the concurrent
     * map lets several threads request views.
     */
    private final Map<Long, List<Member>> viewMembers = new ConcurrentHashMap<>(4);

    /** 维度排序号（手工构建时设置） */
    private int seq;

    /** 手工构建维度（如按维度表的行），再用 set 方法设置属性 */
    public Dimension() {
        super();
    }

    public Dimension(Long id, String number, Long modelId, String name, String shortNumber, boolean preset,
                     String memberModel, String fieldMapped) {
        super(id, number);
        this.modelId = modelId;
        this.name = name;
        this.shortNumber = shortNumber;
        this.preset = preset;
        this.memberModel = memberModel;
        this.fieldMapped = fieldMapped;
    }

    /** 维度名称（当前语言） */
    public String getName() {
        return name;
    }

    /** 维度简码 */
    public String getShortNumber() {
        return shortNumber;
    }

    /** 是否系统预置维度 */
    public boolean isPreset() {
        return preset;
    }

    /** 成员树实体 */
    public String getMemberModel() {
        return memberModel;
    }

    /** 自定义维度在事实表中映射的字段（不含前缀 f），如 dimension1 */
    public String getFieldMapped() {
        return fieldMapped;
    }

    /** 空成员编码：维度简码 + None */
    public String getNoneNumber() {
        // For example, short number "DP" gives "DPNone".
        return shortNumber + "None";
    }

    public Member getMember(String number) {
        // Every member lookup first makes sure members are loaded; an unknown number or id gives
        // null.
        loadMembers();
        return membersByNumber.get(number);
    }

    public Member getMember(Long id) {
        loadMembers();
        return membersById.get(id);
    }

    /** 按编码取维度成员（成员表中的成员，不按视图） */
    public Member getMemberByNoView(String number) {
        // Surrounding spaces are trimmed, so " A01 " finds "A01"; null gives null.
        return number == null ? null : getMember(number.trim());
    }

    /** 按编码取维度成员（成员表中的成员，不按视图），不存在的编码略过 */
    public List<Member> getMemberByNoView(List<String> numbers) {
        // Keeps the input order and leaves out numbers with no member.
        List<Member> members = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            Member member = getMemberByNoView(number);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /** 维度全部成员：编码 -> 成员 */
    public Map<String, Member> getAllMemberMap() {
        loadMembers();
        // A read-only view of the live map, not a copy.
        return Collections.unmodifiableMap(membersByNumber);
    }

    /** 维度的明细成员（按树序） */
    public List<Member> getLeafMembers() {
        List<Member> leaves = new ArrayList<>(16);
        for (Member member : getAllMembers()) {
            if (member.isLeaf()) {
                leaves.add(member);
            }
        }
        return leaves;
    }

    /** 维度全部成员：先上级后下级，同级按排序号 */
    public List<Member> getAllMembers() {
        loadMembers();
        return allMembers;
    }

    /** 视图的成员（t_eb_viewmember）；视图为空或 0 时为维度全部成员 */
    public List<Member> getAllMembers(Long viewId) {
        // A null or 0 view id means no view.
        if (viewId == null || viewId == 0L) {
            return getAllMembers();
        }
        // The first call for a view queries t_eb_viewmember; later calls return the cached list.
        return viewMembers.computeIfAbsent(viewId, this::loadViewMembers);
    }

    /** 数据集可用的成员：科目维度为所属数据集为该数据集或 0（公共）的科目，其他维度为全部成员 */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        List<Member> members = getAllMembers();
        List<Member> result = new ArrayList<>(members.size());
        for (Member member : members) {
            Long memberDataset = member.getDatasetId();
            // A null or 0 dataset counts as public. For datasetId 5, members with null, 0 or 5 are
            // kept and a member with 7 is dropped. Tables without fdataset give null, so all
            // members pass.
            if (memberDataset == null || memberDataset == 0L || memberDataset.equals(datasetId)) {
                result.add(member);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Every member getter enters this synchronized method first, and membersById is assigned last,
     * so the load runs once and readers never see a half-built tree.
     */
    private synchronized void loadMembers() {
        if (membersById != null) {
            return;
        }
        // The member table is chosen by dimension number.
        String table = SysDimensionEnum.getMemberTableByNumber(getNumber());
        // The schema is probed so that one query fits member tables with or without fdataset,
        // fmembersource and a localized _l table.
        boolean hasDataset = DB.getColumnNames(BgBaseConstant.epm, table).contains("fdataset");
        boolean hasLocale = DB.exitsTable(BgBaseConstant.epm, table + "_l");
        boolean hasSource = DB.getColumnNames(BgBaseConstant.epm, table).contains("fmembersource");
        StringBuilder sql = new StringBuilder("select a.fid, a.fnumber, a.fname, a.flongnumber, a.fparentid, a.flevel, a.fisleaf,"
                + " a.fseq, a.faggoprt, a.fstoragetype");
        sql.append(hasDataset ? ", a.fdataset" : "").append(hasSource ? ", a.fmembersource" : "").append(hasLocale ? ", l.fname as flocalename" : "");
        sql.append(" from ").append(table).append(" a");
        List<Object> params = new ArrayList<>(3);
        if (hasLocale) {
            // The locale parameter is added first to match placeholder order: locale, then model
            // id, then dimension id.
            sql.append(" left join ").append(table).append("_l l on l.fid = a.fid and l.flocaleid = ?");
            params.add(Lang.get().name());
        }
        sql.append(modelId != null ? " where a.fmodelid = ? and a.fdimensionid = ?" : " where a.fdimensionid = ?");
        if (modelId != null) {
            params.add(modelId);
        }
        params.add(getId());
        Map<Long, Member> byId = new LinkedHashMap<>(16);
        try (DataSet ds = DB.queryDataSet("Dimension.loadMembers", BgBaseConstant.epm, sql.toString(), params.toArray())) {
            for (Row row : ds) {
                Long id = row.getLong("fid");
                // The first row for an id wins, so a repeated id from the join does not replace
                // it.
                if (byId.containsKey(id)) {
                    continue;
                }
                Member member = new Member(id, row.getString("fnumber"));
                String localeName = hasLocale ? row.getString("flocalename") : null;
                // The localized name is preferred, with the base fname as fallback.
                member.setName(localeName != null ? localeName : row.getString("fname"));
                fillTree(member, row, "fseq");
                member.setStorageType(row.getString("fstoragetype"));
                // toLong turns a null fdataset into 0, the public value.
                member.setDatasetId(hasDataset ? toLong(row.getLong("fdataset")) : null);
                member.setSource(hasSource ? row.getString("fmembersource") : null);
                byId.put(id, member);
            }
        }
        Map<String, Member> byNumber = new HashMap<>(byId.size() * 2);
        for (Member member : byId.values()) {
            // Parent numbers are set in a second pass, once every row is in byId, because a parent
            // row may come after its child in the result.
            byNumber.putIfAbsent(member.getNumber(), member);
            Member parent = byId.get(member.getParentId());
            member.setParentNumber(parent == null ? null : parent.getNumber());
        }
        allMembers = Collections.unmodifiableList(treeOrder(byId));
        // Children are attached in tree order, so each child list follows sibling order (seq, then
        // number); a member listed as its own parent is not added to itself.
        for (Member member : allMembers) {
            Member parent = byId.get(member.getParentId());
            if (parent != null && parent != member) {
                parent.addChild(member);
            }
        }
        membersByNumber = byNumber;
        membersById = byId;
    }

    /** 视图成员：id 取对应的维度成员 id，上级取视图中上级对应的成员；存储类型、数据集取自维度成员 */
    private List<Member> loadViewMembers(Long viewId) {
        // Base members are needed to map view rows to member ids, names, storage type and dataset.
        loadMembers();
        Map<Long, Row> rowsByViewId = new LinkedHashMap<>(16);
        try (DataSet ds = DB.queryDataSet("Dimension.loadViewMembers", BgBaseConstant.epm,
                "select fid, fmemberid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fdseq, faggoprt"
                        + " from t_eb_viewmember where fviewid = ?", new Object[]{viewId})) {
            for (Row row : ds) {
                // The first row for a view member id wins.
                rowsByViewId.putIfAbsent(row.getLong("fid"), row);
            }
        }
        Map<Long, Long> memberIdByViewId = new HashMap<>(rowsByViewId.size() * 2);
        rowsByViewId.forEach((viewMemberId, row) -> {
            Long memberId = toLong(row.getLong("fmemberid"));
            // A null or 0 fmemberid means the row has no linked member, so its own view id is used
            // instead. For example, fid 900 with fmemberid 0 gives id 900; fmemberid 42 gives id
            // 42.
            memberIdByViewId.put(viewMemberId, memberId != 0L ? memberId : viewMemberId);
        });
        Map<Long, Member> byId = new LinkedHashMap<>(16);
        Map<Long, String> numberByViewId = new HashMap<>(rowsByViewId.size() * 2);
        rowsByViewId.forEach((viewMemberId, row) -> numberByViewId.put(viewMemberId, row.getString("fnumber")));
        rowsByViewId.forEach((viewMemberId, row) -> {
            Long id = memberIdByViewId.get(viewMemberId);
            Member base = membersById.get(id);
            Member member = new Member(id, row.getString("fnumber"));
            String name = row.getString("fname");
            // The base member's name is used only when the row name is null and the row is linked
            // to a member.
            member.setName(name == null && base != null ? base.getName() : name);
            fillTree(member, row, "fdseq");
            Long viewParentId = toLong(row.getLong("fparentid"));
            // A view parent id is translated to that view row's member id. For example, parent 900
            // whose row has fmemberid 42 gives parentId 42; a parent that is not in the view, such
            // as 0, is kept as it is.
            member.setParentId(memberIdByViewId.getOrDefault(viewParentId, viewParentId));
            // The parent number comes from the view row's own number and is null when the parent
            // is not in the view.
            member.setParentNumber(numberByViewId.get(viewParentId));
            if (base != null) {
                member.setStorageType(base.getStorageType());
                member.setDatasetId(base.getDatasetId());
            }
            // When two view rows map to the same member id, the first is kept. No child links are
            // built here, so getChildren on view members stays empty.
            byId.putIfAbsent(id, member);
        });
        return Collections.unmodifiableList(treeOrder(byId));
    }

    /**
     * Shared by both loaders; only the sort field differs (fseq or fdseq). A null parent, level or
     * seq becomes 0, and a null isleaf becomes false.
     */
    private static void fillTree(Member member, Row row, String seqField) {
        member.setLongNumber(row.getString("flongnumber"));
        member.setParentId(toLong(row.getLong("fparentid")));
        Integer level = row.getInteger("flevel");
        member.setLevel(level == null ? 0 : level);
        member.setLeaf(Boolean.TRUE.equals(row.getBoolean("fisleaf")));
        Integer seq = row.getInteger(seqField);
        member.setSeq(seq == null ? 0 : seq);
        member.setAggType(row.getString("faggoprt"));
    }

    /** 先序遍历：根（上级不在成员中）在前，上级在下级前，同级按排序号、编码 */
    private static List<Member> treeOrder(Map<Long, Member> byId) {
        // Siblings sort by seq ascending, then by number with nulls last.
        Comparator<Member> order = Comparator.comparingInt(Member::getSeq)
                .thenComparing(Member::getNumber, Comparator.nullsLast(Comparator.naturalOrder()));
        Map<Long, List<Member>> children = new HashMap<>(byId.size() * 2);
        List<Member> roots = new ArrayList<>(4);
        for (Member member : byId.values()) {
            Long parentId = member.getParentId();
            // A member is a root when its parent is null, is itself, or is not among the loaded
            // members (for example, 0).
            if (parentId != null && !parentId.equals(member.getId()) && byId.containsKey(parentId)) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>(4)).add(member);
            } else {
                roots.add(member);
            }
        }
        List<Member> result = new ArrayList<>(byId.size());
        List<Member> stack = new ArrayList<>(roots);
        // The stack is sorted in reverse so that popping from the end takes the smallest first.
        // For example, roots with seq 2 and 1 give the stack [2, 1], and 1 is popped first.
        stack.sort(order.reversed());
        while (!stack.isEmpty()) {
            Member member = stack.remove(stack.size() - 1);
            result.add(member);
            List<Member> subs = children.get(member.getId());
            if (subs != null) {
                // Children are pushed in reverse, so the first sibling is popped next and comes
                // right after its parent, which gives preorder.
                subs.sort(order.reversed());
                stack.addAll(subs);
            }
        }
        if (result.size() < byId.size()) {
            // 上级成环的成员不可达，排在最后
            for (Member member : byId.values()) {
                if (!result.contains(member)) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * Null becomes 0, the value used for a root parent and for a public dataset.
     */
    private static Long toLong(Long value) {
        return value == null ? 0L : value;
    }

    public void setId(Long id) {
        setIdValue(id);
    }

    public void setNumber(String number) {
        setNumberValue(number);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        // Null becomes 0.
        this.seq = seq == null ? 0 : seq;
    }

    public void setPreset(Boolean preset) {
        // Null becomes false.
        this.preset = Boolean.TRUE.equals(preset);
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    /** 视图中按编码取成员：视图为空、0 或视图没有成员时取维度的成员 */
    public Member getMember(Long viewId, String number) {
        if (viewId != null && viewId != 0L) {
            List<Member> members = getAllMembers(viewId);
            if (!members.isEmpty()) {
                for (Member member : members) {
                    // A linear scan by exact number without trimming; for a view with members, the
                    // first match is returned and otherwise null.
                    if (member.getNumber().equals(number)) {
                        return member;
                    }
                }
                return null;
            }
        }
        return getMember(number);
    }
}
