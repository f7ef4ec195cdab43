/*
 * Declares the budget-control calls a business document makes. requestBudget, specialBudget and
 * isBeyond return an IControlResult. returnBudget, closeBudget, reopenBudget and
 * releaseEntryBudget return nothing. queryBalance returns a collection of IBudgetBalance. A
 * document is identified either by entity number plus document id or by the loaded DynamicObject;
 * requestBudget and queryBalance accept both forms.
 */
package kd.epm.eb.control;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;

/**
 * 预算控制的调用入口：业务单据按控制过程登记的操作请求、归还、关闭、反关闭、释放预算，查询余额
 */
public interface IBgControlCaller {

    IControlResult requestBudget(String entityNumber, String bizId, String operationKey);

    IControlResult requestBudget(DynamicObject bizObj, String operationKey);

    /**
     * Same as the two-argument form, with an extra upstream document id passed along.
     */
    IControlResult requestBudget(DynamicObject bizObj, String operationKey, String upstreamId);

    IControlResult specialBudget(DynamicObject bizObj, String operationKey);

    IControlResult isBeyond(DynamicObject bizObj, String operationKey);

    void returnBudget(String entityNumber, String bizId, String operationKey);

    void closeBudget(String entityNumber, String bizId, String operationKey);

    void reopenBudget(String entityNumber, String bizId, String operationKey);

    /**
     * Takes an entry id where the other void calls take an operation key, so it targets one
     * document entry rather than an operation.
     */
    void releaseEntryBudget(String entityNumber, String bizId, String entryId);

    Collection<IBudgetBalance> queryBalance(DynamicObject bizObj);

    Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId);
}
