/*
 * Forwards permission grants, removals and checks for a model's users to EBPermissionUtils and
 * EBPermissionImpl. It is also an upgrade step that re-grants permissions for every stored
 * epm_modelperm record. The single-user overloads return early on a null or 0 user id, and the
 * list overloads pass their lists on as given. The upgrade skips records whose model id is 0 or
 * whose model no longer exists. It expands each record's entries into user ids and grants them
 * through addEPMPermByUsers with a null app number.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.EBPermissionImpl;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

public class EPMPermissionServiceImpl implements EPMPermissionService,IUpgradeService {

    /**
     * The single-user overloads pass false for the flag that the four-argument list method exposes
     * as hasClearPerm.
     */
    @Override
    public void addEPMPermByUser(Long modelId, Long userId) {
        if(userId==null || userId==0){
            return;
        }
        EBPermissionUtils.getInstance().addPermByUser(modelId, Collections.singletonList(userId),false);
    }

    @Override
    public void addEPMPermByUser(Long modelId, Long userId, String appNum) {
        if(userId==null || userId==0){
            return;
        }
        EBPermissionUtils.getInstance().addPermByUser(modelId, Collections.singletonList(userId), appNum,false);
    }

    @Override
    public void addEPMPermByUser(Long modelId, Long userId, String appNum, String reportType) {
        if(userId==null || userId==0){
            return;
        }
        EBPermissionUtils.getInstance().addPermByUser(modelId, Collections.singletonList(userId), appNum, reportType,false);
    }

    @Override
    public void addEPMPermByUsers(Long modelId, List<Long> userIds) {
        // A null app number is passed when no app is given.
        EBPermissionUtils.getInstance().addPermByUser(modelId, userIds,null,false);
    }

    @Override
    public void addEPMPermByUsers(Long modelId, List<Long> userIds, String appNum) {
        EBPermissionUtils.getInstance().addPermByUser(modelId, userIds, appNum,false);
    }

    @Override
    public void addEPMPermByUsers(Long modelId, List<Long> userIds, String appNum, boolean hasClearPerm) {
        EBPermissionUtils.getInstance().addPermByUser(modelId, userIds, appNum, hasClearPerm);
    }

    @Override
    public int delEPMPermNyUser(Long modelId, List<Long> userIds) {
        return EBPermissionUtils.getInstance().delPermNyUser(modelId, userIds);
    }

    @Override
    public void checkPermission(Long modelId, Long userId, String appId, String source, String permKey) {
        new EBPermissionImpl().checkPermission(modelId, userId, appId, source, permKey);
    }


    /**
     * No transaction is opened here, and a failure is recorded in the result instead of being
     * thrown.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            upgradePerm();
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            StackTraceElement[] arr = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement ele : arr) {
                sb.append(ele.toString()).append("\r\n");
            }
            result.setLog(e.getMessage());
            result.setErrorInfo(sb.toString());
        }
        return result;
    }

    public void upgradePerm() {
        // The condition "1" = 1 matches every record, so all model permission records are loaded.
        QFilter qf = new QFilter("1", "=", 1);
        DynamicObject[] epm_modelperms = BusinessDataServiceHelper.load("epm_modelperm", "model,modelpermentry.etype,modelpermentry.eusers", qf.toArray());
        for (DynamicObject epm_modelperm : epm_modelperms) {
            Long modelId = epm_modelperm.getLong("model.id");
            // An id of 0 means the record references no model.
            if(modelId!=0){
                if(!QueryServiceHelper.exists("epm_model", modelId)){
                    //模型不存在，不更新权限
                    continue;
                }
                Set<Long> userIds = getUserIds(epm_modelperm);
                addEPMPermByUsers(modelId,new ArrayList<>(userIds));
            }
        }
    }

    /**
     * Entries with an empty type or user id 0 are skipped. Type "bos_user" adds the id directly,
     * and any other type is treated as a group whose users are all added. The set removes users
     * that appear in several entries.
     */
    private Set<Long> getUserIds(DynamicObject epm_modelperm) {
        Set<Long> ids=new HashSet<>(16);
        DynamicObjectCollection modelpermentry = epm_modelperm.getDynamicObjectCollection("modelpermentry");
        if (modelpermentry!=null&&!modelpermentry.isEmpty()) {
            for (DynamicObject mem : modelpermentry) {
                String type = mem.getString("etype");
                Long usid = mem.getLong("eusers.id");
                if (!StringUtils.isEmpty(type)&&usid!=0) {
                    if ("bos_user".equals(type)) {
                        ids.add(usid);
                    } else {
                        DynamicObjectCollection us = UserDistributeServiceHelper.queryAllUsersByGroupId(usid);
                        if (us != null) {
                            for (DynamicObject dynamicObject : us) {
                                ids.add(dynamicObject.getLong("user"));
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }
}
