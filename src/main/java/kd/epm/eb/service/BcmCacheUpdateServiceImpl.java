/*
 * Publishes a message that clears every cached entry of the dimension member cache type.
 */
package kd.epm.eb.service;

import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.ebBusiness.mq.MQMessagePublisherServiceHelper;

public class BcmCacheUpdateServiceImpl {

    public void publishClearAllCacheByType(){
        MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.DimMemberCache);
    }


}
