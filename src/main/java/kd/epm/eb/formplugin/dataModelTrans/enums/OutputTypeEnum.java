package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * 体系导出的输出方式
 */
public enum OutputTypeEnum {
    /** 默认：体系、维度、各维度成员及其多语言文本，整体输出为 JSON */
    DEFAULT
}
