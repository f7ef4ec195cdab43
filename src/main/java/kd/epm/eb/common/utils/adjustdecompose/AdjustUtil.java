/*
 * Parses dimension-member JSON (dimension number to member number) into an insertion-ordered map,
 * removes custom-dimension entries that hold their dimension's none member, and writes a map back
 * as JSON. toJsonString sorts keys before writing, so two maps with the same entries in any order
 * give identical text and therefore the same md5 digest, which makes that text usable as a stable
 * key.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 调整分解：维度成员 json（维度编码 -> 成员编码）的解析、规整和摘要
 */
public final class AdjustUtil {

    private AdjustUtil() {
    }

    /** 维度 json 转为 map，空串为空 map */
    public static Map<String, String> parseMap(String dimensionJson) {
        if (StringUtils.isEmpty(dimensionJson)) {
            // Null or empty input gives a new mutable map, so callers can add entries to it.
            return new LinkedHashMap<>(16);
        }
        return JSON.parseObject(dimensionJson, new TypeReference<LinkedHashMap<String, String>>() {
        });
    }

    /** 去掉数据集中自定义维度取空成员的项 */
    public static Map<String, String> removeUserdefinedNoneDimens(Map<String, String> dimensionMap,
                                                                  IModelCacheHelper modelCacheHelper, Long datasetId) {
        // Works on a copy, so the caller's map is left unchanged.
        Map<String, String> result = new LinkedHashMap<>(dimensionMap);
        for (String dimensionNum : modelCacheHelper.getDimensionNums(datasetId)) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNum);
            // Only dataset dimensions whose member model equals the Project tree model are
            // checked, and an entry is dropped only when its value equals that dimension's none
            // number.
            if (dimension != null && SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel())
                    && dimension.getNoneNumber().equals(result.get(dimensionNum))) {
                result.remove(dimensionNum);
            }
        }
        return result;
    }

    /** map 转为按维度编码排序的 json */
    public static String toJsonString(Map<String, String> dimensionMap) {
        // Wrapping the map in a TreeMap orders keys by natural String order before serialising,
        // for example {B=1, A=2} becomes {"A":"2","B":"1"}.
        return JSON.toJSONString(new TreeMap<>(dimensionMap));
    }

    /** 32 位小写十六进制 md5 */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The sign argument 1 keeps the number non-negative, and %032x left-pads with zeros so
            // a digest with a small leading byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
