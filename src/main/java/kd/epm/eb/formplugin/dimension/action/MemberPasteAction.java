/*
 * Moves the cut member under the selected member in two steps. doAction checks the pending cut
 * against the target and stores the target id under PASTE_TARGET. confirmAction performs the move,
 * clears the paste and cut keys, and reports the moved id through afterMemberChange. The cut
 * itself comes from the page cache keys written by MemberCutAction.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 粘贴成员：把剪切的成员（连同下级）移到选中的成员下。doAction 校验并等待确认，confirmAction 移动
 */
public class MemberPasteAction extends DimMemBaseAction {

    /** 页面缓存：校验通过、等待确认的粘贴目标 */
    public static final String PASTE_TARGET = "pasteTargetId";

    public MemberPasteAction(IFormView view, IFormPlugin plugin, IDataModel model, IPageCache pageCache, DimManagerInfo dimInfo) {
        super(view, plugin, model, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        Member target = getMember(getDimInfo().getMember());
        Member cut = getCutMember();
        // Rejects a target that is the cut member or one of its descendants. A descendant's long
        // number starts with the cut's long number plus the separator. With cut 1001, a target
        // 1001 followed by the separator is rejected, but 10010 is not. When either long number is
        // null, only the id test applies.
        if (cut.getId().equals(target.getId())
                || (target.getLongNumber() != null && cut.getLongNumber() != null
                && target.getLongNumber().startsWith(cut.getLongNumber() + DimensionServiceHelper.LONG_NUMBER_SPLIT))) {
            throw new KDBizException(ResManager.loadKDString("不能粘贴到成员自身或其下级", "MemberPasteAction_1", "epm-eb-cube"));
        }
        // 科目：数据集的科目只能放在公共科目或同一数据集的科目下
        Long cutDataset = cut.getDatasetId();
        Long targetDataset = target.getDatasetId();
        // Only a target with a nonzero dataset restricts the paste. A target dataset of null or 0
        // accepts any cut, and a cut with no dataset passes.
        if (targetDataset != null && targetDataset != 0L && cutDataset != null && !targetDataset.equals(cutDataset)) {
            throw new KDBizException(ResManager.loadKDString("不能粘贴到其他数据集的科目下", "MemberPasteAction_2", "epm-eb-cube"));
        }
        // Only the target's permission is checked here; the cut member's permission was checked
        // when it was cut.
        checkManagerPerm(target);
        getPageCache().put(PASTE_TARGET, String.valueOf(target.getId()));
    }

    @Override
    public void confirmAction() {
        String targetId = getPageCache().get(PASTE_TARGET);
        // A missing entry, or one left for a different selected member, reruns the checks. They
        // throw on failure before anything moves.
        if (targetId == null || !targetId.equals(String.valueOf(getDimInfo().getMember()))) {
            // 未经校验直接确认时先校验
            doAction();
        }
        Member cut = getCutMember();
        Long parentId = getDimInfo().getMember();
        Dimension dimension = getDimension();
        DimensionServiceHelper.moveMember(dimension.getMemberModel(), cut.getId(), parentId);
        // Clearing the cut id makes a second paste fail in getCutMember until a new cut is made.
        // The model and dimension keys are left in place.
        getPageCache().remove(PASTE_TARGET);
        getPageCache().remove(MemberCutAction.CUT_MEMBER);
        DimensionServiceHelper.afterMemberChange(getDimInfo().getModel(), getDimInfo().getDimension(), dimension.getNumber(),
                Collections.singleton(cut.getId()));
    }

    private Member getCutMember() {
        String cutId = getPageCache().get(MemberCutAction.CUT_MEMBER);
        // Compared as strings, matching how MemberCutAction stored them. A cut from another model
        // or dimension is refused the same way as no cut.
        if (cutId == null || !String.valueOf(getDimInfo().getDimension()).equals(getPageCache().get(MemberCutAction.CUT_DIMENSION))
                || !String.valueOf(getDimInfo().getModel()).equals(getPageCache().get(MemberCutAction.CUT_MODEL))) {
            throw new KDBizException(ResManager.loadKDString("请先剪切本维度的成员", "MemberPasteAction_0", "epm-eb-cube"));
        }
        return getMember(Long.valueOf(cutId));
    }
}
