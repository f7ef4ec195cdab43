package kd.epm.eb.common.permission;

/**
 * 维度成员权限工具
 */
public final class DimMembPermUtil {

    private DimMembPermUtil() {
    }

    /**
     * 权限主记录上保存的维度简码串：简码前后加逗号（如 ",ET,"），按简码查询时不会误配其他简码；简码为空返回 null
     */
    public static String getDimShortNumsStr(String dimShortNum) {
        if (dimShortNum == null || dimShortNum.trim().isEmpty()) {
            return null;
        }
        return "," + dimShortNum.trim() + ",";
    }
}
