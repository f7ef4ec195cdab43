/* Stand-in for the Cosmic platform (kd.bos): a data upgrade run by the deploy tool around an SQL file. */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
