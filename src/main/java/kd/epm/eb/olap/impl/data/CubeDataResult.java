/*
 * Immutable outcome of a cube write, built by OlapServiceCaller after saving. It holds the cube
 * number from the open connection, the number of cells submitted and the modifying user id.
 */
package kd.epm.eb.olap.impl.data;

import java.io.Serializable;

/**
 * 写入立方体的结果：立方体编码、写入的单元格数、修改人
 */
public class CubeDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cubeNumber;

    /**
     * Cells handed to the save call, 0 when the request had none.
     */
    private final int count;

    private final Long modifierId;

    public CubeDataResult(String cubeNumber, int count, Long modifierId) {
        this.cubeNumber = cubeNumber;
        this.count = count;
        this.modifierId = modifierId;
    }

    /**
     * Returns true for every instance. OlapServiceCaller builds a result only after the save call
     * returns.
     */
    public boolean isSuccess() {
        return true;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    /** 写入的单元格数 */
    public int getCount() {
        return count;
    }

    public Long getModifierId() {
        return modifierId;
    }

    @Override
    public String toString() {
        return "CubeDataResult{cube=" + cubeNumber + ", count=" + count + "}";
    }
}
