/*
 * Base for the cached model objects, holding id and number. Subclasses set both through the
 * constructor or, after the no-arg constructor, through the protected setters.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 缓存对象基类：id 与编码
 */
public abstract class BaseCache {

    private Long id;

    private String number;

    protected BaseCache() {
    }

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

    /** 手工构建缓存对象时设置 id（如升级中按表行构建模型） */
    protected void setIdValue(Long id) {
        this.id = id;
    }

    /** 手工构建缓存对象时设置编码 */
    protected void setNumberValue(String number) {
        this.number = number;
    }
}
