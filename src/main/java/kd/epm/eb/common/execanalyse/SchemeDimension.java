/*
 * Holds the row, column and page dimension lists of an analysis scheme; each list is created once
 * and returned directly, so callers fill and change it through the getters.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.model.Dimension;

/**
 * 执行分析方案的维度布局：行、列、页
 */
public class SchemeDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final fields mean the lists cannot be replaced, only mutated in place.
     */
    private final List<Dimension> rowDimensions = new ArrayList<>(16);

    private final List<Dimension> colDimensions = new ArrayList<>(16);

    private final List<Dimension> pageDimensions = new ArrayList<>(16);

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }
}
