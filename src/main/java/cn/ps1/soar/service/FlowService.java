/*
 * Keeps flow node definitions in FF_NODE and gives EventEmitter the node, work-table and
 * notification helpers it uses. getNodeList returns a company's nodes for a flow, falling back to
 * template nodes stored under company "0" and flow "flowNo00", relabeled as the caller's.
 * saveNodes replaces all of a flow's nodes at once and refuses when any FF_TASK row matches the
 * flow. getFlowNodes joins FF_NODE with one task's FF_TASK and FF_WORK rows, ordered by nodeNo.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FlowService {
    @Autowired
    private AolaiService aolai;
    @Autowired
    private UtilsService utils;
    @Autowired
    private ZeroService zeroSvc;

    public Map<String, Object> getNodeList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        where.put("nodeComp", user.get("userComp"));
        return utils.success(getNodeList(where));
    }

    /**
     * When the company has no nodes for the flow, the template is read and each item is given the
     * caller's company and flow number. The caller's where map keeps the template values
     * afterwards.
     */
    private List<Map<String, String>> getNodeList(Map<String, Object> where) {
        String[] args = { null, "FF_NODE", "", "0" };
        List<Map<String, String>> items = aolai.findAll(where, null, args);
        if (items.size() == 0) {
            String nodeComp = (String) where.get("nodeComp");
            String flowNo = (String) where.get("nodeFlowNo");
            where.put("nodeComp", "0");
            where.put("nodeFlowNo", "flowNo00");
            items = aolai.findAll(where, null, args);
            if (items.size() > 0) {
                for (Map<String, String> item : items) {
                    item.put("nodeComp", nodeComp);
                    item.put("nodeFlowNo", flowNo);
                }
            }
        }
        return items;
    }

    /**
     * Every node is checked before any write: the required keys come from the "saveNodeInfo"
     * setting split on commas or semicolons, and the tier must fit. Any failure returns
     * invalidParams. The flow's old nodes are then deleted and the new list inserted; an exception
     * rolls back the delete too.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, String> saveNodes(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("nodeComp", user.get("userComp"));
        Map<String, Object> where = FlowUtil.flowNo(data, "node", "task");
        // Once a task matches this flow, its nodes can't be changed.
        if (aolai.exists(null, "FF_TASK", where)) {
            return utils.failed("cantUpdate");
        }
        String[] keys = ConfUtil.getValid("saveNodeInfo").split(",|;");
        List<Map<String, Object>> nodes = utils.obj2List(data.get("nodeItems"));
        for (Map<String, Object> node : nodes) {
            if (!utils.availParams(node, keys) || !setNodeTier(node)) {
                return utils.invalidParams();
            }
            node.put("nodeComp", data.get("nodeComp"));
            node.put("nodeFlowNo", data.get("nodeFlowNo"));
            node.put("nodeOpUid", user.get("userId"));
            // Stored as a string; EventEmitter parses it back with json2List or json2Map.
            node.put("nodeRules", utils.obj2Str(node.get("nodeRules")));
            // A supplied creation time is kept; nodeUpdate is always reset to now.
            if (utils.isEmpty(node.get("nodeCreate"))) {
                node.put("nodeCreate", utils.today("yyyy-MM-dd HH:mm:ss"));
            }
            node.put("nodeUpdate", utils.today("yyyy-MM-dd HH:mm:ss"));
        }
        Map<String, Object> cond = FlowUtil.flowNo(data, "node", "node");
        aolai.delete(null, "FF_NODE", cond);
        return aolai.batchAdd(null, "FF_NODE", nodes, null, false);
    }

    /**
     * Tier is the number length divided by FlowUtil.NODE_TIER_W, and a parent number of length 0
     * or 1 counts as tier 0. With width w, a parent of 2w characters is tier 2, so the child must
     * be 3w characters long to pass.
     */
    private boolean setNodeTier(Map<String, Object> node) {
        int pTier = 0;
        /** A node must sit exactly one tier below its parent */
        String pNo = (String) node.get("nodeParent");
        if (pNo.length() > 1) {
            pTier = pNo.length() / FlowUtil.NODE_TIER_W;
        }
        String nodeNo = (String) node.get("nodeNo");
        int nodeTier = nodeNo.length() / FlowUtil.NODE_TIER_W;
        if (nodeTier != pTier + 1) {
            return false;
        }
        node.put("nodeTier", nodeTier);
        return true;
    }

    /**
     * Only nodes with nodeStyle "0" and workState "0" are notified; the company is taken from the
     * first node of the list as given.
     */
    boolean notifyAll(List<Map<String, String>> nodes) {
        List<Map<String, String>> empList = new ArrayList<Map<String, String>>();
        for (Map<String, String> node : nodes) {
            if ("0".equals(node.get("nodeStyle"))
                && "0".equals(node.get("workState"))) {
                empList.add(node);
            }
        }
        return zeroSvc.notifyAll(nodes.get(0).get("nodeComp"), empList);
    }

    String workNodeTables() {
        return "FF_WORK JOIN FF_NODE";
    }

    String workTable() {
        return "FF_WORK";
    }

    /**
     * Filters nodes by the task's flow and taskId, joins the task and work tables, and sorts by
     * nodeNo ascending.
     */
    List<Map<String, String>> getFlowNodes(Map<String, Object> params) {
        Map<String, Object> where = nodesCond(params);
        Map<String, Map<String, String>> tables = nodesCond((String) params.get("taskId"));
        Map<String, String> order = new HashMap<String, String>();
        order.put("nodeNo", "ASC");// ASC ascending , DESC descending.
        return aolai.findAll(null, tables, "getFlowNodes", where, order);
    }

    private Map<String, Object> nodesCond(Map<String, Object> params) {
        Map<String, Object> where = FlowUtil.flowNo(params, "task", "node");
        where.put("taskId", params.get("taskId"));
        return where;
    }

    /**
     * FF_TASK is matched on company and flow number, and FF_WORK on company, node number and
     * workIdx "0", both for this taskId. A null taskId becomes an empty string, as for a task not
     * yet saved.
     */
    private Map<String, Map<String, String>> nodesCond(String taskId) {
        Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();
        tables.put("FF_NODE", null);
        taskId = (taskId == null) ? "" : taskId;
        Map<String, String> cond = new HashMap<String, String>();
        cond.put("taskComp", "nodeComp");
        cond.put("taskFlowNo", "nodeFlowNo");
        cond.put("taskId", taskId);
        tables.put("FF_TASK", cond);
        cond = new HashMap<String, String>();
        cond.put("workComp", "nodeComp");
        cond.put("workNodeNo", "nodeNo");
        cond.put("workTaskId", taskId);
        cond.put("workIdx", "0");
        tables.put("FF_WORK", cond);
        return tables;
    }
}
