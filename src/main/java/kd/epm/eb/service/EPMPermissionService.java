/*
 * Grants take one user or a list of users, optionally with an app number, a report type or a clear
 * flag. Removal takes a list of users and answers an int. The check returns nothing, so a refusal
 * can only surface as an exception.
 */
package kd.epm.eb.service;

import java.util.List;

/**
 * EPM 模型权限服务：为用户授予、删除模型权限，校验用户权限
 */
public interface EPMPermissionService {

    void addEPMPermByUser(Long modelId, Long userId);

    void addEPMPermByUser(Long modelId, Long userId, String appNum);

    void addEPMPermByUser(Long modelId, Long userId, String appNum, String reportType);

    void addEPMPermByUsers(Long modelId, List<Long> userIds);

    void addEPMPermByUsers(Long modelId, List<Long> userIds, String appNum);

    void addEPMPermByUsers(Long modelId, List<Long> userIds, String appNum, boolean hasClearPerm);

    int delEPMPermNyUser(Long modelId, List<Long> userIds);

    void checkPermission(Long modelId, Long userId, String appId, String source, String permKey);
}
