/*
 * One member's permission entry under a main record, holding the permission byte, its order and a
 * member flag. It can be copied with a fresh entry id.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 维度成员权限明细（t_eb_membpermrecorddetail 的一行）
 */
public class DimMembPermDetailRecord implements Cloneable {

    /** 主记录id */
    private Long mainId;

    /** 分录id */
    private Long entryId;

    private Long memberId;

    /** 权限值，见 DimMembPermType */
    private byte permVal;

    /**
     * Defaults to 0 until setSeq is called.
     */
    private int seq;

    /** 是否按成员授权 */
    private boolean member;

    public DimMembPermDetailRecord(Long mainId, Long entryId, Long memberId, byte permVal) {
        this.mainId = mainId;
        this.entryId = entryId;
        this.memberId = memberId;
        this.permVal = permVal;
    }

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    /**
     * 复制一条明细，用于另一条主记录：取新的分录id
     */
    public DimMembPermDetailRecord cloneObj() {
        // This is a shallow field copy, and mainId is kept. A caller attaching the copy to another
        // main record must call setMainId.
        try {
            DimMembPermDetailRecord copy = (DimMembPermDetailRecord) super.clone();
            copy.entryId = GlobalIdUtil.genGlobalLongId();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
