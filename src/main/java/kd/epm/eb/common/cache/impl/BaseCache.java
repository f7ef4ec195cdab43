package kd.epm.eb.common.cache.impl;

/**
 * 缓存对象基类：id 与编码
 */
public abstract class BaseCache {

    private final Long id;

    private final String number;

    protected BaseCache(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
