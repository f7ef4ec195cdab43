/*
 * Changes selected attributes of existing dimension members through the open API. update checks
 * the required keys and runs updateMember for each member through eachMember. It then calls
 * afterMemberChange once with the ids that were changed. updateMember loads the row by model,
 * dimension and number, copies over only the keys present in the member map as UPDATE_FIELDS lists
 * them, stamps the modifier and time, and saves. When a name was given, it also re-syncs the
 * multilingual name.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiConstant;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 修改维度成员 memberService update
 * members：[{number, name, description, simplename, aggoprt, storagetype}]，只改给出的属性；编码、上级不改（移动见 move）
 **/
public class MemberUpdateImpl extends AbstractImpl {

    public static MemberUpdateImpl get(@NotNull LogStats stats) {
        return new MemberUpdateImpl(stats);
    }

    private MemberUpdateImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * destory runs in finally, so cleanup happens even when $update throws.
     */
    public Map<String, Object> update(Map<String, Object> params) {
        try {
            return $update(params);
        } finally {
            destory();
        }
    }

    /** 必要参数 **/
    private static final String[] compelKeys = new String[]{"modelNumber", "dimNumber", "members"};

    /** 可修改的属性：参数名 -> 成员树属性 */
    private static final String[][] UPDATE_FIELDS = {
            {ApiConstant.FIELD_NAME, "name"}, {ApiConstant.FIELD_DESCRIPTION, "description"},
            {ApiConstant.FIELD_SIMPLE_NAME, "simplename"}, {ApiConstant.FIELD_AGG_TYPE, "aggoprt"},
            {"storagetype", "storagetype"}};

    private Map<String, Object> $update(Map<String, Object> params) {
        ApiObject apiObject = verify(params, compelKeys, Type.UPDATE, true);

        Map<String, Object> result = new HashMap<>(16);
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        // eachMember calls updateMember once per member. A null number is replaced with the member
        // map's string form before the lookup.
        Set<Long> updateIds = eachMember(apiObject, "updateMember", result,
                (member, number) -> updateMember(apiObject, member, number == null ? String.valueOf(member) : number));
        getStats().add("over-update-member.");
        // afterMemberChange is skipped when no ids came back.
        if (!updateIds.isEmpty()) {
            DimensionServiceHelper.afterMemberChange(modelId, dimensionId, apiObject.dimNumber, updateIds);
        }
        return result;
    }

    private Long updateMember(ApiObject apiObject, Map<String, Object> member, String number) {
        String entityNumber = apiObject.getMemberModel();
        // Only the columns this method may change are loaded. simplename is added only when
        // hasSimpleName is true, which matches the skip inside the loop.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(entityNumber,
                "id,number,name,description,aggoprt,storagetype,modifier,modifytime" + (hasSimpleName(apiObject) ? ",simplename" : ""),
                new QFilter[]{new QFilter("model", "=", apiObject.model.getLong("id")),
                        new QFilter("dimension", "=", apiObject.dimension.getLong("id")), new QFilter("number", "=", number)});
        // A number with no row in this model and dimension fails with the "member does not exist"
        // message, reusing the delete service's resource key.
        if (row == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员不存在", "MemberDeleteImpl_1", "epm-eb-mservice"));
        }
        String name = null;
        for (String[] field : UPDATE_FIELDS) {
            // The check is containsKey rather than a null test. A key present with a null value
            // sets the field to null, while an absent key leaves it as it is: {number:"A",
            // description:null} clears the description and keeps the name.
            if (!member.containsKey(field[0])) {
                continue;
            }
            Object value = member.get(field[0]);
            // Only name is validated and trimmed: "  Sales " is stored as "Sales". The other
            // fields are stored with toString, untrimmed.
            if (ApiConstant.FIELD_NAME.equals(field[0])) {
                if (value == null || value.toString().trim().isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("维度成员名称不能为空", "MemberAddNewImpl_2", "epm-eb-mservice"));
                }
                name = value.toString().trim();
                value = name;
            }
            // A simplename sent to a model without that field is dropped without any error.
            if (ApiConstant.FIELD_SIMPLE_NAME.equals(field[0]) && !hasSimpleName(apiObject)) {
                continue;
            }
            row.set(field[1], value == null ? null : value.toString());
        }
        // Modifier and time are stamped even when the map holds nothing but the number, so such a
        // call still saves and updates the stamp.
        row.set("modifier", UserUtils.getUserId());
        row.set("modifytime", apiObject.getTime());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The multilingual name is synced only when a name key was given and passed validation.
        if (name != null) {
            DimensionServiceHelper.updateMemberName(entityNumber, row.getLong("id"), name);
        }
        return row.getLong("id");
    }
}
