/*
 * A node of a member tree that carries a member's id, number and name plus an ordered list of
 * children.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 带权限的维度成员树的节点：成员 id、编码、名称及下级节点
 */
public class DimMembPermTreeNode {

    private Long membId;

    private String membNumber;

    private String membName;

    /**
     * Children keep the order in which they were added. getChildren returns this same mutable
     * list.
     */
    private final List<DimMembPermTreeNode> children = new ArrayList<>(4);

    public DimMembPermTreeNode(Long membId, String membNumber, String membName) {
        this.membId = membId;
        this.membNumber = membNumber;
        this.membName = membName;
    }

    public Long getMembId() {
        return membId;
    }

    public String getMembNumber() {
        return membNumber;
    }

    public String getMembName() {
        return membName;
    }

    /** 下级节点（没有时为空列表） */
    public List<DimMembPermTreeNode> getChildren() {
        return children;
    }

    public void addChild(DimMembPermTreeNode child) {
        children.add(child);
    }
}
