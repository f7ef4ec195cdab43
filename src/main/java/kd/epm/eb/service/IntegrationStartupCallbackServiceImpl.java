/*
 * Callback for integration tasks. On success it hands the callback map to
 * DataIntegrationDataService for input handling and returns a fixed message. On failure it only
 * logs the map and returns "ok".
 */
package kd.epm.eb.service;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;

public class IntegrationStartupCallbackServiceImpl implements IntegrationStartupCallbackService {

    private static final Log log = LogFactory.getLog(IntegrationStartupCallbackServiceImpl.class);


    @Override
    public Object successCallback(Map<String, Object> callbackMap) throws Exception {
        // An exception from input handling propagates to the caller, so the success line is logged
        // only after handling returns.
        DataIntegrationDataService.getInstance().handleInputData(callbackMap);
        log.info("成功调用集成云");
        return "success call integrate service cloud.";
    }

    @Override
    public Object failedCallback(Map<String, Object> callbackMap) throws Exception {
        log.info("集成任务失败回调："+callbackMap.toString());
        return "ok";
    }
}
