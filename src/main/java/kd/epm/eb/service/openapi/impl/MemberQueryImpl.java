/*
 * Answers a member query for one model dimension and returns each matching member as a map of
 * field values. It validates the required and optional parameters and builds one filter on model
 * and dimension, the chosen view or datasets, the member permissions and an optional number list.
 * It reads at most 50000 rows, ordered by long number. The rows are indexed by id in a map that
 * holds the same objects, so the later steps that add period type, simple name and custom property
 * labels write straight into the returned list.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 查询维度成员
 **/
public class MemberQueryImpl extends AbstractImpl {

    public static MemberQueryImpl get(@NotNull LogStats stats) {
        return new MemberQueryImpl(stats);
    }

    private MemberQueryImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Always calls destory after the query, whether it returns or throws.
     */
    public List<Map<String, Object>> query(Map<String, Object> params) {
        try {
            return $query(params);
        } finally {
            destory();
        }
    }

    /** 必要参数 **/
    private static final String[] compelKeys = new String[]{"modelNumber", "dimNumber"};
    /** 校验参数 **/
    private static final String[] verifyKeys = new String[]{"busModelNumber", "datasetNumber", "viewNumber", "members"};

    /**
     * 查询维度成员
     */
    private List<Map<String, Object>> $query(Map<String, Object> params) {
        // 参数校验
        ApiObject apiObject = verify(params, compelKeys, Type.QUERY, true);
        // This second check treats its keys as optional and extends the object from the first
        // check, filling view, datasets and members only when they are supplied.
        apiObject = verify(params, verifyKeys, apiObject, Type.QUERY, false);

        // 主要查询维度成员，只需要使用模型，不需要使用应用场景
        Long modelId = apiObject.model.getLong("id");
        Long busModelId = 0L;
        // A view whose source is "1" is treated like no view, so the member entity itself is
        // queried; any other view id switches the query to view members.
        Long viewId = (apiObject.view == null || "1".equals(apiObject.view.getString("source")) ? 0 : apiObject.view.getLong("id"));
        Object members = params.get("members");

        // 查询所有可以使用的维度成员
        // 初始化查询字段类型
        String entityNumber = apiObject.dimension.getString("membermodel");
        // simplename is selected directly only from the member entity; view queries fill it in
        // later with a second query.
        String fields = "id,number,name,longnumber,level,parent.number";
        if (hasSimpleName(apiObject)) {
            fields += ",simplename";
        }
        String permField = "id";
        if (IDUtils.isNotNull(viewId)) {
            // 查询视图成员
            entityNumber = "eb_viewmember";
            // memberid is aliased to id so the rows have the same id key whichever entity was
            // queried, while the permission filter must name the real column.
            fields = "memberid as id,number,name,longnumber,level,parent.number";
            permField = "memberid";
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("dimension", "=", apiObject.dimension.getLong("id"));

        // 按视图或数据集过滤
        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        } else if (apiObject.hasAccount() && !apiObject.datasetIdMap.isEmpty()) {
            Set<Long> _datasetIds = new HashSet<>(apiObject.datasetIdMap.size());
            _datasetIds.add(0L);
            _datasetIds.addAll(apiObject.datasetIdMap.keySet());
            // Dataset 0 is always included next to the requested datasets; for requested datasets
            // 101 and 102 the filter is dataset in {0, 101, 102}. This applies only to the account
            // dimension when no view is used.
            builder.add("dataset", "in", _datasetIds);
        }

        // 可使用维度成员ID
        Set<Long> memberIds = DimMembPermHelper.getPermMembIds(apiObject.dimNumber, modelId, busModelId, DimMembPermType.MANAGER, true);
        // A null set means no permission filter at all. An empty set becomes a filter on id 0, so
        // that having no permitted members yields no rows instead of every row.
        if (memberIds != null) {
            if (memberIds.isEmpty()) {
                builder.add(permField, "=", 0L);
            } else {
                builder.add(permField, "in", memberIds);
            }
        }

        // 查询指定维度编码
        if (members != null) {
            if (members instanceof List) {
                List<?> _members = (List<?>) members;
                // A list is used only when its first element is a String; an empty list or a list
                // of other types adds no number filter.
                if (!_members.isEmpty() && (_members.get(0) instanceof String)) {
                    builder.add("number", "in", members);
                }
            } else if (members instanceof String) {
                String _members = (String) members;
                if (StringUtils.isNotEmpty(_members)) {
                    // A comma after the first character splits the text without trimming, so "A,B"
                    // becomes number in [A, B] and "A, B" looks for " B". Text with no comma, or
                    // with a comma only at the start, is matched as a single number.
                    if (_members.indexOf(',') > 0) {
                        builder.add("number", "in", Arrays.asList(_members.split(",")));
                    } else {
                        builder.add("number", "=", _members);
                    }
                }
            }
        }
        List<Map<String, Object>> rst;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMember", entityNumber, fields, builder.toArray(), "longnumber", 50000)) {
            rst = CommonServiceHelper.transDataSet(ds);
        }

        // 有过滤条件
        if ((members != null) && rst.isEmpty()) {
            // 维度成员过滤条件不正确
            throw new KDBizException(ResManager.loadKDString("维度成员过滤条件不正确","CommonApi_48","epm-eb-mservice",new Object[0]));
        }

        // The maps are the same objects held in rst, so enriching memberMap entries changes the
        // returned rows.
        Map<Long, Map<String, Object>> memberMap = Maps.newHashMapWithExpectedSize(rst.size());
        for (Map<String, Object> _member : rst) {
            memberMap.put(IDUtils.toLong(_member.get("id")),_member);
        }

        // 补全预算期间-type 类型
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(apiObject.dimNumber)) {
            for (Map<String, Object> _member : rst) {
                BgPeriodHelper.PeriodType type = BgPeriodHelper.parse((String) _member.get("number"));
                if (type != null) {
                    // Members whose number BgPeriodHelper cannot parse get no type key.
                    _member.put("type", String.valueOf(type.getType()));
                }
            }
        }

        // 补全简码
        if (IDUtils.isNotNull(viewId) && hasSimpleName(apiObject) && !memberMap.isEmpty()) {
            // Clearing the builder drops the view, dataset, permission and number filters; the ids
            // already found limit the lookup to the returned members.
            builder.clear();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("dimension", "=", apiObject.dimension.getLong("id"));
            builder.add("id", "in", memberMap.keySet());

            entityNumber = apiObject.dimension.getString("membermodel");
            try (DataSet ds = QueryServiceHelper.queryDataSet("querySimplename", entityNumber, "id,simplename", builder.toArray(), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        Map<String, Object> member = memberMap.get(row.getLong("id"));
                        if (member != null) {
                            member.put("simplename", row.getString("simplename"));
                        }
                    }
                }
            }
        }

        // 查询自定义属性
        Map<Object, DynamicObject> properties = CustomPropertyUtils.getCustomProperty(apiObject.model.getLong("id"), apiObject.dimension.getLong("id"));
        if (properties != null && !properties.isEmpty()) {
            // Property value ids are fetched per member id and merged into one set, so their
            // details are loaded in a single call.
            Map<Long, Set<Long>> propValueMap = CustomPropertyUtils.queryPropertyValue(memberMap.keySet());
            if (propValueMap != null && !propValueMap.isEmpty()) {
                // 属性值信息
                Set<Long> propValueIds = Sets.newLinkedHashSet();
                for (Set<Long> valueIdS : propValueMap.values()) {
                    propValueIds.addAll(valueIdS);
                }

                Map<Object, DynamicObject> propValues = CustomPropertyUtils.getCustomPropertyValue(propValueIds, "id,name,number,property.id");

                for (Map.Entry<Long, Set<Long>> entry : propValueMap.entrySet()) {
                    Long memberId = entry.getKey();
                    Map<String, Object> member = memberMap.get(memberId);

                    if (member != null) {
                        for (Long propValueId : entry.getValue()) {
                            DynamicObject propValue = propValues.get(propValueId);
                            if (propValue != null) {
                                // Values whose property is not among this dimension's custom
                                // properties are skipped.
                                DynamicObject prop = properties.get(propValue.getLong("property.id"));
                                if (prop != null) {
                                    member.put("prop." + prop.getString("number") + ".name", prop.getString("name"));
                                    // For property P named Region with value V named East, the
                                    // member gets prop.P.name = Region and prop.P.V.name = East;
                                    // several values of one property each add their own key.
                                    member.put("prop." + prop.getString("number") + "." + propValue.getString("number") + ".name", propValue.getString("name"));
                                }
                            }
                        }
                    }
                }
            }
        }

        return rst;
    }
}
