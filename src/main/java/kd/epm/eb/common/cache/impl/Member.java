/*
 * Holds one member's tree attributes plus a mutable list of its direct children. Members are
 * created by Dimension's loaders, or by the static of method, which builds a member and its direct
 * children from DynamicObject rows and reads only the properties each row stores. getAllMembers
 * and getLeaf walk the children recursively, so they see only links added through addChild.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员缓存：成员表（或视图成员表）一行的树信息
 */
public class Member extends BaseCache {

    private String name;

    private String longNumber;

    private int level;

    private boolean leaf;

    private int seq;

    private Long parentId;

    private String parentNumber;

    private String aggType;

    private String storageType;

    private Long datasetId;

    private String source;

    /**
     * Kept in addChild call order; Dimension adds children in sibling order.
     */
    private final List<Member> children = new ArrayList<>(4);

    /** 手工构建成员，再用 set 方法设置属性 */
    public Member() {
        super();
    }

    public void setNumber(String number) {
        setNumberValue(number);
    }

    public Member(Long id, String number) {
        super(id, number);
    }

    /**
     * 按成员表的行建立成员及其下级（只含行中有的属性：id、number、dseq、aggoprt、isleaf、storagetype、dataset）
     *
     * @param isAccount 科目成员时读取所属数据集
     */
    public static Member of(DynamicObject row, List<DynamicObject> childRows, boolean isAccount) {
        Member member = fromRow(row, isAccount);
        if (childRows != null) {
            for (DynamicObject childRow : childRows) {
                Member child = fromRow(childRow, isAccount);
                // Each child takes its parent id and number from the built member; only one level
                // is built.
                child.setParentId(member.getId());
                child.setParentNumber(member.getNumber());
                member.addChild(child);
            }
        }
        // The leaf flag comes from the children when there are any, or when the row does not store
        // isleaf. For example, isleaf true with 2 child rows gives false, no isleaf and no
        // children gives true, and isleaf true with no children keeps the stored true.
        if (!member.children.isEmpty() || !row.isStored("isleaf")) {
            member.setLeaf(member.children.isEmpty());
        }
        return member;
    }

    private static Member fromRow(DynamicObject row, boolean isAccount) {
        Member member = new Member(row.getLong("id"), row.getString("number"));
        // Each property is set only when the row stores it, so partial rows keep the defaults 0,
        // null and false.
        if (row.isStored("dseq")) {
            member.setSeq(row.getInt("dseq"));
        }
        if (row.isStored("aggoprt")) {
            member.setAggType(row.getString("aggoprt"));
        }
        if (row.isStored("storagetype")) {
            member.setStorageType(row.getString("storagetype"));
        }
        if (row.isStored("isleaf")) {
            member.setLeaf(row.getBoolean("isleaf"));
        }
        // The dataset is read only for account members.
        if (isAccount && row.isStored("dataset")) {
            member.setDatasetId(row.getLong("dataset"));
        }
        return member;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 长编码：从根到本成员的编码，以 ! 相连 */
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** 层级，根为 1 */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** 同级排序号 */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** 上级成员 id，根成员为 0 */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** 上级成员编码，根成员为 null */
    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /** 汇总符（faggoprt） */
    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    /** 存储类型（fstoragetype） */
    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    /** 所属数据集（科目的 fdataset，0 为公共科目）；其他维度为 null */
    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /** 成员来源（fmembersource），1 为系统预置 */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** 直接下级，按排序号 */
    public List<Member> getChildren() {
        // A read-only view of the live list.
        return Collections.unmodifiableList(children);
    }

    public void addChild(Member child) {
        // There is no duplicate check, and the child's parent id and number are not set here.
        children.add(child);
    }

    /** 本成员及其全部下级：上级在下级前 */
    public List<Member> getAllMembers() {
        List<Member> all = new ArrayList<>(16);
        // Preorder from this member down, following children in list order.
        collect(this, all);
        return all;
    }

    private static void collect(Member member, List<Member> all) {
        all.add(member);
        for (Member child : member.children) {
            collect(child, all);
        }
    }

    /** 本成员下的全部明细成员（本成员为明细时为其自身），按树序 */
    public List<Member> getLeaf() {
        List<Member> leaves = new ArrayList<>(16);
        collectLeaves(this, leaves);
        return leaves;
    }

    private static void collectLeaves(Member member, List<Member> leaves) {
        // A leaf here means no children were added, whatever the leaf flag says; a member with
        // leaf false but no children is still collected.
        if (member.children.isEmpty()) {
            leaves.add(member);
            return;
        }
        for (Member child : member.children) {
            collectLeaves(child, leaves);
        }
    }

    @Override
    public String toString() {
        return getNumber();
    }
}
