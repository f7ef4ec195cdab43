/*
 * Throws a business exception when EBPermissionUtils.hasPerm finds no model permission record for
 * the user on the model.
 */
package kd.epm.eb.common.permission;

import kd.bos.exception.KDBizException;

/**
 * 模型权限校验
 */
public class EBPermissionImpl {

    /** 用户没有模型权限时抛出业务异常 */
    public void checkPermission(Long modelId, Long userId, String appId, String source, String permKey) {
        if (!EBPermissionUtils.getInstance().hasPerm(modelId, userId)) {
            throw new KDBizException("user " + userId + " has no permission " + permKey + " of " + source
                    + " on model " + modelId + " (app " + appId + ")");
        }
    }
}
