package kd.epm.eb.common.model;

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

    public Dimension(Long id) {
        this.id = id;
    }

    public Dimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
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

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }
}
