/*
 * A serializable bean holding a member's id, name, number and range, all as text, with plain
 * getters and setters.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 成员条件：成员及其范围，按 JSON 保存
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is kept as a String, so numeric ids arrive here as text.
     */
    private String id;

    private String name;

    private String number;

    /** 成员范围 */
    private String range;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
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

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
