/* Stand-in for the Cosmic platform (kd.bos): the filter of a cube select on one dimension, the members it keeps. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {
    private String name;
    private List<String> values = new ArrayList<>();

    public DimensionFilterItem() {
    }

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values == null ? new ArrayList<>() : values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
