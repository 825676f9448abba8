/*
 * Shared setup for the flow tests. organise builds one company with departments, a role, a
 * sponsor, five employees who approve, and the mode whose flow is flowNo01. The helpers build node
 * maps, design a flow, submit a task as the sponsor, approve it as a given user and read back its
 * state. Tests must call organise before using role, since role is filled only there.
 */
package cn.ps1.soar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A company with a sponsor in department 0101 and approvers in 01, and the flow flowNo01 of mode 01.
 */
abstract class FlowFixture extends JobTest {

    /** empIds and sign-in ids (empUid, the mobile) of the employees. */
    static final String SPONSOR = "F3vOPB";
    /**
     * Each empId is paired with the mobile it was added under. The uid is needed to sign in as
     * that employee.
     */
    static final String A = "FAgyyP", A_UID = "13900000001";
    static final String B = "FAgyyQ", B_UID = "13900000002";
    static final String C = "FAgyyR", C_UID = "13900000003";
    static final String D = "FAgyyS", D_UID = "13900000004";
    static final String E = "FAgyyT", E_UID = "13900000005";

    /** The role that B and C hold. */
    String role;

    /**
     * HQ becomes department 01 and Dev 0101. The sponsor sits in 0101 and A to E in 01, and the
     * Finance mode yields flowNo01.
     */
    void organise() throws Exception {
        ok("addDept", Map.of("deptPid", "0", "deptName", "HQ"));
        ok("addDept", Map.of("deptPid", "01", "deptName", "Dev"));
        ok("addRole", Map.of("roleName", "Approver"));
        // The company is new for each test, so the first role listed is Approver.
        role = (String) ((List<Map<String, Object>>) ok("getSoarRoleList", "{}")).get(0).get("roleNo");
        ok("addEmployee", Map.of("empName", "Sam", "empMobi", USER, "empDept", "0101"));
        for (String uid : List.of(A_UID, B_UID, C_UID, D_UID, E_UID)) {
            // A HashMap is used so that empRoles can be added, since Map.of is immutable. Only B
            // and C get the role.
            Map<String, Object> emp = new HashMap<>(Map.of("empName", "E" + uid, "empMobi", uid, "empDept", "01"));
            if (uid.equals(B_UID) || uid.equals(C_UID)) {
                emp.put("empRoles", Map.of(role, "1"));
            }
            ok("addEmployee", emp);
        }
        ok("addMode", Map.of("modePid", "0", "modeName", "Finance", "modeType", "0"));
    }

    /**
     * Style is a string code; the flows here use "0" to "3" and "5". The rules are left out when
     * null.
     */
    static Map<String, Object> node(String no, String parent, String style, Object rules) {
        Map<String, Object> node = new HashMap<>(Map.of("nodeNo", no, "nodeName", "N" + no,
            "nodeParent", parent, "nodeStyle", style));
        if (rules != null) {
            node.put("nodeRules", rules);
        }
        return node;
    }

    static List<Map<String, String>> by(String empId) {
        return List.of(Map.of("employee", empId));
    }

    /** 01 serial: 0101 by A; 0102 exclusive on amount (010201 by role, 010202 by A); 0103 parallel by D and E. */
    List<Map<String, Object>> serialFlow() {
        // Styles: "1" for the serial root, "0" for plain nodes, "2" for exclusive and "3" for
        // parallel.
        return List.of(node("01", "0", "1", null), node("0101", "01", "0", by(A)),
            node("0102", "01", "2", Map.of("event", List.of("{amount} > 1000"), "joint", "AND")),
            node("010201", "0102", "0", List.of(Map.of("nodeRole", role, "nodeScope", Map.of("all", "1")))),
            node("010202", "0102", "0", by(A)),
            node("0103", "01", "3", null), node("010301", "0103", "0", by(D)), node("010302", "0103", "0", by(E)));
    }

    void design(String flowNo, List<Map<String, Object>> nodes) throws Exception {
        ok("saveNodes", Map.of("nodeFlowNo", flowNo, "nodeItems", nodes));
    }

    void design(List<Map<String, Object>> nodes) throws Exception {
        design("flowNo01", nodes);
    }

    /**
     * A mutable map, so tests can add candidates or change taskFlowNo before sending.
     */
    Map<String, Object> task(Object form) {
        return new HashMap<>(Map.of("taskEmpId", SPONSOR, "taskDept", "0101", "taskFlowNo", "flowNo01",
            "taskMode", Map.of("modeId", "01", "modeName", "Finance"), "taskFormData", form));
    }

    /** Submits a task with the form and answers its taskId. */
    String submit(Object form) throws Exception {
        return ok("newWorkTask", task(form));
    }

    /**
     * Each approval carries the comment "ok".
     */
    Map<String, Object> work(String taskId, String nodeNo) {
        return new HashMap<>(Map.of("taskId", taskId, "workNodeNo", nodeNo, "workComment", "ok"));
    }

    void approve(String uid, String taskId, String nodeNo) throws Exception {
        ok(uid, "approveNode", work(taskId, nodeNo));
    }

    /** The task row: getTaskInfo answers it as it is. */
    Map<String, Object> taskInfo(String uid, String taskId) throws Exception {
        return call(uid, "getTaskInfo", Map.of("taskId", taskId));
    }

    Map<String, Object> taskInfo(String taskId) throws Exception {
        return taskInfo(USER, taskId);
    }

    /** workState of each worked node of the task, by node number. */
    Map<String, Object> states(String taskId) throws Exception {
        // Keys join node number and work index, so the first work at node 0101 is "0101/0".
        Map<String, Object> map = new HashMap<>();
        for (Map<String, Object> work : (List<Map<String, Object>>) ok("getWorkNodes", Map.of("workTaskId", taskId))) {
            map.put(work.get("workNodeNo") + "/" + work.get("workIdx"), work.get("workState"));
        }
        return map;
    }

}
