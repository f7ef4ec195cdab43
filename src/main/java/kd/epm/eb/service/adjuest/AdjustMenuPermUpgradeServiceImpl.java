/*
 * Renames the entity type id on adjustment permission rows in the user and role permission detail
 * tables, switching each old list-style id to the bill id for three apps: BGM, EB and BG. For each
 * app and each old id, the code first queries the user table and updates it, then does the same
 * for the role table. All renames run inside one new transaction. A Throwable from any step marks
 * that transaction for rollback and is reported through the UpgradeResult.
 */
package kd.epm.eb.service.adjuest;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * @Description: 预算调整单、预算调整生效单菜单标识修改 - 列表标识 bgm_adjustbilllist、eb_adjustbilllist 等调整为单据标识 bgm_adjustbill、eb_adjustbill 等
 *               预算调整生效单 - bgm_adjpstbilllist、eb_adjpstbilllist 等调整为 bgm_adjpstbill、eb_adjpstbill 等
 */
public class AdjustMenuPermUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(AdjustMenuPermUpgradeServiceImpl.class);

    /**
     * Old list ids for the BGM app and the bill ids they become; the two bgm_ bill ids are also
     * the targets for the BG app's ids further down.
     */
    private static final String BGM_ADJUSTBILLLIST = "bgm_adjustbilllist";
    private static final String BGM_ADJUSTBILL = "bgm_adjustbill";
    private static final String BGM_ADJPSTBILLLIST = "bgm_adjpstbilllist";
    private static final String BGM_ADJPSTBILL = "bgm_adjpstbill";

    private static final String EB_ADJUSTBILLLIST = "eb_adjustbilllist";
    private static final String EB_ADJUSTBILL = "eb_adjustbill";
    private static final String EB_ADJPSTBILLLIST = "eb_adjpstbilllist";
    private static final String EB_ADJPSTBILL = "eb_adjpstbill";

    /**
     * Old ids looked up under the BG app; all four become bgm_ bill ids, so two old ids merge into
     * bgm_adjustbill and two into bgm_adjpstbill.
     */
    private static final String BGM_ADJUSTBILLLIST_NBG = "bgm_adjustbilllist_nbg";
    private static final String EB_ADJUSTBILL_NBG = "eb_adjustbill_nbg";
    private static final String BGM_ADJPSTBILLLIST_NBG = "bgm_adjpstbilllist_nbg";
    private static final String EB_ADJPSTBILL_NBG = "eb_adjpstbill_nbg";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Success is set to true only after every rename step below has finished without throwing.
        UpgradeResult result = new UpgradeResult();

        // Every rename shares this one new transaction, separate from any transaction of the
        // caller, so a failure in any app can undo the renames of all three apps.
        try (TXHandle tx = TX.requiresNew("AdjustMenuPermDataServiceImpl")){
            try {

                // 新旧标识
                // 预算调整单 - bgm_adjustbilllist => bgm_adjustbill
                log.info("[AdjustMenuPermData] bgm adjust upgrade begin");
                // The app id is looked up by app number when the upgrade runs; if null comes back,
                // getId throws and the catch below rolls back every update.
                AppInfo bgmAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGM.getAppnum());
                String bgmAppId = bgmAppInfo.getId();

                // 先查询数据，判断数据是否存在，如果存在才做更新处理
                //  个人权限表 - 查询旧标识下数据是否存在
                boolean isBgmUserPermExist = this.checkAdjustUserPermExist(bgmAppId, BGM_ADJUSTBILLLIST);

                // The user and role tables each have their own check and update, so one table can
                // be renamed while the other is skipped.
                if (isBgmUserPermExist) {
                    // Only rows whose app id is BGM's and whose entity id is the old one are
                    // changed; rows with the same entity id under another app stay as they are.
                    this.updateAdjustUserPermData(BGM_ADJUSTBILL, bgmAppId, BGM_ADJUSTBILLLIST);
                }
                // 角色权限表 - 查询旧标识下数据是否存在
                boolean isBgmRolePermExist = this.checkAdjustRolePermExist(bgmAppId, BGM_ADJUSTBILLLIST);
                if (isBgmRolePermExist) {
                    this.updateAdjustRolePermData(BGM_ADJUSTBILL, bgmAppId, BGM_ADJUSTBILLLIST);
                }
                log.info("[AdjustMenuPermData] bgm adjust upgrade end");


                log.info("[AdjustMenuPermData] bgm adjpst upgrade start");
                // 预算调整生效单 - bgm_adjpstbilllist => bgm_adjpstbill
                // 查询旧标识下数据是否存在
                boolean isBgmAdjpstUserPermExist = this.checkAdjustUserPermExist(bgmAppId, BGM_ADJPSTBILLLIST);
                if (isBgmAdjpstUserPermExist) {
                    this.updateAdjustUserPermData(BGM_ADJPSTBILL, bgmAppId, BGM_ADJPSTBILLLIST);
                }

                // 查询旧标识下数据是否存在
                boolean isBgmAdjpstRolePermExist = this.checkAdjustRolePermExist(bgmAppId, BGM_ADJPSTBILLLIST);
                if (isBgmAdjpstRolePermExist) {
                    this.updateAdjustRolePermData(BGM_ADJPSTBILL, bgmAppId, BGM_ADJPSTBILLLIST);
                }
                log.info("[AdjustMenuPermData] bgm adjpst upgrade end");

                log.info("[AdjustMenuPermData] eb adjust upgrade start");
                // 预算调整单 - eb_adjustbilllist => eb_adjustbill
                AppInfo ebAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
                // The EB app uses its own app id, so its ids keep the eb_ prefix and are renamed
                // only within EB.
                String ebAppId = ebAppInfo.getId();

                // 查询旧标识下数据是否存在
                boolean isEbUserPermExist = this.checkAdjustUserPermExist(ebAppId, EB_ADJUSTBILLLIST);
                if (isEbUserPermExist) {
                    this.updateAdjustUserPermData(EB_ADJUSTBILL, ebAppId, EB_ADJUSTBILLLIST);
                }

                // 查询旧标识下数据是否存在
                boolean isEbRolePermExist = this.checkAdjustRolePermExist(ebAppId, EB_ADJUSTBILLLIST);
                if (isEbRolePermExist) {
                    this.updateAdjustRolePermData(EB_ADJUSTBILL, ebAppId, EB_ADJUSTBILLLIST);
                }

                log.info("[AdjustMenuPermData] eb adjust upgrade end");

                log.info("[AdjustMenuPermData] eb adjpst upgrade start");
                // 预算调整生效单 - eb_adjpstbilllist => eb_adjpstbill
                // 查询旧标识下数据是否存在
                boolean isEbAdjpstUserPermExist = this.checkAdjustUserPermExist(ebAppId, EB_ADJPSTBILLLIST);
                if (isEbAdjpstUserPermExist) {
                    this.updateAdjustUserPermData(EB_ADJPSTBILL, ebAppId, EB_ADJPSTBILLLIST);
                }

                // 查询旧标识下数据是否存在
                boolean isEbAdjpstRolePermExist = this.checkAdjustRolePermExist(ebAppId, EB_ADJPSTBILLLIST);
                if (isEbAdjpstRolePermExist) {
                    this.updateAdjustRolePermData(EB_ADJPSTBILL, ebAppId, EB_ADJPSTBILLLIST);
                }
                log.info("[AdjustMenuPermData] eb adjpst upgrade end");


                log.info("[AdjustMenuPermData] newEb adjust upgrade start");
                // The BG app's rows are given bgm_ bill ids, not eb_ ones, and keep the BG app id.
                AppInfo newEbAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BG.getAppnum());
                String newEbAppId = newEbAppInfo.getId();

                // 预算调整单 - bgm_adjustbilllist_nbg => bgm_adjustbill
                // 查询旧标识下数据是否存在
                boolean isNewEbUserPermExist = this.checkAdjustUserPermExist(newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                if (isNewEbUserPermExist) {
                    this.updateAdjustUserPermData(BGM_ADJUSTBILL, newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                }

                // 查询旧标识下数据是否存在
                boolean isNewEbRolePermExist = this.checkAdjustRolePermExist(newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                if (isNewEbRolePermExist) {
                    this.updateAdjustRolePermData(BGM_ADJUSTBILL, newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                }

                // 预算调整单 - eb_adjustbill_nbg => bgm_adjustbill
                // 查询旧标识下数据是否存在
                boolean isNewAdjustUserPermExist = this.checkAdjustUserPermExist(newEbAppId, EB_ADJUSTBILL_NBG);
                // A second old id under the same app maps to the same target. For example, a BG
                // user row with eb_adjustbill_nbg and one with bgm_adjustbilllist_nbg both become
                // bgm_adjustbill, so after this step the entity type no longer tells them apart.
                if (isNewAdjustUserPermExist) {
                    this.updateAdjustUserPermData(BGM_ADJUSTBILL, newEbAppId, EB_ADJUSTBILL_NBG);
                }

                // 查询旧标识下数据是否存在
                boolean isNewAdjustRolePermExist = this.checkAdjustRolePermExist(newEbAppId, EB_ADJUSTBILL_NBG);
                if (isNewAdjustRolePermExist) {
                    this.updateAdjustRolePermData(BGM_ADJUSTBILL, newEbAppId, EB_ADJUSTBILL_NBG);
                }
                log.info("[AdjustMenuPermData] newEb adjust upgrade end");


                log.info("[AdjustMenuPermData] newEb adjpst upgrade start");
                // 预算调整生效单 - bgm_adjpstbilllist_nbg、eb_adjpstbill_nbg => bgm_adjpstbill
                // 查询旧标识下数据是否存在
                boolean isNewEbAdjpstUserPermExist = this.checkAdjustUserPermExist(newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                if (isNewEbAdjpstUserPermExist) {
                    this.updateAdjustUserPermData(BGM_ADJPSTBILL, newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                }

                // 查询旧标识下数据是否存在
                boolean isNewEbAdjpstRolePermExist = this.checkAdjustRolePermExist(newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                if (isNewEbAdjpstRolePermExist) {
                    this.updateAdjustRolePermData(BGM_ADJPSTBILL, newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                }

                // 查询旧标识下数据是否存在
                boolean isNewAdjpstUserPermExist = this.checkAdjustUserPermExist(newEbAppId, EB_ADJPSTBILL_NBG);
                if (isNewAdjpstUserPermExist) {
                    this.updateAdjustUserPermData(BGM_ADJPSTBILL, newEbAppId, EB_ADJPSTBILL_NBG);
                }
                // 查询旧标识下数据是否存在
                boolean isNewAdjpstRolePermExist = this.checkAdjustRolePermExist(newEbAppId, EB_ADJPSTBILL_NBG);
                if (isNewAdjpstRolePermExist) {
                    this.updateAdjustRolePermData(BGM_ADJPSTBILL, newEbAppId, EB_ADJPSTBILL_NBG);
                }
                log.info("[AdjustMenuPermData] newEb adjpst upgrade end");

                // Reached only when every step ran without throwing, so the transaction carries no
                // rollback mark.
                result.setSuccess(true);
            } catch (Throwable ex) {
                // Catching Throwable, not just Exception, means errors as well as exceptions are
                // reported through the result instead of escaping the upgrade call.
                log.error("[AdjustMenuPermData] upgrade error: ", ex);
                // Rolls back the renames already made for earlier apps in this call, so no app is
                // left on new ids while another stays on old ones.
                tx.markRollback();
                // Only the message goes into the error info; the full stack trace is in the log
                // line above.
                result.setErrorInfo(ex.getMessage());
                result.setSuccess(false);
            }
        }

        return result;
    }

    /**
     * 检查 个人权限 数据是否存在
     */
    private boolean checkAdjustUserPermExist(String appId, String entityTypeId) {
        // Counts user permission detail rows for one app id and entity type id on the sys route;
        // the answer decides whether updateAdjustUserPermData is called.
        String sql = "select count(1) from t_perm_userpermdetail where fbizappid = ? and fentitytypeid = ?";
        DataSet dataSet = DB.queryDataSet("checkAdjustUserPermExist", DBRoute.of("sys"), sql, new Object[]{appId, entityTypeId});
        if (null != dataSet && !dataSet.isEmpty() && dataSet.hasNext()){
            return true;
        }
        return false;
    }

    /**
     * 检查 角色权限 数据是否存在
     */
    private boolean checkAdjustRolePermExist(String appId, String entityTypeId) {
        // Same lookup as checkAdjustUserPermExist, run against the role permission detail table.
        String sql = "select count(1) from t_perm_rolepermdetial where fbizappid = ? and fentitytypeid = ?";
        DataSet dataSet = DB.queryDataSet("checkAdjustRolePermExist", DBRoute.of("sys"), sql, new Object[]{appId, entityTypeId});
        if (null != dataSet && !dataSet.isEmpty() && dataSet.hasNext()){
            return true;
        }
        return false;
    }

    /**
     * 更新 个人权限数据
     */
    public void updateAdjustUserPermData(String newEntityTypeId, String appId, String entityTypeId) {
        // Parameters go new id first, then app id, then the old id. Once a rename has succeeded,
        // calling it again matches no rows, because none still carry the old id.
        String updateSql = "update t_perm_userpermdetail set fentitytypeid = ? where fbizappid = ? and fentitytypeid = ?";
        DB.execute(DBRoute.of("sys"), updateSql, new Object[]{newEntityTypeId, appId, entityTypeId});
    }

    /**
     * 更新 角色权限数据
     */
    public void updateAdjustRolePermData(String newEntityTypeId, String appId, String entityTypeId) {
        // Role-table counterpart of updateAdjustUserPermData, with the same parameter order.
        String updateSql = "update t_perm_rolepermdetial set fentitytypeid = ? where fbizappid = ? and fentitytypeid = ?";
        DB.execute(DBRoute.of("sys"), updateSql, new Object[]{newEntityTypeId, appId, entityTypeId});
    }
}
