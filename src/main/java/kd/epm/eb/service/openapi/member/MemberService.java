/*
 * Declares four operations on dimension members, each taking a parameter map; query answers a list
 * of maps, the others answer one map.
 */
package kd.epm.eb.service.openapi.member;

import java.util.List;
import java.util.Map;

/**
 * 维度成员的微服务：查询、新增、修改、删除
 */
public interface MemberService {

    List<Map<String, Object>> query(Map<String, Object> params);

    Map<String, Object> addNew(Map<String, Object> params);

    Map<String, Object> update(Map<String, Object> params);

    Map<String, Object> delete(Map<String, Object> params);
}
