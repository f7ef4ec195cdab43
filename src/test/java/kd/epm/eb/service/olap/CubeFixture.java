/*
 * Shared seed data for the cube upgrade tests, written through the sql helper into an already
 * reset database.
 */
package kd.epm.eb.service.olap;

import static kd.epm.eb.service.UpgradeTestSupport.sql;

/** A fresh EB model M1 (id 1) with dataset DS1 and two dimensions: Account (A1, A2 under Account), Entity (E1 under Entity). */
public final class CubeFixture {
    /**
     * The class holds only static helpers, so it has no instances.
     */
    private CubeFixture() {
    }

    /**
     * Must run after freshDatabase. Roots have parent 0, and each child's long number joins its
     * root and its own number with '!'. Dataset 31 links entries 1 and 2 to dimensions 11 and 12
     * in that order.
     */
    public static void ebModel() {
        sql("insert into t_eb_model (fid, freporttype, fnumber, fshownumber, fname) values (1,'4','M1','M1','M1')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq) values"
                        + " (11,'Account',1,'A','1','epm_accountmembertree',1),(12,'Entity',1,'E','1','epm_entitymembertree',2)",
                "insert into t_eb_structofaccount (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (101,'Account',1,11,0,'Account',1,'0',1),(102,'A1',1,11,101,'Account!A1',2,'1',1),"
                        + " (103,'A2',1,11,101,'Account!A2',2,'1',2)",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (201,'Entity',1,12,0,'Entity',1,'0',1),(202,'E1',1,12,201,'Entity!E1',2,'1',1)",
                "insert into t_eb_dataset (fid, fmodel, fnumber, fname) values (31,1,'DS1','DS1')",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (31,1,1,11),(31,2,2,12)");
    }
}
