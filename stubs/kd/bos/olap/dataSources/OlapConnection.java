/*
 * Stand-in for the Cosmic platform (kd.bos): a connection to one cube of the OLAP server, addressed by its database
 * and its number (cubes of one number in two databases are two cubes). The platform's server
 * cannot be had, so the cube lives in the module's database (tables t_olap_*, schema 06-olap.sql): its dimensions in
 * order, the members of each dimension with their parents, and its cells, one row per cell and measure (fkey = the
 * cell's members in the cube's dimension order, joined by SEPARATOR; numbers in fvalue, texts in ftext).
 * A select reads the cube's cells and aggregates them in memory as an OLAP server does: a parent member answers the
 * total of the cells beneath it, dimensions not answered are totalled over; a number stored on parent members (an
 * aggregation's total) is not counted again where cells beneath it are stored. Writes join the thread's transaction.
 */
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;

public class OlapConnection implements AutoCloseable {
    /** Joins the members of a cell in its key. */
    public static final String SEPARATOR = "\u0001";
    private static final DBRoute ROUTE = DBRoute.of("epm");
    private static final String MERGE_CELL = "MERGE INTO t_olap_cell (fdatabase, fcube, fkey, fmeasure, fvalue, ftext) KEY (fdatabase, fcube, fkey, fmeasure) VALUES (?, ?, ?, ?, ?, ?)";

    private String database;
    private final String cubeNumber;

    /** The cube in its default database, the one named as the cube. */
    public OlapConnection(String cubeNumber) {
        this(cubeNumber, cubeNumber);
    }

    /** The cube of this number in the database (the Initial Catalog of the connection string). */
    public OlapConnection(String database, String cubeNumber) {
        this.database = database;
        this.cubeNumber = cubeNumber;
    }

    /** The cube lives in the database, which every statement reaches: there is nothing to open. */
    public void Open() {
    }

    public void Close() {
    }

    @Override
    public void close() {
        Close();
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public boolean existsCube() {
        return DB.query(ROUTE, "SELECT 1 FROM t_olap_cube WHERE fdatabase = ? AND fnumber = ?", new Object[]{database, cubeNumber}, ResultSet::next);
    }

    /**
     * Creates the cube with these dimensions, or re-defines the dimensions of the cube. On a re-definition the stored
     * cells keep their members in the dimensions that stay and take the dimension's root member (the member numbered
     * as the dimension) in a new dimension; cells that then fall together are added up; members of dropped
     * dimensions go.
     */
    public void createCube(String[] dimensions) {
        String[] dims = new LinkedHashSet<>(Arrays.asList(dimensions)).toArray(new String[0]);
        inTx(() -> {
            String[] old = existsCube() ? loadDimensions() : null;
            if (old == null) {
                DB.execute(ROUTE, "INSERT INTO t_olap_cube (fnumber, fdatabase) VALUES (?, ?)", new Object[]{cubeNumber, database});
            } else if (Arrays.equals(old, dims)) {
                return;
            }
            DB.execute(ROUTE, "DELETE FROM t_olap_dimension WHERE fdatabase = ? AND fcube = ?", new Object[]{database, cubeNumber});
            List<Object[]> rows = new ArrayList<>();
            for (int i = 0; i < dims.length; i++) {
                rows.add(new Object[]{database, cubeNumber, dims[i], i + 1});
            }
            DB.executeBatch(ROUTE, "INSERT INTO t_olap_dimension (fdatabase, fcube, fnumber, fseq) VALUES (?, ?, ?, ?)", rows);
            if (old != null) {
                redefineCells(old, dims);
            }
        });
    }

    private void redefineCells(String[] old, String[] dims) {
        List<Object[]> dropped = new ArrayList<>();
        for (String dim : old) {
            if (!Arrays.asList(dims).contains(dim)) {
                dropped.add(new Object[]{database, cubeNumber, dim});
            }
        }
        DB.executeBatch(ROUTE, "DELETE FROM t_olap_member WHERE fdatabase = ? AND fcube = ? AND fdimension = ?", dropped);
        Map<String, Cell> merged = new LinkedHashMap<>();
        for (Cell cell : loadCells(null)) {
            String[] members = split(cell.key);
            String[] moved = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                int at = Arrays.asList(old).indexOf(dims[i]);
                moved[i] = at >= 0 ? members[at] : dims[i];
            }
            String key = String.join(SEPARATOR, moved);
            Cell into = merged.get(key + SEPARATOR + cell.measure);
            if (into == null) {
                merged.put(key + SEPARATOR + cell.measure, new Cell(key, cell.measure, cell.value, cell.text));
            } else if (cell.value != null) {
                into.value = into.value == null ? cell.value : into.value.add(cell.value);
            }
        }
        DB.execute(ROUTE, "DELETE FROM t_olap_cell WHERE fdatabase = ? AND fcube = ?", new Object[]{database, cubeNumber});
        List<Object[]> rows = new ArrayList<>();
        for (Cell cell : merged.values()) {
            rows.add(new Object[]{database, cubeNumber, cell.key, cell.measure, cell.value, cell.value == null ? cell.text : null});
        }
        DB.executeBatch(ROUTE, MERGE_CELL, rows);
    }

    /** Drops the cube with its dimensions, members and cells. */
    public void dropCube() {
        inTx(() -> {
            Object[] params = {database, cubeNumber};
            DB.execute(ROUTE, "DELETE FROM t_olap_cell WHERE fdatabase = ? AND fcube = ?", params);
            DB.execute(ROUTE, "DELETE FROM t_olap_member WHERE fdatabase = ? AND fcube = ?", params);
            DB.execute(ROUTE, "DELETE FROM t_olap_dimension WHERE fdatabase = ? AND fcube = ?", params);
            DB.execute(ROUTE, "DELETE FROM t_olap_cube WHERE fdatabase = ? AND fnumber = ?", params);
        });
    }

    /** The cube's dimensions in order. */
    public String[] getDimensions() {
        requireCube();
        return loadDimensions();
    }

    public String getDatabase() {
        requireCube();
        return database;
    }

    /** Moves the cube with its dimensions, members and cells to the database; the connection follows it. */
    public void setDatabase(String database) {
        requireCube();
        inTx(() -> {
            for (String table : new String[]{"t_olap_cell", "t_olap_member", "t_olap_dimension"}) {
                DB.update(ROUTE, "UPDATE " + table + " SET fdatabase = ? WHERE fdatabase = ? AND fcube = ?", new Object[]{database, this.database, cubeNumber});
            }
            DB.update(ROUTE, "UPDATE t_olap_cube SET fdatabase = ? WHERE fdatabase = ? AND fnumber = ?", new Object[]{database, this.database, cubeNumber});
        });
        this.database = database;
    }

    /** Adds the member to the dimension under the parent (null = at the top), or moves it there if it exists. */
    public void addMember(String dim, String number, String parentNumber) {
        indexOf(dim);
        inTx(() -> {
            int moved = DB.update(ROUTE, "UPDATE t_olap_member SET fparent = ? WHERE fdatabase = ? AND fcube = ? AND fdimension = ? AND fnumber = ?",
                    new Object[]{parentNumber, database, cubeNumber, dim, number});
            if (moved == 0) {
                int seq = DB.query(ROUTE, "SELECT COALESCE(MAX(fseq), 0) FROM t_olap_member WHERE fdatabase = ? AND fcube = ? AND fdimension = ?",
                        new Object[]{database, cubeNumber, dim}, rs -> rs.next() ? rs.getInt(1) : 0);
                DB.execute(ROUTE, "INSERT INTO t_olap_member (fdatabase, fcube, fdimension, fnumber, fparent, fseq) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{database, cubeNumber, dim, number, parentNumber, seq + 1});
            }
        });
    }

    /** Deletes the member and its descendants from the dimension, with their cells. */
    public void deleteMember(String dim, String number) {
        int index = indexOf(dim);
        Map<String, String> parents = loadParents(dim);
        Set<String> gone = new HashSet<>();
        for (String member : parents.keySet()) {
            if (ancestorsOrSelf(member, parents).contains(number)) {
                gone.add(member);
            }
        }
        inTx(() -> {
            List<Object[]> members = new ArrayList<>();
            for (String member : gone) {
                members.add(new Object[]{database, cubeNumber, dim, member});
            }
            DB.executeBatch(ROUTE, "DELETE FROM t_olap_member WHERE fdatabase = ? AND fcube = ? AND fdimension = ? AND fnumber = ?", members);
            List<Object[]> cells = new ArrayList<>();
            for (String key : loadKeys()) {
                if (gone.contains(split(key)[index])) {
                    cells.add(new Object[]{database, cubeNumber, key});
                }
            }
            DB.executeBatch(ROUTE, "DELETE FROM t_olap_cell WHERE fdatabase = ? AND fcube = ? AND fkey = ?", cells);
        });
    }

    /** The member numbers of the dimension, in the order they were added. */
    public Set<String> getMembers(String dim) {
        indexOf(dim);
        return loadMembers(dim);
    }

    /** Whether a cell is stored on the member or one of its descendants. */
    public boolean hasData(String dim, String member) {
        int index = indexOf(dim);
        Map<String, String> parents = loadParents(dim);
        for (String key : loadKeys()) {
            if (ancestorsOrSelf(split(key)[index], parents).contains(member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers one row per combination of members of the command's dimensions that has data, with the command's
     * measures (all measures of the cube when it names none). Numbers are totalled over the cells beneath the answered
     * members and over the dimensions not answered; a text is answered only on the row of its own cell (its members
     * in the answered dimensions, and in each other dimension its member is kept by the filter).
     */
    public CellSet select(SelectCommandInfo cmd) {
        String[] cubeDims = getDimensions();
        List<String> answered = cmd.getDimensions() == null ? Collections.emptyList() : cmd.getDimensions();
        int[] answerAt = new int[answered.size()];
        for (int i = 0; i < answerAt.length; i++) {
            answerAt[i] = indexOf(cubeDims, answered.get(i));
        }
        Map<Integer, Set<String>> filters = new HashMap<>();
        if (cmd.getFilter() != null) {
            for (DimensionFilterItem item : cmd.getFilter()) {
                filters.computeIfAbsent(indexOf(cubeDims, item.getName()), k -> new HashSet<>()).addAll(item.getValues());
            }
        }
        List<Map<String, String>> parents = new ArrayList<>(cubeDims.length);
        for (String dim : cubeDims) {
            parents.add(loadParents(dim));
        }
        List<String> measures = cmd.getMeasures() == null || cmd.getMeasures().isEmpty()
                ? DB.query(ROUTE, "SELECT DISTINCT fmeasure FROM t_olap_cell WHERE fdatabase = ? AND fcube = ? ORDER BY fmeasure",
                        new Object[]{database, cubeNumber}, OlapConnection::strings)
                : cmd.getMeasures();

        Map<String, String[]> rowMembers = new LinkedHashMap<>();
        Map<String, Object[]> rowValues = new HashMap<>();
        Map<Integer, Map<String, List<String>>> matches = new HashMap<>();
        List<Cell> stored = loadCells(measures);
        Set<Cell> totals = storedTotals(stored, parents);
        for (Cell cell : stored) {
            if (totals.contains(cell)) {
                continue;
            }
            String[] members = split(cell.key);
            List<List<String>> candidates = new ArrayList<>(cubeDims.length);
            for (int i = 0; i < cubeDims.length; i++) {
                Set<String> filter = filters.get(i);
                if (filter == null) {
                    candidates.add(Collections.singletonList(members[i]));
                    continue;
                }
                Map<String, String> dimParents = parents.get(i);
                List<String> hit = matches.computeIfAbsent(i, k -> new HashMap<>()).computeIfAbsent(members[i], m -> {
                    List<String> found = new ArrayList<>();
                    for (String up : ancestorsOrSelf(m, dimParents)) {
                        if (filter.contains(up)) {
                            found.add(up);
                        }
                    }
                    return found;
                });
                if (hit.isEmpty()) {
                    break;
                }
                candidates.add(hit);
            }
            if (candidates.size() < cubeDims.length) {
                continue;
            }
            int measure = measures.indexOf(cell.measure);
            // a text is not totalled: it answers a row that stands for its own cell only
            boolean ownOutside = true;
            for (int i = 0; i < cubeDims.length; i++) {
                ownOutside &= answered.contains(cubeDims[i]) || filters.containsKey(i) && candidates.get(i).contains(members[i]);
            }
            for (String[] combination : combinations(candidates, answerAt)) {
                boolean own = ownOutside;
                for (int i = 0; i < answerAt.length; i++) {
                    own &= combination[i].equals(members[answerAt[i]]);
                }
                if (cell.value == null && !own) {
                    continue;
                }
                String rowKey = String.join(SEPARATOR, combination);
                rowMembers.putIfAbsent(rowKey, combination);
                Object[] values = rowValues.computeIfAbsent(rowKey, k -> new Object[measures.size()]);
                if (cell.value != null) {
                    values[measure] = values[measure] instanceof BigDecimal ? ((BigDecimal) values[measure]).add(cell.value) : cell.value;
                } else if (!(values[measure] instanceof BigDecimal)) {
                    values[measure] = cell.text;
                }
            }
        }
        CellSet result = new CellSet(answered.toArray(new String[0]), measures.toArray(new String[0]));
        for (Map.Entry<String, String[]> row : rowMembers.entrySet()) {
            Object[] values = rowValues.get(row.getKey());
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof BigDecimal) {
                    BigDecimal value = ((BigDecimal) values[i]).stripTrailingZeros();
                    values[i] = value.scale() < 0 ? value.setScale(0) : value;
                }
            }
            result.add(row.getValue(), values);
        }
        return result;
    }

    /**
     * The numbers stored on parent members with other stored cells beneath them (the totals an aggregation wrote):
     * the select answers a parent from the cells beneath it, so these are not added in a second time.
     */
    private static Set<Cell> storedTotals(List<Cell> cells, List<Map<String, String>> parents) {
        Set<Cell> totals = new HashSet<>();
        List<Set<String>> nonLeaf = new ArrayList<>(parents.size());
        for (Map<String, String> dimParents : parents) {
            nonLeaf.add(new HashSet<>(dimParents.values()));
        }
        List<String[]> keys = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            keys.add(split(cell.key));
        }
        for (int c = 0; c < cells.size(); c++) {
            String[] members = keys.get(c);
            boolean onParent = false;
            for (int i = 0; i < members.length && !onParent; i++) {
                onParent = nonLeaf.get(i).contains(members[i]);
            }
            if (!onParent || cells.get(c).value == null) {
                continue;
            }
            for (int d = 0; d < cells.size(); d++) {
                if (d == c || cells.get(d).value == null || !cells.get(d).measure.equals(cells.get(c).measure)) {
                    continue;
                }
                boolean beneath = true;
                for (int i = 0; i < members.length && beneath; i++) {
                    beneath = ancestorsOrSelf(keys.get(d)[i], parents.get(i)).contains(members[i]);
                }
                if (beneath) {
                    totals.add(cells.get(c));
                    break;
                }
            }
        }
        return totals;
    }

    /** Saves the cells, replacing the stored values (a null value deletes the stored one). */
    public void save(SaveCommandInfo cmd, CellSet cells) {
        write(cmd, cells, false);
    }

    /** Saves the cells, adding numbers to the stored numbers (texts replace the stored ones). */
    public void saveIncrement(SaveCommandInfo cmd, CellSet cells) {
        write(cmd, cells, true);
    }

    private void write(SaveCommandInfo cmd, CellSet cells, boolean increment) {
        String[] cubeDims = getDimensions();
        String[] layout = cells.getDimensions().length > 0 ? cells.getDimensions()
                : cmd.getDimensions().toArray(new String[0]);
        String[] measures = cells.getMeasures().length > 0 ? cells.getMeasures() : cmd.getMeasures();
        if (layout.length != cubeDims.length || !new HashSet<>(Arrays.asList(layout)).equals(new HashSet<>(Arrays.asList(cubeDims)))) {
            throw new KDBizException("the dimensions " + Arrays.toString(layout) + " of the save are not those of cube "
                    + cubeNumber + " " + Arrays.toString(cubeDims));
        }
        int[] from = new int[cubeDims.length];
        List<Set<String>> members = new ArrayList<>(cubeDims.length);
        for (int i = 0; i < cubeDims.length; i++) {
            from[i] = Arrays.asList(layout).indexOf(cubeDims[i]);
            members.add(loadMembers(cubeDims[i]));
        }
        List<Cell> writes = new ArrayList<>();
        for (int row = 0; row < cells.size(); row++) {
            String[] rowMembers = cells.getMembers(row);
            String[] keyMembers = new String[cubeDims.length];
            for (int i = 0; i < cubeDims.length; i++) {
                String member = from[i] < rowMembers.length ? rowMembers[from[i]] : null;
                if (member == null || !members.get(i).contains(member)) {
                    throw new KDBizException("member " + member + " not exist in dimension " + cubeDims[i] + " of cube " + cubeNumber);
                }
                keyMembers[i] = member;
            }
            String key = String.join(SEPARATOR, keyMembers);
            for (int m = 0; m < measures.length; m++) {
                Object value = cells.getValue(row, m);
                if (value instanceof Number) {
                    BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                    writes.add(new Cell(key, measures[m], number.setScale(10, RoundingMode.HALF_UP), null));
                } else {
                    writes.add(new Cell(key, measures[m], null, value == null ? null : value.toString()));
                }
            }
        }
        inTx(() -> {
            List<Object[]> merges = new ArrayList<>();
            List<Object[]> deletes = new ArrayList<>();
            for (Cell cell : writes) {
                if (cell.value == null && cell.text == null) {
                    if (!increment) {
                        deletes.add(new Object[]{database, cubeNumber, cell.key, cell.measure});
                    }
                } else if (increment && cell.value != null) {
                    int added = DB.update(ROUTE, "UPDATE t_olap_cell SET fvalue = COALESCE(fvalue, 0) + ?, ftext = NULL WHERE fdatabase = ? AND fcube = ? AND fkey = ? AND fmeasure = ?",
                            new Object[]{cell.value, database, cubeNumber, cell.key, cell.measure});
                    if (added == 0) {
                        DB.execute(ROUTE, MERGE_CELL, new Object[]{database, cubeNumber, cell.key, cell.measure, cell.value, null});
                    }
                } else {
                    merges.add(new Object[]{database, cubeNumber, cell.key, cell.measure, cell.value, cell.text});
                }
            }
            DB.executeBatch(ROUTE, "DELETE FROM t_olap_cell WHERE fdatabase = ? AND fcube = ? AND fkey = ? AND fmeasure = ?", deletes);
            DB.executeBatch(ROUTE, MERGE_CELL, merges);
        });
    }

    private void requireCube() {
        if (!existsCube()) {
            throw new KDBizException("cube " + cubeNumber + " not exist");
        }
    }

    private int indexOf(String dim) {
        return indexOf(getDimensions(), dim);
    }

    private int indexOf(String[] cubeDims, String dim) {
        int at = Arrays.asList(cubeDims).indexOf(dim);
        if (at < 0) {
            throw new KDBizException("dimension " + dim + " not exist in cube " + cubeNumber);
        }
        return at;
    }

    /** The cube's dimensions in order (the cube known to exist). */
    private String[] loadDimensions() {
        return DB.query(ROUTE, "SELECT fnumber FROM t_olap_dimension WHERE fdatabase = ? AND fcube = ? ORDER BY fseq",
                new Object[]{database, cubeNumber}, OlapConnection::strings).toArray(new String[0]);
    }

    /** The member numbers of the dimension (known to be the cube's), in the order they were added. */
    private Set<String> loadMembers(String dim) {
        return new LinkedHashSet<>(DB.query(ROUTE,
                "SELECT fnumber FROM t_olap_member WHERE fdatabase = ? AND fcube = ? AND fdimension = ? ORDER BY fseq",
                new Object[]{database, cubeNumber, dim}, OlapConnection::strings));
    }

    /** member number -> parent number (null at the top) of the dimension's members. */
    private Map<String, String> loadParents(String dim) {
        return DB.query(ROUTE, "SELECT fnumber, fparent FROM t_olap_member WHERE fdatabase = ? AND fcube = ? AND fdimension = ?",
                new Object[]{database, cubeNumber, dim}, rs -> {
                    Map<String, String> parents = new HashMap<>();
                    while (rs.next()) {
                        parents.put(rs.getString(1), rs.getString(2));
                    }
                    return parents;
                });
    }

    /** The member, its parent, the parent's parent, ... up to the top. */
    private static List<String> ancestorsOrSelf(String member, Map<String, String> parents) {
        List<String> chain = new ArrayList<>();
        for (String at = member; at != null && !chain.contains(at); at = parents.get(at)) {
            chain.add(at);
        }
        return chain;
    }

    /** Each combination of the candidate members of the answered dimensions. */
    private static List<String[]> combinations(List<List<String>> candidates, int[] answerAt) {
        List<String[]> result = new ArrayList<>();
        result.add(new String[answerAt.length]);
        for (int i = 0; i < answerAt.length; i++) {
            List<String[]> next = new ArrayList<>();
            for (String[] partial : result) {
                for (String member : candidates.get(answerAt[i])) {
                    String[] combination = partial.clone();
                    combination[i] = member;
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }

    private List<String> loadKeys() {
        return DB.query(ROUTE, "SELECT DISTINCT fkey FROM t_olap_cell WHERE fdatabase = ? AND fcube = ?", new Object[]{database, cubeNumber},
                OlapConnection::strings);
    }

    /** The cube's stored cells of these measures (all when null), in key order. */
    private List<Cell> loadCells(List<String> measures) {
        StringBuilder sql = new StringBuilder("SELECT fkey, fmeasure, fvalue, ftext FROM t_olap_cell WHERE fdatabase = ? AND fcube = ?");
        List<Object> params = new ArrayList<>();
        params.add(database);
        params.add(cubeNumber);
        if (measures != null) {
            if (measures.isEmpty()) {
                return new ArrayList<>();
            }
            sql.append(" AND fmeasure IN (").append(String.join(", ", Collections.nCopies(measures.size(), "?"))).append(')');
            params.addAll(measures);
        }
        sql.append(" ORDER BY fkey, fmeasure");
        return DB.query(ROUTE, sql.toString(), params.toArray(), rs -> {
            List<Cell> cells = new ArrayList<>();
            while (rs.next()) {
                cells.add(new Cell(rs.getString(1), rs.getString(2), rs.getBigDecimal(3), rs.getString(4)));
            }
            return cells;
        });
    }

    private static List<String> strings(ResultSet rs) throws Exception {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        return values;
    }

    private static String[] split(String key) {
        return key.split(SEPARATOR, -1);
    }

    /** Runs the work in the thread's transaction (or a new one), rolled back when it fails. */
    private static void inTx(Runnable work) {
        try (TXHandle tx = TX.required("olap")) {
            try {
                work.run();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** One stored cell of one measure. */
    private static final class Cell {
        final String key;
        final String measure;
        BigDecimal value;
        final String text;

        Cell(String key, String measure, BigDecimal value, String text) {
            this.key = key;
            this.measure = measure;
            this.value = value;
            this.text = text;
        }
    }
}
