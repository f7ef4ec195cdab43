/*
 * Picks a model's default object from an entity: the row with the smallest id that belongs to the
 * model and meets any extra condition.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新版预算应用工具：体系下只有一个（默认）业务对象的取法
 */
public final class NewEbAppUtil {

    private NewEbAppUtil() {
    }

    /**
     * 体系的默认对象（如默认业务模型）：实体中属于该体系（model）并满足附加条件的对象中 id 最小的一个
     *
     * @param entityName   实体，须有 model 字段
     * @param modelId      体系 id
     * @param selectFields 查询字段，为空时取 id
     * @param filter       附加条件，可为 null
     * @return 查询结果行；没有时抛出业务异常
     */
    public static DynamicObject getDefaultObj(String entityName, Long modelId, String selectFields, QFilter filter) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (filter != null) {
            // Joins the extra condition to the model condition.
            qFilter.and(filter);
        }
        String fields = StringUtils.isEmpty(selectFields) ? "id" : selectFields;
        // Makes sure id is among the fields: "number, name" becomes "id,number, name", while
        // "id,number" is left as is. Spaces are removed only for this check.
        if (!("," + fields.replace(" ", "") + ",").contains(",id,")) {
            fields = "id," + fields;
        }
        // Rows are sorted by id with a limit of one, so the loop body runs at most once and
        // returns the smallest id.
        for (DynamicObject row : QueryServiceHelper.query(entityName, fields, qFilter.toArray(), "id", 1)) {
            return row;
        }
        // Reached only when no row matched.
        throw new KDBizException(ResManager.loadResFormat("体系下没有默认的%1", "NewEbAppUtil_0", "epm-eb-common", entityName));
    }
}
