/*
 * Adds or renames property values from a parameter map, answering a string.
 */
package kd.epm.eb.service.openapi.member;

import java.util.Map;

/**
 * 自定义属性值的微服务：新增、修改名称
 */
public interface PropertyValueService {

    String add(Map<String, Object> params);

    String update(Map<String, Object> params);
}
