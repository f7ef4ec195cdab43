/*
 * Mutable bean for a dimension with its id, codes, member model, sequence and member list;
 * loadFromDynamicobject builds one from a dimension query row.
 */
package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;

import java.io.Serializable;
import java.util.List;

/**
 * 方案中的维度及其成员
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long modelId;

    private String name;

    private String number;

    private String shortNumber;

    private String memberModel;

    private Integer seq;

    private List<Member> members;

    public Dimension() {
    }

    /**
     * Leaves every other field null, for callers that only need the id.
     */
    public Dimension(Long id) {
        this.id = id;
    }

    public Dimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /**
     * 由维度查询行（epm_dimension：id, name, number, shortnumber, dseq, membermodel, model.id）构建
     */
    public static Dimension loadFromDynamicobject(DynamicObject dim) {
        // Only id, name, number, short number, member model and sequence are read; the model id
        // and members stay null until the caller sets them.
        Dimension dimension = new Dimension(dim.getLong("id"), dim.getString("name"), dim.getString("number"));
        dimension.setShortNumber(dim.getString("shortnumber"));
        dimension.setMemberModel(dim.getString("membermodel"));
        dimension.setSeq(dim.getInt("dseq"));
        return dimension;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * The list is kept as given, not copied, so later changes to it are seen by this dimension.
     */
    public void setMembers(List<Member> members) {
        this.members = members;
    }
}
