package kd.epm.eb.business.servicehelper;

/**
 * EB 模型立方体的数据服务
 */
public final class EbOlapServiceHelper {

    private EbOlapServiceHelper() {
    }

    /** 批量保存：open 打开立方体，add 逐条加入，flush 写入，close 释放 */
    public static EbBatchSave getBatchSave() {
        return new EbBatchSave();
    }
}
