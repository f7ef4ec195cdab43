package kd.epm.eb.common.enums;

/**
 * 缓存类型：清除缓存消息按类型清除本模块的缓存
 */
public enum CacheTypeEnum {

    /** 维度成员缓存：体系缓存（维度、成员）与情景、版本成员缓存 */
    DimMemberCache;
}
