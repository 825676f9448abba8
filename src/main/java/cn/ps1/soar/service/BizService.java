/*
 * Manages business-flow rules (FF_BIZ) and a company's tree of mode records (FF_MODE) for request
 * handlers. Public entry points read request parameters and the current user through UtilsService,
 * stamp the user's company and id, then build condition maps that AolaiService runs as lookups,
 * inserts, updates and deletes. A mode id is its parent's id plus one fixed-width segment, so
 * moving a mode rewrites the id prefix of every descendant. A top-level mode gets its own default
 * FF_BIZ row, and each mode either inherits its form, biz and template numbers from its parent or
 * holds its own copy made by cloneData; delLostData removes a mode's own data first. getBizFlows
 * and getBizModes together match employees against scope and role rules and pair modes with usable
 * flow numbers.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BizService {
    /**
     * Used only by delBiz, to log the node-deletion result.
     */
    private static Logger LOG = LoggerFactory.getLogger(BizService.class);
    @Autowired
    private AolaiService aolai;
    @Autowired
    private UtilsService utils;
    /**
     * 业务列表
     *
     * @param req 客户端请求
     * @return bizList
     */
    public Object getBizList(HttpServletRequest req) {
        // The request parameters become the filter, and bizComp is filled for the requesting user
        // before the shared query runs.
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "bizComp");
        return utils.success(getBizList(where));
    }

    /**
     * 业务列表
     *
     * @param where 查询条件
     * @return bizList
     */
    List<Map<String, String>> getBizList(Map<String, Object> where) {
        // A rule map given in the filter is swapped for a raw condition key: a row matches if its
        // JSON column has an "all" entry or the entry named by the map's first key, each compared
        // with that key's value. Only the first map entry is used. For example
        // {"bizRoles":{"r01":"1"}} becomes "( <all part>{} OR <r01 part>{})" with values
        // ["1","1"], one value per {} placeholder.
        String[] bizRules = { "bizScope", "bizRoles" };
        for (String key : bizRules) {
            Map<String, String> map = utils.obj2Map(where.get(key));
            // An empty map leaves the filter entry as the client sent it.
            if (!map.isEmpty()) {
                where.remove(key);
                String cond = "( " + utils.jsonExt(key, "all") + "{} OR ";
                Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
                if (iterator.hasNext()) {
                    Entry<String, String> e = iterator.next();
                    // The value goes through sqlVal, and jsonKey checks the key, because both end
                    // up in the condition text.
                    String val = utils.sqlVal(e.getValue());
                    String[] values = { val, val };
                    where.put(cond + utils.jsonExt(key, jsonKey(e.getKey())) + "{})", values);
                }
            }
        }
        FlowUtil.invertCond(where, "bizState");
        Map<String, String> order = new HashMap<String, String>();
        order.put("bizNo", "ASC");
        // Within one bizNo, higher bizLevel rows come first, so getBizFlows tests those rows
        // first.
        order.put("bizLevel", "DESC");
        String[] args = { null, "FF_BIZ", "", "0" };
        return aolai.findAll(where, order, args);
    }

    /**
     * 可用流程编号（的业务编号列表）
     *
     * @param params 查询参数
     * @param empList 员工列表
     * @return bizList
     */
    Map<String, String> getBizFlows(Map<String, Object> params, List<Map<String, String>> empList) {
        // Maps bizNo to bizFlowNo for each business where at least one employee in empList is both
        // inside the department scope and holds an allowed role.
        Map<String, String> bizMap = new HashMap<String, String>();
        List<Map<String, String>> bizList = getBizList(params);
        String[] keys = { "deptId", "deptType", "deptLevel" };
        for (Map<String, String> biz : bizList) {
            // Once a bizNo has matched, its later, lower-level rows are skipped. A row that fails
            // does not block later rows with the same bizNo.
            if (bizMap.containsKey(biz.get("bizNo"))) {
                continue;
            }
            Map<String, String> bizRoles = utils.json2Map(biz.get("bizRoles"));
            Map<String, String> bizScope = utils.json2Map(biz.get("bizScope"));
            for (Map<String, String> emp : empList) {
                // An "all" key in bizRoles allows every role, so the role loop below is skipped.
                boolean isScope = false, isRole = bizRoles.containsKey("all");
                // 部门范围
                if (!"0".equals(bizScope.get("deptType"))) {
                    for (String key : keys) {
                        if (emp.get(key).equals(bizScope.get(key))) {
                            isScope = true;
                            break;
                        }
                    }
                } else {
                    isScope = true;
                }
                // 角色范围
                if (!isRole) {
                    // The employee's roles are the keys of the orgnRoles JSON. Any one key that is
                    // also in bizRoles qualifies.
                    Map<String, String> empRoles = utils.json2Map(emp.get("orgnRoles"));
                    for (String roleNo : empRoles.keySet()) {
                        if (bizRoles.containsKey(roleNo)) {
                            isRole = true;
                            break;
                        }
                    }
                }
                // 符合条件的业务编号，对应流程编号
                if (isRole && isScope) {
                    // Several matching employees write the same pair again, which does not change
                    // the result.
                    bizMap.put(biz.get("bizNo"), biz.get("bizFlowNo"));
                }
            }
        }
        return bizMap;
    }

    /**
     * 添加业务
     *
     * @param req 客户端请求
     * @return response
     */
    public Map<String, String> addBiz(HttpServletRequest req) {
        // The company comes from the logged-in user, not from the request.
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("bizComp", user.get("userComp"));
        Map<String, Object> cond = utils.sameNo(data, "biz");
        // With no bizLevel in the request, getMaxCode over rows matching cond supplies it. This
        // runs before setCheckRuleCond adds rule entries to cond, so the level counts every row of
        // the bizNo.
        if (!data.containsKey("bizLevel")) {
            int level = aolai.getMaxCode(null, "FF_BIZ", "bizLevel", cond);
            data.put("bizLevel", level);
        }
        // setCheckRuleCond rewrites the rule maps in data as strings and narrows cond to the same
        // first scope and role entries. A record is a duplicate only when number and rules both
        // match.
        setCheckRuleCond(data, cond);
        if (aolai.exists(null, "FF_BIZ", cond)) {
            throw new FailedException("dataDuplicate");
        }
        utils.resetState(data, "bizState");
        // bizMark "1" marks rows made here, while rows copied by cloneData get "0". delLostData
        // checks tasks and deletes nodes only for marked rows.
        data.put("bizMark", "1");
        data.put("bizOpUid", user.get("userId"));
        return addBizFlowNo(data);
    }

    /**
     * Inserts with a fresh Digest.uuid8 flow number and tries again on a unique-key clash,
     * TRY_TIMES attempts in all. If every attempt clashes it throws a RuntimeException with no
     * message, and any other insert error propagates at once.
     */
    private Map<String, String> addBizFlowNo(Map<String, Object> data) {
        // 添加低概率唯一标识，主动捕获（可能的）唯一键重复
        int times = FlowUtil.TRY_TIMES;
        while (times-- > 0) {
            data.put("bizFlowNo", Digest.uuid8());
            try {
                return aolai.addRecord(null, "FF_BIZ", data);
            } catch (DuplicateKeyException e) {
                // 主动捕获唯一键重复，换号重试
            }
        }
        throw new RuntimeException();
    }

    /**
     * 更新业务
     *
     * @param req 客户端请求
     * @return response
     */
    public Map<String, String> setBiz(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("bizComp", user.get("userComp"));
        Map<String, Object> cond = utils.sameNo(data, "biz");
        // The record being edited is left out of its own duplicate check through its bizFlowNo.
        cond.put(utils.pHolder("bizFlowNo", "!="), data.get("bizFlowNo"));
        // The duplicate check runs only when the request carries a non-empty scope or roles map.
        boolean mustCheck = setCheckRuleCond(data, cond);
        if (mustCheck && aolai.exists(null, "FF_BIZ", cond)) {
            throw new FailedException("dataDuplicate");
        }
        // cond is rebuilt because the first one holds rule and exclusion entries. The update
        // targets the exact bizNo and bizFlowNo and never touches a row whose bizState is "2".
        cond = utils.sameNo(data, "biz");
        cond.put("bizFlowNo", data.get("bizFlowNo"));
        cond.put(utils.pHolder("bizState", "!="), "2");
        utils.resetState(data, "bizState");
        data.put("bizOpUid", user.get("userId"));
        return aolai.update(null, "FF_BIZ", data, cond);
    }

    /**
     * Unlike getBizList, this matches only the named entry, without the "all" alternative, and
     * uses one value. It returns true if either map is non-empty.
     */
    private boolean setCheckRuleCond(Map<String, Object> data, Map<String, Object> cond) {
        boolean mustCheck = false;
        String[] bizRules = { "bizScope", "bizRoles" };
        for (String key : bizRules) {
            Map<String, String> map = utils.obj2Map(data.get(key));
            if (!map.isEmpty()) {
                // The rule is stored as the obj2Str form of the map.
                data.put(key, utils.obj2Str(map));
                Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
                if (iterator.hasNext()) {
                    Entry<String, String> e = iterator.next();
                    String[] values = { utils.sqlVal(e.getValue()) };
                    key = "( " + utils.jsonExt(key, jsonKey(e.getKey())) + "{})";
                    cond.put(key, values);
                }
                mustCheck = true;
            }
        }
        return mustCheck;
    }

    /**
     * Accepts only one or more word characters (letters, digits, underscore). Null, or a name such
     * as "a-b", throws FailedException, because the name is placed straight into condition text.
     */
    private String jsonKey(String name) {
        if (name == null || !name.matches("\\w+")) {
            throw new FailedException();
        }
        return name;
    }

    /**
     * 删除业务（转发）
     *
     * @param req 客户端请求
     * @return response
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> delBiz(HttpServletRequest req) {
        // Runs in a transaction, so node and biz deletions roll back together on any Throwable.
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "bizComp");
        return delBiz(where);
    }

    /**
     * 删除流程
     *
     * @param where 删除条件
     * @return response
     */
    private Map<String, String> delBiz(Map<String, Object> where) {
        // When a task already exists for the flow, a failed response comes back and nothing is
        // deleted.
        if (bizIsStarted(where)) {
            return utils.failed("cantRemove");
        }
        // Nodes go first. Their result is only logged, so the biz rows are deleted even if no node
        // was removed.
        Map<String, String> result = delFlowNodes(where);
        LOG.debug("delFlowNodes...{}", result);
        where.put(utils.pHolder("bizState", "!="), "2");
        return aolai.delete(null, "FF_BIZ", where);
    }

    /**
     * FlowUtil.flowNo turns the biz fields of where into an FF_TASK condition. Any matching task
     * counts as started.
     */
    private <T> boolean bizIsStarted(Map<String, T> where) {
        Map<String, Object> cond = FlowUtil.flowNo(where, "biz", "task");
        return taskIsExist(cond);
    }

    private boolean taskIsExist(Map<String, Object> cond) {
        return aolai.exists(null, "FF_TASK", cond);
    }

    /**
     * Looks for tasks of the mode's company whose taskMode JSON entry for key (for example
     * modeTmplNo) equals the mode's value.
     */
    private <T> boolean taskIsStarted(Map<String, T> where, String key) {
        Map<String, Object> cond = new HashMap<String, Object>();
        cond.put("taskComp", where.get("modeComp"));
        cond.put(utils.jsonExt("taskMode", key), where.get(key));
        return taskIsExist(cond);
    }

    private <T> Map<String, String> delFlowNodes(Map<String, T> where) {
        Map<String, Object> cond = FlowUtil.flowNo(where, "biz", "node");
        return aolai.delete(null, "FF_NODE", cond);
    }

    /**
     * 模型列表
     *
     * @param req 客户端请求
     * @return modeList
     */
    public Map<String, Object> getModeList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "modeComp");
        List<Map<String, String>> list = getModeList(where);
        return utils.success(list);
    }

    /**
     * 子模型列表
     *
     * @param where 查询条件
     * @return modeList
     */
    List<Map<String, String>> getModeList(Map<String, Object> where) {
        // modeName is turned into a like-match, and the modeState filter goes through invertCond
        // before the query.
        FlowUtil.likeCond(where, "modeName");
        FlowUtil.invertCond(where, "modeState");
        String[] args = { null, "FF_MODE", "getModeList", "0" };
        return aolai.findAll(where, null, args);
    }

    /**
     * 添加子模型
     *
     * @param req 客户端请求
     * @return response
     */
    public Map<String, String> addMode(HttpServletRequest req) {
        // The company and operator come from the logged-in user. sameIf builds the same-name test
        // from the listed keys.
        Map<String, Object> mode = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        mode.put("modeComp", user.get("userComp"));
        mode.put("modeOpUid", user.get("userId"));
        String[] keys = { "modeId", "modeComp", "modeName", "modePid" };
        if (aolai.exists("FF_MODE", utils.sameIf(mode, keys))) {
            throw new FailedException("duplicateName");
        }
        utils.resetState(mode, "modeType");
        // A non-root mode copies every field it lacks from its parent, such as modeFormNo or
        // modeTag, so it inherits those numbers unless the request sets them. getParentMode throws
        // when the parent is missing or is a leaf.
        if (!"0".equals(mode.get("modePid"))) {
            Map<String, String> parent = getParentMode(mode);
            for (String key : parent.keySet()) {
                if (!mode.containsKey(key)) {
                    mode.put(key, parent.get(key));
                }
            }
        }
        mode.put("modeState", "1");
        return addMode(mode);
    }

    /**
     * Each attempt takes a new id from the current largest sibling code, so a concurrent insert
     * leads to a retry with the next id. The tier is id length over MODE_TIER_W: with a width of
     * 3, the id "001002" gives tier 2.
     */
    private Map<String, String> addMode(Map<String, Object> data) {
        int times = FlowUtil.TRY_TIMES;
        String modeId;
        while (times-- > 0) {
            modeId = newModeId(data);
            data.put("modeTier", modeId.length() / FlowUtil.MODE_TIER_W);
            data.put("modeId", modeId);
            // For a top-level id this inserts the default FF_BIZ row before the mode itself. A
            // duplicate key from that insert is not caught here and ends the call.
            oneTierModeData(data, modeId);
            try {
                return aolai.addRecord(null, "FF_MODE", data);
            } catch (DuplicateKeyException e) {
                // 主动捕获唯一键重复，换号重试
            }
        }
        throw new RuntimeException();
    }

    private void oneTierModeData(Map<String, Object> data, String id) {
        // An id exactly one segment long is top-level. Its flags are set to "0", so it holds its
        // own data, with numbers built from its id. Its biz row uses deptType "0" and roles
        // {"all":"1"}, which getBizFlows accepts for every employee.
        if (id.length() == FlowUtil.MODE_TIER_W) {
            // 顶级模型
            data.put("modeInForm", "0");
            data.put("modeInFlow", "0");
            data.put("modeInTmpl", "0");
            data.put("modeFormNo", "formNo" + id);
            data.put("modeBizNo", "bizNo" + id);
            data.put("modeTmplNo", "tmplNo" + id);
            // 业务流程
            Map<String, Object> bizData = new HashMap<String, Object>();
            bizData.put("bizNo", data.get("modeBizNo"));
            bizData.put("bizComp", data.get("modeComp"));
            bizData.put("bizOpUid", data.get("modeOpUid"));
            bizData.put("bizFlowNo", "flowNo" + id);
            bizData.put("bizScope", "{\"deptType\":\"0\"}");
            bizData.put("bizRoles", "{\"all\":\"1\"}");
            aolai.addRecord(null, "FF_BIZ", bizData);
        }
    }

    /**
     * A parent id of "0" is looked up with modeComp "0" instead of the user's company. A result
     * carrying a status key counts as no valid parent.
     */
    private Map<String, String> getParentMode(Map<String, Object> mode) {
        Map<String, Object> cond = FlowUtil.parent("mode", mode);
        if ("0".equals(cond.get("modeId"))) {
            cond.put("modeComp", "0");
        }
        Map<String, String> parent = aolai.findOne(null, "FF_MODE", cond, "getModeInfo");
        // 上级不允许为末级子模型
        if (parent.containsKey("status") || "1".equals(parent.get("modeType"))) {
            throw new FailedException();
        }
        return parent;
    }

    /**
     * 移动子模型到新的父级位置
     *
     * @param req 客户端请求
     * @return response
     */
    public Map<String, String> moveMode(HttpServletRequest req) {
        Map<String, Object> mode = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        mode.put("modeComp", user.get("userComp"));
        // The stored name is reused, so the duplicate check asks whether the new parent already
        // has a child with this name.
        Map<String, Object> cond = utils.sameId(mode, "mode");
        Map<String, String> self = aolai.findOne(null, "FF_MODE", cond);
        mode.put("modeName", self.get("modeName"));
        String[] keys = { null, "modeComp", "modeName", "modePid" };
        if (aolai.exists(null, "FF_MODE", utils.sameIf(mode, keys))) {
            throw new FailedException("duplicateName");
        }
        // The new parent must exist and not be a leaf. Only numbers the mode inherits (flag "1")
        // are taken from it, and the tag always is.
        Map<String, String> parent = getParentMode(mode);
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("modeOpUid", user.get("userId"));
        fields.put("modeTag", parent.get("modeTag"));
        fields.put("modePid", parent.get("modeId"));
        if ("1".equals(self.get("modeInForm"))) {
            fields.put("modeFormNo", parent.get("modeFormNo"));
        }
        if ("1".equals(self.get("modeInTmpl"))) {
            fields.put("modeTmplNo", parent.get("modeTmplNo"));
        }
        if ("1".equals(self.get("modeInFlow"))) {
            fields.put("modeBizNo", parent.get("modeBizNo"));
        }
        // The new id is built from the new parent's id and the largest existing code under that
        // parent.
        String modeId = newModeId(mode);
        fields.put("modeId", modeId);
        fields.put("modeTier", modeId.length() / FlowUtil.MODE_TIER_W);
        // 全部下级随之换到新编号之下
        int idLen = String.valueOf(cond.get("modeId")).length();
        for (Map<String, String> child : getModeList(FlowUtil.child("mode", cond))) {
            String childId = modeId + child.get("modeId").substring(idLen);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("modeId", childId);
            data.put("modePid", modeId + child.get("modePid").substring(idLen));
            data.put("modeTier", childId.length() / FlowUtil.MODE_TIER_W);
            aolai.update(null, "FF_MODE", data, utils.sameId(child, "mode"));
        }
        // The mode's own row is changed last. cond still holds its old id.
        return aolai.update(null, "FF_MODE", fields, cond);
    }

    private String newModeId(Map<String, Object> data) {
        Map<String, Object> cond = FlowUtil.brother("mode", data);
        int id = aolai.getMaxCode(null, "FF_MODE", "modeId", cond);
        return utils.idCode(data.get("modePid"), id, FlowUtil.MODE_TIER_W);
    }

    /**
     * 删除子模型
     *
     * @param req 客户端请求
     * @return response
     */
    public Map<String, String> delMode(HttpServletRequest req) {
        // Checks run in order: a locked state "2", a failed lookup, then descendants. After that
        // the mode's own biz data must be removable before form and template data and the row are
        // deleted.
        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        where.put("modeComp", user.get("userComp"));
        Map<String, String> mode = getMode(where);
        if ("2".equals(mode.get("modeState"))) {
            throw new FailedException("cantRemove");
        }
        // 查询条件异常
        if (mode.containsKey("status")) {
            throw new FailedException();
        }
        // 非末级子模型存在下级时不允许删除
        if ("0".equals(mode.get("modeType"))) {
            Map<String, Object> cond = FlowUtil.family("mode", where);
            if (aolai.count(null, "FF_MODE", cond) > 1) {
                throw new FailedException("cantRemove");
            }
        }
        // Biz data blocks deletion when tasks were started. Form and template deletion is simply
        // skipped when tasks use them.
        if (!delLostData("modeBizNo", mode)) {
            throw new FailedException("cantRemove");
        }
        delLostData("modeFormNo", mode);
        delLostData("modeTmplNo", mode);
        aolai.delete(null, "FF_MODE", utils.sameId(where, "mode"));
        return utils.success();
    }

    /**
     * 查询子模型
     *
     * @param where 查询条件
     * @return mode
     */
    public Map<String, String> getMode(Map<String, Object> where) {
        // Looks up a single mode by the id-based condition from sameId.
        Map<String, Object> cond = utils.sameId(where, "mode");
        return aolai.findOne(null, "FF_MODE", cond);
    }

    /**
     * 更新子模型（仅基本字段，不含树形结构类字段）
     *
     * @param req 客户端请求
     * @return response
     */
    public Map<String, String> setMode(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("modeComp", user.get("userComp"));
        String userId = user.get("userId");
        // Only these four fields can change here. Tree fields such as modeId and modePid are never
        // copied.
        String[] keys = { "modeName", "modeTag", "modeIdx", "modeIcon" };
        Map<String, Object> data = new HashMap<String, Object>();
        for (String key : keys) {
            if (params.containsKey(key)) {
                data.put(key, params.get(key));
            }
        }
        // A request with none of these fields updates nothing.
        if (data.isEmpty()) {
            return utils.invalidParams();
        } else {
            data.put("modeOpUid", userId);
        }
        if (data.containsKey("modeName")) {
            keys = new String[] { "modeId", "modePid", "modeComp", "modeName" };
            if (aolai.exists(null, "FF_MODE", utils.sameIf(params, keys))) {
                throw new FailedException("duplicateName");
            }
        }
        // A new tag is written to the whole family first, and then again on the mode itself with
        // the other fields.
        if (data.containsKey("modeTag")) {
            Map<String, Object> cond = FlowUtil.family("mode", params);
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("modeOpUid", userId);
            fields.put("modeTag", data.get("modeTag"));
            aolai.update(null, "FF_MODE", fields, cond);
        }
        Map<String, Object> where = utils.sameId(params, "mode");
        aolai.update(null, "FF_MODE", data, where);
        return utils.success();
    }

    /**
     * 更新子模型状态（全体子项目联动）
     *
     * @param req 客户端请求
     * @return response
     */
    public Map<String, String> setModeState(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("modeComp", user.get("userComp"));
        String userId = user.get("userId");

        utils.resetState(params, "modeState");
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("modeOpUid", userId);
        fields.put("modeState", params.get("modeState"));
        Map<String, Object> where = utils.sameId(params, "mode");
        Map<String, String> result;
        // Setting "0" cascades to every family row that is currently "1". Any other state updates
        // only this mode, and only if it is currently "0", so descendants are not re-enabled.
        if ("0".equals(params.get("modeState"))) {
            Map<String, Object> cond = FlowUtil.family("mode", params);
            cond.put("modeState", "1");
            result = aolai.update(null, "FF_MODE", fields, cond);
        } else {
            where.put("modeState", "0");
            result = aolai.update(null, "FF_MODE", fields, where);
        }
        if (utils.isSuccess(result)) {
            return utils.success();
        }
        return utils.invalidParams();
    }

    /**
     * 设置数据继承或单独设置（不能是末级子模型）
     *
     * @param req 客户端请求
     * @return response
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> setInheritMode(HttpServletRequest req) {
        // Only the first complete flag and number pair is handled, in the order form, flow,
        // template. Other pairs in the same request are ignored.
        Map<String, Object> mode = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        mode.put("modeComp", user.get("userComp"));
        mode.put("modeOpUid", user.get("userId"));
        if (mode.containsKey("modeInForm") && mode.containsKey("modeFormNo")) {
            return inheritMode(mode, "modeInForm", "modeFormNo");
        } else if (mode.containsKey("modeInFlow") && mode.containsKey("modeBizNo")) {
            return inheritMode(mode, "modeInFlow", "modeBizNo");
        } else if (mode.containsKey("modeInTmpl") && mode.containsKey("modeTmplNo")) {
            return inheritMode(mode, "modeInTmpl", "modeTmplNo");
        }
        return utils.invalidParams();
    }

    /**
     * Turning inheritance on deletes the mode's own data (refused if biz tasks exist) and takes
     * the parent's number. Turning it off clones the current data under a new number. Descendants
     * that inherit this field then get the same number.
     */
    private Map<String, String> inheritMode(Map<String, Object> mode, String inKey, String numKey) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("modeOpUid", mode.get("modeOpUid"));
        // 当前操作为设置为继承上级
        boolean isInherit = "1".equals(mode.get(inKey));
        if (isInherit) {
            if (!delLostData(numKey, mode)) {
                throw new FailedException("cantInherit");
            }
            Map<String, String> parent = getParentMode(mode);
            fields.put(numKey, parent.get(numKey));
        } else {
            fields.put(numKey, cloneMode(numKey, mode));
        }
        // 更新继承该选项的所有子项目
        Map<String, Object> cond = FlowUtil.child("mode", mode);
        cond.put(inKey, "1");
        aolai.update(null, "FF_MODE", fields, cond);
        // 更新本项
        Map<String, Object> where = utils.sameId(mode, "mode");
        where.put(inKey, isInherit ? "0" : "1");
        fields.put(inKey, isInherit ? "1" : "0");
        return aolai.update(null, "FF_MODE", fields, where);
    }

    /**
     * Returns false only for biz data, when a marked row has a task; nodes of marked rows checked
     * earlier are already deleted by then. For templates and forms, data in use by a task is kept
     * and true is still returned.
     */
    private <T> boolean delLostData(String numKey, Map<String, T> mode) {
        if ("modeBizNo".equals(numKey)) {
            Map<String, Object> where = FlowUtil.modeNo(mode, utils.initCap("biz"), "biz");
            List<Map<String, String>> items = getBizList(where);
            for (Map<String, String> biz : items) {
                if ("1".equals(biz.get("bizMark"))) {
                    if (bizIsStarted(biz)) {
                        return false;
                    }
                    delFlowNodes(biz);
                }
            }
            aolai.delete(null, "FF_BIZ", where);
        } else if ("modeTmplNo".equals(numKey) && !taskIsStarted(mode, numKey)) {
            Map<String, Object> where = FlowUtil.modeNo(mode, utils.initCap("tmpl"), "tmpl");
            aolai.delete(null, "FF_TMPL", where);
        } else if ("modeFormNo".equals(numKey) && !taskIsStarted(mode, numKey)) {
            Map<String, Object> where = FlowUtil.modeNo(mode, utils.initCap("form"), "form");
            aolai.delete(null, "FF_FORM", where);
        }
        return true;
    }

    /**
     * Returns the new number for the given field. Any other key gets a fresh Digest.uuid8 value
     * and copies nothing.
     */
    private String cloneMode(String numKey, Map<String, Object> mode) {
        if ("modeBizNo".equals(numKey)) {
            return cloneData(mode, "FF_BIZ", utils.initCap("biz"), "biz");
        } else if ("modeFormNo".equals(numKey)) {
            return cloneData(mode, "FF_FORM", utils.initCap("form"), "form");
        } else if ("modeTmplNo".equals(numKey)) {
            return cloneData(mode, "FF_TMPL", utils.initCap("tmpl"), "tmpl");
        }
        return Digest.uuid8();
    }

    /**
     * Copies the rows of the mode's current number whose state is not "0" under one new number,
     * with state "1" and the current operator. The new number is returned even when nothing was
     * copied.
     */
    private String cloneData(Map<String, Object> mode, String table, String src, String key) {
        Map<String, Object> cond = FlowUtil.modeNo(mode, src, key);
        cond.put(utils.pHolder(key + "State", "!="), "0");
        String[] args = { null, table, "", "0" };
        // 查询无需分页
        List<Map<String, String>> list = aolai.findAll(cond, null, args);
        String newItemNo = Digest.uuid8();
        if (list.size() > 0) {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < list.size(); i++) {
                Map<String, String> item = list.get(i);
                // The fetched row maps are changed in place and converted with obj2Map for
                // batchAdd.
                item.put(key + "No", newItemNo);
                item.put(key + "State", "1");
                if ("biz".equals(key)) {
                    putBizItem(item, i);
                }
                item.put(key + "OpUid", (String) mode.get("modeOpUid"));
                items.add(utils.obj2Map(item));
            }
            // Any batchAdd failure is rethrown unchecked, ending setInheritMode's transaction.
            try {
                aolai.batchAdd(null, table, items, null, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return newItemNo;
    }

    /**
     * Copies are left unmarked, and each one's bizFlowNo comes from Digest.uuid8 called with its
     * row index.
     */
    private void putBizItem(Map<String, String> item, int incr) {
        item.put("bizMark", "0");
        item.put("bizFlowNo", Digest.uuid8(incr));
    }
    /**
     * 可用流程编号（的业务列表）
     *
     * @param bizMap 可用业务编号
     * @param params 查询参数
     * @return modeList
     */
    List<Map<String, String>> getBizModes(Map<String, String> bizMap, Map<String, Object> params) {
        // Lists the company's modes whose state is not "0", optionally filtered by modeId
        // (ConfUtil.RLIKE) and modeType. It keeps those whose modeBizNo is a key of getBizFlows'
        // map and adds that bizFlowNo. An empty map gives an empty list with no query.
        List<Map<String, String>> flowList = new ArrayList<Map<String, String>>();
        if (!bizMap.isEmpty()) {
            Map<String, Object> where = new HashMap<String, Object>();
            where.put("modeComp", params.get("bizComp"));
            where.put(utils.pHolder("modeState", "!="), "0");
            if (!utils.isEmpty(params.get("modeId"))) {
                where.put(utils.pHolder("modeId", ConfUtil.RLIKE), params.get("modeId"));
            }
            if (!utils.isEmpty(params.get("modeType"))) {
                where.put("modeType", params.get("modeType"));
            }
            List<Map<String, String>> modeList = getModeList(where);
            for (Map<String, String> mode : modeList) {
                String bizNo = mode.get("modeBizNo");
                if (bizMap.containsKey(bizNo)) {
                    mode.put("bizFlowNo", bizMap.get(bizNo));
                    flowList.add(mode);
                }
            }
        }
        return flowList;
    }

    /**
     * 业务流程参数
     *
     * @param req 客户端请求
     * @return params
     */
    Map<String, Object> getBizParams(HttpServletRequest req) {
        // bizComp and empSecty come from the logged-in user, replacing any values sent by the
        // client.
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("bizComp", user.get("userComp"));
        params.put("empSecty", user.get("userId"));
        return params;
    }

}
