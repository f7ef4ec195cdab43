package kd.epm.eb.service.versioncopy;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * 版本拷贝api
 */
public interface VersionCopyApiService {
    /**
     * 调用版本拷贝
     */
    public ApiResult copyExecuteV1(Map<String, Object> params);

    /**
     * 获取版本拷贝进度
     */
    public ApiResult getVersionExecuteProgressV1(Map<String, Object> params);

    /**
     * 调用版本拷贝
     */
    public ApiResult copyExecute(VersionCopyExecuteRequestEntry executeRequestEntry);

    /**
     * 获取版本拷贝进度
     *
     * @param modelNumber 模型
     */
    public ApiResult getVersionExecuteProgress(String modelNumber, String options);
}
