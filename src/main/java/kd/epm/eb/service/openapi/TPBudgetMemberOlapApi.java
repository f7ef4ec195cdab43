/*
 * Exposes the parent OLAP query to outside callers in three modes, which differ only in the flags
 * set before the shared call. Each entry point sets permission, and the specific-symbol mode also
 * sets the inherited SpecificSymbol. getEbApiResult then runs doCustomService and copies the error
 * code, message, success flag, data and HTTP status into an EBApiResult. isModelPer returns that
 * flag for any model id.
 */
package kd.epm.eb.service.openapi;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.epm.eb.common.openapi.entity.EBApiResult;
import kd.epm.eb.service.olap.TPBudgetMemberOlapApiService;

/**
 * 仅提供给第三方的 动态数据查询接口
 */
public class TPBudgetMemberOlapApi extends BudgetMemberOlapNewApi implements TPBudgetMemberOlapApiService {

    /**
     * Instance state read by isModelPer; it holds whatever value the most recent entry point set.
     */
    private boolean permission = false;

    @Override
    public EBApiResult queryOlapApi(Map<String, Object> params) {
        permission = true;
        return getEbApiResult(params);
    }

    private EBApiResult getEbApiResult(Map<String, Object> params) {
        EBApiResult ebApiResult = new EBApiResult();
        ApiResult apiResult = doCustomService(params);
        ebApiResult.setErrorCode(apiResult.getErrorCode());
        ebApiResult.setMessage(apiResult.getMessage());
        ebApiResult.setSuccess(apiResult.getSuccess());
        ebApiResult.setData(apiResult.getData());
        ebApiResult.setHttpStatus(apiResult.getHttpStatus());
        return ebApiResult;
    }

    @Override
    public EBApiResult queryOlapApiByPerm(Map<String, Object> params) {
        permission = false;
        return getEbApiResult(params);
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return super.doCustomService(params);
    }

    @Override
    public boolean isModelPer(Long modelId) {
        return permission;
    }

    //外部接口特殊取数逻辑
    @Override
    public EBApiResult queryOlapSpecificSymbol(Map<String, Object> params) {
        // Nothing in this class sets SpecificSymbol back to false, so it stays on for later calls
        // on the same instance.
        SpecificSymbol = true;
        permission = true;
        return getEbApiResult(params);
    }
}
