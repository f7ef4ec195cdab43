package kd.epm.eb.common.cache.impl;

/**
 * 维度成员缓存
 */
public class Member extends BaseCache {

    public Member(Long id, String number) {
        super(id, number);
    }
}
