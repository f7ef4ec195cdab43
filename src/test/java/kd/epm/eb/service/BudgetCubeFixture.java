/*
 * Builds the model's rows with direct SQL inserts and writes cells through the HTTP open API, so
 * tests get both member tables and cube data. ebModel loops over DIMS with the same index into
 * TABLES and MODELS, and it sends all statements in one sql call. saveBudget relies on OTHERS
 * following DIMS from Year onward, so each row lines up with the dimensions list it posts.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.sql;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * A fresh EB model M1 (id 1, dataset DS1) with the twelve dimensions an EB budget cube has: each dimension a root
 * numbered as the dimension with leaves under it, Entity with E1 (E11, E12 under it) and E2, Account with A1, A2, A3.
 * Budget cells are saved through the cube-data route.
 */
public final class BudgetCubeFixture {

    /** The cube's dimensions, and the one member of each dimension other than Account and Entity. */
    public static final String[] DIMS = {"Account", "Entity", "Year", "Period", "Version", "Currency", "AuditTrail",
            "ChangeType", "InternalCompany", "DataType", "Process", "Scenario"};
    /**
     * The member table of each dimension, in DIMS order.
     */
    private static final String[] TABLES = {"t_eb_structofaccount", "t_eb_structofent", "t_eb_structoffy",
            "t_eb_structofperiod", "t_eb_structofversion", "t_eb_structofcurrency", "t_eb_structofaudittrial",
            "t_eb_structofchangetype", "t_eb_structoficentity", "t_eb_structofdatetype", "t_eb_structofprocess",
            "t_eb_structofscene"};
    /**
     * The member model number of each dimension, in DIMS order, stored as fmembermodel.
     */
    private static final String[] MODELS = {"epm_accountmembertree", "epm_entitymembertree", "epm_yearmembertree",
            "epm_periodmembertree", "epm_versionmembertree", "epm_currencymembertree", "epm_audittrialmembertree",
            "epm_changetypemembertree", "epm_icmembertree", "epm_datatypemembertree", "epm_processmembertree",
            "epm_scenemembertree"};
    /**
     * Members for DIMS[2] to DIMS[11] in that order: dimension d uses OTHERS[d - 2].
     */
    public static final String[] OTHERS = {"FY2024", "M01", "VNone", "CNone", "EntityInput", "CurrentPeriod", "ICNone",
            "Budget", "IRpt", "NoScenario"};

    private BudgetCubeFixture() {
    }

    public static void ebModel() {
        List<String> statements = new ArrayList<>();
        statements.add("insert into t_eb_model (fid, freporttype, fnumber, fshownumber, fname) values (1,'4','M1','M1','M1')");
        statements.add("insert into t_eb_dataset (fid, fmodel, fnumber, fname) values (31,1,'DS1','DS1')");
        // Ids follow the index: dimension id is 11 + d, root id is (d + 1) * 100, and members
        // count up from root + 1. For example, Entity (d = 1) is dimension 12 with root 200, E1
        // 201, E11 202 and E12 203 under E1, and E2 204.
        for (int d = 0; d < DIMS.length; d++) {
            long dimId = 11 + d;
            long root = (d + 1) * 100L;
            // The short number is the first letter plus the index, such as A0 for Account and E1
            // for Entity; fdseq and the dataset entry both use d + 1.
            statements.add("insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq)"
                    + " values (" + dimId + ",'" + DIMS[d] + "',1,'" + DIMS[d].charAt(0) + d + "','1','" + MODELS[d] + "'," + (d + 1) + ")");
            statements.add("insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (31," + (d + 1) + "," + (d + 1) + "," + dimId + ")");
            String insert = "insert into " + TABLES[d] + " (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                    + " values ";
            // The root is level 1 with parent 0, is not a leaf, and is numbered as the dimension.
            statements.add(insert + member(root, DIMS[d], dimId, 0, 1, false, 1));
            if (d == 0) {
                statements.add(insert + member(root + 1, "A1", dimId, root, 2, true, 1) + ","
                        + member(root + 2, "A2", dimId, root, 2, true, 2) + "," + member(root + 3, "A3", dimId, root, 2, true, 3));
            } else if (d == 1) {
                statements.add(insert + member(root + 1, "E1", dimId, root, 2, false, 1) + ","
                        + member(root + 2, "E11", dimId, root + 1, 3, true, 1) + "," + member(root + 3, "E12", dimId, root + 1, 3, true, 2)
                        + "," + member(root + 4, "E2", dimId, root, 2, true, 2));
            } else {
                // Every dimension other than Account and Entity gets one leaf under its root.
                statements.add(insert + member(root + 1, OTHERS[d - 2], dimId, root, 2, true, 1));
            }
        }
        sql(statements.toArray(new String[0]));
    }

    /**
     * One values tuple for the member tables: name and long number equal the number, model id is
     * 1, and the leaf flag is '1' or '0'.
     */
    private static String member(long id, String number, long dimId, long parent, int level, boolean leaf, int seq) {
        return "(" + id + ",'" + number + "','" + number + "',1," + dimId + "," + parent + ",'" + number + "'," + level + ",'"
                + (leaf ? "1" : "0") + "'," + seq + ")";
    }

    /** Saves budget cells [account, entity, value...] (the other dimensions at their one member) through the cube-data route. */
    public static void saveBudget(Object[]... cells) throws Exception {
        // Each cell becomes a row of account, entity, the ten OTHERS and the value; {"A1", "E11",
        // 100} gives ['A1','E11','FY2024',...,'NoScenario',100], with the value written unquoted.
        StringBuilder rows = new StringBuilder();
        for (Object[] cell : cells) {
            rows.append(rows.length() == 0 ? "[" : ",[").append("'").append(cell[0]).append("','").append(cell[1]).append("'");
            for (String other : OTHERS) {
                rows.append(",'").append(other).append("'");
            }
            rows.append(",").append(cell[2]).append("]");
        }
        // The request text is single-quoted, and DIMS is turned into a single-quoted list to
        // match; the rows follow that dimension order.
        JSONObject saved = post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':"
                + JSONObject.toJSONString(DIMS).replace('"', '\'') + ",'shrekSaveData':[" + rows + "]}");
        // Any status other than true fails the caller's test with the full response.
        if (!Boolean.TRUE.equals(saved.get("status"))) {
            throw new AssertionError(saved.toString());
        }
    }
}
