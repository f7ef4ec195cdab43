/*
 * Stand-in for the Cosmic platform (kd.bos): the layout of a save to a cube, its dimensions (all those of the cube,
 * in any order) and its measures. A bean, so fastjson (de)serialises it.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class SaveCommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private String[] measures = new String[0];

    public void addDimensions(String[] dims) {
        SelectCommandInfo.addNew(dimensions, dims);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    @Override
    public String toString() {
        return "SaveCommandInfo{dimensions=" + dimensions + ", measures=" + String.join(",", measures) + "}";
    }
}
