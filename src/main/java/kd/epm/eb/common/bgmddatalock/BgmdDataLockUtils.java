/*
 * Builds the fixed period tree and tests locks with 12-bit month masks. getPeriodTreeNode creates
 * year, quarter and month nodes with their masks. checkLock compares a mask of locked months
 * against a node's mask.
 */
package kd.epm.eb.common.bgmddatalock;

/**
 * 数据锁定：期间以整数的位表示，第 n 月锁定时第 n - 1 位为 1
 */
public final class BgmdDataLockUtils {

    private BgmdDataLockUtils() {
    }

    /**
     * 期间树：全年（yeartotal）下为四个季度，季度下为三个月
     *
     * @param rootNumber 根节点编码，目前只有全年 yeartotal
     */
    public static BgmdDataLockPeriodTreeNode getPeriodTreeNode(String rootNumber) {
        // The year node covers all 12 bits, 0xFFF.
        BgmdDataLockPeriodTreeNode root = new BgmdDataLockPeriodTreeNode("", 0xFFF);
        for (int q = 0; q < 4; q++) {
            // Quarter q (0-based) covers months 3q+1 to 3q+3; for Q2, q = 1 and 0x7 << 3 = 0x38,
            // which is months 4 to 6.
            BgmdDataLockPeriodTreeNode quarter = new BgmdDataLockPeriodTreeNode(".Q" + (q + 1), 0x7 << (3 * q));
            for (int m = 3 * q + 1; m <= 3 * q + 3; m++) {
                // Month m sets bit m - 1 and is named with two digits, so month 5 is ".M05" with
                // mask 0x10.
                quarter.getChildren().add(new BgmdDataLockPeriodTreeNode(String.format(".M%02d", m), 1 << (m - 1)));
            }
            root.getChildren().add(quarter);
        }
        return root;
    }

    /** 锁定的期间是否覆盖节点的全部月份 */
    public static boolean checkLock(Integer periodInt, Integer periods) {
        // Every month of the node must be locked, and a mask of 0 or any null input gives false.
        // Example: a locked mask of 0x3F (months 1 to 6) covers Q2 (0x38) but not Q3 (0x1C0).
        return periodInt != null && periods != null && periods != 0 && (periodInt & periods) == periods;
    }
}
