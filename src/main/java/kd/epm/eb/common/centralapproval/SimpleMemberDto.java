package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 成员简要信息：id、名称、编码
 */
public class SimpleMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String name;

    private final String number;

    public SimpleMemberDto(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
