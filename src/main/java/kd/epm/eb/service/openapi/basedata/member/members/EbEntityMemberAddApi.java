/*
 * A web API plugin that adds entity members. It turns the request parameters into JSON text, reads
 * the model number and the members array, and passes them to
 * MemberServiceHelper.addEntityMembersApi with the flag false.
 */
package kd.epm.eb.service.openapi.basedata.member.members;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.cube.api.basedata.entity.member.Entity;
import kd.epm.eb.cube.api.basedata.service.MemberServiceHelper;

public class EbEntityMemberAddApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(EbEntityMemberAddApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        String param = JsonUtils.getJsonString(params);
        if (param != null) {
            JSONObject js = JSON.parseObject(param);
            if (js != null) {
                //模型编码
                String modelNumber = js.getString("modelNumber");
                // 新增成员
                List<Entity> members = JSON.parseArray(js.getString("members"), Entity.class);

                // A failure of the add is logged, then returned as a failed result that carries
                // the exception message.
                try {
                    // The false flag is the only difference from BgmdEntityMemberAddApi, which
                    // passes true.
                    return ApiResult.success(MemberServiceHelper.getInstance().addEntityMembersApi(modelNumber, false, members));
                } catch (Exception e) {
                    log.error(e);
                    return ApiResult.fail(e.getMessage());
                }
            }
        }
        // Reached when the parameters yield no JSON text or no JSON object.
        return ApiResult.fail(ResManager.loadKDString("参数解析异常。", "MemberAddApiImpl_0", "epm-eb-mservice", new Object[0]));
    }

}
