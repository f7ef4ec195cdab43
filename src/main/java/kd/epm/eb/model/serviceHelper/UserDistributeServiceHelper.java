/*
 * Holds one lookup behind a private constructor: the staff rows of a user group, read from
 * bos_usergroupstaff by equality on usergroup, with only the user field selected.
 */
package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组成员查询
 */
public final class UserDistributeServiceHelper {

    private UserDistributeServiceHelper() {
    }

    /** 用户组中的全部用户，每行的 user 为用户id */
    public static DynamicObjectCollection queryAllUsersByGroupId(Long groupId) {
        return QueryServiceHelper.query("bos_usergroupstaff", "user", new QFilter[]{new QFilter("usergroup", "=", groupId)});
    }
}
