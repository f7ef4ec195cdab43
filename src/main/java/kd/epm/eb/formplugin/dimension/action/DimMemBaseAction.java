/*
 * Base for member actions on the dimension management page. Each action holds the form's view,
 * plugin, model, page cache and dimension context, all fixed at construction. Subclasses implement
 * doAction and may override confirmAction. The protected helpers resolve in order: the model cache
 * from the context's model id, then the dimension, then a member. Each helper throws
 * KDBizException with a localized message at the first missing step, so subclass code can use the
 * result without null checks. checkManagerPerm gates a change on the current user's manager
 * permission for the member.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 维度管理界面上的成员操作：doAction 为点击按钮（需要确认的操作先做校验），confirmAction 为确认后执行
 */
public abstract class DimMemBaseAction {

    private final IFormView view;

    private final IFormPlugin plugin;

    private final IDataModel model;

    private final IPageCache pageCache;

    private final DimManagerInfo dimInfo;

    /**
     * actionKey and permKey are mutable, unlike the other fields, and stay null until set.
     */
    private String actionKey;

    private String permKey;

    protected DimMemBaseAction(IFormView view, IFormPlugin plugin, IDataModel model, IPageCache pageCache,
                               DimManagerInfo dimInfo) {
        this.view = view;
        this.plugin = plugin;
        this.model = model;
        this.pageCache = pageCache;
        this.dimInfo = dimInfo;
    }

    /** 点击操作按钮 */
    public abstract void doAction();

    /** 确认后执行，默认不做什么 */
    public void confirmAction() {
    }

    public IFormView getView() {
        return view;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getPermKey() {
        return permKey;
    }

    public void setPermKey(String permKey) {
        this.permKey = permKey;
    }

    protected IModelCacheHelper getModelCache() {
        // Resolved on each call from the context's model id rather than kept in a field.
        return ModelCacheContext.getOrCreate(dimInfo.getModel());
    }

    /** 当前维度（缓存） */
    protected Dimension getDimension() {
        Dimension dimension = getModelCache().getDimension(dimInfo.getDimension());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在", "DimMemBaseAction_0", "epm-eb-cube"));
        }
        return dimension;
    }

    /** 维度中的成员，不存在时报错 */
    protected Member getMember(Long memberId) {
        // A null id short-circuits to the same error as an unknown id, so Dimension.getMember is
        // never called with null.
        Member member = memberId == null ? null : getDimension().getMember(memberId);
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("维度成员不存在", "DimMemBaseAction_1", "epm-eb-cube"));
        }
        return member;
    }

    /** 当前用户须有成员的管理权限 */
    protected void checkManagerPerm(Member member) {
        // Checks the member against the context's dimension and model for the logged-in user. The
        // member must already be resolved (non-null), since its id is read directly.
        if (!DimMembPermHelper.hasManagerPerm(member.getId(), dimInfo.getDimension(), UserUtils.getUserId(), dimInfo.getModel())) {
            throw new KDBizException(ResManager.loadKDString("无该成员的管理权限", "DimMemBaseAction_14", "epm-eb-cube"));
        }
    }
}
