/*
 * Static helpers build query-condition maps by prefixing field names with a key, such as
 * key+"Comp" and key+"Id". The tree helpers use Ids as prefixes: family matches an Id and
 * everything starting with it, and child narrows that by excluding the Id. likeCond and invertCond
 * rewrite an existing condition map in place.
 */
package cn.ps1.soar.utils;

import cn.ps1.aolai.service.UtilsService;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程工具类
 */
public class FlowUtil {

    public static final String DEPT_TABLE = "FF_DEPT";

    public static final int NODE_TIER_W = 2;
    public static final int MODE_TIER_W = 2;
    public static final int DEPT_TIER_W = 2;
    public static final int TRY_TIMES = 3;

    /**
     * 流程编号条件 {toComp, toFlowNo}
     */
    public static <T> Map<String, Object> flowNo(Map<String, T> map, String from, String to) {
        Map<String, Object> cond = new HashMap<>();
        // For example, flowNo(map, "node", "to") copies nodeComp into toComp and nodeFlowNo into
        // toFlowNo.
        cond.put(to + "Comp", map.get(from + "Comp"));
        cond.put(to + "FlowNo", map.get(from + "FlowNo"));
        return cond;
    }

    /**
     * 模型的业务、单据、模板编号条件 {toComp, toNo}
     */
    public static <T> Map<String, Object> modeNo(Map<String, T> mode, String upKey, String to) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(to + "Comp", mode.get("modeComp"));
        // upKey is spliced into the source key, so upKey "Biz" reads modeBizNo.
        cond.put(to + "No", mode.get("mode" + upKey + "No"));
        return cond;
    }

    /**
     * 上级条件
     */
    public static Map<String, Object> parent(String key, Map<String, Object> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        // Matching Id against this map's Pid selects its parent row.
        cond.put(key + "Id", map.get(key + "Pid"));
        return cond;
    }

    /**
     * 同级条件
     */
    public static Map<String, Object> brother(String key, Map<String, Object> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        cond.put(key + "Pid", map.get(key + "Pid"));
        return cond;
    }

    /**
     * 本级及全部下级条件
     */
    public static Map<String, Object> family(String key, Map<String, Object> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        // Prefix match: Id "0102" gives "0102%", matching 0102 itself and every Id beginning with
        // it.
        cond.put(UtilsService.pHolder(key + "Id", "LIKE"), map.get(key + "Id") + "%");
        return cond;
    }

    /**
     * 全部下级条件
     */
    public static Map<String, Object> child(String key, Map<String, Object> map) {
        Map<String, Object> cond = family(key, map);
        // The added not-equal condition drops the row itself, leaving only descendants.
        cond.put(UtilsService.pHolder(key + "Id", "!="), map.get(key + "Id"));
        return cond;
    }

    /**
     * 模糊查询条件
     */
    public static void likeCond(Map<String, Object> where, String key) {
        // The plain key is always removed, so a null or empty value leaves no condition at all.
        Object val = where.remove(key);
        if (val != null && !"".equals(val)) {
            where.put(UtilsService.pHolder(key, "LIKE"), "%" + val + "%");
        }
    }

    /**
     * 排除条件
     */
    public static void invertCond(Map<String, Object> where, String key) {
        // Unlike likeCond, the value is kept as is under a not-equal key.
        Object val = where.remove(key);
        if (val != null && !"".equals(val)) {
            where.put(UtilsService.pHolder(key, "!="), val);
        }
    }

}
