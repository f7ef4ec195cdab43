/*
 * A control outcome, its per-cell causes, and whether over-budget messages should be shown.
 */
package kd.epm.eb.control.face;

import java.util.List;

import kd.epm.eb.control.eums.ControlResultEnum;

/**
 * 预算控制结果
 */
public interface IControlResult {

    ControlResultEnum getResult();

    /** 各预算单元格的原因 */
    List<IResultCause> getCause();

    /** 是否显示超预算信息（控制参数） */
    Boolean getShowBeyondMessage();
}
