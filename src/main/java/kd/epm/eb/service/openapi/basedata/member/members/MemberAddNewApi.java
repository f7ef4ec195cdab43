/*
 * A web API plugin that rejects null or empty parameters with a localized failure, and otherwise
 * passes the whole map to MemberServiceImpl's addNew and wraps the result as a success.
 */
package kd.epm.eb.service.openapi.basedata.member.members;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.service.openapi.impl.MemberServiceImpl;

/**
 *  新增维度成员
 */
public class MemberAddNewApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(MemberAddNewApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice", new Object[0]));
        }
        // Any exception is logged and returned through ApiResult.ex rather than thrown to the
        // caller.
        try {
            return ApiResult.success(addNew(params));
        } catch (Exception ex) {
            log.error(ex);
            return ApiResult.ex(ex);
        }
    }

    /**
     * Protected, so a subclass can replace the add while keeping the parameter check and error
     * handling.
     */
    protected Object addNew(Map<String, Object> params) {
        return MemberServiceImpl.get().addNew(params);
    }
}
