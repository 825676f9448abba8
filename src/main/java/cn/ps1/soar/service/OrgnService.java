/*
 * Manages a company's departments, employees, department memberships (FF_ORGN rows), roles and
 * ranks through AolaiService. Each public method parses the request's JSON parameters, sets the
 * company key from the logged-in user, and then calls helpers that build condition maps or
 * table-link maps for the data layer. Member queries link FF_ORGN, FF_EMPLOYEE and the department
 * table. Role numbers held as JSON keys in orgnRoles are swapped for role names from FF_ROLE
 * before results are returned. Deletes throw "cantRemove" while other rows still refer to the
 * record, and adds and renames throw "duplicateName" when an existing row matches; generated role
 * and rank numbers are retried on key collisions.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.utils.FlowUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrgnService {

    /**
     * Used only by sameEmpIf, to log the matching duplicate condition at debug level.
     */
    private static Logger LOG = LoggerFactory.getLogger(OrgnService.class);

    /**
     * Every read, write, count and existence check in this class goes through this service.
     */
    @Autowired
    private AolaiService aolai;

    @Autowired
    private HttpsService https;

    /**
     * Request and map helpers: JSON parameter parsing, current-user lookup, condition building and
     * result wrapping.
     */
    @Autowired
    private UtilsService utils;

    /**
     * 获取部门全部成员
     *
     * @param {deptId,deptComp}
     */
    public Map<String, Object> getEmpOfDept(HttpServletRequest req) {
        // getOrgnEmpCond rewrites this same map before getEmpList queries with it, so the table
        // links and the filters come from one parse of the request.
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "orgnComp");
        return getEmpList(getOrgnEmpCond(where), where);
    }

    /**
     * 获取登录用户所有上级部门成员/根据 empSecty 条件
     *
     * @param {empSecty,deptId,deptComp}
     */
    public Map<String, Object> getEmpInDept(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);

        // When the caller names no member by orgnEmpId or empId, the query defaults to the
        // logged-in user; getOrgnEmpCond turns empSecty into an empUid-or-empSecty match.
        if (!where.containsKey("orgnEmpId") && !where.containsKey("empId")) {
            where.put("empSecty", req.getAttribute("userId"));
        }

        utils.setUserComp(req, where, "orgnComp");
        List<Map<String, String>> list = getEmpInDept(where);
        // The raw rows come from the map overload below; setRolesName then turns role numbers into
        // role names.
        return utils.success(setRolesName(list));
    }

    /**
     * 所有上级部门成员
     *
     * @param where {empDept,empSecty,empComp}
     */
    List<Map<String, String>> getEmpInDept(Map<String, Object> where) {
        // FF_ORGN is the base table here, so there is one row per membership rather than one per
        // employee.
        Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
        Map<String, String> order = new HashMap<>();
        order.put("deptId", "DESC");
        order.put("empName", "ASC");
        return aolai.findAll(null, tables, "getEmpList", where, order, null);
    }

    /**
     * 添加部门机构，成员与机构关联
     *
     * @param {deptComp,orgnDept,orgnEmpId}
     */
    public Map<String, String> addOrgn(HttpServletRequest req) {

        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        // Company and operator always come from the logged-in user, overriding any values sent in
        // the request.
        data.put("orgnComp", user.get("userComp"));
        data.put("orgnOpUid", user.get("userId"));

        // orgnRoles arrives as a JSON object and is stored as its string form, which setRolesName
        // later parses back with json2Map.
        if (data.containsKey("orgnRoles")) {
            data.put("orgnRoles", utils.obj2Str(data.get("orgnRoles")));
        }

        return aolai.addRecord("FF_ORGN", data, true);
    }

    /**
     * 移出部门机构成员，机构关联
     *
     * @param {deptComp,orgnDept,orgnEmpId}
     */
    public Map<String, String> delOrgn(HttpServletRequest req) {
        // Apart from orgnComp, the request keys pass straight through as the delete condition.
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "orgnComp");
        return delOrgn(where);
    }

    /**
     * Shared by the request handler and by delEmployee, which uses it to drop the memberships of
     * one employee.
     */
    private Map<String, String> delOrgn(Map<String, Object> where) {
        return aolai.delete("FF_ORGN", where);
    }

    /**
     * 获取部门列表
     */
    public Map<String, Object> getDeptList(HttpServletRequest req) {

        Map<String, Object> where = utils.jsonParams(req);
        // setUserComp also returns the company value, which is reused as the filter for the head
        // counts.
        Object userComp = utils.setUserComp(req, where, "deptComp");

        List<Map<String, String>> items = getDeptList(where);
        items = deptGroupCount(items, userComp);
        return utils.success(items);

    }

    List<Map<String, String>> getDeptList(Map<String, Object> where) {

        // A parent id becomes a prefix match on deptId: deptPid "01" becomes deptId LIKE "01%",
        // which matches "01" itself as well as ids such as "0101"; deptPid is then removed so it
        // does not also act as an equality filter.
        Object pid = where.get("deptPid");
        if (!utils.isEmpty(pid)) {
            where.put(utils.pHolder("deptId", "LIKE"), pid + "%");
            where.remove("deptPid");
        }

        FlowUtil.likeCond(where, "deptName");
        utils.resetState(where, "deptState");

        Map<String, String> order = new HashMap<>();
        order.put("deptId", "ASC");

        // With no state filter left after resetState, departments whose deptState is "0" are
        // excluded; a non-empty deptState keeps its own filter.
        if (utils.isEmpty(where.get("deptState"))) {
            where.put(utils.pHolder("deptState", "!="), "0");
        }

        String[] args = {null, FlowUtil.DEPT_TABLE, "getSoarDeptList", "0"};

        return aolai.findAll(where, order, args);

    }

    /**
     * 部门人数量
     */
    private List<Map<String, String>> deptGroupCount(List<Map<String, String>> items, Object deptComp) {

        // With no departments there is nothing to attach counts to, so the grouped query is
        // skipped.
        if (items.size() > 0) {

            Map<String, Object> cond = new HashMap<>();
            cond.put("empComp", deptComp);
            cond.put("empState", "1");
            String[] keys = {"empDept"};
            // A single grouped count of active employees (empState "1") of the company, keyed by
            // empDept; list2Map turns the rows into an empDept to CNT lookup.
            List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
            Map<String, String> deptCounts = utils.list2Map(list, "empDept", "CNT");

            // Counts match exact department ids, so a parent does not include its children's
            // staff; a row {empDept "0102", CNT "3"} gives department 0102 a deptCount of "3", and
            // departments absent from the counts get "0".
            for (Map<String, String> item : items) {
                String cnt = deptCounts.get(item.get("deptId"));
                item.put("deptCount", cnt == null ? "0" : cnt); // 人数量
            }
        }

        return items;

    }

    /**
     * 添加部门
     */
    public Map<String, String> addDept(HttpServletRequest req) {

        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);

        params.put("deptComp", user.get("userComp"));
        params.put("deptOpUid", user.get("userId"));

        String[] keys = {"deptId", "deptComp", "deptPid", "deptName"};

        // Throws duplicateName when a row matches the condition sameIf builds from the id,
        // company, parent and name.
        if (aolai.exists(FlowUtil.DEPT_TABLE, utils.sameIf(params, keys))) {
            throw new FailedException("duplicateName");
        }

        // The table followed by the company, id, parent, leaf, level and operator columns, passed
        // to addTreeNode together with DEPT_TIER_W.
        String[] parser = {FlowUtil.DEPT_TABLE, "deptComp", "deptId", "deptPid", "deptLeaf", "deptLevel", "deptOpUid"};
        // New departments start active ("1"), so getDeptList's default filter (deptState not "0")
        // lists them.
        params.put("deptState", "1");

        return aolai.addTreeNode(params, parser, FlowUtil.DEPT_TIER_W);

    }

    /**
     * 修改部门属性
     */
    public Map<String, String> setDept(HttpServletRequest req) {

        Map<String, Object> data = utils.jsonParams(req);

        // resetState runs only when a state is sent, so an update without deptState leaves the
        // stored state alone.
        if (data.containsKey("deptState")) {
            utils.resetState(data, "deptState");
        }

        Map<String, String> user = utils.userSelf(req);
        data.put("deptComp", user.get("userComp"));
        data.put("deptOpUid", user.get("userId"));

        // The duplicate-name check runs only when the name is being changed.
        if (data.containsKey("deptName")) {
            String[] keys = {"deptId", "deptComp", "deptPid", "deptName"};
            if (aolai.exists(FlowUtil.DEPT_TABLE, utils.sameIf(data, keys))) {
                throw new FailedException("duplicateName");
            }
        }

        // sameId derives the update condition from the same data map that supplies the new column
        // values.
        Map<String, Object> where = utils.sameId(data, "dept");
        return aolai.update(FlowUtil.DEPT_TABLE, data, where);

    }

    /**
     * 删除部门
     */
    public Map<String, String> delDept(HttpServletRequest req) {
        // where={deptId,deptComp}

        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "deptComp");

        // Three guards, each throwing cantRemove: membership rows in FF_ORGN, employees whose
        // empDept is this id, and child departments whose deptPid is this id.
        Map<String, Object> cond = new HashMap<>();
        cond.put("orgnComp", where.get("deptComp"));
        cond.put("orgnDept", where.get("deptId"));

        if (aolai.exists(null, "FF_ORGN", cond)) {
            throw new FailedException("cantRemove");
        }

        // empCond has no empState, so employees in any state, departed ones included, block the
        // delete.
        Map<String, Object> empCond = new HashMap<>();
        empCond.put("empComp", where.get("deptComp"));
        empCond.put("empDept", where.get("deptId"));

        if (aolai.exists(null, "FF_EMPLOYEE", empCond)) {
            throw new FailedException("cantRemove");
        }

        Map<String, Object> childCond = new HashMap<>();
        childCond.put("deptComp", where.get("deptComp"));
        childCond.put("deptPid", where.get("deptId"));

        if (aolai.exists(null, FlowUtil.DEPT_TABLE, childCond)) {
            throw new FailedException("cantRemove");
        }

        // Reached only when none of the three guards found a row.
        return aolai.delete(null, FlowUtil.DEPT_TABLE, where);

    }

    /**
     * 获取部门成员
     */
    public Map<String, Object> getEmpList(HttpServletRequest req) {

        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "empComp");
        // Unlike getEmpOfDept, FF_EMPLOYEE is the base table here, with FF_ORGN and the department
        // table linked to it.
        Map<String, Map<String, String>> tables = getEmpCond(where);

        return getEmpList(tables, where);

    }

    private Map<String, Object> getEmpList(Map<String, Map<String, String>> tables, Map<String, Object> where) {

        Map<String, String> order = new HashMap<>();
        order.put("empName", "ASC");

        // Paged query capped at ConfUtil.LIMIT_ROWS rows; the result map carries the rows under
        // "items".
        Map<String, Object> result = aolai.queryList(null, tables, "getEmpList", where, order, null,
            ConfUtil.LIMIT_ROWS);

        // The page's rows are replaced by their role-named form before the whole result is wrapped
        // as a success.
        List<Map<String, String>> list = utils.obj2List(result.get("items"));
        result.put("items", setRolesName(list));

        return utils.success(result);

    }

    /**
     * 部门成员查询条件
     */
    Map<String, Map<String, String>> getEmpCond(Map<String, Object> where) {

        FlowUtil.likeCond(where, "empName");
        utils.resetState(where, "empState");

        // FF_EMPLOYEE is the base table (null condition); each linked table's map pairs one of its
        // columns with either another table's column name, such as orgnEmpId with empId, or a
        // literal, such as the company value.
        Map<String, Map<String, String>> tables = new HashMap<>();
        tables.put("FF_EMPLOYEE", null);

        Map<String, String> cond1 = new HashMap<>();
        // empComp must be a String or absent; any other type fails this cast.
        String empComp = (String) where.get("empComp");
        cond1.put("orgnComp", empComp);
        cond1.put("orgnEmpId", "empId");
        cond1.put("orgnDept", "empDept");
        tables.put("FF_ORGN", cond1);

        Map<String, String> cond2 = new HashMap<>();
        cond2.put("deptComp", empComp);
        cond2.put("deptId", "empDept");
        tables.put(FlowUtil.DEPT_TABLE, cond2);

        return tables;

    }

    /**
     * 员工及所在机构查询条件
     */
    Map<String, Map<String, String>> getOrgnEmpCond(Map<String, Object> where) {

        // FF_ORGN is the base table here; FF_EMPLOYEE and the department table are linked to it
        // through orgnEmpId and orgnDept.
        Map<String, Map<String, String>> tables = new HashMap<>();
        tables.put("FF_ORGN", null);

        Map<String, String> cond1 = new HashMap<>();
        boolean isDepart;

        if (where.containsKey("empSecty")) {

            // The id is passed through sqlVal and used twice, once for each {} placeholder of the
            // compound key, so a member matches when either empUid or empSecty equals it; empSecty
            // is then removed so it does not also act as a plain equality filter.
            String uid = utils.sqlVal(where.get("empSecty"));
            String[] values = {uid, uid};

            String key1 = utils.pHolder("empUid", "=");
            String key2 = utils.pHolder("empSecty", "=");
            where.put("(" + key1 + "{} or " + key2 + "{})", values);

            where.remove("empSecty");

        } else if (where.containsKey("empId")) {
            where.put("orgnEmpId", where.get("empId"));
        }

        // Only an explicit empState "0" selects departed members; any other value, or none,
        // selects active ones ("1"), and the same state goes into both the link condition and the
        // filter.
        isDepart = "0".equals(where.get("empState"));
        String orgnComp = (String) where.get("orgnComp");
        cond1.put("empComp", orgnComp);
        cond1.put("empId", "orgnEmpId");
        cond1.put("empState", isDepart ? "0" : "1");
        tables.put("FF_EMPLOYEE", cond1);

        Map<String, String> cond2 = new HashMap<>();
        cond2.put("deptComp", orgnComp);
        cond2.put("deptId", "orgnDept");
        tables.put(FlowUtil.DEPT_TABLE, cond2);

        FlowUtil.likeCond(where, "empName");
        where.put("empState", isDepart ? "0" : "1");

        // include switches orgnDept from an exact match to a prefix match, so members of
        // sub-departments are returned too: orgnDept "01" becomes orgnDept LIKE "01%".
        if (where.containsKey("include")) {
            String key = utils.pHolder("orgnDept", "like");
            where.put(key, where.get("orgnDept") + "%");
            where.remove("orgnDept");
        }

        // Filters on one role: jsonExt builds a key for that role number inside the orgnRoles
        // JSON, and the key is matched against "1".
        if (where.containsKey("orgnRole")) {
            where.put(utils.jsonExt("orgnRoles", where.get("orgnRole")), "1");
            where.remove("orgnRole");
        }

        return tables;

    }

    List<Map<String, String>> setRolesName(List<Map<String, String>> empList) {

        // With an empty list no company can be read from a first row, so the list is returned
        // unchanged.
        if (empList.size() == 0) {
            return empList;
        }

        // Role names are loaded once, for the company of the first row; every caller filters on a
        // single company, so all rows share it.
        Object empComp = empList.get(0).get("empComp");
        Map<String, String> roleNames = getRolesName(empComp);

        for (Map<String, String> emp : empList) {

            String roles = emp.get("orgnRoles");

            // Members without an orgnRoles value keep their row unchanged.
            if (roles == null) {
                continue;
            }

            // Each key of the stored JSON is a role number whose value is replaced by its name:
            // {"a1b2c3d4":"1"} becomes {"a1b2c3d4":"Manager"}, and a number with no FF_ROLE row in
            // the lookup maps to null.
            Map<String, String> map = utils.json2Map(roles);
            for (String key : map.keySet()) {
                map.put(key, roleNames.get(key));
            }

            emp.put("orgnRoles", utils.obj2Str(map));
        }

        return empList;

    }

    /**
     * 角色编号与名称对照
     */
    private Map<String, String> getRolesName(Object roleComp) {
        // Lookup from roleNo to roleName for one company, read from FF_ROLE.
        Map<String, Object> cond = new HashMap<>();
        cond.put("roleComp", roleComp);
        String[] args = {null, "FF_ROLE", "getSoarRoleList", "0"};
        List<Map<String, String>> list = aolai.findAll(cond, null, args);
        return utils.list2Map(list, "roleNo", "roleName");
    }

    /**
     * 查询成员详细信息（包括所属机构）
     */
    public Map<String, Object> getEmpInfo(HttpServletRequest req) {

        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "empComp");

        List<Map<String, String>> empList = getEmployee(where);
        // No matching member throws a FailedException without a message key.
        if (empList.size() == 0) {
            throw new FailedException();
        }

        return utils.success(empList.get(0));

    }

    List<Map<String, String>> getEmployee(Map<String, Object> where) {

        Map<String, Map<String, String>> tables = getEmpCond(where);
        // Same links as getEmpList, but with no ordering and no row limit.
        return aolai.findAll(null, tables, "getEmpList", where, null);

    }

    /**
     * [事务] 增加成员，属性：职员能力[] 关联关系：部门职员
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> addEmployee(HttpServletRequest req) {

        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);

        data.put("empComp", user.get("userComp"));
        data.put("empOpUid", user.get("userId"));
        // getDefaultRank gives the company's rank marked as default, or "" when none exists.
        data.put("empRank", getDefaultRank(data.get("empComp")));  // 默认等级

        // Without an explicit login id, the mobile number is used as empUid.
        if (!data.containsKey("empUid")) {
            data.put("empUid", data.get("empMobi"));
        }

        // 判断是否已经存在 empUid,empIdcard [仅空间内]
        sameEmpIf(data, "empUid");
        // Both duplicate checks only read, so a failure here leaves nothing written.
        sameEmpIf(data, "empIdcard");

        String mobi = (String) data.get("empMobi");

        // An invalid mobile returns a "mobileRules" result rather than throwing; nothing has been
        // written by this point.
        if (!utils.isMobile(mobi)) {
            return utils.result("mobileRules"); // 手机号码规则
        }

        // Long.valueOf needs the all-digit string that isMobile accepted; empId is the base62 form
        // of that number.
        data.put("empId", Digest.enBase62(Long.valueOf(mobi)));

        return addEmployee(data);

    }

    /**
     * 判断是否已经存在
     */
    private void sameEmpIf(Map<String, Object> data, String field) {

        // A field absent from the data is not checked at all.
        if (data.containsKey(field)) {

            String[] keys = {"empId", field, "empComp"};
            // dataDuplicate is thrown when FF_EMPLOYEE has a row matching the condition sameIf
            // builds from empId, the field and empComp.
            Map<String, Object> cond = utils.sameIf(data, keys);

            if (aolai.exists(null, "FF_EMPLOYEE", cond)) {
                LOG.debug("sameEmpIf..." + cond);
                throw new FailedException("dataDuplicate");
            }

        }

    }

    private Map<String, String> addEmployee(Map<String, Object> data) {

        // The membership row is built from the employee's own company, department and operator.
        Map<String, Object> orgn = new HashMap<>();
        orgn.put("orgnComp", data.get("empComp"));
        orgn.put("orgnDept", data.get("empDept"));
        orgn.put("orgnOpUid", data.get("empOpUid"));

        // Role numbers go into FF_ORGN as a JSON string; FF_EMPLOYEE receives the data map with
        // empRoles still in it.
        if (data.containsKey("empRoles")) { // 角色id集合（不同于empRoles存储对应的roleName）
            orgn.put("orgnRoles", utils.obj2Str(data.get("empRoles")));
        }

        orgn.put("orgnEmpId", data.get("empId"));

        try {

            // FF_ORGN is inserted first, and the || short-circuit skips the employee insert when
            // that insert fails; throwing makes the transaction of the calling public method roll
            // back whatever was written.
            if (!utils.isSuccess(aolai.addRecord(null, "FF_ORGN", orgn))
                || !utils.isSuccess(aolai.addRecord(null, "FF_EMPLOYEE", data))) {
                throw new FailedException();
            }

            return utils.success();

        } catch (FailedException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * 设置成员属性
     */
    public Map<String, String> setEmployee(HttpServletRequest req) {

        Map<String, Object> data = utils.jsonParams(req);

        // Employment state cannot change here; delEmployee is the path that sets it.
        if (data.containsKey("empState")) {
            data.remove("empState"); // 变更成员在职状态-- NO!
        }

        Map<String, String> user = utils.userSelf(req);
        data.put("empComp", user.get("userComp"));
        data.put("empOpUid", user.get("userId"));

        // 判断是否已经存在 empUid,empIdcard [仅空间内]
        sameEmpIf(data, "empUid");

        // Unlike addEmployee, an empty empIdcard skips its duplicate check.
        if (!utils.isEmpty(data.get("empIdcard"))) {
            sameEmpIf(data, "empIdcard");
        }

        // Role changes update the FF_ORGN row matched by company, employee and the given empDept;
        // the result of that update is not checked.
        if (data.containsKey("empRoles")) {   // 角色号（不同于empRoles存储对应的roleName）修改orgn表的orgnRoles
            // group修改orgn表情，orgnEmpId、orgnComp、orgnDept
            Map<String, Object> where = new HashMap<>();
            where.put("orgnComp", data.get("empComp"));
            where.put("orgnEmpId", data.get("empId"));
            where.put("orgnDept", data.get("empDept"));

            Map<String, Object> fields = new HashMap<>();
            fields.put("orgnRoles", utils.obj2Str(data.get("empRoles")));
            aolai.update("FF_ORGN", fields, where);
        }

        // The employee update uses a condition built by sameId from the same data map.
        return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp"));

    }

    /**
     * 删除成员 置为离岗状态
     */
    public Map<String, String> delEmployee(HttpServletRequest req) {

        Map<String, Object> data = utils.jsonParams(req);

        Map<String, String> user = utils.userSelf(req);
        data.put("empComp", user.get("userComp"));
        data.put("empOpUid", user.get("userId"));

        // The state defaults to "0" (departed), but a state sent in the request is kept.
        if (!data.containsKey("empState")) {
            data.put("empState", "0"); // 变更成员在职状态[离岗]
        }

        // The condition has no department, so every membership of the employee in the company is
        // removed.
        Map<String, Object> cond = new HashMap<>();
        cond.put("orgnComp", data.get("empComp"));
        cond.put("orgnEmpId", data.get("empId"));
        delOrgn(cond);    // 解除成员与部门关联关系

        return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp")); // 变更成员状态为离岗

    }

    /**
     * 获取角色列表
     */
    public Map<String, Object> getRoleList(HttpServletRequest req) {

        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "roleComp");

        FlowUtil.likeCond(where, "roleName");

        String[] args = {null, "FF_ROLE", "getSoarRoleList", "0"};
        List<Map<String, String>> list = aolai.findAll(where, null, args);

        // Member counts are keyed on the company filter that setUserComp placed in where.
        list = roleGroupCount(list, where.get("roleComp"));
        return utils.success(list);

    }

    /**
     * 角色人数量
     */
    private List<Map<String, String>> roleGroupCount(List<Map<String, String>> list, Object orgnComp) {

        // One count query per role: the role's jsonExt key is added, counted and removed, so the
        // next role starts from the company filter alone.
        if (list.size() > 0) {

            Map<String, Object> cond = new HashMap<>();
            cond.put("orgnComp", orgnComp);

            for (Map<String, String> role : list) {

                String roleKey = utils.jsonExt("orgnRoles", role.get("roleNo"));
                cond.put(roleKey, "1");
                int cnt = aolai.count("FF_ORGN", cond);
                cond.remove(roleKey);

                // Roles with no members get no roleCount key, whereas deptGroupCount always writes
                // "0".
                if (cnt > 0) {
                    role.put("roleCount", String.valueOf(cnt));
                }

            }
        }

        return list;
    }

    /**
     * 添加角色
     */
    public Map<String, String> addRole(HttpServletRequest req) {

        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("roleComp", user.get("userComp"));

        String[] keys = {"roleNo", "roleComp", "roleName"};

        // Throws duplicateName when a role matches the condition sameIf builds from the number,
        // company and name.
        if (aolai.exists("FF_ROLE", utils.sameIf(data, keys))) {
            throw new FailedException("duplicateName");
        }


        data.put("roleOpUid", user.get("userId"));

        return addRole(data);

    }

    private Map<String, String> addRole(Map<String, Object> data) {
        // Up to TRY_TIMES attempts, each with a fresh uuid8 number that overwrites any roleNo sent
        // in the request; a DuplicateKeyException draws a new number, and once all attempts are
        // used a RuntimeException is thrown.
        int times = FlowUtil.TRY_TIMES;
        while (times-- > 0) {
            data.put("roleNo", Digest.uuid8());
            try {
                return aolai.addRecord("FF_ROLE", data);
            } catch (DuplicateKeyException e) {
                // 编号冲突时换号重试
            }
        }

        throw new RuntimeException();
    }

    /**
     * 修改角色
     */
    public Map<String, String> setRole(HttpServletRequest req) {

        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("roleComp", user.get("userComp"));

        // The duplicate check runs only when the name is being changed; the row to update is
        // chosen by sameNo from the role number.
        if (data.containsKey("roleName")) {
            String[] keys = {"roleNo", "roleComp", "roleName"};
            if (aolai.exists("FF_ROLE", utils.sameIf(data, keys))) {
                throw new FailedException("duplicateName");
            }
        }

        data.put("roleOpUid", user.get("userId"));

        return aolai.update("FF_ROLE", data, utils.sameNo(data, "role"));

    }

    /**
     * 删除角色
     */
    public Map<String, String> delRole(HttpServletRequest req) {

        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        where.put("roleComp", user.get("userComp"));

        // The delete is refused while any membership row in the company has this role's orgnRoles
        // key set to "1".
        Map<String, Object> cond = new HashMap<>();
        cond.put("orgnComp", where.get("roleComp"));
        cond.put(utils.jsonExt("orgnRoles", where.get("roleNo")), "1");

        if (aolai.exists("FF_ORGN", cond)) { // [存在]
            throw new FailedException("cantRemove");
        }

        return aolai.delete("FF_ROLE", where);
    }

    /**
     * Finds the company's rank with rankMark "1"; a findOne result holding a "status" key counts
     * as not found and yields "".
     */
    private String getDefaultRank(Object compId) {
        Map<String, Object> where = new HashMap<>();
        where.put("rankComp", compId);
        where.put("rankMark", "1");
        Map<String, String> result = aolai.findOne("FF_RANK", where);
        return result.containsKey("status") ? "" : result.get("rankId");
    }

    /**
     * 获取等级列表
     */
    public Map<String, Object> getRankList(HttpServletRequest req) {

        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "rankComp");

        // Lists the ranks with their active-member counts; the company filter is also the key for
        // those counts.
        FlowUtil.likeCond(where, "rankName");
        return utils.success(rankGroupCount(where));

    }

    /**
     * 员工等级量
     */
    private List<Map<String, String>> rankGroupCount(Map<String, Object> where) {

        String[] args = {null, "FF_RANK", "getRankList", "0"};
        // One grouped count of active employees by empRank; ranks with no active employees get no
        // rankCount key.
        List<Map<String, String>> items = aolai.findAll(where, null, args);

        if (items.size() > 0) {

            Map<String, Object> cond = new HashMap<>();
            cond.put("empComp", where.get("rankComp"));
            cond.put("empState", "1");
            String[] keys = {"empRank"};
            List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
            Map<String, String> rankCounts = utils.list2Map(list, "empRank", "CNT");

            for (Map<String, String> item : items) {
                String cnt = rankCounts.get(item.get("rankId"));
                if (cnt != null) {
                    item.put("rankCount", cnt); // 等级数量
                }
            }
        }

        return items;
    }

    /**
     * [事务] 添加等级
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> addRank(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("rankComp", user.get("userComp"));

        String[] keys = {"rankId", "rankComp", "rankName"};

        if (aolai.exists("FF_RANK", utils.sameIf(data, keys))) {
            throw new FailedException("duplicateName");
        }

        // Clearing the old default and inserting the new rank share one transaction, so both are
        // rolled back together on failure.
        data.put("rankOpUid", user.get("userId"));

        // 清除默认标记
        clearDefaultRank(data);

        return addRank(data);

    }

    /**
     * 清除默认标记
     */
    private void clearDefaultRank(Map<String, Object> data) {
        // Only a rank marked "1" (default) clears the mark on every rank of the company that has
        // it, so at most one default remains afterwards.
        if ("1".equals(data.get("rankMark"))) {
            Map<String, Object> cond = new HashMap<>();
            cond.put("rankComp", data.get("rankComp"));
            cond.put("rankMark", data.get("rankMark"));
            Map<String, Object> fields = new HashMap<>();
            fields.put("rankMark", "0");
            aolai.update("FF_RANK", fields, cond);
        }

    }

    private Map<String, String> addRank(Map<String, Object> data) {

        Map<String, Object> cond = new HashMap<>();
        cond.put("rankComp", data.get("rankComp"));

        int times = FlowUtil.TRY_TIMES;
        while (times-- > 0) {

            // The next code for the company is formatted as two digits: 3 becomes "03", while 100
            // keeps all its digits; a DuplicateKeyException fetches a fresh code and retries, up
            // to TRY_TIMES attempts.
            int id = aolai.getMaxCode(null, "FF_RANK", "rankId", cond);
            data.put("rankId", String.format("%02d", id));

            try {
                return aolai.addRecord("FF_RANK", data);
            } catch (DuplicateKeyException e) {
                // 编号冲突时重新取号重试
            }
        }

        throw new RuntimeException();
    }

    /**
     * [事务] 修改等级属性
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> setRank(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("rankComp", user.get("userComp"));
        // The duplicate-name check runs only on a rename; clearing the old default runs before the
        // update, which then sets this rank's own mark.
        if (data.containsKey("rankName")) {
            String[] keys = {"rankId", "rankComp", "rankName"};
            if (aolai.exists("FF_RANK", utils.sameIf(data, keys))) {
                throw new FailedException("duplicateName");
            }
        }
        data.put("rankOpUid", user.get("userId"));
        // 清除默认标记
        clearDefaultRank(data);

        return aolai.update("FF_RANK", data, utils.sameId(data, "rank"));

    }

    /**
     * 删除等级
     */
    public Map<String, String> delRank(HttpServletRequest req) {

        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "rankComp");

        // Employees in any state holding this rank block the delete, since the condition has no
        // empState.
        Map<String, Object> cond = new HashMap<>();
        cond.put("empComp", where.get("rankComp"));
        cond.put("empRank", where.get("rankId"));
        if (aolai.exists("FF_EMPLOYEE", cond)) { // [存在]
            throw new FailedException("cantRemove");
        }

        return aolai.delete("FF_RANK", where);

    }

}
