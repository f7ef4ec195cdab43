/*
 * Renames dimension members to match organization names. doAction only shows a notice.
 * confirmAction loads a number-to-name map for the organization kind chosen by btnKey and renames
 * each member whose number is a key but whose name differs. It then reports all changed ids in a
 * single afterMemberChange call. The numbers of renamed members accumulate in updateNumber for the
 * caller to read afterwards.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 按组织更新组织维度成员的名称：成员编码与组织编码相同时，成员名称改为组织的名称。
 * btn_adminorg 行政组织、btn_busorg 业务单元（t_org_org），btn_costorg 成本中心（t_bd_costcenter）
 */
public class MemberNameUpAction extends DimMemBaseAction {

    private final String btnKey;

    /**
     * Insertion-ordered and never cleared in this class, so repeated confirmAction calls on one
     * instance keep adding to it.
     */
    private final Set<String> updateNumber = new LinkedHashSet<>(16);

    public MemberNameUpAction(IFormView view, IFormPlugin plugin, IDataModel model, IPageCache pageCache,
                              DimManagerInfo dimInfo, String btnKey) {
        super(view, plugin, model, pageCache, dimInfo);
        this.btnKey = btnKey;
    }

    /** 要求确认：界面上先询问是否更新 */
    @Override
    public void doAction() {
        getView().showTipNotification(ResManager.loadKDString("将按组织名称更新成员名称", "MemberNameUpAction_0", "epm-eb-cube"));
    }

    @Override
    public void confirmAction() {
        Map<String, String> orgNames = queryOrgNames();
        Dimension dimension = getDimension();
        Set<Long> changed = new LinkedHashSet<>(16);
        for (Member member : dimension.getAllMembers()) {
            String name = orgNames.get(member.getNumber());
            // Members with no matching organization number, or already carrying that name, are
            // skipped. For example, an org numbered 1001 named Sales renames member 1001 only if
            // its current name is not Sales.
            if (name != null && !name.equals(member.getName())) {
                DimensionServiceHelper.updateMemberName(dimension.getMemberModel(), member.getId(), name);
                changed.add(member.getId());
                updateNumber.add(member.getNumber());
            }
        }
        // Skipped when nothing changed, so a run with no differences triggers no change handling.
        if (!changed.isEmpty()) {
            DimensionServiceHelper.afterMemberChange(getDimInfo().getModel(), getDimInfo().getDimension(),
                    dimension.getNumber(), changed);
        }
    }

    /** 组织编码 -> 名称 */
    private Map<String, String> queryOrgNames() {
        String sql;
        // A null key falls to the default branch and is reported like any unknown key. The key
        // only selects one of the fixed queries and never becomes part of the SQL text.
        switch (btnKey == null ? "" : btnKey) {
            case "btn_adminorg":
                sql = "select fnumber, fname from t_org_org where fisadministrative = '1'";
                break;
            case "btn_busorg":
                sql = "select fnumber, fname from t_org_org where fisbusinessunit = '1'";
                break;
            case "btn_costorg":
                sql = "select fnumber, fname from t_bd_costcenter";
                break;
            default:
                throw new KDBizException(ResManager.loadResFormat("不支持的组织类型%1", "MemberNameUpAction_1", "epm-eb-cube", btnKey));
        }
        Map<String, String> names = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("MemberNameUpAction.queryOrgNames", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // If fnumber repeats, the name from the last row read wins.
                names.put(row.getString("fnumber"), row.getString("fname"));
            }
        }
        return names;
    }

    /** 更新了名称的成员编码 */
    public Set<String> getUpdateNumber() {
        return updateNumber;
    }
}
