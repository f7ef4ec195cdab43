/*
 * Looks up budgeting models, and their dimensions and members, through platform query services.
 * getModel resolves a model code by trying the number field first and then the display number.
 * getModel_d builds on it to load the full model row. getMemberByNumber reads one member from the
 * member entity named by the dimension, and getAllDimNumber lists a model's dimension codes in
 * sequence order.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * 公共工具
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 按体系编码（number，其次 shownumber）取模型；编码为空或模型不存在时抛出 KDBizException
     */
    public static BizModel getModel(String modelNumber) {
        // Null and "" are rejected here; a code of only spaces passes this check and goes on to
        // the queries.
        if (StringUtils.isEmpty(modelNumber)) {
            throw new KDBizException(ResManager.loadKDString("体系编码为空。", "CommonUtils_0", "epm-eb-common"));
        }
        String fields = "id,number,shownumber,reporttype";
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", fields, new QFilter("number", "=", modelNumber).toArray());
        if (model == null) {
            // A code that matches no number is tried again as a display number. If one model's
            // number and another model's display number both equal the code, the number match
            // wins, because this query runs only after the first found nothing.
            model = QueryServiceHelper.queryOne("epm_model", fields, new QFilter("shownumber", "=", modelNumber).toArray());
        }
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "CommonUtils_1", "epm-eb-common", modelNumber));
        }
        return new BizModel(model);
    }

    /** 按体系编码取模型行（epm_model，全部字段）；模型不存在时抛出 KDBizException */
    public static DynamicObject getModel_d(String modelNumber) {
        // The id is resolved first, so an unknown code throws here before the full load runs.
        BizModel model = getModel(modelNumber);
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(model.getId(), "epm_model");
    }

    /** 按编码取维度的成员（维度的成员表），不存在返回 null */
    public static kd.epm.eb.common.model.Member getMemberByNumber(kd.epm.eb.common.model.Dimension dimension, Long modelId, String number) {
        if (dimension == null || StringUtils.isEmpty(number)) {
            return null;
        }
        // The member entity comes from the dimension itself, and the three filters keep the lookup
        // to this model and this dimension.
        DynamicObject row = QueryServiceHelper.queryOne(dimension.getMemberModel(), "id,name,number,longnumber,isleaf",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimension.getId()),
                        new QFilter("number", "=", number)});
        if (row == null) {
            return null;
        }
        // Only these five fields are passed to the member factory, and the dimension is attached
        // afterwards.
        java.util.Map<String, Object> info = new java.util.HashMap<>(8);
        info.put("id", row.getLong("id"));
        info.put("name", row.getString("name"));
        info.put("number", row.getString("number"));
        info.put("longnumber", row.getString("longnumber"));
        info.put("isleaf", row.getBoolean("isleaf"));
        kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member.loadFromDynamicObject(info);
        member.setDimension(dimension);
        return member;
    }

    /** 模型全部维度编码（按维度顺序） */
    public static java.util.List<String> getAllDimNumber(Long modelId) {
        java.util.List<String> numbers = new java.util.ArrayList<>(16);
        // Rows come back ordered by dseq; a model with no dimensions yields an empty list.
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }
}
