/*
 * Builds and runs the queries behind workflow tasks: a task row in FF_TASK, its per-node work rows
 * in FF_WORK, and joins of both with FF_NODE for listings. Package-private helpers work on
 * parameter maps; addWorkNodes copies taskId from params into nodes built from definitions, so
 * params must already carry the task id when it runs. Public methods read the JSON body and the
 * logged-in user from the request and add that user's company and id as filters. Listing filters
 * are collected in one shared where map, which workCond and taskCond then read back to build the
 * join conditions.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService {

	private static Logger LOG = LoggerFactory.getLogger(TaskService.class);
	@Autowired
	private AolaiService aolai;
	@Autowired
	private UtilsService utils;

	/**
	 * Sets the caller's company as taskComp and user id as empSecty on the JSON body. Without a
	 * taskId, taskMode must be a map holding every key named in the taskMode config entry (split
	 * on commas or semicolons); its modeName becomes taskTitle and taskMode is replaced by its
	 * string form. With a taskId, taskMode is removed, so an existing task's mode is not passed
	 * on.
	 */
	Map<String, Object> newTaskParams(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);

		params.put("taskComp", user.get("userComp"));
		params.put("empSecty", user.get("userId"));

		Object obj = params.get("taskMode");
		if (!params.containsKey("taskId")) {
			Map<String, String> mode = utils.obj2Map(obj);
			String[] keys = ConfUtil.getValid("taskMode").split(",|;");
			if (!utils.availParams(mode, keys))
				throw new FailedException();
			params.put("taskTitle", mode.get("modeName"));
			params.put("taskMode", utils.obj2Str(obj)); // add 'taskMode'
		} else
			params.remove("taskMode");

		return params;
	}

	Map<String, String> addWorkNodes(Map<String, Object> params,
			List<Map<String, String>> workNodes) {

		// An empty node list fails with the isLostWay code before anything is written.
		if (workNodes.size() == 0)
			throw new FailedException("isLostWay");

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		String[] workKeys = { "workComment", "workESign", "workEmpId",
				"workEmpName", "workAgent", "workOpUid" };
		// workNodeNo in params marks the node being acted on; only that node takes the submitted
		// work fields from params.
		Object workNodeNo = params.get("workNodeNo");
		String nodeNo;
		for (Map<String, String> node : workNodes) {
			Map<String, Object> theNode = utils.map2Obj(node);
			theNode.remove("workUpdate");
			// Entries without workNodeNo come from node definitions, so task id, node number,
			// company and index 0 are filled from the node's own fields; nodeNo must be non-null
			// for every entry, since equals is called on it below.
			if (node.get("workNodeNo") == null) { // is define node
				theNode.put("workTaskId", params.get("taskId"));
				theNode.put("workNodeNo", node.get("nodeNo"));
				theNode.put("workComp", node.get("nodeComp"));
				theNode.put("workIdx", "0");
			}
			nodeNo = node.get("nodeNo");
			// For each of the six work fields, the current node takes a value present in params;
			// otherwise a missing value becomes an empty string, so each inserted row has every
			// key.
			for (String key : workKeys) {
				if (nodeNo.equals(workNodeNo) && params.containsKey(key)) { // is current
					theNode.put(key, params.get(key));
				} else if (node.get(key) == null) {
					theNode.put(key, "");
				}
			}
			data.add(theNode);
		}

		LOG.debug("> addWorkNodes...{}", data);
		// A failed batch insert throws an unchecked exception instead of returning the failure
		// map.
		if (utils.isFailed(aolai.batchAdd(null, "FF_WORK", data, null, true)))
			throw new RuntimeException();

		return utils.success();
	}

	/**
	 * Copies the sponsor's name and uid into the task and sets the given state. taskSecty is set
	 * only when the sponsor's empSecty equals the caller id stored in empSecty, e.g. caller 'u1'
	 * and sponsor empSecty 'u1' gives taskSecty 'u1'; empSecty must be present in params.
	 */
	Map<String, String> addNewTask(Map<String, Object> params,
			Map<String, String> sponsor, String taskState) {
		params.put("taskEmpName", sponsor.get("empName"));
		params.put("taskOpUid", sponsor.get("empUid"));
		params.put("taskState", taskState);

		if (params.get("empSecty").equals(sponsor.get("empSecty")))
			params.put("taskSecty", params.get("empSecty"));

		LOG.debug("> addNewTask...{}", params);
		return aolai.addRecord(null, "FF_TASK", params, true);
	}

	/**
	 * Narrows the map to the task identity through utils.sameId with the task prefix and fetches
	 * one FF_TASK row using the getTaskInfo argument.
	 */
	Map<String, String> getTaskInfo(Map<String, Object> where) {
		Map<String, Object> cond = utils.sameId(where, "task");
		return aolai.findOne(null, "FF_TASK", cond, "getTaskInfo");
	}

	/**
	 * Finds the open work row (workState 0) on the given node of a task where the uid from
	 * workAgent is either workOpUid or workAgent; the key joined from the bracketed pieces pairs
	 * with two copies of that uid, one per {} slot. No match is reported as denyAccess. The first
	 * row's workEmpId and taskFlowNo are copied back into params for the caller's next steps.
	 */
	Map<String, String> getReadyTask(Map<String, Object> params) {
		Map<String, Object> where = utils.sameId(params, "task");
		where.put("workNodeNo", params.get("workNodeNo"));
		where.put("workState", "0");
		String uid = utils.sqlVal(params.get("workAgent"));
		String[] values = { uid, uid };
		String[] keys = { "({", "workOpUid", "}={} or {", "workAgent", "}={})" };
		where.put(utils.arr2Str(keys), values);

		Map<String, Map<String, String>> tables = workCond(where);
		List<Map<String, String>> list = aolai.findAll(null, tables,
				"getTaskList", where, null);
		if (list.size() == 0)
			throw new FailedException("denyAccess");

		Map<String, String> task = list.get(0);
		params.put("workEmpId", task.get("workEmpId"));
		params.put("taskFlowNo", task.get("taskFlowNo"));

		return task;
	}

	/**
	 * data is both the update values and the source of the task identity; the taskState < 2 guard
	 * leaves rows already at state 2 or above untouched.
	 */
	Map<String, String> setTaskState(Map<String, Object> data) {
		Map<String, Object> where = utils.sameId(data, "task");
		String key = utils.pHolder("taskState", "<");
		where.put(key, "2");
		return aolai.update(null, "FF_TASK", data, where);
	}

	/**
	 * Tells whether no work row under a joint node prefix, other than the prefix node itself, is
	 * still outside state 2. For prefix 'N1' it looks for rows with workNodeNo LIKE 'N1%', not
	 * equal to 'N1' and workState not 2; finding none returns true. A null prefix returns false.
	 */
	boolean jointlyCompleted(String jointlyNode) {
		if (jointlyNode == null)
			return false;
		
		Map<String, Object> where = new HashMap<String, Object>();
		String key = utils.pHolder("workState", "<>");
		where.put(key, "2");
		key = utils.pHolder("workNodeNo", "LIKE");
		where.put(key, jointlyNode + "%");
		key = utils.pHolder("workNodeNo", "<>");
		where.put(key, jointlyNode);

		return !aolai.exists(null, "FF_WORK", where);
	}

	/**
	 * Cancels only a task currently in state 1 for the given identity; otherwise invalidParams is
	 * returned and nothing changes. After the task moves to 5, the task's open work rows (state 0)
	 * are set to 5 as well.
	 */
	Map<String, String> cancelTask(Map<String, Object> params) {
		Map<String, Object> where = utils.sameId(params, "task");
		where.put("taskState", "1");
		if (aolai.exists(null, "FF_TASK", where)) {
			// set task to 'cancel' state
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("taskState", "5");
			aolai.update(null, "FF_TASK", fields, utils.sameId(where, "task"));

			// set work to 'cancel' state
			Map<String, Object> cond = new HashMap<String, Object>();
			cond.put("workComp", where.get("taskComp"));
			cond.put("workTaskId", where.get("taskId"));
			cond.put("workState", "0");
			fields.put("workState", "5");
			aolai.update(null, "FF_WORK", fields, cond);

			return utils.success();
		}

		return utils.invalidParams();
	}

	/**
	 * Lists the caller company's tasks newest first, capped at ConfUtil.LIMIT_ROWS; workTaskCond
	 * both fills the filters in where and picks the table that drives the join.
	 */
	public Map<String, Object> getTaskList(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("taskComp", user.get("userComp"));

		String userId = user.get("userId");
		Map<String, Map<String, String>> tables = workTaskCond(params, where, userId);

		Map<String, String> order = new HashMap<String, String>();
		order.put("taskCreate", "DESC");

		LOG.debug("> getTaskList...{}", tables);
		Map<String, Object> result = aolai.queryList(null, tables,
				"getTaskList", where, order, ConfUtil.LIMIT_ROWS);

		return utils.success(result);
	}

	/**
	 * At least one of taskState and workState must be given, or FailedException is thrown. With
	 * only workState the list is the user's own work joined from FF_WORK; with taskState it is the
	 * user's tasks joined from FF_TASK.
	 */
	private Map<String, Map<String, String>> workTaskCond(
			Map<String, Object> params, Map<String, Object> where, String userId) {
		String taskState = (String) params.get("taskState");
		String workState = (String) params.get("workState");
		if (utils.isEmpty(taskState) && utils.isEmpty(workState))
			throw new FailedException();

		if (utils.isEmpty(taskState)) {
			// workState 0 means open work on tasks in state 1; workState 2 means work in state 2
			// or 4 updated within the period; any other value throws.
			if ("0".equals(workState)) {
				where.put("workState", "0");
				where.put("taskState", "1");
			} else if ("2".equals(workState)) {
				setPeriodCond(params, where, "workUpdate");
				String key = utils.pHolder("workState", "in");
				String[] vals = { "2", "4" };
				where.put(key, vals);
				where.remove("workState");
			} else
				throw new FailedException();
			where.put("nodeStyle", "0");
			// The user is matched as agent when isAgent is present, else as operator.
			if (params.containsKey("isAgent"))
				where.put("workAgent", userId);
			else
				where.put("workOpUid", userId);

			return workCond(where);
		}

		// taskState 0 filters the joined current-node work state to 1, 0, 5 or 4; taskState 2
		// takes tasks in state 2 updated within the period; other values throw.
		if ("0".equals(taskState)) {
			where.put(pHolderIn("workState"), new String[] {
					"1", "0", "5", "4" });
		} else if ("2".equals(taskState)) {
			setPeriodCond(params, where, "taskUpdate");
			String[] vals = { "2" };
			where.put(pHolderIn("taskState"), vals);
		} else
			throw new FailedException();

		where.remove("taskState");
		// The user is matched as taskSecty when isSecty is present, else as taskOpUid.
		if (params.containsKey("isSecty"))
			where.put("taskSecty", userId);
		else
			where.put("taskOpUid", userId);

		return taskCond(where);
	}

	private String pHolderIn(String key) {
		return utils.pHolder(key, "in");
	}

	/**
	 * Adds a lower and an optional upper bound on the given timestamp column. A valid yyyy-MM-dd
	 * startDate D becomes 'D 00:00:00'; otherwise the bound is utils.prevMonth("", 3) followed by
	 * "01". A valid endDate D adds 'D 23:59:59'; a present but invalid endDate throws, and a null
	 * one leaves the range open.
	 */
	private void setPeriodCond(Map<String, Object> params,
			Map<String, Object> where, String key) {

		String startDate = (String) params.get("startDate");
		String endDate = (String) params.get("endDate");
		if (!utils.isDatetime(startDate, "yyyy-MM-dd")) {
			startDate = utils.prevMonth("", 3) + "01";
		} else {
			startDate += " 00:00:00";
		}

		where.put(utils.pHolder(key, ">="), startDate);
		if (utils.isDatetime(endDate, "yyyy-MM-dd"))
			where.put(utils.pHolder(key, "<="), endDate + " 23:59:59");
		else if (endDate != null)
			throw new FailedException();
		LOG.debug("setPeriodCond...{}", where);
	}

	/**
	 * Join plan with FF_WORK first; the LinkedHashMap keeps that order. Each value map ties
	 * columns of the joined table to column names such as workTaskId or to literal values such as
	 * the company id: FF_TASK by company and taskId = workTaskId, FF_NODE by nodeStyle, company,
	 * nodeNo = workNodeNo and nodeFlowNo = taskFlowNo.
	 */
	private Map<String, Map<String, String>> workCond(Map<String, Object> where) {
		Map<String, Map<String, String>> tables = new LinkedHashMap<String, Map<String, String>>();
		String taskComp = (String) where.get("taskComp");

		tables.put("FF_WORK", null);
		Map<String, String> cond1 = new HashMap<String, String>();
		cond1.put("taskComp", taskComp);
		cond1.put("taskId", "workTaskId");
		tables.put("FF_TASK", cond1);
		Map<String, String> cond2 = new HashMap<String, String>();
		cond2.put("nodeStyle", (String) where.get("nodeStyle"));
		cond2.put("nodeComp", taskComp);
		cond2.put("nodeNo", "workNodeNo");
		cond2.put("nodeFlowNo", "taskFlowNo");
		tables.put("FF_NODE", cond2);
		return tables;
	}

	/**
	 * Same three tables with FF_TASK first; FF_WORK is limited to workIdx 0 on the task's current
	 * node (workNodeNo = taskNodeNo).
	 */
	private Map<String, Map<String, String>> taskCond(Map<String, Object> where) {
		Map<String, Map<String, String>> tables = new LinkedHashMap<String, Map<String, String>>();
		String taskComp = (String) where.get("taskComp");

		tables.put("FF_TASK", null);
		Map<String, String> cond1 = new HashMap<String, String>();
		cond1.put("workComp", taskComp);
		cond1.put("workNodeNo", "taskNodeNo");
		cond1.put("workTaskId", "taskId");
		cond1.put("workIdx", "0");
		tables.put("FF_WORK", cond1);
		Map<String, String> cond2 = new HashMap<String, String>();
		cond2.put("nodeStyle", (String) where.get("nodeStyle"));
		cond2.put("nodeComp", taskComp);
		cond2.put("nodeNo", "workNodeNo");
		cond2.put("nodeFlowNo", "taskFlowNo");
		tables.put("FF_NODE", cond2);
		return tables;
	}

	/**
	 * Returns a task only where the caller is taskOpUid or taskSecty: the existence check carries
	 * that filter, while findOne uses just the identity fields from sameId. Otherwise
	 * FailedException is thrown.
	 */
	public Map<String, String> getTaskInfo(HttpServletRequest req) {
		Map<String, Object> where = getTaskParams(req);
		if (aolai.exists(null, "FF_TASK", where)) {
			Map<String, Object> cond = utils.sameId(where, "task");
			return aolai.findOne(null, "FF_TASK", cond);
		}

		throw new FailedException();
	}

	/**
	 * The task and work deletes run in one transaction that rolls back on any Throwable.
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> delTask(HttpServletRequest req) {
		return delTask(getTaskParams(req));
	}

	/**
	 * Deletes only an owned task in state 5, 0 or 4: first its FF_TASK row, then all its FF_WORK
	 * rows whatever their state; otherwise invalidParams is returned and nothing is removed.
	 */
	private Map<String, String> delTask(Map<String, Object> params) {
		Map<String, Object> where = utils.sameId(params, "task");
		String[] vals = { "5", "0", "4" };
		where.put(pHolderIn("taskState"), vals);
		if (aolai.exists(null, "FF_TASK", where)) {
			aolai.delete(null, "FF_TASK", utils.sameId(where, "task"));

			Map<String, Object> cond = new HashMap<String, Object>();
			cond.put("workComp", where.get("taskComp"));
			cond.put("workTaskId", where.get("taskId"));
			aolai.delete(null, "FF_WORK", cond);

			return utils.success();
		}

		return utils.invalidParams();
	}

	/**
	 * Scopes request params to the caller's company and to tasks where the caller is taskOpUid or
	 * taskSecty; the uid goes through utils.sqlVal and fills both {} slots of the composed key.
	 */
	private Map<String, Object> getTaskParams(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		where.put("taskComp", user.get("userComp"));
		String uid = utils.sqlVal(user.get("userId"));
		String[] values = { uid, uid };
		String[] keys = { "({", "taskOpUid", "}={} or {", "taskSecty", "}={})" };
		where.put(utils.arr2Str(keys), values);
		return where;
	}

	/**
	 * Returns the request's work rows in the caller's company that have a non-empty workEmpId,
	 * sorted ascending on workUpdate and workCreate.
	 */
	public Map<String, Object> getWorkNodes(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "workComp");
		where.put(utils.pHolder("workEmpId", "!="), "");

		Map<String, String> order = new HashMap<String, String>();
		order.put("workUpdate", "ASC");
		order.put("workCreate", "ASC");
		String[] args = { null, "FF_WORK", null, "0" };
		return utils.success(aolai.findAll(where, null, args));
	}

}
