/*
 * Carries one dimension's number, name, short number and member list as a serializable response.
 * The constructors fill only the three text fields. Members are added afterwards through the list
 * that getMembers returns, because there is no setter for them.
 */
package kd.epm.eb.business.apiservice.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度信息（数据同步的 getDimensionInfo）：维度编码、名称、简码与成员（先上级后下级）
 */
public class DimensionResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private String shortNumber;

    /**
     * Initialised here, so both constructors start with an empty list rather than null.
     */
    private List<MemberResponse> members = new ArrayList<>();

    public DimensionResponse() {
    }

    public DimensionResponse(String number, String name, String shortNumber) {
        this.number = number;
        this.name = name;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /**
     * Returns the field itself, not a copy, so whatever callers add here becomes part of this
     * response, in the order they add it.
     */
    public List<MemberResponse> getMembers() {
        return members;
    }

    /** 维度成员：编码、名称、上级编码（根成员为空）、是否明细 */
    public static class MemberResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The four member fields are final and set only by the constructor, so a MemberResponse
         * cannot change after it is built.
         */
        private final String number;

        private final String name;

        private final String parentNumber;

        private final boolean leaf;

        public MemberResponse(String number, String name, String parentNumber, boolean leaf) {
            this.number = number;
            this.name = name;
            this.parentNumber = parentNumber;
            this.leaf = leaf;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getParentNumber() {
            return parentNumber;
        }

        public boolean isLeaf() {
            return leaf;
        }
    }
}
