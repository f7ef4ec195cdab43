/*
 * Synchronizes externally supplied members of one dimension through MemberServiceImpl. Each
 * incoming member is looked up by number in the member entity named by the dimension's membermodel
 * field. It is then sorted into batches: new members to add, existing members with attributes to
 * update, and existing members whose given parent differs to move. The batches run in the order
 * add, update, move, each with its own parameter map. Errors from malformed entries and from each
 * call collect in one map keyed by member number and are thrown together after the counts are
 * logged.
 */
package kd.epm.eb.business.apiservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.service.openapi.impl.MemberServiceImpl;

/**
 * 维度成员同步：外部系统的成员写入体系的成员表，再同步到立方体。
 * 参数 {modelNumber, dimNumber, members: [{number, name, parent（默认维度根成员）, aggoprt, storagetype, description,
 * simplename}]}：不存在的成员新增（按成员 API 新增的规则），已存在的成员修改给出的属性，给出的上级与现有上级不同时移到该上级下。
 * 成员变化后更新维度版本并把维度成员同步到立方体（DimensionServiceHelper.afterMemberChange）。
 * 有成员同步失败时报错，错误信息列出各成员的原因。
 */
public class SyncMemberService {

    private static final Log log = LogFactory.getLog(SyncMemberService.class);

    private static final SyncMemberService INSTANCE = new SyncMemberService();

    public static SyncMemberService getInstance() {
        return INSTANCE;
    }

    private SyncMemberService() {
    }

    @SuppressWarnings("unchecked")
    public void syncMember(String json) {
        SyncCommonService common = SyncCommonService.getInstance();
        Map<String, Object> param = common.parseParam(json);
        String modelNumber = common.getRequired(param, "modelNumber");
        String dimNumber = common.getRequired(param, "dimNumber");
        List<Object> members = common.getList(param, "members");
        // getList returns an empty list for an absent key, so an absent list and an empty list are
        // both rejected.
        if (members.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "members"));
        }
        DynamicObject model = common.getModelObj(modelNumber);
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number,membermodel",
                new QFilter[]{new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", dimNumber)});
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("维度%1不存在。", "AbstractImpl_3", "epm-eb-business", dimNumber));
        }
        String memberModel = dimension.getString("membermodel");

        List<Map<String, Object>> adds = new ArrayList<>();
        List<Map<String, Object>> updates = new ArrayList<>();
        List<Map<String, Object>> moves = new ArrayList<>();
        // Insertion order is kept for the final message; a later error for the same number
        // replaces an earlier one.
        Map<String, String> errors = new LinkedHashMap<>();
        for (Object item : members) {
            // An entry that is not an object, or has no number, is recorded under its string form
            // and skipped.
            if (!(item instanceof Map) || ((Map<String, Object>) item).get("number") == null) {
                errors.put(String.valueOf(item), ResManager.loadKDString("维度成员编码不能为空", "MemberAddNewImpl_0", "epm-eb-business"));
                continue;
            }
            Map<String, Object> member = (Map<String, Object>) item;
            String number = member.get("number").toString().trim();
            // This runs one query per incoming member, scoped by model, dimension and number.
            DynamicObject exist = QueryServiceHelper.queryOne(memberModel, "id,number,parent.number",
                    new QFilter[]{new QFilter("model", "=", model.getLong("id")), new QFilter("dimension", "=", dimension.getLong("id")),
                            new QFilter("number", "=", number)});
            // A new member is passed to addNew unchanged, including its parent.
            if (exist == null) {
                adds.add(member);
                continue;
            }
            // The update copy drops parent, so a size above 1 means at least one attribute besides
            // number. For example, {number: "M1", parent: "P"} leaves {number: "M1"}, so there is
            // no update and only a possible move.
            Map<String, Object> update = new LinkedHashMap<>(member);
            update.remove("parent");
            if (update.size() > 1) {
                updates.add(update);
            }
            Object parent = member.get("parent");
            // A move is queued only when a non-blank parent differs from the current parent
            // number; a blank or missing parent keeps the member where it is.
            if (parent != null && !parent.toString().trim().isEmpty()
                    && !parent.toString().trim().equals(exist.getString("parent.number"))) {
                Map<String, Object> move = new LinkedHashMap<>();
                move.put("number", number);
                move.put("parent", parent.toString().trim());
                moves.add(move);
            }
        }

        MemberServiceImpl memberService = new MemberServiceImpl();
        if (!adds.isEmpty()) {
            collectErrors(memberService.addNew(params(param, modelNumber, dimNumber, adds)), errors);
        }
        if (!updates.isEmpty()) {
            collectErrors(memberService.update(params(param, modelNumber, dimNumber, updates)), errors);
        }
        if (!moves.isEmpty()) {
            collectErrors(memberService.move(params(param, modelNumber, dimNumber, moves)), errors);
        }
        log.info("syncMember " + modelNumber + "/" + dimNumber + ": added " + adds.size() + ", updated " + updates.size()
                + ", moved " + moves.size() + ", errors " + errors.size());
        if (!errors.isEmpty()) {
            StringBuilder message = new StringBuilder();
            // Errors are joined as "M1: reason; M2: reason".
            errors.forEach((number, error) -> message.append(message.length() == 0 ? "" : "; ").append(number).append(": ").append(error));
            throw new KDBizException(message.toString());
        }
    }

    /**
     * Only modelNumber, dimNumber, an optional datasetNumber and the batch are forwarded; other
     * request keys are not passed on.
     */
    private static Map<String, Object> params(Map<String, Object> param, String modelNumber, String dimNumber,
            List<Map<String, Object>> members) {
        Map<String, Object> params = new LinkedHashMap<>(8);
        params.put("modelNumber", modelNumber);
        params.put("dimNumber", dimNumber);
        if (param.get("datasetNumber") != null) {
            params.put("datasetNumber", param.get("datasetNumber"));
        }
        params.put("members", members);
        return params;
    }

    private static void collectErrors(Map<String, Object> result, Map<String, String> errors) {
        // Only an "errors" map in the result is read; a null result or any other shape adds
        // nothing.
        Object failed = result == null ? null : result.get("errors");
        if (failed instanceof Map) {
            ((Map<?, ?>) failed).forEach((number, error) -> errors.put(String.valueOf(number), String.valueOf(error)));
        }
    }
}
