/* Stand-in for the Cosmic platform (kd.bos): a web-API plug-in; the start serves it at /webapi/{class name} with the JSON body as its parameters. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
