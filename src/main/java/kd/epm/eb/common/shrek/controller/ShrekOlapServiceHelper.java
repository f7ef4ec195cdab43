/*
 * Manages OLAP cubes for a model. An EB configuration uses one cube per model, and other
 * configurations use one cube per dataset. Each method opens a connection for each cube it touches
 * and closes it in a finally block or try-with-resources. The exception is saveData, whose saver
 * closes the connection. Dimension and member maintenance goes through getCubes and
 * forEachCubeWithDimension, which choose the cubes and skip the ones that do not exist or lack the
 * dimension.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.domain.ShrekIdCodes;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;

/**
 * 模型立方体的操作：EB 模型为模型的立方体，数据中心模型为数据集的立方体
 */
public final class ShrekOlapServiceHelper {

    private ShrekOlapServiceHelper() {
    }

    /** 打开立方体，不存在时先按模型的表建立；用完须 Close */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        // Unlike openConnection, no configuration is passed here.
        return ShrekCubeServiceHelper.getConnection(model, dataset);
    }

    /** 立方体是否存在 */
    public static boolean existCube(Model model, Dataset dataset) {
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        // try-with-resources closes the connection after the existence check.
        try (OlapConnection connection = ShrekCubeServiceHelper.openConnection(model, dataset, config)) {
            return connection.existsCube();
        }
    }

    /** 按模型的维度和成员建立立方体（已存在时重新定义维度并补齐成员，数据保留） */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        OlapConnection connection = ShrekCubeServiceHelper.openConnection(model, dataset, config);
        try {
            // The connection is closed in finally even when creation fails.
            ShrekCubeServiceHelper.createCube(connection, dataset, modelCacheHelper, config);
        } finally {
            connection.Close();
        }
    }

    /** 更新立方体的维度和成员，与模型的表一致；立方体不存在时建立 */
    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        OlapConnection connection = ShrekCubeServiceHelper.openConnection(model, dataset, config);
        try {
            // An existing cube is updated in place, and a missing cube is built in full.
            if (connection.existsCube()) {
                ShrekCubeServiceHelper.updateCube(connection, dataset, modelCacheHelper, config);
            } else {
                ShrekCubeServiceHelper.createCube(connection, dataset, modelCacheHelper, config);
            }
        } finally {
            connection.Close();
        }
    }

    /**
     * 维度成员变化后更新立方体中该维度的成员：EB 为模型的立方体，否则为各数据集的立方体；
     * 立方体不存在时按模型的表建立
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        // An unknown dimension throws before any cube is opened.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getId());
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("维度%1不存在", "ShrekOlapServiceHelper_0",
                    "epm-eb-common", dimNumber));
        }
        for (Dataset dataset : getCubes(model, datasets, config)) {
            OlapConnection connection = ShrekCubeServiceHelper.openConnection(model, dataset, config);
            try {
                // A missing cube is built from the whole model rather than from this one
                // dimension.
                if (connection.existsCube()) {
                    ShrekCubeServiceHelper.updateDimension(connection, dataset, dimension, config);
                } else {
                    ShrekCubeServiceHelper.createCube(connection, dataset, modelCacheHelper, config);
                }
            } finally {
                connection.Close();
            }
        }
    }

    /** 立方体中一个维度的全部成员编码 */
    public static Set<String> getAllMembers(Model model, Dataset dataset, String dimNumber) {
        OlapConnection connection = getConnection(model, dataset);
        try {
            return connection.getMembers(dimNumber);
        } finally {
            connection.Close();
        }
    }

    /** 立方体各维度（按立方体的维度顺序）的全部成员编码 */
    public static Map<String, Set<String>> getCubeMembers(Model model, Dataset dataset) {
        Map<String, Set<String>> members = new LinkedHashMap<>(16);
        OlapConnection connection = getConnection(model, dataset);
        try {
            // LinkedHashMap keeps the cube's dimension order in the result.
            for (String dim : connection.getDimensions()) {
                members.put(dim, connection.getMembers(dim));
            }
        } finally {
            connection.Close();
        }
        return members;
    }

    /**
     * 查询立方体（EB 为模型的立方体，否则为数据集的立方体）：每行一个成员组合键，
     * 首位为第一个度量的值，其后为查询各维度（query.getDimensions() 的顺序）的成员编码
     */
    public static List<MembersKey> queryData(Model model, Dataset dataset, SelectCommandInfo query) {
        OlapConnection connection = getConnection(model, dataset);
        try {
            CellSet cells = connection.select(query);
            List<MembersKey> rows = new ArrayList<>(cells.size());
            for (int row = 0; row < cells.size(); row++) {
                String[] members = cells.getMembers(row);
                // For dimensions [Entity, Account], members ["E1", "A1"] and measure value 100,
                // the key is [100, "E1", "A1"].
                Object[] keys = new Object[members.length + 1];
                // With no measures in the result, the first slot is null.
                keys[0] = cells.getMeasures().length == 0 ? null : cells.getValue(row, 0);
                System.arraycopy(members, 0, keys, 1, members.length);
                rows.add(new MembersKey(keys));
            }
            return rows;
        } finally {
            connection.Close();
        }
    }

    /**
     * 覆盖保存数据到立方体
     * @param dims 数据的维度（立方体的全部维度）
     * @param idCodes 成员标识设置，见 ShrekIdCodeUtils
     */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dims, ShrekIdCodes idCodes) {
        // The saver takes ownership of the connection and overwrites existing values.
        return new ShrekOlapSave(getConnection(model, dataset), dims, idCodes, false);
    }

    /** 维度成员的增删改是否要同步到立方体：模型的立方体由本模块维护，总是同步 */
    public static boolean needDMLOlap(DynamicObject model) {
        // Any non-null model returns true, and only a null model returns false.
        return model != null;
    }

    /** 立方体：EB 为模型的立方体，否则为各数据集的立方体 */
    private static List<Dataset> getCubes(Model model, List<Dataset> datasets, ShrekConfig config) {
        if (config.isEB()) {
            // The datasets argument is ignored here, and one Dataset is built from the model's id
            // and number.
            return Collections.singletonList(new Dataset(model.getId(), model.getNumber()));
        }
        // A null list means no cubes, so callers loop zero times.
        return datasets == null ? Collections.emptyList() : datasets;
    }

    /** 从立方体的维度中删除成员（连同下级和数据）；立方体不存在或没有该成员时不处理 */
    public static void dropCubeMembers(Model model, List<Dataset> datasets, String dimNumber, Collection<String> memberNumbers) {
        // Uses the model's default configuration rather than one supplied by the caller.
        forEachCubeWithDimension(model, datasets, dimNumber, ShrekConfigServiceHelper.getDefaultConfig(model),
                connection -> ShrekCubeServiceHelper.deleteMembers(connection, dimNumber, memberNumbers));
    }

    /**
     * 把新增的成员加入立方体的维度：成员有上级编码且上级在立方体中时加在上级下，否则加在顶层；已有的成员不处理
     */
    public static void addCubeMembers(Model model, List<Dataset> datasets, String dimNumber, List<Member> members, ShrekConfig config) {
        forEachCubeWithDimension(model, datasets, dimNumber, config, connection -> {
            // The member set is re-read after each add. This lets a member added earlier in the
            // list become the parent of a later one. For example, with [A whose parent is not in
            // the cube, B whose parent is A], A goes to the top and B goes under A.
            Set<String> existing = connection.getMembers(dimNumber);
            for (Member member : members) {
                // Members with no number, or already in the cube, are skipped.
                if (member.getNumber() == null || existing.contains(member.getNumber())) {
                    continue;
                }
                String parent = member.getParentNumber();
                connection.addMember(dimNumber, member.getNumber(), parent != null && existing.contains(parent) ? parent : null);
                existing = connection.getMembers(dimNumber);
            }
        });
    }

    /** 更新立方体中一个上级成员及其直接下级：上级是该维度的成员而不在立方体时加在顶层，下级放到上级下 */
    public static void updateCubeMember(Model model, List<Dataset> datasets, String dimNumber, Member parent, ShrekConfig config) {
        // The dimension is read once from the model cache and is expected to exist, because it is
        // dereferenced for every cube.
        Dimension dimension = ModelCacheContext.getOrCreate(model.getId()).getDimension(dimNumber);
        forEachCubeWithDimension(model, datasets, dimNumber, config, connection -> {
            // The parent is added at the top only if the cube lacks it and the dimension has a
            // member with that number.
            if (!connection.getMembers(dimNumber).contains(parent.getNumber()) && dimension.getMember(parent.getNumber()) != null) {
                connection.addMember(dimNumber, parent.getNumber(), null);
            }
            for (Member child : parent.getChildren()) {
                // Every direct child is passed with the parent's number, including children
                // already present in the cube.
                connection.addMember(dimNumber, child.getNumber(), parent.getNumber());
            }
        });
    }

    /** 在已存在且有该维度的各立方体（见 getCubes）上执行 action */
    private static void forEachCubeWithDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config,
                                                 Consumer<OlapConnection> action) {
        for (Dataset dataset : getCubes(model, datasets, config)) {
            OlapConnection connection = ShrekCubeServiceHelper.openConnection(model, dataset, config);
            try {
                // Cubes that do not exist, or do not have the dimension, are skipped without
                // error.
                if (connection.existsCube() && ShrekCubeServiceHelper.hasDimension(connection, dimNumber)) {
                    action.accept(connection);
                }
            } finally {
                connection.Close();
            }
        }
    }

    /** 成员（或其下级）在立方体中是否有数据 */
    public static boolean hasData(Model model, List<Dataset> datasets, String dimNumber, String memberNumber) {
        // Stops at the first cube that holds data for the member. The finally block still closes
        // that connection before returning.
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        for (Dataset dataset : getCubes(model, datasets, config)) {
            OlapConnection connection = ShrekCubeServiceHelper.openConnection(model, dataset, config);
            try {
                // The cube must exist, have the dimension and contain the member before hasData is
                // asked.
                if (connection.existsCube() && ShrekCubeServiceHelper.hasDimension(connection, dimNumber)
                        && connection.getMembers(dimNumber).contains(memberNumber)
                        && connection.hasData(dimNumber, memberNumber)) {
                    return true;
                }
            } finally {
                connection.Close();
            }
        }
        return false;
    }
}
