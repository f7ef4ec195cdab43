/*
 * Tracks the outcome of one budget control check. Each cause added through addCause can raise the
 * result from NOCONTROL to PASS, or to BEYOND when the cause is a hard (BYOND) or soft (PERMIT)
 * overrun. toMap flattens the result and every cause, together with that cause's cell figures,
 * into ordered maps.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;

/**
 * 预算控制结果：有刚性超预算（BYOND）或柔性超预算（PERMIT）的原因时为 BEYOND，否则 PASS
 */
public class ControlResult implements IControlResult {

    private ControlResultEnum result;

    private final List<IResultCause> causes = new ArrayList<>();

    /**
     * Defaults to TRUE. BgControlUtils.getControlMessage, when given false, prints only the first
     * cause's alias instead of one message per cell.
     */
    private Boolean showBeyondMessage = Boolean.TRUE;

    public ControlResult(ControlResultEnum result) {
        this.result = result;
    }

    /**
     * A BYOND or PERMIT cause always sets BEYOND, and other causes only lift NOCONTROL to PASS, so
     * BEYOND is never lowered. For example, starting at NOCONTROL and adding a non-overrun cause
     * then a BYOND cause gives BEYOND, and the reverse order gives BEYOND too.
     */
    public void addCause(IResultCause cause) {
        causes.add(cause);
        if (cause.getCause() == ControlCauseEnum.BYOND || cause.getCause() == ControlCauseEnum.PERMIT) {
            result = ControlResultEnum.BEYOND;
        } else if (result == ControlResultEnum.NOCONTROL) {
            result = ControlResultEnum.PASS;
        }
    }

    @Override
    public ControlResultEnum getResult() {
        return result;
    }

    @Override
    public List<IResultCause> getCause() {
        // Returns the internal list itself. Adding to it directly does not update result; only
        // addCause does that.
        return causes;
    }

    @Override
    public Boolean getShowBeyondMessage() {
        return showBeyondMessage;
    }

    public void setShowBeyondMessage(Boolean showBeyondMessage) {
        this.showBeyondMessage = showBeyondMessage;
    }

    /** 结果编码、名称与各原因，供服务调用方以 JSON 读取 */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("number", result.getNumber());
        map.put("alias", result.getAlias());
        List<Map<String, Object>> list = new ArrayList<>(causes.size());
        for (IResultCause cause : causes) {
            // Each item starts from the cell's own map (members plus budget, occupation, actual
            // and balance). The cause, amount and message keys are written after it, so they
            // replace any member key with the same name.
            Map<String, Object> item = new LinkedHashMap<>(cause.getBalance().toMap());
            item.put("cause", cause.getCause().getNumber());
            item.put("amount", cause.getAmount());
            item.put("message", cause.getMessage());
            list.add(item);
        }
        map.put("causes", list);
        return map;
    }
}
