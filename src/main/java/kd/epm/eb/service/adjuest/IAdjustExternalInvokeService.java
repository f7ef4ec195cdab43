package kd.epm.eb.service.adjuest;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * 外部（业务单据、项目云）调用的调整/调剂服务：按单据生成调整单、项目调剂、创建维度成员、删除调剂单、写立方体数据、取编码规则编号
 */
public interface IAdjustExternalInvokeService {

    /** 项目调剂：按单据的预算项目生成（或查询、提交）调剂，返回调剂信息 */
    String adjustAudio(DynamicObject dynamicObject, Map<String, Object> dimmember);

    /** 按单据字段的金额生成调整单并写入预算数，返回调整后的单元格 */
    String adjust(DynamicObject dynamicObject, Map<String, Object> dimmember);

    /** 创建维度成员，成功返回 success，否则返回错误信息 */
    String creatMem(Map<String, Object> MemberMessage);

    /** 按单据编号删除调剂单 */
    ApiResult deleteAdjust(String billNumber);

    /** 把单元格（维度编码 -> 成员编码，FMONEY 为金额）写入模型立方体 */
    void saveOlapData(List<Map<String, String>> dimlist, long modelId, String modelNumber);

    /** 按实体的编码规则取编号 */
    String getCodeRuleNumber(String entityNumber, String property);
}
