/*
 * Carries only a member's id, name and number, passing all three to BasedataPojo.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 成员简要信息：id、名称、编码
 */
public class SimpleMemberDto extends BasedataPojo {

    private static final long serialVersionUID = 1L;

    public SimpleMemberDto(Long id, String name, String number) {
        super(id, name, number);
    }
}
