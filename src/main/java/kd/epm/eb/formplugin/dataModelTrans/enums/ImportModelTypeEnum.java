package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * 体系导入的方式
 */
public enum ImportModelTypeEnum {
    /** 默认：把导出的体系、维度、成员导入到已有的目标体系 */
    DEFAULT
}
