/*
 * An immutable, serializable id, name and number triple for base data.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 基础资料简要信息：id、名称、编码
 */
public class BasedataPojo implements Serializable {

    /**
     * Kept fixed so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String name;

    private final String number;

    public BasedataPojo(Long id, String name, String number) {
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
