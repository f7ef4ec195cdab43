/*
 * Deletes dimension members named in an open API request and reports the outcome for each number.
 * delete runs $delete and then always calls destory. $delete cleans the requested numbers and
 * drops those that are not found, lack manager permission, are preset, have report processes
 * (entity dimension) or are quoted, including quotes on internal-company members with the same
 * numbers. The remaining members are expanded through getAllMembers and removed in a new
 * transaction by deleteMember; syncOlapMember then updates the OLAP cubes, the dimension version
 * is bumped and the model cache is dropped. The result holds "success", a set of numbers, and
 * "errors", a map from number to message.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

public class MemberDeleteImpl extends AbstractImpl {

    /**
     * Each call builds a new instance around the given stats.
     */
    public static MemberDeleteImpl get(@NotNull LogStats stats) {
        return new MemberDeleteImpl(stats);
    }

    private MemberDeleteImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * destory is in finally, so it runs whether $delete returns, fails in verify, or fails during
     * deletion.
     */
    public Map<String, Object> delete(Map<String, Object> params) {
        try {
            return $delete(params);
        }finally {
            this.destory();
        }
    }

    /**
     * Keys that verify must find in params.
     */
    private final static String[] compelKeys = new String[]{"modelNumber", "dimNumber", "members"};

    /**
     * Errors and successes use insertion-ordered collections, so the output follows the order in
     * which members are processed.
     */
    private Map<String, Object> $delete(Map<String, Object> params) {

        // The returned ApiObject supplies the model, dimension and dimension number used
        // throughout.
        ApiObject apiObject = verify(params, compelKeys, Type.DELETE, true);

        Map<String, Object> result = new HashMap<>();
        Map<String, Object> errors = new LinkedHashMap<>();
        Set<String> success = new LinkedHashSet<>();
        result.put("success", success);
        result.put("errors", errors);

        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        Long userId = UserUtils.getUserId();

        // The list must be mutable, because it is cleared and refilled with the cleaned numbers
        // below; the caller's params therefore ends up holding the cleaned list.
        List<String> memberNums = (List<String>) params.get("members");
        if(memberNums.isEmpty()) {
            return result;
        }
        Set<Long> checkIds = new HashSet<>(memberNums.size());
        Set<String> checkNums = new HashSet<>(memberNums.size());

        // Nulls are dropped, numbers are trimmed and duplicates collapse, so [" A", "A", null]
        // becomes ["A"]. HashSet does not keep the request order.
        Set<String> tmpNums = new HashSet<>(memberNums.size());
        for(String _memberNumber : memberNums) {
            if(_memberNumber != null) {
                tmpNums.add(_memberNumber.trim());
            }
        }
        memberNums.clear();
        memberNums.addAll(tmpNums);


        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);

        List<Member> members = dimension.getMemberByNoView(memberNums);
        // A size mismatch means some numbers have no member, and each unmatched number gets a
        // "does not exist" error. For example, requesting A, B and C when only A and C are found
        // leaves B in tmpNumbers.
        if(members.size() != memberNums.size()) {
            Set<String> tmpNumbers = new LinkedHashSet<>(memberNums);

            members.forEach(m -> tmpNumbers.remove(m.getNumber()));

            for(String memberNum : tmpNumbers) {
                errors.put(memberNum, ResManager.loadKDString("维度成员不存在", "MemberDeleteImpl_1", "epm-eb-mservice"));
            }
        }
        // Permission is checked before the preset check, so a preset member without permission
        // reports the permission error. Only members that pass both checks enter checkIds and
        // checkNums, and the two sets stay in step as the ids and numbers of the same members.
        for(Member _member : members) {

            boolean hasPerm = DimMembPermHelper.hasManagerPerm(_member.getId(), dimensionId, userId, modelId);
            if(!hasPerm) {
                errors.put(_member.getNumber(), ResManager.loadKDString("无该成员的管理权限，不可删除", "DimMemBaseAction_14", "epm-eb-cube"));
                continue;
            }

            if (MemberSourceEnum.PRESET.getIndex().equals(_member.getSource())) {
                errors.put(_member.getNumber(), ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube"));
                continue;
            }

            checkIds.add(_member.getId());
            checkNums.add(_member.getNumber());
        }

        //实体维度 检查是否有报表引用
        boolean hasEntityDim = SysDimensionEnum.Entity.getNumber().equals(apiObject.dimNumber);
        // Entities that have a report process are removed from both candidate sets. They are
        // reported with the same message used for preset members.
        if(hasEntityDim) {
            List<ReportProcess> reports = ReportProcessAggService.getInstance()
                    .getEntityIsHasRptProcess(modelId, 0L, checkIds);
            if (reports != null) {
                for (ReportProcess _report : reports) {

                    errors.put(_report.getEntityNumber(), ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube"));
                    checkIds.remove(_report.getEntityId());
                    checkNums.remove(_report.getEntityNumber());
                }
            }
        }
        //引用检测
        if(!checkIds.isEmpty()) {
            // Quoted members are taken out of both candidate sets. Quoted ids that the cached
            // dimension cannot resolve are skipped.
            Set<Long> quoteIds = MemberQuote.get()
                    .checkQuote(QuoteBuilder.build(modelId, dimensionId, checkIds));
            if (!quoteIds.isEmpty()) {
                for (Long _quoteId : quoteIds) {
                    Member member = dimension.getMember(_quoteId);
                    if (member != null) {
                        errors.put(member.getNumber(), ResManager.loadKDString("维度成员存在业务或者数据引用关系，不能进行删除操作", "MemberDeleteImpl_0", "epm-eb-mservice"));
                        checkIds.remove(member.getId());
                        checkNums.remove(member.getNumber());
                    }
                }
            }
            //组织维度 关联IC维度
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                    && !checkNums.isEmpty()) {
                Set<Long> tmpCheckIds = new LinkedHashSet<>(checkNums.size());
                Set<String> tmpCheckNums = new LinkedHashSet<>(checkNums.size());

                for (String _number : checkNums) {
                    Member member = dimension.getMember(_number);
                    if (member != null) {
                        tmpCheckNums.addAll(member.getAllMembers().stream().map(Member::getNumber).collect(Collectors.toSet()));
                    }
                }

                Dimension icDim = modelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber());
                for(String _number : tmpCheckNums) {
                    Member member = icDim.getMember(_number);
                    if(member != null) {
                        tmpCheckIds.add(member.getId());
                    }
                }
                quoteIds = MemberQuote.get()
                        .checkQuote(QuoteBuilder.build(modelId, icDim.getId(), tmpCheckIds));

                // When an IC member is quoted, the entity member with the same number and every
                // ancestor up its parent chain are dropped from both sets. Ancestors that were
                // candidates get the same error through putIfAbsent, which keeps any earlier
                // message. For example, if IC member C is quoted and the entity tree is A > B > C
                // with A requested, then A, B and C are all dropped.
                for(Long _quoteId : quoteIds) {
                    Member member = icDim.getMember(_quoteId);
                    if (member != null) {
                        errors.put(member.getNumber(), ResManager.loadKDString("维度成员存在业务或者数据引用关系，不能进行删除操作", "MemberDeleteImpl_0", "epm-eb-mservice"));
                        //忽略错误的关联ICORG
                        checkNums.remove(member.getNumber());
                        member = dimension.getMember(member.getNumber());
                        while(member != null) {
                            checkIds.remove(member.getId());
                            if(checkNums.remove(member.getNumber())) {
                                errors.putIfAbsent(member.getNumber(), ResManager.loadKDString("维度成员存在业务或者数据引用关系，不能进行删除操作", "MemberDeleteImpl_0", "epm-eb-mservice"));
                            }
                            member = dimension.getMember(member.getParentId());
                        }
                    }
                }
            }
        }

        if(!checkIds.isEmpty()) {
            Set<Long> allMemberIds = new LinkedHashSet<>(checkIds.size());
            Set<Long> parentIds = new LinkedHashSet<>();
            Set<String> memberNumbers = new LinkedHashSet<>(checkIds.size());
            Set<Long> datasetIds = new LinkedHashSet<>();

            List<Member> allMembers = new LinkedList<>();

            // Only for the account dimension of a model whose isModelByEB is false are the
            // candidates' datasets collected; syncOlapMember then uses them as the cubes to
            // change.
            boolean hasDataset = SysDimensionEnum.Account.getNumber().equals(apiObject.dimNumber)
                    && !modelCacheHelper.getModelobj().isModelByEB();
            // Each candidate is expanded to the members getAllMembers returns. allMemberIds.add
            // guards allMembers, so a member reached from two candidates is listed once. parentIds
            // holds only the direct parents of the candidates; their leaf flags and cube children
            // are refreshed later.
            for(Long _checkId : checkIds) {
                Member member = dimension.getMember(_checkId);

                if(member != null) {
                    parentIds.add(member.getParentId());
                    List<Member> _allMembers = member.getAllMembers();
                    _allMembers.forEach(m -> {
                        if (m != null) {
                            if (allMemberIds.add(m.getId())) {
                                allMembers.add(m);
                            }
                            memberNumbers.add(m.getNumber());
                        }
                    });
                    if(hasDataset) {
                        datasetIds.add(member.getDatasetId());
                    }
                }
            }

            // deleted becomes true only when deleteMember returns normally. If it fails, the
            // exception propagates after this block, the OLAP sync and version bump are skipped,
            // and the model cache is still removed. success receives checkNums, which are the
            // requested numbers that survived, not the expanded members.
            boolean deleted = false;
            try {
                deleteMember(apiObject, allMemberIds, memberNumbers, parentIds);
                deleted = true;
            }finally {
                if(deleted) {
                    List<Dataset> datasets = new ArrayList<>(datasetIds.size());
                    if(!datasetIds.isEmpty()) {
                        DynamicObjectCollection _datasets = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
                        _datasets.forEach(_dataset -> datasets.add(Dataset.of(_dataset)));
                    }

                    syncOlapMember(apiObject, allMembers, parentIds, datasets);

                    CubeUtils.updateDimensionVersion(modelId, dimensionId);
                }
                //删除缓存
                ModelCacheContext.removeModel(modelId);

                if(deleted) {
                    success.addAll(checkNums);
                }
            }
        }

        return result;
    }

    /**
     * Works in a new transaction. It deletes the members by id, updates the parents' leaf flags,
     * and for the entity member tree also deletes the IC members with the same numbers and their
     * custom property references. It then removes member permission records and custom property
     * references. Any throwable marks the transaction for rollback and is rethrown as a
     * KDBizException that carries only the message. The MemberChangeEvent is posted in finally,
     * whether or not the deletion succeeded.
     */
    private void deleteMember(@NotNull ApiObject apiObject, @NotNull Set<Long> memberIds,
                              @NotNull Set<String> memberNumbers, @NotNull Set<Long> parentIds) {

        // Empty input returns before a transaction is opened, so no event is posted.
        if(memberIds.isEmpty() || memberNumbers.isEmpty()) {
            return;
        }
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");

        String entityNumber = apiObject.getMemberModel();
        try (TXHandle tx = TX.requiresNew("deleteMember")) {

            try {
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", memberIds)});
                getStats().add("over-delete-member.");

                DimensionServiceHelper.updateIsLeafByParentId(parentIds, modelId, dimensionId, entityNumber);
                getStats().add("over-update-parent-leaf.");

                // 删除组织维度的时候，同步删除集团组织维度的成员
                if ("epm_entitymembertree".equals(entityNumber)) {
                    // IC members are matched by number within the model, so each deleted entity
                    // member, expanded members included, takes its same-numbered IC member with
                    // it.
                    if (!memberNumbers.isEmpty()) {
                        QFBuilder _builder = new QFBuilder();
                        _builder.add("model", "=", modelId);
                        _builder.add("number", "in", memberNumbers);

                        List<Long> icIds = Lists.newLinkedList();
                        try (DataSet ds = QueryServiceHelper.queryDataSet("queryICIds",
                                "epm_icmembertree", "id",
                                _builder.toArray(), null)) {
                            if(ds != null) {
                                // A null DataSet leaves icIds empty.
                                for(Row row : ds) {
                                    icIds.add(row.getLong("id"));
                                }
                            }
                        }

                        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("epm_icmembertree"),
                                icIds.toArray());

                        CustomPropertyUtils.deletePropertyByRef(icIds);
                        getStats().add("over-delete-IC-member.");
                    }
                }

                // 删除权限
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimensionId, memberIds);
                getStats().add("over-delete-member-permission.");

                // 删除自定义属性
                CustomPropertyUtils.deletePropertyByRef(memberIds);
                getStats().add("over-delete-member-propertyRef.");
            } catch (Throwable ex) {

                log.error("delete-member-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());

            } finally {

                EventBusUtil.asyncPost(new MemberChangeEvent(modelId, dimensionId, null));
            }
        }
    }

    /**
     * Returns early when there are no members or when needDMLOlap reports that the model needs no
     * OLAP changes. Otherwise it drops the deleted numbers from the cubes and rebuilds each direct
     * parent from its current children. For the entity dimension, it also drops the same numbers
     * from the internal-company dimension and rebuilds the IC parents "ICOEntity" and "ICEntity".
     */
    private void syncOlapMember(@NotNull ApiObject apiObject, List<Member> members, Set<Long> parentIds,
                                @NotNull List<Dataset> datasets) {
        if (members == null || members.isEmpty()) {
            return;
        }

        Long modelId = apiObject.model.getLong("id");
        String dimNumber = apiObject.dimNumber;
        String entityNumber = apiObject.getMemberModel();

        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        if (!ShrekOlapServiceHelper.needDMLOlap(model)) {
            return;
        }

        List<String> memberNumbers = new ArrayList<>(members.size());
        members.forEach(m -> memberNumbers.add(m.getNumber()));

        boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber);

        IModelCacheHelper modelCacheHelper = getModelCache(modelId, true);

        List<Dataset> deleteDataSets, updateDataSets;
        // An account dimension on a model whose isModelByEB is false uses the datasets collected
        // from the deleted members for both the drop and the update. In every other case the
        // datasets come from the model for this dimension.
        if(isAccount && !modelCacheHelper.getModelobj().isModelByEB()) {
            deleteDataSets = new ArrayList<>(datasets);
            updateDataSets = new ArrayList<>(datasets);
        }else {
            deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, dimNumber);
            updateDataSets = DatasetServiceHelper.getDatasets(model, dimNumber);
        }

        Model modelObj = Model.of(model);
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);

        ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, dimNumber, memberNumbers);

        String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype";
        // Parents are loaded with the fields Member.of needs. Ids that load nothing produce no
        // entry and are skipped.
        Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields,
                new QFilter[]{new QFilter("id", "in", parentIds)});

        for(Map.Entry<Object, DynamicObject> _parent : parents.entrySet()) {

            List<DynamicObject> children;
            Long _parentId = (Long) _parent.getKey();
            // Account children are queried within the first update dataset only, so updateDataSets
            // must not be empty here.
            if(isAccount) {
                children = DimensionServiceHelper.queryAccountChildren(selectFields, _parentId,
                        updateDataSets.get(0).getId());
            }else {
                children = DimensionServiceHelper.queryChildren(selectFields, _parentId, entityNumber);
            }

            ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, dimNumber,
                    Member.of(_parent.getValue(), children, isAccount), config);
        }

        if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {

            deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, SysDimensionEnum.InternalCompany.getNumber());
            updateDataSets = DatasetServiceHelper.getDatasets(model, SysDimensionEnum.InternalCompany.getNumber());
            ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, SysDimensionEnum.InternalCompany.getNumber(), memberNumbers);

            // The query result is used without a null check, so both IC parents must exist in the
            // model's IC member tree.
            DynamicObject parent = DimensionServiceHelper.queryMemberByNumber("epm_icmembertree", modelId, "ICOEntity", selectFields);
            List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, parent.getLong("id"), "epm_icmembertree");
            ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, SysDimensionEnum.InternalCompany.getNumber(),
                    Member.of(parent, children, false), config);

            parent = DimensionServiceHelper.queryMemberByNumber("epm_icmembertree", modelId, "ICEntity", selectFields);
            children = DimensionServiceHelper.queryChildren(selectFields, parent.getLong("id"), "epm_icmembertree");
            ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, SysDimensionEnum.InternalCompany.getNumber(),
                    Member.of(parent, children, false), config);
        }
    }

}
