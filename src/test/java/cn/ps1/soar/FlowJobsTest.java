/*
 * End-to-end tests of flow design and approval on FlowFixture's company. They save node trees and
 * submit tasks as the sponsor. Approvals are made by the employees that the nodes name, and the
 * tests check where the task moves, each worked node's workState and the reason codes for refused
 * or lost steps.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class FlowJobsTest extends FlowFixture {

    @Test
    void saveNodesThenListThem() throws Exception {
        organise();
        design(serialFlow());
        List<Map<String, Object>> nodes = ok("getNodeList", Map.of("nodeFlowNo", "flowNo01"));
        // Eight nodes are saved, and 010301 has tier 3, one per two-digit segment.
        assertEquals(8, nodes.size());
        assertEquals("3", find(nodes, "nodeNo", "010301").get("nodeTier"));
        // Saving again replaces the flow's nodes rather than adding to them.
        design(List.of(node("01", "0", "1", null), node("0101", "01", "0", by(A))));
        assertEquals(2, ((List<?>) ok("getNodeList", Map.of("nodeFlowNo", "flowNo01"))).size());

        // 010101 lists 01 as its parent, so the nodes are refused.
        fails("invalidParams", "saveNodes", Map.of("nodeFlowNo", "flowNo01", "nodeItems",
            List.of(node("01", "0", "1", null), node("010101", "01", "0", by(A)))));
        submit(Map.of("amount", 1));
        // Once a task runs on the flow, its nodes can't be changed.
        fails("cantUpdate", "saveNodes", Map.of("nodeFlowNo", "flowNo01", "nodeItems", serialFlow()));
    }

    @Test
    void aFlowWithoutNodesGetsTheTemplateFlow() throws Exception {
        // Company "0" holds the template flowNo00.
        String own = comp;
        comp = "0";
        design("flowNo00", List.of(node("01", "0", "1", null), node("0101", "01", "0", null)));
        List<Map<String, Object>> template = ok("getNodeList", Map.of("nodeFlowNo", "flowNo00"));
        comp = own;
        // flowNo07 has no nodes of its own, so it answers the template's two nodes, relabelled
        // with this company and this flow number.
        List<Map<String, Object>> nodes = ok("getNodeList", Map.of("nodeFlowNo", "flowNo07"));
        assertEquals(2, template.size());
        assertEquals(2, nodes.size());
        assertEquals(own, nodes.get(0).get("nodeComp"));
        assertEquals("flowNo07", nodes.get(0).get("nodeFlowNo"));
    }

    @Test
    void serialExclusiveAndParallelNodesRunToTheEnd() throws Exception {
        organise();
        design(serialFlow());
        String taskId = submit(Map.of("amount", 1500));
        Map<String, Object> info = taskInfo(taskId);
        assertEquals("1", info.get("taskState"));
        assertEquals("0101", info.get("taskNodeNo"));
        assertEquals(Map.of("0101/0", "0"), states(taskId));

        // Node 0101 is assigned to A, so the sponsor is refused.
        fails("denyAccess", "approveNode", work(taskId, "0101"));
        // Amount 1500 > 1000 leads to 010201, held by a role that B and C both hold. The call
        // answers the two candidates and records no approval.
        List<Map<String, Object>> picks = ok(A_UID, "approveNode", work(taskId, "0101"));
        assertEquals(1, picks.size());
        assertEquals("010201", ((Map<?, ?>) picks.get(0).get("normalNode")).get("nodeNo"));
        assertEquals(2, ((List<?>) picks.get(0).get("candidates")).size());
        assertEquals(Map.of("0101/0", "0"), states(taskId));

        Map<String, Object> work = work(taskId, "0101");
        work.put("candidates", List.of(Map.of("nodeNo", "010201", "empId", C)));
        // Naming C as the pick moves the task on to 010201.
        ok(A_UID, "submitNode", work);
        assertEquals("010201", taskInfo(taskId).get("taskNodeNo"));
        fails("denyAccess", "approveNode", work(taskId, "010201"));
        approve(C_UID, taskId, "010201");

        approve(D_UID, taskId, "010301");
        // The parallel node 0103 waits for both D and E. The task stays at state 1 after D and
        // reaches 2 only after E.
        assertEquals("1", taskInfo(taskId).get("taskState"));
        approve(E_UID, taskId, "010302");
        assertEquals("2", taskInfo(taskId).get("taskState"));
        assertEquals(Map.of("0101/0", "2", "010201/0", "2", "010301/0", "2", "010302/0", "2"), states(taskId));
    }

    @Test
    void tasksSubmittedTogetherEachFollowTheirOwnForm() throws Exception {
        organise();
        design(List.of(node("01", "0", "1", null),
            node("0101", "01", "2", Map.of("event", List.of("{amount} > 1000"), "joint", "AND")),
            node("010101", "0101", "0", by(A)), node("010102", "0101", "0", by(D))));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> taskIds = new ArrayList<>();
        // Even i send 1500 and take the first branch, 010101. Odd i send 500 and take 010102. Each
        // of the 24 tasks must end on its own branch.
        for (int i = 0; i < 24; i++) {
            int amount = i % 2 == 0 ? 1500 : 500;
            taskIds.add(pool.submit(() -> submit(Map.of("amount", amount))));
        }
        pool.shutdown();
        for (int i = 0; i < 24; i++) {
            assertEquals(i % 2 == 0 ? "010101" : "010102", taskInfo(taskIds.get(i).get()).get("taskNodeNo"));
        }
    }

    @Test
    void exclusiveNodeTakesTheOtherBranchOrIsLost() throws Exception {
        organise();
        design(serialFlow());
        String taskId = submitTask(Map.of("amount", 500));
        approve(A_UID, taskId, "0101");
        // Amount 500 fails the rule, so the second branch, 010202, follows.
        assertEquals("010202", taskInfo(taskId).get("taskNodeNo"));
        approve(A_UID, taskId, "010202");
        assertEquals("010302", taskInfo(taskId).get("taskNodeNo"));

        String lost = submit(Map.of("title", "no amount"));
        // A form with no amount matches no branch, so A's approval is refused and 0101 stays
        // pending.
        fails("isLostWay", A_UID, "approveNode", work(lost, "0101"));
        assertEquals(Map.of("0101/0", "0"), states(lost));
    }

    private String submitTask(Object form) throws Exception {
        return ok("submitTask", task(form));
    }

    @Test
    void inclusiveNodeGoesOnAfterTheFirstApproval() throws Exception {
        organise();
        // Inclusive node 0101 (style 5) opens both branches at once.
        design(List.of(node("01", "0", "1", null), node("0101", "01", "5", null),
            node("010101", "0101", "0", by(D)), node("010102", "0101", "0", by(E)), node("0102", "01", "0", by(A))));
        String taskId = submit(Map.of("amount", 1));
        assertEquals(Map.of("010101/0", "0", "010102/0", "0"), states(taskId));
        approve(E_UID, taskId, "010102");
        // E's approval closes E's own work, puts D's work at state 3 and opens 0102.
        assertEquals(Map.of("010101/0", "3", "010102/0", "2", "0102/0", "0"), states(taskId));
        assertEquals("0102", taskInfo(taskId).get("taskNodeNo"));
        fails("denyAccess", D_UID, "approveNode", work(taskId, "010101"));
    }

    @Test
    void candidatesArePickedAtTheStartAndARoleNobodyHoldsIsLost() throws Exception {
        organise();
        design(List.of(node("01", "0", "1", null),
            node("0101", "01", "0", List.of(Map.of("nodeRole", role, "nodeScope", Map.of("all", "1"))))));
        // Without candidates, newWorkTask answers the role's two holders instead of a taskId.
        List<Map<String, Object>> picks = ok("newWorkTask", task(Map.of("amount", 1)));
        assertEquals(2, ((List<?>) picks.get(0).get("candidates")).size());
        Map<String, Object> task = task(Map.of("amount", 1));
        task.put("candidates", List.of(Map.of("nodeNo", "0101", "empId", B)));
        String taskId = ok("newWorkTask", task);
        approve(B_UID, taskId, "0101");
        assertEquals("2", taskInfo(taskId).get("taskState"));

        ok("addMode", Map.of("modePid", "0", "modeName", "HR", "modeType", "0"));
        design("flowNo02", List.of(node("01", "0", "1", null),
            node("0101", "01", "0", List.of(Map.of("nodeRole", "nobody", "nodeScope", Map.of("all", "1"))))));
        task = task(Map.of("amount", 1));
        task.put("taskFlowNo", "flowNo02");
        fails("isLostWay", "newWorkTask", task);
        // Only the task B approved is listed in state 2, and no task is left in state 0.
        Map<String, Object> mine = ok("getTaskList", Map.of("taskState", "2"));
        assertEquals(1, mine.get("total"));
        assertTrue(((List<?>) ((Map<?, ?>) ok("getTaskList", Map.of("taskState", "0"))).get("items")).isEmpty());
    }

}
