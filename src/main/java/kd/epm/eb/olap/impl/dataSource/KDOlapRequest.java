/*
 * Holds one OLAP request: the ids of the cube, business model and dataset, the dimensions and
 * measures to read, member filters per dimension, cells to write, named properties and an attached
 * OLAP data object. The three-id constructor and the chaining setters and adders build it in code.
 * The JSON creator sends each part through those same setters and adders, so filters merge into
 * ordered sets and cells are appended. getPropertyValues flattens the properties to raw values,
 * and the creator wraps them again with KDValue.valueOf, so the properties survive a JSON round
 * trip.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * OLAP 请求的实现
 */
public class KDOlapRequest implements IKDOlapRequest {

    private final Long cubeId;

    private final Long busModelId;

    private final Long datasetId;

    private String[] dimensions;

    private String[] measures;

    /**
     * Keyed by dimension in insertion order; each member set keeps first-added order and drops
     * duplicates, e.g. addFilter("Account","A1","A2") then addFilter("Account","A2") leaves [A1,
     * A2].
     */
    private final Map<String, Set<String>> filters = new LinkedHashMap<>(16);

    private final List<IKDCell> cells = new ArrayList<>();

    private final KDProperties properties = new KDProperties();

    /**
     * Created with the request and never replaced; getDimensions falls back to its used
     * dimensions.
     */
    private final kd.epm.eb.olap.impl.data.KDOlapData olapData = new kd.epm.eb.olap.impl.data.KDOlapData();

    public KDOlapRequest(Long cubeId, Long busModelId, Long datasetId) {
        this.cubeId = cubeId;
        this.busModelId = busModelId;
        this.datasetId = datasetId;
    }

    /** As JSON (a micro-service's argument): the fields of the getters; properties as name -> value. */
    @JSONCreator
    public KDOlapRequest(@JSONField(name = "cubeId") Long cubeId, @JSONField(name = "busModelId") Long busModelId,
                         @JSONField(name = "datasetId") Long datasetId, @JSONField(name = "dimensions") String[] dimensions,
                         @JSONField(name = "measures") String[] measures, @JSONField(name = "filters") Map<String, Set<String>> filters,
                         @JSONField(name = "cells") List<IKDCell> cells, @JSONField(name = "properties") Map<String, Object> properties) {
        this(cubeId, busModelId, datasetId);
        // The setters accept null, so dimensions or measures missing from the JSON leave these
        // fields null.
        setDimensions(dimensions).setMeasures(measures);
        if (filters != null) {
            // Each incoming set goes through addFilter, so its members are added into a
            // LinkedHashSet this request creates rather than kept as the given set.
            filters.forEach(this::addFilter);
        }
        if (cells != null) {
            addCells(cells);
        }
        if (properties != null) {
            // Wraps each raw JSON value with KDValue.valueOf, the reverse of getPropertyValues,
            // which unwraps with getValue.
            properties.forEach((name, value) -> this.properties.setPropertyValue(name, KDValue.valueOf(value)));
        }
    }

    @Override
    public Long getCubeId() {
        return cubeId;
    }

    @Override
    public Long getBusModelId() {
        return busModelId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public String[] getDimensions() {
        // A null or empty array falls back to the OLAP data's used dimensions when those are
        // non-null; otherwise the field is returned as it is, null or empty included.
        if ((dimensions == null || dimensions.length == 0) && olapData.getUseDimension() != null) {
            return olapData.getUseDimension();
        }
        return dimensions;
    }

    public KDOlapRequest setDimensions(String... dimensions) {
        this.dimensions = dimensions;
        return this;
    }

    @Override
    public String[] getMeasures() {
        return measures;
    }

    public KDOlapRequest setMeasures(String... measures) {
        this.measures = measures;
        return this;
    }

    @Override
    public Map<String, Set<String>> getFilters() {
        return filters;
    }

    public KDOlapRequest addFilter(String dimension, String... members) {
        // With no members the dimension still gets an empty filter set.
        return addFilter(dimension, Arrays.asList(members));
    }

    public KDOlapRequest addFilter(String dimension, Collection<String> members) {
        // The first call for a dimension creates its set; later calls add to the same set.
        filters.computeIfAbsent(dimension, k -> new LinkedHashSet<>()).addAll(members);
        return this;
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }

    public KDOlapRequest addCells(Collection<? extends IKDCell> cells) {
        this.cells.addAll(cells);
        return this;
    }

    /**
     * Left out of JSON; getPropertyValues writes the properties under the name "properties"
     * instead.
     */
    @Override
    @JSONField(serialize = false)
    public KDProperties getProperties() {
        return properties;
    }

    /** As JSON: the properties as name -> value, as the JSON creator reads them. */
    @JSONField(name = "properties")
    public Map<String, Object> getPropertyValues() {
        // A new map on each call, so changing it does not change the properties.
        Map<String, Object> values = new LinkedHashMap<>(properties.getValues().size());
        properties.getValues().forEach((name, value) -> values.put(name, value.getValue()));
        return values;
    }

    @Override
    public kd.epm.eb.olap.impl.data.KDOlapData getOlapData() {
        return olapData;
    }
}
