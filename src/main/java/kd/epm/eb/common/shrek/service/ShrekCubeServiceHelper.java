/*
 * Opens OLAP cube connections and builds or aligns a cube's dimensions and members with the
 * model's cached dimension and member tables. The config picks the cube: EB uses the model's cube
 * with every model dimension, and BGMD uses the dataset's cube with only that dataset's
 * dimensions. In both cases the cube sits in a database named by the model number. buildCube first
 * defines the dimensions. It then passes each dimension's members through syncMembers and
 * addMembers, which order them with parentsFirst so parents reach the cube before their children,
 * and it applies a configured database last. Connections returned by openConnection and
 * getConnection are open and the caller must close them, while existCube closes its own.
 */
package kd.epm.eb.common.shrek.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 立方体管理：打开立方体，按模型的维度和成员表建立或更新立方体
 * <p>
 * EB 配置的立方体为模型的立方体（模型全部维度），BGMD 配置的立方体为数据集的立方体（数据集的维度）；
 * 每个维度的成员为该维度成员表的全部成员（BGMD 的科目为数据集的科目），上级先于下级加入。
 */
public class ShrekCubeServiceHelper {

    /**
     * Package-private so that ShrekServiceFactory can hold the single instance that exposes the
     * instance method alterCubeDatabase.
     */
    ShrekCubeServiceHelper() {
    }

    /** 打开立方体连接（立方体可以尚不存在） */
    public static OlapConnection openConnection(String cubeNumber) {
        OlapConnection connection = new OlapConnection(cubeNumber);
        connection.Open();
        return connection;
    }

    /** 打开模型（EB）或数据集（BGMD）在模型库中的立方体连接（立方体可以尚不存在） */
    public static OlapConnection openConnection(Model model, Dataset dataset, ShrekConfig config) {
        // The database is the model number and the cube number comes from the config, so BGMD
        // datasets with equal numbers in different models open different cubes.
        OlapConnection connection = new OlapConnection(ShrekOlapUtils.getDatabase(model), ShrekOlapUtils.getCubeNumber(model, dataset, config));
        connection.Open();
        return connection;
    }

    /** 打开模型（EB）或数据集（BGMD）的立方体，立方体不存在时先按模型的表建立 */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return getConnection(model, dataset, ShrekConfigServiceHelper.getDefaultConfig(model));
    }

    /** 按配置打开立方体，立方体不存在时先按模型的表建立 */
    public static OlapConnection getConnection(Model model, Dataset dataset, ShrekConfig config) {
        OlapConnection connection = openConnection(model, dataset, config);
        try {
            // Creation runs only when the cube is absent; an existing cube is returned as it is,
            // without aligning it to the model.
            if (!connection.existsCube()) {
                createCube(connection, dataset, ModelCacheContext.getOrCreate(model.getId()), config);
            }
        } catch (RuntimeException e) {
            // A failed build closes the connection before rethrowing, so the caller never receives
            // a half-built connection; on success the caller owns it and must close it.
            connection.Close();
            throw e;
        }
        return connection;
    }

    /** 立方体是否存在 */
    public static boolean existCube(String cubeNumber) {
        OlapConnection connection = openConnection(cubeNumber);
        try {
            return connection.existsCube();
        } finally {
            connection.Close();
        }
    }

    /**
     * 建立立方体：定义维度，加入各维度的全部成员；配置指定了库时放到该库（否则为立方体服务的默认库）
     */
    public static void createCube(OlapConnection connection, Dataset dataset,
                                  IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        buildCube(connection, dataset, modelCacheHelper, config, false);
    }

    /**
     * 更新立方体：重新定义维度，各维度成员与成员表一致（加入新成员、调整上级、删除成员表已没有的成员）；
     * 配置指定了库时改到该库
     */
    public static void updateCube(OlapConnection connection, Dataset dataset,
                                  IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        buildCube(connection, dataset, modelCacheHelper, config, true);
    }

    /**
     * 更新立方体一个维度的成员，与成员表一致；立方体没有该维度时不处理
     */
    public static void updateDimension(OlapConnection connection, Dataset dataset, Dimension dimension, ShrekConfig config) {
        // A dimension the cube lacks is skipped rather than created. When the dimension is
        // present, removeOthers is true, so cube members missing from the table are deleted.
        if (hasDimension(connection, dimension.getNumber())) {
            syncMembers(connection, dimension.getNumber(), getCubeMembers(dimension, dataset, config), true);
        }
    }

    /**
     * 立方体的维度（不计顺序）与模型的维度不同时按模型重新定义；模型没有维度时不处理
     */
    public static void syncDimensions(OlapConnection connection, Dataset dataset,
                                      IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        String[] dimensions = getNumbers(getCubeDimensions(dataset, modelCacheHelper, config));
        // An empty model dimension list returns early, so the cube is never redefined with no
        // dimensions.
        if (dimensions.length == 0) {
            return;
        }
        String[] current = connection.getDimensions();
        // Comparing as sets ignores order and repeats. A cube [Entity, Account] against the
        // model's [Account, Entity] is left alone, while an extra or missing dimension, or a null
        // array, triggers createCube.
        if (current == null || !new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(dimensions)))) {
            connection.createCube(dimensions);
        }
    }

    /**
     * 把成员中立方体缺少的加入立方体的维度，上级先于下级（上级为成员中的上级）；立方体已有的成员不调整
     * @param members 维度的成员，按此顺序加入
     * @param memberIds 只加入这些成员（及其缺少的上级），为 null 时加入全部
     */
    public static void addMissingMembers(OlapConnection connection, String dimNumber, List<Member> members, Set<Long> memberIds) {
        // The cube's current members become the skip set, so parentsFirst neither re-adds them nor
        // walks above them.
        addMembers(connection, dimNumber, members, new HashSet<>(connection.getMembers(dimNumber)), memberIds);
    }

    /** 立方体是否有该维度 */
    public static boolean hasDimension(OlapConnection connection, String dimNumber) {
        String[] dimensions = connection.getDimensions();
        // A null dimension array counts as not having the dimension.
        return dimensions != null && Arrays.asList(dimensions).contains(dimNumber);
    }

    /** 从立方体的维度中删除成员（连同下级和数据），立方体中没有的跳过 */
    public static void deleteMembers(OlapConnection connection, String dimNumber, Collection<String> numbers) {
        for (String number : numbers) {
            // 删除上级时下级已一并删除，每次重新取立方体成员
            if (connection.getMembers(dimNumber).contains(number)) {
                connection.deleteMember(dimNumber, number);
            }
        }
    }

    /** 立方体的维度：EB 为模型全部维度，BGMD 为数据集的维度 */
    private static List<Dimension> getCubeDimensions(Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        // Only BGMD reads dataset.getId(); the EB branch here and in getCubeMembers does not touch
        // dataset.
        return config.isEB() ? modelCacheHelper.getDimensionList() : modelCacheHelper.getDimensionList(dataset.getId());
    }

    /** 立方体中维度的成员：EB 为维度全部成员，BGMD 为数据集的成员（科目为根成员及所属该数据集的科目） */
    public static List<Member> getCubeMembers(Dimension dimension, Dataset dataset, ShrekConfig config) {
        return config.isEB() ? dimension.getAllMembers() : dimension.getAllMembersByDataSetId(dataset.getId());
    }

    /**
     * 修改立方体所在的库
     * @param connection 已打开的立方体连接
     * @param cubeNumber 立方体编码，须为连接的立方体
     * @param database 库名
     */
    public void alterCubeDatabase(OlapConnection connection, String cubeNumber, String database) {
        // A connection opened for another cube raises a KDBizException naming both cube numbers
        // before anything changes.
        if (!cubeNumber.equals(connection.getCubeNumber())) {
            throw new KDBizException(ResManager.loadResFormat("连接的立方体%1不是%2", "ShrekCubeServiceHelper_0",
                    "epm-eb-common", connection.getCubeNumber(), cubeNumber));
        }
        connection.setDatabase(database);
    }

    /**
     * Shared by createCube (removeOthers false) and updateCube (removeOthers true). Dimensions are
     * defined first in cache order, then each one gets its members. The database is set only when
     * the config names one, so a null leaves the cube's database unchanged.
     */
    private static void buildCube(OlapConnection connection, Dataset dataset, IModelCacheHelper modelCacheHelper,
                                  ShrekConfig config, boolean removeOthers) {
        List<Dimension> dimensions = getCubeDimensions(dataset, modelCacheHelper, config);
        connection.createCube(getNumbers(dimensions));
        for (Dimension dimension : dimensions) {
            syncMembers(connection, dimension.getNumber(), getCubeMembers(dimension, dataset, config), removeOthers);
        }
        if (config.getDatabase() != null) {
            connection.setDatabase(config.getDatabase());
        }
    }

    /**
     * 把成员加入立方体的维度（已有的调整到成员表中的上级下），上级先于下级；
     * removeOthers 为 true 时删除立方体中成员表已没有的成员（连同其数据）
     */
    private static void syncMembers(OlapConnection connection, String dimNumber, List<Member> members, boolean removeOthers) {
        // An empty skip set and null memberIds send every table member to addMember, including
        // members the cube already has.
        Map<String, Member> byNumber = addMembers(connection, dimNumber, members, Collections.emptySet(), null);
        if (removeOthers) {
            // Worked case: cube members {A, B, C} minus table numbers {A, B} leave {C}, which
            // deleteMembers removes.
            Set<String> current = new HashSet<>(connection.getMembers(dimNumber));
            current.removeAll(byNumber.keySet());
            deleteMembers(connection, dimNumber, current);
        }
    }

    /**
     * 把成员加入立方体的维度（已有的调整到成员中的上级下），上级先于下级；skip 中的成员及其上级不加入
     * @param memberIds 只加入这些成员（及其上级），为 null 时加入全部
     * @return 编码 -> 成员
     */
    private static Map<String, Member> addMembers(OlapConnection connection, String dimNumber, List<Member> members,
                                                  Set<String> skip, Set<Long> memberIds) {
        // A repeated member number keeps the later member in this map.
        Map<String, Member> byNumber = new HashMap<>(members.size() * 2 + 1);
        for (Member member : members) {
            byNumber.put(member.getNumber(), member);
        }
        for (Member member : parentsFirst(members, byNumber, skip, memberIds)) {
            String parentNumber = member.getParentNumber();
            // A null parent, or a parent number not in the list, is sent as null rather than as a
            // number the list does not define.
            connection.addMember(dimNumber, member.getNumber(), byNumber.containsKey(parentNumber) ? parentNumber : null);
        }
        return byNumber;
    }

    /**
     * 成员按上级先于下级排列；skip 中的成员不排入，也不再向上找其上级
     * @param memberIds 只排入这些成员（及其上级），为 null 时排入全部
     */
    private static List<Member> parentsFirst(List<Member> members, Map<String, Member> byNumber,
                                             Set<String> skip, Set<Long> memberIds) {
        List<Member> ordered = new ArrayList<>(members.size());
        // done records every number already placed or on the stack, so each member is emitted once
        // and a parent cycle ends the walk instead of looping.
        Set<String> done = new HashSet<>(members.size() * 2 + 1);
        Deque<Member> chain = new ArrayDeque<>();
        for (Member member : members) {
            // The memberIds filter applies only to the starting member; ancestors reached by the
            // walk are placed even when their ids are not in memberIds.
            if (memberIds != null && !memberIds.contains(member.getId())) {
                continue;
            }
            Member current = member;
            // The walk stops at a null parent, at a number missing from byNumber, at a skipped
            // member, or at one already done.
            while (current != null && !skip.contains(current.getNumber()) && done.add(current.getNumber())) {
                chain.push(current);
                String parentNumber = current.getParentNumber();
                current = parentNumber == null ? null : byNumber.get(parentNumber);
            }
            // Popping emits the topmost ancestor first. For [C with parent B, B with parent A, A],
            // C pushes C, B and A and pops A, B, C; B and A are then already done.
            while (!chain.isEmpty()) {
                ordered.add(chain.pop());
            }
        }
        return ordered;
    }

    private static String[] getNumbers(List<Dimension> dimensions) {
        // Keeps the list order, so createCube receives dimensions in the order the model cache
        // returns them.
        String[] numbers = new String[dimensions.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = dimensions.get(i).getNumber();
        }
        return numbers;
    }
}
