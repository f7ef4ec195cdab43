/*
 * Takes the member fields as a string-to-string map and answers a string.
 */
package kd.epm.eb.service.addMember;

import java.util.Map;

/**
 * 微服务：新增自定义维度成员（父成员不存在时一并创建）
 */
public interface IAddMemberService {

    String createMember(Map<String, String> map);
}
