/*
 * Records the selected member as the pending cut after checking that it may be moved.
 * MemberPasteAction later reads the three page cache keys and accepts the cut only when model and
 * dimension match its own context. There is no confirmation step, so confirmAction keeps the base
 * no-op.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 剪切成员：校验后把成员记在页面缓存中，等待粘贴
 */
public class MemberCutAction extends DimMemBaseAction {

    /** 页面缓存：剪切的成员 id、所属体系、维度 */
    public static final String CUT_MEMBER = "cutMemberId";
    public static final String CUT_MODEL = "cutModelId";
    public static final String CUT_DIMENSION = "cutDimensionId";

    public MemberCutAction(IFormView view, IFormPlugin plugin, IDataModel model, IPageCache pageCache, DimManagerInfo dimInfo) {
        super(view, plugin, model, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        Member member = getMember(getDimInfo().getMember());
        // A parent id of null or 0 marks a root member.
        if (member.getParentId() == null || member.getParentId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("根成员不能剪切", "MemberCutAction_0", "epm-eb-cube"));
        }
        if (MemberSourceEnum.PRESET.getIndex().equals(member.getSource())) {
            throw new KDBizException(ResManager.loadKDString("预置成员不能剪切", "MemberCutAction_1", "epm-eb-cube"));
        }
        checkManagerPerm(member);
        // All checks run before these writes, so a rejected cut leaves any earlier cut in the
        // cache untouched. Ids are stored as strings and compared as strings when pasting.
        getPageCache().put(CUT_MEMBER, String.valueOf(member.getId()));
        getPageCache().put(CUT_MODEL, String.valueOf(getDimInfo().getModel()));
        getPageCache().put(CUT_DIMENSION, String.valueOf(getDimInfo().getDimension()));
        getView().showTipNotification(ResManager.loadResFormat("已剪切成员%1", "MemberCutAction_2", "epm-eb-cube", member.getNumber()));
    }
}
