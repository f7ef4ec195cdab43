/*
 * A web API plugin that updates one entity member. It reads the model number and a single member
 * object from the JSON form of the parameters and passes them to updateEntityMemberApi with the
 * flag false; BgmdEntityMemberUpdateApi does the same with true.
 */
package kd.epm.eb.service.openapi.basedata.member.members;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.cube.api.basedata.entity.member.Entity;
import kd.epm.eb.cube.api.basedata.service.MemberServiceHelper;

public class EbEntityMemberUpdateApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        String param = JsonUtils.getJsonString(params);
        if (param != null) {
            JSONObject js = JSON.parseObject(param);
            if (js != null) {
                //模型编码
                String modelNumber = js.getString("modelNumber");
                // 更新成员
                Entity member = JSON.parseObject(js.getString("member"), Entity.class);

                // Unlike the add plugins, this one does not log a failure; only the exception
                // message goes back in the failed result.
                try {
                    return ApiResult.success(MemberServiceHelper.getInstance().updateEntityMemberApi(modelNumber, false, member));
                } catch (Exception e) {
                    return ApiResult.fail(e.getMessage());
                }
            }
        }
        // Reached when the parameters yield no JSON text or no JSON object.
        return ApiResult.fail(ResManager.loadKDString("参数解析异常。", "MemberAddApiImpl_0", "epm-eb-mservice", new Object[0]));
    }

}
