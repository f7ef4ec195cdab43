/*
 * Stand-in for the Cosmic platform (kd.bos): the code-rule service, numbering a new bill from its entity's code rule
 * (registered in services.properties as "ICodeRuleService", implemented by kd.bos.coderule.CodeRuleServiceImpl).
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /**
     * The next number of the entity's code rule for this new object; each call takes a new number of the rule's running
     * sequence. orgId: the organisation the number is taken for (the stand-in's rules hold no organisation).
     */
    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
