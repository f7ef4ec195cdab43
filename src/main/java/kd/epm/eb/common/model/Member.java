/*
 * Mutable bean for a dimension member with its codes, leaf flag, range and owning dimension;
 * loadFromDynamicObject fills it from a property map.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 方案中的维度成员及其范围
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    private String longNumber;

    private Boolean leaf;

    private int range;

    private Dimension dimension;

    public Member() {
    }

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /** 按 id、name、number、longnumber、isleaf 构建成员 */
    public static Member loadFromDynamicObject(Map<String, Object> info) {
        Member member = new Member();
        // Values are cast, not converted, so a map holding an Integer id or a String leaf flag
        // throws ClassCastException; missing keys leave the fields null.
        member.id = (Long) info.get("id");
        member.name = (String) info.get("name");
        member.number = (String) info.get("number");
        member.longNumber = (String) info.get("longnumber");
        member.leaf = (Boolean) info.get("isleaf");
        return member;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public boolean isLeaf() {
        // A null leaf flag counts as not a leaf.
        return Boolean.TRUE.equals(leaf);
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    /** 成员所在的维度（未设置时为 null） */
    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String toString() {
        // Shows only the member code, which may be null.
        return number;
    }
}
