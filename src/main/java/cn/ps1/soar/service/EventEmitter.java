/*
 * Runs a request's workflow task through its life: saving a draft, starting a task, approving or
 * rejecting the current node, cancelling, and listing business flows and modes. The start and
 * approve paths build a parameter map from the request and resolve the sponsor employee through
 * orgnSvc. They then build a FlowEngine from the form data and the flow's nodes, ask it for the
 * next work nodes, record those through taskSvc and notify approvers through flowSvc. When the
 * engine reports candidate nodes and the request names no approvers, the candidate lists are
 * returned and nothing is written, so the client picks and resubmits. pickCandidates and
 * getActionIdx read flowEngine, so they rely on initFlowEngine having run earlier in the same
 * request.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.dao.FlowDao;
import cn.ps1.soar.engine.FlowEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

// one instance a request: its flowEngine holds that request's form and flow
@Service
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EventEmitter {
    private static Logger LOG = LoggerFactory.getLogger(EventEmitter.class);

    @Autowired
    private UtilsService utils;
    @Autowired
    private BizService bizSvc;
    @Autowired
    private FlowService flowSvc;
    @Autowired
    private OrgnService orgnSvc;
    @Autowired
    private TaskService taskSvc;
    @Autowired
    private FlowDao flowDao;

    /**
     * Null until initFlowEngine runs; every method that reads it depends on that call coming first
     * in the request.
     */
    private FlowEngine flowEngine;

    /**
     * Key under which the sponsor record is put into the form data; pickCandidates reads the
     * sponsor's deptId back from it.
     */
    private static final String EMP_INFO = "empInfo";
    /**
     * Used both as the request key carrying the chosen approvers and as the key inside each
     * candidate entry holding its employee list.
     */
    private static final String CANDIDATES = "candidates";
    private static final String EMPLOYEE = "employee";

    /**
     * Stores a draft with task state "0" without running the flow engine; checkReadyTask either
     * assigns a new id or refuses an existing task in a state that can't be re-saved.
     */
    public Map<String, Object> saveTask(HttpServletRequest req) {
        Map<String, Object> params = taskSvc.newTaskParams(req);
        Map<String, String> sponsor = getSponsorInfo(params);
        setJsonData(params, "taskFormData");
        checkReadyTask(params);
        taskSvc.addNewTask(params, sponsor, "0");
        return utils.success(params.get("taskId"));
    }

    /**
     * Any Throwable rolls back every write in the chain, including the FailedException thrown when
     * the picked approvers don't match.
     */
    @Transactional(rollbackFor = Throwable.class)
    public Object newWorkTask(HttpServletRequest req) {
        Map<String, Object> params = taskSvc.newTaskParams(req);
        Map<String, String> sponsor = getSponsorInfo(params);
        setJsonData(params, "taskMode");
        Map<String, Object> formData = setJsonData(params, "taskFormData");
        formData.put(EMP_INFO, sponsor);
        initFlowEngine(params, formData);
        return startTask(params, sponsor);
    }

    /**
     * Stores the string form back into params for persistence and returns the map form for
     * in-memory use, both built from the same original value.
     */
    private Map<String, Object> setJsonData(Map<String, Object> params, String key) {
        Object obj = params.get(key);
        params.put(key, utils.obj2Str(obj));
        return utils.obj2Map(obj);
    }

    /**
     * Generic so it accepts both request params and a stored task row. A missing taskEmpId throws;
     * optional empSecty narrows the lookup; the first matching employee in the company and
     * department is used, and no match throws "denyAccess".
     */
    private <T> Map<String, String> getSponsorInfo(Map<String, T> params) {
        Map<String, Object> where = new HashMap<String, Object>();
        if (!params.containsKey("taskEmpId")) {
            throw new FailedException();
        }
        where.put("orgnEmpId", params.get("taskEmpId"));
        if (params.containsKey("empSecty")) {
            where.put("empSecty", params.get("empSecty"));
        }
        where.put("i18n", params.get("i18n"));
        where.put("orgnComp", params.get("taskComp"));
        where.put("orgnDept", params.get("taskDept"));
        List<Map<String, String>> empList = orgnSvc.getEmpInDept(where);
        if (empList.size() == 0) {
            throw new FailedException("denyAccess");
        }
        return empList.get(0);
    }

    /**
     * formData may be null, as rejectNode passes; the node list comes from
     * FlowService.getFlowNodes and joins in this task's work rows.
     */
    private void initFlowEngine(Map<String, Object> params, Map<String, Object> formData) {
        flowEngine = new FlowEngine(formData, flowSvc.getFlowNodes(params));
        flowEngine.setUserLang(params.get("i18n"));
    }

    private Map<String, Object> startTask(Map<String, Object> params, Map<String, String> sponsor) {
        // Candidate handling comes before any write, so returning the candidate list leaves no
        // task or work rows behind.
        flowEngine.findFirstNode();
        List<Map<String, Object>> candidates = flowEngine.getCandidates();
        if (candidates.size() > 0) {
            if (!params.containsKey(CANDIDATES)) {
                return utils.success(candidates);
            }
            if (!pickedCandidate(candidates, params.get(CANDIDATES))) {
                throw new FailedException();
            }
        }
        List<Map<String, String>> workNodes = flowEngine.getWorkNodes();
        // Runs before addWorkNodes so a new task already has its taskId when its work nodes are
        // stored.
        checkReadyTask(params);
        taskSvc.addWorkNodes(params, workNodes);
        flowEngine.setWaitingNode(params);
        taskSvc.addNewTask(params, sponsor, "1");
        flowSvc.notifyAll(workNodes);
        return utils.success(params.get("taskId"));
    }

    /**
     * Returns true only when the approver list has one entry per candidate node and each entry's
     * empId appears in that node's candidate list. Only work nodes with nodeStyle "0" are checked.
     * Example: two candidate nodes and two approvers, but one empId is not among its node's
     * candidates, gives approverCount 1, so false. Each match is also written onto the node
     * through setNodeApprover.
     */
    private boolean pickedCandidate(List<Map<String, Object>> candidates, Object approvers) {
        Map<String, List<Map<String, String>>> candidatesMap = candidatesOfNode(candidates);
        List<Map<String, String>> list = utils.obj2List(approvers);
        if (candidates.size() != list.size()) {
            return false;
        }
        int approverCount = 0;
        for (Map<String, String> node : flowEngine.getWorkNodes()) {
            if (!"0".equals(node.get("nodeStyle"))) {
                continue;
            }
            String nodeNo = node.get("nodeNo");
            Map<String, String> approver = utils.findIn(list, "nodeNo", nodeNo);
            if (approver == null) {
                continue;
            }
            List<Map<String, String>> empList = candidatesMap.get(nodeNo);
            for (Map<String, String> emp : empList) {
                if (emp.get("empId").equals(approver.get("empId"))) {
                    flowEngine.setNodeApprover(node, emp);
                    ++approverCount;
                    break;
                }
            }
        }
        return candidates.size() == approverCount;
    }

    /**
     * A new task gets an id made of Digest.uuid8() followed by taskEmpId. An existing task may be
     * re-saved or restarted only in state "0", "4" (set by rejectNode) or "5"; any other state
     * throws.
     */
    private void checkReadyTask(Map<String, Object> params) {
        if (params.get("taskId") == null) {
            params.put("taskId", Digest.uuid8() + params.get("taskEmpId"));
        } else {
            String taskState = taskSvc.getTaskInfo(params).get("taskState");
            if (!"0".equals(taskState)
                && !"5".equals(taskState)
                && !"4".equals(taskState)) {
                throw new FailedException();
            }
        }
    }

    /**
     * Maps each candidate entry's normalNode nodeNo to its employee list; if two entries share a
     * nodeNo, the later one wins.
     */
    private Map<String, List<Map<String, String>>> candidatesOfNode(List<Map<String, Object>> candidates) {
        Map<String, List<Map<String, String>>> candidatesMap = new HashMap<String, List<Map<String, String>>>();
        for (Map<String, Object> candidate : candidates) {
            Map<String, String> nodeMap = utils.obj2Map(candidate.get("normalNode"));
            List<Map<String, String>> empList = utils.obj2List(candidate.get(CANDIDATES));
            candidatesMap.put(nodeMap.get("nodeNo"), empList);
        }
        return candidatesMap;
    }

    /**
     * Evaluates the node's nodeRules JSON list. A rule with "employee" adds that employee from
     * nodeComp once. Any other rule finds employees holding its nodeRole in nodeComp and filters
     * them by each nodeScope key. Under "all", an employee is kept when their deptId is a prefix
     * of the sponsor's; under "sameDept" the ids must be equal. Any key other than "all" also
     * keeps employees whose field of that name equals the scope value. Example: sponsor dept
     * "0102", employee dept "01", indexOf gives 0, so kept under "all".
     */
    public List<Map<String, String>> pickCandidates(Map<String, String> node,
                                                    Map<String, Object> formData,
                                                    List<Map<String, String>> flowNodes) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> sponsor = utils.obj2Map(formData.get(EMP_INFO));
        String deptId = sponsor.get("deptId");
        List<Map<String, Object>> rules = utils.json2List(node.get("nodeRules"));
        for (Map<String, Object> rule : rules) {
            Map<String, Object> where = new HashMap<String, Object>();
            where.put("i18n", flowEngine.getUserLang());
            if (rule.containsKey(EMPLOYEE)) {
                String empId = (String) rule.get(EMPLOYEE);
                if (utils.findIn(list, "empId", empId) == null) {
                    where.put("empComp", node.get("nodeComp"));
                    where.put("empId", rule.get(EMPLOYEE));
                    list.addAll(orgnSvc.getEmployee(where));
                }
                continue;
            }
            where.put("orgnComp", node.get("nodeComp"));
            where.put("orgnRole", rule.get("nodeRole"));
            List<Map<String, String>> empList = orgnSvc.getEmpInDept(where);
            if (empList.size() == 0) {
                continue;
            }
            Map<String, String> scope = utils.obj2Map(rule.get("nodeScope"));
            // An employee kept under several keys or rules goes through addCandidate each time,
            // which merges roles rather than adding a duplicate.
            for (String key : scope.keySet()) {
                for (Map<String, String> emp : empList) {
                    String val = emp.get("deptId");
                    if (("all".equals(key) && deptId.indexOf(val) == 0)
                            || ("sameDept".equals(key) && deptId.equals(val))
                            || (!"all".equals(key) && scope.get(key).equals(emp.get(key)))) {
                        addCandidate(list, emp, rule.get("nodeRole"));
                    }
                }
            }
        }
        LOG.debug("Candidates...{}", list);
        return orgnSvc.setRolesName(list);
    }

    /**
     * The first time an employee is seen, they are appended and orgnRoles becomes just this role.
     * A repeat parses the stored entry's orgnRoles JSON, adds the role and re-serializes it.
     * Example: picked for "r1" then "r2" gives {"r1":"1","r2":"1"}.
     */
    private void addCandidate(List<Map<String, String>> list, Map<String, String> emp, Object role) {
        Map<String, String> roles = new HashMap<String, String>();
        Map<String, String> candidate = utils.findIn(list, "empId", emp.get("empId"));
        if (candidate == null) {
            list.add(emp);
        } else {
            emp = candidate;
            roles = utils.json2Map(emp.get("orgnRoles"));
        }
        LOG.debug("pickCandidates...{}", roles);
        roles.put((String) role, "1");
        emp.put("orgnRoles", utils.obj2Str(roles));
    }

    /**
     * Builds one condition string from rules.event and rules.joint and asks flowDao for the
     * matching action index. Example: "{form.amount} > 1000" splits into "form.amount" and " >
     * 1000"; with form.amount 5000 and ">" among ConfUtil.SQL_EXPR the part becomes "5000 > 1000".
     * A second part would be added after " and " when joint is "and".
     */
    public int getActionIdx(Map<String, String> node, Map<String, Object> form) {
        StringBuilder sb = new StringBuilder();
        Map<String, Object> rules = utils.json2Map(node.get("nodeRules"));
        List<String> event = utils.obj2List(rules.get("event"));
        for (String ev : event) {
            // each "{key} expr" part becomes "value expr", joined by the rule's joint
            String[] arr = ev.split("\\{ *");
            for (String str : arr) {
                if ("".equals(str))
                    continue;
                String[] key = str.split(" *\\}");
                String val = getFormValue(form, key[0]);
                // A part is dropped when its value isn't a \w+ token, nothing follows the brace,
                // or the operator text fails isValidExpr.
                if (utils.isMatch(val, "\\w+") && key.length > 1
                    && isValidExpr(key[1])) {
                    if (sb.length() > 0) {
                        sb.append(" " + rules.get("joint") + " ");
                    }
                    sb.append(val + key[1]);
                }
            }
        }
        LOG.debug("> getActionIdx...{}", event);
        // Any exception from the DAO yields -1 instead of propagating.
        try {
            return flowDao.getActionIdx(sb.toString());
        } catch (Exception e) {
            LOG.warn("> getActionIdx...{}", event);
            return -1;
        }
    }

    /**
     * Walks a dotted path through nested maps; a non-map step turns the value null. Each null step
     * calls flowEngine.isLostWay(). String.valueOf turns a final null into the text "null".
     */
    private String getFormValue(Object obj, String keyStr) {
        // => form.amount.val
        String[] keys = keyStr.split("\\.");
        for (String key : keys) {
            LOG.debug("> getActionIdx...{}", obj);
            if (obj instanceof Map) {
                Map<String, Object> map = utils.obj2Map(obj);
                obj = map.get(key);
            } else {
                obj = null;
            }
            if (obj == null) {
                LOG.warn("> getActionIdx...{}", key);
                flowEngine.isLostWay();
            }
        }
        return String.valueOf(obj);
    }

    /**
     * Every space-separated token must be an entry of ConfUtil.SQL_EXPR (compared in lower case),
     * a number, or a word wrapped by optional quotes or percent signs. An empty expression counts
     * as valid. Example: "like '%abc%'" passes if "like" is in SQL_EXPR.
     */
    private boolean isValidExpr(String expr) {
        if (expr.length() > 0) {
            String[] arr = expr.split(" +");
            for (String str : arr) {
                if (str.length() == 0) {
                    continue;
                }
                if (!utils.findIn(ConfUtil.SQL_EXPR, str.toLowerCase())
                    && !utils.isNumeric(str)
                    && !utils.isMatch(str, "['%]*\\w+[%']*")) {
                    LOG.error("invalid expr...{}", str);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The sponsor is resolved from the stored task row, not from the acting user, and the form
     * data from the task's saved JSON.
     */
    @Transactional(rollbackFor = Throwable.class)
    public Object approveNode(HttpServletRequest req) {
        Map<String, Object> params = getWorkParams(req);
        Map<String, String> task = taskSvc.getReadyTask(params);
        // getSponsorInfo reads i18n from this map, so the request's language is copied onto the
        // task row first.
        task.put("i18n", (String) params.get("i18n"));
        Map<String, String> sponsor = getSponsorInfo(task);
        Map<String, Object> formData = utils.json2Map(task.get("taskFormData"));
        formData.put(EMP_INFO, sponsor);
        initFlowEngine(params, formData);
        return approveNode(params);
    }

    /**
     * Mirrors startTask but takes the next node from findNextNode. If taskSvc.jointlyCompleted
     * reports true for the engine's jointly node, "isRollback" is thrown after the writes, rolling
     * the whole transaction back.
     */
    private Object approveNode(Map<String, Object> params) {
        flowEngine.findNextNode(params);
        List<Map<String, Object>> candidates = flowEngine.getCandidates();
        if (candidates.size() > 0) {
            if (!params.containsKey(CANDIDATES)) {
                return utils.success(candidates);
            }
            if (!pickedCandidate(candidates, params.get(CANDIDATES))) {
                throw new FailedException();
            }
        }
        List<Map<String, String>> workNodes = flowEngine.getWorkNodes();
        taskSvc.addWorkNodes(params, workNodes);
        flowEngine.setWaitingNode(params);
        taskSvc.setTaskState(params);
        skipParallelNodes(params);
        if (taskSvc.jointlyCompleted(flowEngine.getJointlyNode())) {
            throw new FailedException("isRollback");
        }
        flowSvc.notifyAll(workNodes);
        return utils.success();
    }

    /**
     * Does nothing when the engine reports no skip nodes; otherwise the DAO gets the task's id
     * fields plus the ready code "0", the skip code "3" and the node set, over the work and node
     * tables.
     */
    private void skipParallelNodes(Map<String, Object> where) {
        Set<String> skipNodes = flowEngine.getSkipNodes();
        if (skipNodes.size() > 0) {
            LOG.debug("> skipParallelNodes...{}", skipNodes);
            Map<String, Object> cond = utils.sameId(where, "task");
            cond.put("stateReady", "0");
            cond.put("stateSkip", "3");
            cond.put("skipNodes", skipNodes);
            flowDao.skipParallelNodes(flowSvc.workNodeTables(), cond);
        }
    }

    /**
     * Company and acting user come from the session user and overwrite any same-named body values.
     */
    private Map<String, Object> getWorkParams(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("taskComp", user.get("userComp"));
        params.put("workAgent", user.get("userId"));
        return params;
    }

    @Transactional(rollbackFor = Throwable.class)
    public Object rejectNode(HttpServletRequest req) {
        Map<String, Object> params = getWorkParams(req);
        taskSvc.getReadyTask(params);
        // Built without form data; rejection walks the flow's nodes and does not read the form.
        initFlowEngine(params, null);
        return rejectNode(params);
    }

    /**
     * Only nodes with workState "0" count. The one matching workNodeNo gets an approval record
     * with state "4"; for every other one, its parent is marked for skipping. The task then moves
     * to state "4", which checkReadyTask accepts for a restart.
     */
    private Object rejectNode(Map<String, Object> params) {
        Object workNodeNo = params.get("workNodeNo");
        for (Map<String, String> node : flowEngine.getFlowNodes()) {
            if (!"0".equals(node.get("workState"))) {
                continue;
            }
            if (node.get("nodeNo").equals(workNodeNo)) {
                // Clearing workAgent keeps the record from naming the operator as their own agent.
                if (params.get("workAgent").equals(node.get("workOpUid"))) {
                    // the operator is the node's own approver, not an agent
                    params.put("workAgent", "");
                }
                flowEngine.addApproveNode(node, "4");
            } else {
                flowEngine.addSkipNode(node.get("nodeParent"));
            }
        }
        List<Map<String, String>> workNodes = flowEngine.getWorkNodes();
        taskSvc.addWorkNodes(params, workNodes);
        incrApproveIdx(params);
        params.put("taskState", "4");
        taskSvc.setTaskState(params);
        skipParallelNodes(params);
        flowSvc.notifyAll(workNodes);
        return utils.success();
    }

    /**
     * Shared by rejectNode and cancelTask; returns the DAO's count for the task's work rows in
     * that company.
     */
    int incrApproveIdx(Map<String, Object> params) {
        Map<String, Object> where = new HashMap<String, Object>();
        where.put("workComp", params.get("taskComp"));
        where.put("workTaskId", params.get("taskId"));
        return flowDao.incrApproveIdx(flowSvc.workTable(), where);
    }

    /**
     * The approval index is only incremented when taskSvc reports success; the map built by
     * utils.sameId is where incrApproveIdx reads taskComp and taskId.
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> cancelTask(HttpServletRequest req) {
        Map<String, Object> params = getWorkParams(req);
        Map<String, String> result = taskSvc.cancelTask(params);
        if (utils.isSuccess(result)) {
            incrApproveIdx(utils.sameId(params, "task"));
        }
        return result;
    }

    public Map<String, Object> getBizFlows(HttpServletRequest req) {
        Map<String, Object> params = bizSvc.getBizParams(req);
        return utils.success(getBizFlows(params));
    }

    /**
     * Adds orgnComp to the caller's map, which getBizModes then passes on as well.
     */
    private Map<String, String> getBizFlows(Map<String, Object> where) {
        where.put("orgnComp", where.get("bizComp"));
        List<Map<String, String>> empList = orgnSvc.getEmpInDept(where);
        return bizSvc.getBizFlows(utils.sameNo(where, "biz"), empList);
    }

    public Map<String, Object> getBizModes(HttpServletRequest req) {
        Map<String, Object> params = bizSvc.getBizParams(req);
        Map<String, String> bizMap = getBizFlows(params);
        return utils.success(bizSvc.getBizModes(bizMap, params));
    }
}
