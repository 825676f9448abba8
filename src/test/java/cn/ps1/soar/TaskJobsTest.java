/*
 * Drives the task jobs end to end on FlowFixture: drafts are saved and submitted, tasks are
 * rejected and resubmitted, cancelled and deleted, and listed by role. Each test first calls
 * organise and design to lay out people and a flow, then runs jobs by name through ok, which
 * returns the job's result, and fails, which names the status the call must end with. taskInfo and
 * states read the stored task and its per-node work back, so each step is checked against stored
 * rows.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskJobsTest extends FlowFixture {

    private static final String AGENT = "13900000008", SECTY = "13900000009";

    /**
     * Calls getTaskList as uid and keeps only the page's items, so tests compare rows and skip the
     * total; the cast expects a list under items.
     */
    private List<Map<String, Object>> list(String uid, Map<String, Object> cond) throws Exception {
        Map<String, Object> page = ok(uid, "getTaskList", cond);
        return (List<Map<String, Object>>) page.get("items");
    }

    @Test
    void draftsAreSavedUpdatedThenSubmitted() throws Exception {
        organise();
        design(serialFlow());
        String taskId = ok("saveTask", task(Map.of("amount", 1)));
        assertEquals("0", taskInfo(taskId).get("taskState"));
        Map<String, Object> task = task(Map.of("amount", 2));
        // With the returned id in the form, the second saveTask rewrites the same draft: the same
        // id comes back and the stored form data goes from amount 1 to 2.
        task.put("taskId", taskId);
        assertEquals(taskId, ok("saveTask", task));
        assertEquals("{\"amount\":2}", taskInfo(taskId).get("taskFormData"));

        // Submitting the draft keeps its id and moves it to state "1" at node 0101.
        assertEquals(taskId, ok("newWorkTask", task));
        assertEquals("1", taskInfo(taskId).get("taskState"));
        assertEquals("0101", taskInfo(taskId).get("taskNodeNo"));
        fails("invalidParams", "saveTask", task);
    }

    @Test
    void rejectNodeSendsTheTaskBackToStartOver() throws Exception {
        organise();
        // Node 0101 of kind "3" has two approval children, 010101 by D and 010102 by E, so one
        // rejection must also settle the sibling's open work.
        design(List.of(node("01", "0", "1", null), node("0101", "01", "3", null),
            node("010101", "0101", "0", by(D)), node("010102", "0101", "0", by(E))));
        String taskId = submit(Map.of("amount", 1));
        fails("denyAccess", A_UID, "rejectNode", work(taskId, "010101"));
        ok(D_UID, "rejectNode", work(taskId, "010101"));
        // D's rejection sets the task to "4", D's work to "4" and E's still open work to "3",
        // which is why E can no longer approve.
        assertEquals("4", taskInfo(taskId).get("taskState"));
        assertEquals(Map.of("010101/1", "4", "010102/1", "3"), states(taskId));
        fails("denyAccess", E_UID, "approveNode", work(taskId, "010102"));

        Map<String, Object> again = task(Map.of("amount", 1));
        again.put("taskId", taskId);
        // Resubmitting under the same taskId restarts the flow: the task is back in state "1", the
        // rejected round's rows keep their states and a new row for each node opens in state "0".
        ok("newWorkTask", again);
        assertEquals("1", taskInfo(taskId).get("taskState"));
        assertEquals(Map.of("010101/1", "4", "010102/1", "3", "010101/0", "0", "010102/0", "0"), states(taskId));
    }

    @Test
    void onlyRunningTasksCancelAndOnlyStoppedOnesGo() throws Exception {
        organise();
        design(serialFlow());
        String taskId = submit(Map.of("amount", 1));
        // A running task cannot be deleted; cancelTask first sets it and its open work to "5", and
        // only then delTask removes both.
        fails("invalidParams", "delTask", Map.of("taskId", taskId));
        ok("cancelTask", Map.of("taskId", taskId));
        assertEquals("5", taskInfo(taskId).get("taskState"));
        assertEquals(Map.of("0101/1", "5"), states(taskId));
        fails("invalidParams", "cancelTask", Map.of("taskId", taskId));
        ok("delTask", Map.of("taskId", taskId));
        fails("invalidParams", "getTaskInfo", Map.of("taskId", taskId));
        assertEquals(Map.of(), states(taskId));
    }

    @Test
    void taskListsOfApproverAgentSponsorAndSecretary() throws Exception {
        organise();
        ok("setEmployee", Map.of("empId", A, "empAgent", AGENT));
        ok("setEmployee", Map.of("empId", SPONSOR, "empSecty", SECTY));
        design(List.of(node("01", "0", "1", null), node("0101", "01", "0", by(A))));
        String taskId = ok(SECTY, "newWorkTask", task(Map.of("amount", 1)));
        assertEquals(SECTY, taskInfo(taskId).get("taskSecty"));
        assertEquals(taskId, taskInfo(SECTY, taskId).get("taskId"));
        fails("invalidParams", B_UID, "getTaskInfo", Map.of("taskId", taskId));

        // The pending task shows in A's work list, and in AGENT's only with isAgent "1".
        assertEquals(taskId, list(A_UID, Map.of("workState", "0")).get(0).get("taskId"));
        assertEquals(taskId, list(AGENT, Map.of("workState", "0", "isAgent", "1")).get(0).get("taskId"));
        assertEquals(List.of(), list(AGENT, Map.of("workState", "0")));
        assertEquals(1, list(USER, Map.of("taskState", "0")).size());
        assertEquals(1, list(SECTY, Map.of("taskState", "0", "isSecty", "1")).size());

        // AGENT approves on A's behalf, which moves the task from A's pending list to A's list for
        // workState "2".
        approve(AGENT, taskId, "0101");
        assertEquals(List.of(), list(A_UID, Map.of("workState", "0")));
        assertEquals(taskId, list(A_UID, Map.of("workState", "2")).get(0).get("taskId"));
        assertEquals(1, list(SECTY, Map.of("taskState", "2", "isSecty", "1")).size());
        // An endDate far ahead keeps the task, a startDate far ahead drops it, and a date in
        // another format is rejected.
        assertEquals(1, list(USER, Map.of("taskState", "2", "endDate", "2999-12-31")).size());
        assertEquals(List.of(), list(USER, Map.of("taskState", "2", "startDate", "2999-01-01")));
        fails("invalidParams", A_UID, "getTaskList", Map.of("workState", "2", "endDate", "31.12.2999"));
        fails("invalidParams", "getTaskList", Map.of());
    }

}
