/*
 * Moves dimension members under new parents through the OpenAPI, one request entry at a time.
 * Shared checks first validate the model, dimension and member list. It then builds a headless
 * form view and page cache. For each entry it finds the member and its target parent by number and
 * runs the interactive cut action, then the paste action, against them. Entries that cannot be
 * found, or whose actions throw a business exception, go into an error map keyed by member number;
 * moved numbers go into a success set, and both are returned together.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.MemberCutAction;
import kd.epm.eb.formplugin.dimension.action.MemberPasteAction;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 剪切/粘贴维度成员 memberService move
 **/
public class MemberMoveImpl extends AbstractImpl {

    /**
     * Returns a fresh instance per call, so each request gets its own stats holder and nothing is
     * shared between calls.
     */
    public static MemberMoveImpl get(@NotNull LogStats stats) {
        return new MemberMoveImpl(stats);
    }

    private MemberMoveImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Runs the move and always calls destory afterwards, even when validation or an action throws,
     * so per-request resources are released on every path.
     */
    public Map<String, Object> move(Map<String, Object> params) {
        try {
            return $move(params);
        } finally {
            destory();
        }
    }

    /** 必要参数 **/
    private static final String[] compelKeys = new String[]{"modelNumber", "dimNumber", "members"};

    /**
     * 剪切/粘贴维度成员
     */
    private Map<String, Object> $move(Map<String, Object> params) {
        // 参数校验
        ApiObject apiObject = verify(params, compelKeys, Type.MOVE, true);

        // The result always carries both keys. "success" keeps the insertion order of moved
        // numbers and ignores repeats. "errors" keeps the last message per member number, so a
        // number listed twice that fails twice shows only the second message.
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Object> errors = new LinkedHashMap<>(16);
        Set<String> success = new LinkedHashSet<>();
        result.put("success", success);
        result.put("errors", errors);

        long modelId = apiObject.model.getLong("id");
        long dimensionId = apiObject.dimension.getLong("id");

        // 移动成员
        if (apiObject.members.isEmpty()) {
            // With an empty member list the caller still gets the two empty collections rather
            // than null.
            return result;
        }

        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);

        //init fview
        FormView view = new FormView();
        // The cut and paste actions take a form view, so one view with its own page cache and show
        // parameters is initialized here and reused for every entry.
        IPageCache pageCache = new PageCache("openapi");
        view.addService(IPageCache.class, pageCache);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setAppId(ApplicationTypeEnum.BGMD.getAppnum());
        formShowParameter.setPageId("openapi");
        FormConfig formConfig = new FormConfig();
        formConfig.setEntityTypeId("openapi");
        formShowParameter.setFormConfig(formConfig);
        view.initialize(formShowParameter);
        view.cacheFormShowParameter();


        for (Map<String, Object> entry : apiObject.members) {
            String number = (String) entry.get("number");
            String parent = (String) entry.get("parent");
            // Prefix for every error of this entry; for number A and parent B it reads "{member:A,
            // parent:B} : " followed by the reason.
            String errorMsg = "{member:" + number + ", parent:" + parent + "} : ";

            Member member = dimension.getMemberByNoView(number);
            // A missing member skips the entry; the error is keyed by the member number even when
            // it is the parent that is missing.
            if (member == null) {
                String tip = ResManager.loadResFormat("维度成员(%1)不存在", "MemberDeleteImpl_1", "epm-eb-mservice", new Object[]{number});
                errors.put(number, errorMsg + tip);
                continue;
            }
            Member parentMember = dimension.getMemberByNoView(parent);
            if (parentMember == null) {
                String tip = ResManager.loadResFormat("维度成员(%1)不存在", "MemberDeleteImpl_1", "epm-eb-mservice", new Object[]{parent});
                errors.put(number, errorMsg + tip);
                continue;
            }

            try {
                IFormPlugin plugin = new AbstractFormPlugin();

                // The same DimManagerInfo object goes to the cut action and is then retargeted for
                // the paste, so the cut must execute before setMember changes it below.
                DimManagerInfo dimInfo = new DimManagerInfo(modelId,dimensionId,member.getId());
                Long cutDatasetId = member.getDatasetId();
                if(cutDatasetId != null){
                    dimInfo.setDataset(cutDatasetId);
                }

                MemberCutAction action = new MemberCutAction(view, plugin, view.getModel(), pageCache, dimInfo);
                action.setActionKey("btn_cut");
                action.setPermKey(DimMembActionEnum.CUT.getKey());
                executeAction(action,false);

                // If the parent has no dataset, the dataset set for the cut member stays in place
                // for the paste.
                dimInfo.setMember(parentMember.getId());
                Long parentDatasetId = parentMember.getDatasetId();
                if(parentDatasetId != null){
                    dimInfo.setDataset(parentDatasetId);
                }

                MemberPasteAction memberPasteAction = new MemberPasteAction(view, plugin, view.getModel(), pageCache, dimInfo);
                memberPasteAction.setActionKey("btn_paste");
                memberPasteAction.setPermKey(DimMembActionEnum.PASTE.getKey());
                // The paste action is executed twice, first with false and then with true. The
                // number counts as moved only when the cut and both paste calls return without a
                // business exception.
                executeAction(memberPasteAction,false);
                executeAction(memberPasteAction,true);
                success.add(number);

            } catch (KDBizException e) {
                // Only KDBizException is caught per entry; any other exception ends the loop and
                // propagates, leaving earlier moves applied but no result returned.
                errors.put(number, errorMsg + e.getMessage());
            }
        }

        return result;
    }
}
