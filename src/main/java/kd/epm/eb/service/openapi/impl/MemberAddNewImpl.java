/*
 * Adds new members to one dimension of a model through the open API. addNew checks the required
 * parameters and the optional datasetNumber, then passes each member map to addMember through
 * eachMember and collects the ids it returns. When at least one member was added,
 * afterMemberChange runs once for the whole set of ids. addMember checks the number and name,
 * rejects a number already used in the same model and dimension, and finds the parent, which is
 * the dimension root when none is given. It then builds and saves the new row, syncs the
 * multilingual name and refreshes the parent's leaf flag. For account dimensions, getDatasetId
 * decides which dataset the member belongs to.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiConstant;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 新增维度成员 memberService addNew
 * members：[{number, name, parent（默认维度根成员）, aggoprt, storagetype, description, simplename, datasetNumber（科目）}]
 **/
public class MemberAddNewImpl extends AbstractImpl {

    /**
     * Each call returns a new instance, and addNew releases it with destory, so an instance serves
     * one call.
     */
    public static MemberAddNewImpl get(@NotNull LogStats stats) {
        return new MemberAddNewImpl(stats);
    }

    private MemberAddNewImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * destory sits in finally, so cleanup runs whether $addNew returns normally or throws a
     * KDBizException.
     */
    public Map<String, Object> addNew(Map<String, Object> params) {
        try {
            return $addNew(params);
        } finally {
            destory();
        }
    }

    /** 必要参数 **/
    private static final String[] compelKeys = new String[]{"modelNumber", "dimNumber", "members"};
    /** 校验参数 **/
    private static final String[] verifyKeys = new String[]{"datasetNumber"};

    /**
     * The dataset column is read only for account dimensions; addMember strips ",dataset" from
     * this list for every other dimension.
     */
    private static final String PARENT_FIELDS = "id,number,longnumber,level,isleaf,dataset";

    private Map<String, Object> $addNew(Map<String, Object> params) {
        // The first call builds the ApiObject from the required keys. The second checks the
        // optional datasetNumber against that same object.
        ApiObject apiObject = verify(params, compelKeys, Type.ADDNEW, true);
        verify(params, verifyKeys, apiObject, Type.ADDNEW, false);

        Map<String, Object> result = new HashMap<>(16);
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        boolean isAccount = apiObject.hasAccount();
        // eachMember receives the "addNewMember" tag and the result map, and calls addMember once
        // per member; the ids that addMember returns make up addIds.
        Set<Long> addIds = eachMember(apiObject, "addNewMember", result,
                (member, number) -> addMember(apiObject, member, number, isAccount));
        getStats().add("over-addnew-member.");

        // If the returned set is empty, the sync step and its stats entry are skipped.
        if (!addIds.isEmpty()) {
            DimensionServiceHelper.afterMemberChange(modelId, dimensionId, apiObject.dimNumber, addIds);
            getStats().add("over-sync-olap-member.");
        }
        return result;
    }

    /**
     * Every check throws a KDBizException before the row is built, so a rejected member leaves
     * nothing saved. The new id is returned on success.
     */
    private Long addMember(ApiObject apiObject, Map<String, Object> member, String number, boolean isAccount) {
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        String entityNumber = apiObject.getMemberModel();
        String name = trim(member.get(ApiConstant.FIELD_NAME));
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("维度成员编码不能为空", "MemberAddNewImpl_0", "epm-eb-mservice"));
        }
        // The long number joins the ancestor numbers with LONG_NUMBER_SPLIT (see the longnumber
        // step below), so a number containing it would split into a false extra level.
        if (number.contains(DimensionServiceHelper.LONG_NUMBER_SPLIT)) {
            throw new KDBizException(ResManager.loadResFormat("维度成员编码不能包含%1", "MemberAddNewImpl_1", "epm-eb-mservice",
                    DimensionServiceHelper.LONG_NUMBER_SPLIT));
        }
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("维度成员名称不能为空", "MemberAddNewImpl_2", "epm-eb-mservice"));
        }
        // The number only has to be unique within this model and dimension; the same number in
        // another dimension passes.
        QFilter[] sameNumber = new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                new QFilter("number", "=", number)};
        if (QueryServiceHelper.exists(entityNumber, sameNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度成员编码已存在", "MemberAddNewImpl_3", "epm-eb-mservice"));
        }
        String parentNumber = trim(member.get(ApiConstant.FIELD_PARENT));
        // A missing or blank parent falls back to the member whose number equals the dimension
        // number, which the class comment calls the root.
        if (StringUtils.isEmpty(parentNumber)) {
            parentNumber = apiObject.dimNumber;
        }
        DynamicObject parent = QueryServiceHelper.queryOne(entityNumber, isAccount ? PARENT_FIELDS : PARENT_FIELDS.replace(",dataset", ""),
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                        new QFilter("number", "=", parentNumber)});
        if (parent == null) {
            throw new KDBizException(ResManager.loadResFormat("上级成员%1不存在", "MemberAddNewImpl_4", "epm-eb-mservice", parentNumber));
        }

        Long parentId = parent.getLong("id");
        // The id is generated before the save so it can be passed to updateMemberName afterwards
        // and returned to eachMember.
        Long id = GlobalIdUtil.genGlobalLongId();
        Long userId = UserUtils.getUserId();
        // One timestamp from apiObject is used for both createtime and modifytime, so the two
        // fields match exactly.
        Date now = apiObject.getTime();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("parent", parentId);
        row.set("model", modelId);
        row.set("dimension", dimensionId);
        String parentLongNumber = parent.getString("longnumber");
        // If the parent has longnumber "P1" + split + "P2", the child "X" gets "P1" + split + "P2"
        // + split + "X". If the parent's longnumber is blank, the parent number is used in its
        // place.
        row.set("longnumber", (StringUtils.isEmpty(parentLongNumber) ? parentNumber : parentLongNumber)
                + DimensionServiceHelper.LONG_NUMBER_SPLIT + number);
        // The member sits one level below its parent: a parent at level 1 gives level 2.
        row.set("level", parent.getInt("level") + 1);
        row.set("isleaf", true);
        // The member is placed after its last sibling. If getMaxChildSeq returns 3, dseq becomes
        // 4.
        row.set("dseq", DimensionServiceHelper.getMaxChildSeq(entityNumber, parentId) + 1);
        // defaultValue trims any given value. A missing or blank aggoprt becomes "1", and a
        // missing or blank storagetype becomes "0".
        row.set("aggoprt", defaultValue(member.get(ApiConstant.FIELD_AGG_TYPE), "1"));
        row.set("storagetype", defaultValue(member.get("storagetype"), "0"));
        row.set("membersource", "0");
        row.set("status", "C");
        row.set("enable", "1");
        row.set("creator", userId);
        row.set("createtime", now);
        row.set("modifier", userId);
        row.set("modifytime", now);
        if (member.get(ApiConstant.FIELD_DESCRIPTION) != null) {
            row.set("description", member.get(ApiConstant.FIELD_DESCRIPTION).toString());
        }
        // simplename is written only when hasSimpleName is true for this ApiObject; otherwise a
        // supplied value is ignored without any error.
        if (member.get(ApiConstant.FIELD_SIMPLE_NAME) != null && hasSimpleName(apiObject)) {
            row.set("simplename", member.get(ApiConstant.FIELD_SIMPLE_NAME).toString());
        }
        if (isAccount) {
            // Only account members get a dataset, in line with the column list read from the
            // parent.
            row.set("dataset", getDatasetId(apiObject, member, parent));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // 成员表上的名称列与多语言名称一致
        DimensionServiceHelper.updateMemberName(entityNumber, id, name);
        // isleaf comes from the parent row read before the save. Only a parent that was a leaf
        // gets its leaf flag refreshed, now that it has a child.
        if (parent.getBoolean("isleaf")) {
            DimensionServiceHelper.updateIsLeafByParentId(java.util.Collections.singleton(parentId), modelId, dimensionId, entityNumber);
        }
        return id;
    }

    /**
     * 科目所属数据集：成员的 datasetNumber，否则参数 datasetNumber，否则随上级；
     * 上级为公共科目时，数据中心模型中只有一个数据集含科目维度则归该数据集，有多个时须给出 datasetNumber，没有时为公共（0）
     */
    private Long getDatasetId(ApiObject apiObject, Map<String, Object> member, DynamicObject parent) {
        String datasetNumber = trim(member.get(ApiConstant.DATASET_NUMBER));
        if (StringUtils.isEmpty(datasetNumber) && apiObject.datasetNumber != null) {
            datasetNumber = apiObject.datasetNumber;
        }
        if (StringUtils.isEmpty(datasetNumber)) {
            long parentDataset = parent.getLong("dataset");
            // With no datasetNumber anywhere, the member takes the parent's dataset when that is
            // non-zero, or whenever hasEbModel is true. Otherwise, with parent dataset 0, it
            // counts the datasets that hold this dimension: one dataset gives its id, none gives
            // 0, and two or more throw.
            if (parentDataset != 0L || apiObject.hasEbModel()) {
                return parentDataset;
            }
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(apiObject.model.getLong("id"), apiObject.dimNumber);
            if (datasets.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("科目维度在多个数据集中，请给出科目所属的数据集 datasetNumber。", "MemberAddNewImpl_5", "epm-eb-mservice"));
            }
            return datasets.isEmpty() ? 0L : datasets.get(0).getId();
        }
        // The given number is looked up in eb_dataset by model and number only.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{
                new QFilter("model", "=", apiObject.model.getLong("id")), new QFilter("number", "=", datasetNumber)});
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1不存在。", "AbstractImpl_2", "epm-eb-mservice", datasetNumber));
        }
        return dataset.getLong("id");
    }

    /**
     * null stays null, so the StringUtils.isEmpty checks still catch missing fields. Any other
     * value is converted with toString and trimmed.
     */
    private static String trim(Object value) {
        return value == null ? null : value.toString().trim();
    }

    /**
     * For example, " 2 " becomes "2", while null or "   " becomes def.
     */
    private static String defaultValue(Object value, String def) {
        return value == null || value.toString().trim().isEmpty() ? def : value.toString().trim();
    }

}
