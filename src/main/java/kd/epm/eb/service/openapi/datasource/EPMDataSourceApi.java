/*
 * Validates four connection settings taken from a web API request and hands them, with a user id,
 * to DataSourceService to update the data source. doCustomService rejects a null or empty map,
 * records begin and end markers in LogStats around the work, and turns any exception into an
 * exception result. dataSource checks server address, port, username and password in that order
 * and throws a business exception at the first empty one.
 */
package kd.epm.eb.service.openapi.datasource;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataSource.DataSourceService;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class EPMDataSourceApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(EPMDataSourceApi.class);



    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        
        // A null or empty map returns a failure straight away, before any stats are created or
        // logged.
        if(params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }

        LogStats stats = new LogStats("budget-api-log:");

        stats.addInfo("begin-EPMDataSourceApi.");

        // The KDBizException for a missing parameter and any other exception are logged and
        // returned as an exception result rather than thrown to the caller.
        try {
            return ApiResult.success(dataSource(params));
        } catch (Exception ex) {

            log.error("epm-DataSourceApi-doCustomService-error:", ex);

            return ApiResult.ex(ex);
        } finally {
            stats.addInfo("end-EPMDataSourceApi.");
            log.info(stats.toString());
        }
    }



    /**
     * Each value is cast to String, so a non-string value raises ClassCastException, which
     * doCustomService reports like any other error. Returns null, so a successful result carries
     * no data.
     */
    private Object dataSource(Map<String, Object> params) {
        String _serverAddress = (String) params.get("serveraddress");
        if(StringUtils.isEmpty(_serverAddress)) {
            throw new KDBizException(ResManager.loadKDString("参数不完整，数据源地址为空。", "EPMDataSourceApi_0", "epm-eb-mservice"));
        }

        String _port = (String) params.get("port");
        if(StringUtils.isEmpty(_port)) {
            throw new KDBizException(ResManager.loadKDString("参数不完整，端口参数为空。", "EPMDataSourceApi_1", "epm-eb-mservice"));
        }

        String _username = (String) params.get("username");
        if(StringUtils.isEmpty(_username)) {
            throw new KDBizException(ResManager.loadKDString("参数不完整，用户参数为空。", "EPMDataSourceApi_2", "epm-eb-mservice"));
        }

        String _password = (String) params.get("password");
        if(StringUtils.isEmpty(_password)) {
            throw new KDBizException(ResManager.loadKDString("参数不完整，密码参数为空。", "EPMDataSourceApi_3", "epm-eb-mservice"));
        }

        Long userId;
        String _userId = (String) params.get("userId");
        // A supplied userId must parse as a long, or NumberFormatException ends the call before
        // the update; without one, the current user's id is used.
        if (StringUtils.isNotEmpty(_userId)) {
            userId = Long.valueOf(_userId);
        } else {
            userId = UserUtils.getUserId();
        }

        DataSourceService.get().updateDataSource(_serverAddress, _port, _username, _password, userId);

        return null;
    }
}
