/*
 * Manages per-company FF_ENUM entries and uses some of them to configure calls into other Spring
 * beans. An entry's enumTag names 'bean:method' and its enumVal is the first argument; doCall
 * looks the bean up in the Spring context and invokes that method reflectively with a String and
 * an Object. notifyAll and syncDatas use this to send notices and to pull employee or department
 * records. syncDatas stores the newest lastTime it saw in the entry's enumNote and passes it on as
 * lastTime in the next call.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.SpringContext;
import cn.ps1.soar.utils.FlowUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ZeroService {
	/**
	 * enumKey values that select the department-sync, user-sync and notice-type entries; LASTTIME
	 * is also the field read from each synced record.
	 */
	private static final String SYNCDEPT = "syncDepts";
	private static final String SYNCUSER = "syncUsers";
	private static final String LASTTIME = "lastTime";
	private static final String NOTICETYPE = "noticeTypes";

	@Autowired
	private AolaiService aolai;
	@Autowired
	private HttpsService https;
	@Autowired
	private UtilsService utils;
	@Autowired
	private OrgnService orgnSvc;

	public Map<String, String> addEnumInfo(HttpServletRequest req) {
		Map<String, Object> data = utils.jsonParams(req);
		utils.setUserComp(req, data, "enumComp");
		return addEnumInfo(data);
	}
	
	Map<String, String> addEnumInfo(Map<String, Object> data){
		return aolai.addRecord(null, "FF_ENUM", data, true);
	}

	public Map<String, String> delEnumInfo(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		return delEnumInfo(where);
	}
	
	Map<String, String> delEnumInfo(Map<String, Object> where){
		return aolai.delete(null, "FF_ENUM", where);
	}

	/**
	 * A found entry yields just its enumVal wrapped as success; otherwise the lookup result is
	 * returned unchanged.
	 */
	public Map<String, String> getEnumType(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		Map<String, String> result = getEnumInfo(where);
		if (result.containsKey("enumVal"))
			return utils.success(result.get("enumVal"));
		return result;
	}
	
	public List<Map<String, String>> getEnumList(HttpServletRequest req){
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		String[] args = {null, "FF_ENUM", null, "0"};
		return aolai.findAll(where, null, args);
	}

	public Object getEnumInfo(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		return utils.result(getEnumInfo(where));
	}
	
	Map<String, String> getEnumInfo(Map<String, Object> where) {
		return aolai.findOne(null, "FF_ENUM", where);
	}
	
	/**
	 * Any lookup failure is printed and turned into FailedException.
	 */
	private Object newZeroMix(String name) {
		try {
			return SpringContext.getBean(name);
		} catch (Exception e) {
			e.printStackTrace();
			throw new FailedException();
		}
	}
	
	/**
	 * beanName must have the form 'bean:method'; without a colon func[1] is out of range, which,
	 * like any lookup or invocation error, surfaces as FailedException. The target must be a
	 * public method taking (String, Object), as getSyncDatas does.
	 */
	private Object doCall(String beanName, String args, Object cond){
		String[] func = beanName.split(":");
		try {
			Object zeroMix = newZeroMix(func[0]);
			Class<?>[] cls = new Class<?>[]{String.class, Object.class};
			Method m = zeroMix.getClass().getMethod(func[1], cls);
			return m.invoke(zeroMix, args, cond);
		} catch (Exception e) {
			throw new FailedException();
		}
	}
	
	/**
	 * Calls the company's noticeTypes bean method with the employee list only when the lookup
	 * result has no status key, returning whether that call succeeded; with a status key no call
	 * is made and true is returned.
	 */
	public boolean notifyAll(String compId, List<Map<String, String>> empList){
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("enumComp", compId);
		where.put("enumKey", NOTICETYPE);
		Map<String, String> map = getEnumInfo(where);
		if (! map.containsKey("status")){
			Object obj = doCall(map.get("enumTag"), map.get("enumVal"), empList);
			return utils.isSuccess(utils.obj2Map(obj));
		}
		return true;
	}

	/**
	 * A lookup result with a status key throws. An enumNote in yyyy-MM-dd HH:mm:ss form is passed
	 * on as lastTime; otherwise the baseline is the empty string, which every non-empty lastTime
	 * exceeds.
	 */
	public Map<String, String> syncDatas(String table, Map<String, Object> apiCond, Map<String, Object> cond) {

		Map<String, String> map = getEnumInfo(apiCond);
		if (map.containsKey("status"))
			throw new FailedException();
		String lastTime = map.get("enumNote");
		if (utils.isDatetime(lastTime, "yyyy-MM-dd HH:mm:ss"))
			cond.put(LASTTIME, lastTime);
		else
			lastTime = "";

		Object obj = doCall(map.get("enumTag"), map.get("enumVal"), cond);
		// The called method's result map carries the records under status.
		obj = utils.obj2Map(obj).get("status");
		List<Map<String, String>> datas = utils.obj2List(obj);

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Keeps the largest lastTime by string order, which matches time order for this
		// fixed-width format; each record must carry lastTime. A record with an integer empUid
		// gets empId from its base-62 encoding; a record without one is kept only for the
		// department table.
		for (Map<String, String> emp : datas) {
			if (emp.get(LASTTIME).compareTo(lastTime) > 0)
				lastTime = emp.get(LASTTIME);
			if (utils.isInteger(emp.get("empUid"))) {
				emp.put("empId", Digest.enBase62(Long.valueOf(emp.get("empUid"))));
				items.add(utils.map2Obj(emp));
			} else if (FlowUtil.DEPT_TABLE.equals(table))
				items.add(utils.map2Obj(emp));
		}

		// An empty batch returns success without touching enumNote.
		if (datas.size() == 0)
			return utils.success();

		// enumNote moves to the newest lastTime only after the batch insert succeeds; a failed
		// insert returns its result and leaves the old mark in place.
		map = aolai.batchAdd(null, table, items, apiCond.get("i18n"), true);
		if (utils.isSuccess(map)) {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("enumNote", lastTime);
			return aolai.update(null, "FF_ENUM", fields, apiCond);
		}

		return map;
	}

	/**
	 * obj is the entry's enumVal JSON with host, mapper and parser maps: the condition is renamed
	 * through mapper, posted to host, and the status list of the reply is mapped through parser
	 * before being wrapped as success.
	 */
	public Map<String, Object> getSyncDatas(String obj, Object map) {
		Map<String, Map<String, String>> args = utils.json2Map(obj);
		Map<String, Object> cond = utils.obj2Map(map);
		cond = utils.mapParser(args.get("mapper"), cond);

		String res = https.httpPost(args.get("host"), cond);
		Object data = utils.json2Map(res).get("status");

		return utils.success(utils.mapParser(args.get("parser"), utils.obj2List(data)));
	}

	/**
	 * The company returned by setUserComp selects that company's syncUsers entry, which drives the
	 * pull into FF_EMPLOYEE.
	 */
	public Map<String, String> syncUsers(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		String compId = utils.setUserComp(req, where, "userComp");
		Map<String, Object> apiCond = new HashMap<String, Object>();
		apiCond.put("enumComp", compId);
		apiCond.put("enumKey", SYNCUSER);

		return syncDatas("FF_EMPLOYEE", apiCond, where);
	}

	public Map<String, String> syncDepts(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		String compId = utils.setUserComp(req, where, "deptComp");
		Map<String, Object> apiCond = new HashMap<String, Object>();
		apiCond.put("enumComp", compId);
		apiCond.put("enumKey", SYNCDEPT);

		return syncDatas(FlowUtil.DEPT_TABLE, apiCond, where);
	}

	/**
	 * Runs the user sync with the raw request params and the caller's userComp, after printing the
	 * user map to standard output.
	 */
	public Map<String, String> testBy(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		System.out.println("------testBy.1..." + user);

		Map<String, Object> apiCond = new HashMap<String, Object>();
		apiCond.put("enumComp", user.get("userComp"));
		apiCond.put("enumKey", SYNCUSER);

		return syncDatas("FF_EMPLOYEE", apiCond, params);
	}
}
