/*
 * Adds a byte to a permission detail that records which permission kinds were given explicitly,
 * using the same bit layout as the permission value.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 升级用的权限明细：另记录旧数据中明确给出（授予或收回）的权限类型
 */
public class DimMembPermDetailRecord4Up extends DimMembPermDetailRecord {

    /** 已明确的权限类型，位同权限值 */
    private byte recordSign;

    public DimMembPermDetailRecord4Up(Long mainId, Long entryId, Long memberId, byte permVal) {
        super(mainId, entryId, memberId, permVal);
    }

    public byte getRecordSign() {
        return recordSign;
    }

    public void setRecordSign(byte recordSign) {
        this.recordSign = recordSign;
    }

    /**
     * Sets the type's bit only in recordSign and leaves permVal untouched. Adding GIVE to a sign
     * of 1 gives 5.
     */
    public void addSign(DimMembPermType permType) {
        recordSign = permType.setPermValue(recordSign, true);
    }
}
