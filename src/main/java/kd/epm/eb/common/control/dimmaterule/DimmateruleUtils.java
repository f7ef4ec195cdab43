/*
 * A stateless singleton that upgrades dimension match rule bills by writing the enabled flag where
 * it is unset.
 */
package kd.epm.eb.common.control.dimmaterule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 维度匹配规则单据（t_eb_dimmaterulebill）
 */
public final class DimmateruleUtils {

    private static final DimmateruleUtils INSTANCE = new DimmateruleUtils();

    private DimmateruleUtils() {
    }

    public static DimmateruleUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 升级规则单据：未设置启用状态的旧规则按启用（'1'）处理
     *
     * @param modelId 模型 id，为空时升级所有模型
     */
    public void ruleBillUpgrade(Long modelId) {
        // Both null and a single space count as unset; rows already holding any other value are
        // left untouched.
        StringBuilder sql = new StringBuilder("update t_eb_dimmaterulebill set fenable = '1' where (fenable is null or fenable = ' ')");
        List<Object> params = new ArrayList<>(1);
        // The parameter list stays empty when no model filter is appended, so placeholders and
        // values always match in count.
        if (modelId != null) {
            sql.append(" and fmodelid = ?");
            params.add(modelId);
        }
        DB.update(BgBaseConstant.epm, sql.toString(), params.toArray());
    }
}
