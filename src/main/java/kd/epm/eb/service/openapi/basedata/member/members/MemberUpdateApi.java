/*
 * Exposes member update as a POST on /member/update under the bgm controller. Null or empty
 * parameters get a localized failure, any other map goes to MemberServiceImpl's update, and any
 * exception is logged and returned through ApiResult.ex.
 */
package kd.epm.eb.service.openapi.basedata.member.members;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.epm.eb.service.openapi.impl.MemberServiceImpl;

/**
 * 更新维度成员
 */
@ApiController(value = "bgm",desc = "维度成员更新")
@ApiMapping("/member")
public class MemberUpdateApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(MemberAddNewApi.class);

    @ApiPostMapping("/update")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The empty check runs before the service, so a request with no fields never reaches
        // update.
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice", new Object[0]));
        }
        try {
            return ApiResult.success(update(params));
        } catch (Exception ex) {
            log.error(ex);
            return ApiResult.ex(ex);
        }
    }

    /**
     * Protected, so a subclass can replace the update while keeping the parameter check and error
     * handling.
     */
    protected Object update(Map<String, Object> params) {
        return MemberServiceImpl.get().update(params);
    }
}
