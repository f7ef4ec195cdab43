package kd.epm.eb.service.olap;

import java.util.List;
import java.util.Map;

/**
 * 多维数据与预算余额查询微服务
 */
public interface OlapDataQueryService {

    /** 模型立方体的数据：dimension 为取数维度，filterMap 为各维度的过滤成员 */
    String queryOlapData(Long modelId, List<String> dimension, Map<String, List<String>> filterMap);

    /** 成员组合的余额合计（季、半年期间累计其前的期间） */
    String queryTotalBalances(Long modelId, Long busModelId, List<Map<String, String>> dimlist);
}
