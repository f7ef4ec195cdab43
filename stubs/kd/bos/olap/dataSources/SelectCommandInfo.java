/*
 * Stand-in for the Cosmic platform (kd.bos): a select on a cube. The answer has one row per combination of members of
 * the dimensions (getDimensions()) that has data; a filter keeps a dimension to its listed members (a parent member
 * answers the total beneath it); the measures are the values asked for. A bean, so fastjson (de)serialises it.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private List<String> measures = new ArrayList<>();

    /** Adds dimensions to answer; one already added is not added twice. */
    public void addDims(String[] dims) {
        addNew(dimensions, dims);
    }

    /** Keeps the dimension to these members (added to the members already kept for it). */
    public void addFilter(String dim, String[] members) {
        List<String> values = members == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(members));
        for (DimensionFilterItem item : filter) {
            if (item.getName().equals(dim)) {
                for (String value : values) {
                    if (!item.getValues().contains(value)) {
                        item.getValues().add(value);
                    }
                }
                return;
            }
        }
        filter.add(new DimensionFilterItem(dim, values));
    }

    public void addMeasures(String[] m) {
        addNew(measures, m);
    }

    /** Adds the names the list lacks, in order, leaving out nulls (also SaveCommandInfo's). */
    static void addNew(List<String> list, String[] names) {
        if (names == null) {
            return;
        }
        for (String name : names) {
            if (name != null && !list.contains(name)) {
                list.add(name);
            }
        }
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    @Override
    public String toString() {
        return "SelectCommandInfo{dimensions=" + dimensions + ", filter=" + filter + ", measures=" + measures + "}";
    }
}
