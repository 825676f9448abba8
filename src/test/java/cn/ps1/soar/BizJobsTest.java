/*
 * Tests for business modes and their flows, driven through the endpoints of JobTest. Each test
 * builds a small mode tree and checks several things: how the tree is numbered, how tags, states
 * and inheritance pass down to children, when deletion is refused, and which flows a bizNo owns
 * and which of them reach the signed-in user.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BizJobsTest extends JobTest {

    /**
     * Answers the row whose modeId matches from the unfiltered mode list, or null when no mode has
     * that id, which the move and delete tests rely on.
     */
    private Map<String, Object> mode(String modeId) throws Exception {
        return find(ok("getModeList", "{}"), "modeId", modeId);
    }

    private void addMode(String pid, String name, String type) throws Exception {
        ok("addMode", Map.of("modePid", pid, "modeName", name, "modeType", type));
    }

    /**
     * A type 1 mode that takes its flow, form and template from its parent, unlike addMode, which
     * leaves the three flags unset.
     */
    private void addInheritingMode(String pid, String name) throws Exception {
        ok("addMode", Map.of("modePid", pid, "modeName", name, "modeType", "1",
            "modeInFlow", "1", "modeInForm", "1", "modeInTmpl", "1"));
    }

    @Test
    void addModeNumbersTopAndChildModes() throws Exception {
        // Top modes are numbered in order under "0", so Finance gets 01 and HR 02, and Travel
        // under 01 gets 0101.
        addMode("0", "Finance", "0");
        addMode("0", "HR", "0");
        addMode("01", "Travel", "1");
        Map<String, Object> top = mode("02");
        assertEquals("HR", top.get("modeName"));
        // A top mode gets its own bizNo, formNo and tmplNo, each ending in its modeId.
        assertEquals("bizNo02", top.get("modeBizNo"));
        assertEquals("formNo02", top.get("modeFormNo"));
        assertEquals("tmplNo02", top.get("modeTmplNo"));
        Map<String, Object> child = mode("0101");
        // The child takes its parent's bizNo01, and its tier 2 counts the two-digit segments of
        // 0101.
        assertEquals("bizNo01", child.get("modeBizNo"));
        assertEquals("2", child.get("modeTier"));

        // Adding Finance also created the flow flowNo01 for bizNo01, open to department type 0 and
        // to all roles.
        List<Map<String, Object>> flows = ok("getBizList", Map.of("bizNo", "bizNo01"));
        assertEquals("flowNo01", flows.get(0).get("bizFlowNo"));
        assertEquals("{\"deptType\":\"0\"}", flows.get(0).get("bizScope"));
        assertEquals("{\"all\":\"1\"}", flows.get(0).get("bizRoles"));

        // Names must differ only among siblings under the same parent.
        fails("duplicateName", "addMode", Map.of("modePid", "0", "modeName", "HR"));
        // Mode 0101 is type 1, and adding a child under it is refused.
        fails("invalidParams", "addMode", Map.of("modePid", "0101", "modeName", "Leaf child"));
        assertEquals(1, ((List<?>) ok("getModeList", Map.of("modePid", "01"))).size());
        // The name filter matches a substring, so "rav" finds Travel.
        assertEquals("0101", ((List<Map<String, Object>>) ok("getModeList", Map.of("modeName", "rav"))).get(0)
            .get("modeId"));
    }

    @Test
    void setModeAndItsStateReachTheModesBelow() throws Exception {
        addMode("0", "Finance", "0");
        addMode("0", "HR", "0");
        addMode("01", "Travel", "1");
        // setMode needs modePid as well as modeId, as the last check below shows.
        ok("setMode", Map.of("modeId", "01", "modePid", "0", "modeTag", "money", "modeIcon", "coin"));
        // The tag set on 01 shows on its child 0101, but not on the sibling 02, whose tag stays
        // empty.
        assertEquals("money", mode("0101").get("modeTag"));
        assertEquals("coin", mode("01").get("modeIcon"));
        assertEquals("", mode("02").get("modeTag"));
        fails("duplicateName", "setMode", Map.of("modeId", "01", "modePid", "0", "modeName", "HR"));
        // Without modePid the call is refused.
        fails("invalidParams", "setMode", Map.of("modeId", "01"));

        // Turning 01 off also turns off 0101.
        ok("setModeState", Map.of("modeId", "01", "modeState", "0"));
        assertEquals("0", mode("0101").get("modeState"));
        ok("setModeState", Map.of("modeId", "01", "modeState", "1"));
        assertEquals("1", mode("01").get("modeState"));
        // Turning 01 back on does not reach its child, which stays at "0".
        assertEquals("0", mode("0101").get("modeState"));
    }

    @Test
    void moveModeTakesTheNewParentsPlace() throws Exception {
        addMode("0", "Finance", "0");
        addMode("0", "HR", "0");
        addMode("01", "Travel", "1");
        addInheritingMode("01", "Meals");
        ok("setMode", Map.of("modeId", "02", "modePid", "0", "modeTag", "people"));

        // Meals moves from 01 to 02, so it is renumbered as the first child of 02 and takes 02's
        // tag and bizNo.
        ok("moveMode", Map.of("modeId", "0102", "modePid", "02"));
        assertNull(mode("0102"));
        Map<String, Object> moved = mode("0201");
        assertEquals("Meals", moved.get("modeName"));
        assertEquals("people", moved.get("modeTag"));
        assertEquals("bizNo02", moved.get("modeBizNo"));
        // The child left behind keeps its old parent's bizNo.
        assertEquals("bizNo01", mode("0101").get("modeBizNo"));

        // Moved to the top, 0101 takes the next free top number, 03, since 01 and 02 are in use.
        ok("moveMode", Map.of("modeId", "0101", "modePid", "0"));
        assertEquals("Travel", mode("03").get("modeName"));
        assertEquals("0", mode("03").get("modePid"));

        // 01 now has no children, so 02 becomes 0101 and its child 0201 becomes 010101, with tier
        // 3.
        ok("moveMode", Map.of("modeId", "02", "modePid", "01"));
        Map<String, Object> child = mode("010101");
        assertEquals("Meals", child.get("modeName"));
        assertEquals("0101", child.get("modePid"));
        assertEquals("3", child.get("modeTier"));
    }

    @Test
    void setInheritModeCopiesAndDropsOwnFlows() throws Exception {
        addMode("0", "Finance", "0");
        addInheritingMode("01", "Travel");
        // Turning off flow inheritance gives 0101 a bizNo of its own, with one flow of its own.
        ok("setInheritMode", Map.of("modeId", "0101", "modePid", "01", "modeInFlow", "0", "modeBizNo", "bizNo01"));
        Map<String, Object> own = mode("0101");
        String bizNo = (String) own.get("modeBizNo");
        assertEquals("0", own.get("modeInFlow"));
        assertEquals(1, ((List<?>) ok("getBizList", Map.of("bizNo", bizNo))).size());

        // Turning it back on restores the parent's bizNo01 and leaves the mode's own bizNo with no
        // flows.
        ok("setInheritMode", Map.of("modeId", "0101", "modePid", "01", "modeInFlow", "1", "modeBizNo", bizNo));
        assertEquals("bizNo01", mode("0101").get("modeBizNo"));
        assertTrue(((List<?>) ok("getBizList", Map.of("bizNo", bizNo))).isEmpty());

        ok("setInheritMode", Map.of("modeId", "0101", "modePid", "01", "modeInForm", "0", "modeFormNo", "formNo01"));
        assertEquals("0", mode("0101").get("modeInForm"));
        ok("setInheritMode", Map.of("modeId", "0101", "modePid", "01", "modeInTmpl", "0", "modeTmplNo", "tmplNo01"));
        assertEquals("0", mode("0101").get("modeInTmpl"));
        // Without modePid, setInheritMode is refused.
        fails("invalidParams", "setInheritMode", Map.of("modeId", "0101", "modeInFlow", "0"));
    }

    @Test
    void delModeRemovesTheModeUnlessInUse() throws Exception {
        addMode("0", "Finance", "0");
        addMode("01", "Travel", "1");
        addMode("0", "HR", "0");
        // 01 still has the child 0101, so it can't be removed.
        fails("cantRemove", "delMode", Map.of("modeId", "01"));
        ok("delMode", Map.of("modeId", "0101"));
        assertNull(mode("0101"));

        ok("addDept", Map.of("deptPid", "0", "deptName", "HQ"));
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", USER, "empDept", "01"));
        ok("addBiz", Map.of("bizNo", "bizNo02", "bizScope", Map.of("deptId", "01"), "bizRoles", Map.of("all", "1")));
        String flowNo = (String) find(ok("getBizList", Map.of("bizNo", "bizNo02")), "bizMark", "1").get("bizFlowNo");
        // The empId is the one FlowFixture calls SPONSOR, for the employee added with USER's
        // mobile. Saving a task under mode 02 marks both the mode and its flow as in use.
        ok("saveTask", Map.of("taskEmpId", "F3vOPB", "taskDept", "01", "taskFlowNo", flowNo,
            "taskMode", Map.of("modeId", "02", "modeName", "HR")));
        fails("cantRemove", "delMode", Map.of("modeId", "02"));
        fails("cantRemove", "delBiz", Map.of("bizNo", "bizNo02", "bizFlowNo", flowNo));
    }

    @Test
    void businessFlowsOfABizNo() throws Exception {
        Map<String, Object> rules = Map.of("bizNo", "bizNo01", "bizScope", Map.of("deptId", "01"),
            "bizRoles", Map.of("R1", "1"));
        ok("addBiz", rules);
        // A second flow with the same scope and roles is a duplicate.
        fails("dataDuplicate", "addBiz", rules);
        ok("addBiz", Map.of("bizNo", "bizNo01", "bizScope", Map.of("deptId", "02"), "bizRoles", Map.of("R1", "1")));
        // A flow with no scope, open to all roles, is the third flow of bizNo01.
        ok("addBiz", Map.of("bizNo", "bizNo01", "bizRoles", Map.of("all", "1")));

        List<Map<String, Object>> flows = ok("getBizList", Map.of("bizNo", "bizNo01"));
        assertEquals(3, flows.size());
        // The first flow listed has bizLevel "3", and the other two have levels 1 and 2.
        assertEquals("3", flows.get(0).get("bizLevel"));
        String first = (String) find(flows, "bizLevel", "1").get("bizFlowNo");
        String second = (String) find(flows, "bizLevel", "2").get("bizFlowNo");
        assertEquals(1, ((List<?>) ok("getBizList", Map.of("bizScope", Map.of("deptId", "02")))).size());
        // The R1 filter matches both R1 flows and the all-roles flow, so the result is 3. R2
        // matches only the all-roles flow.
        assertEquals(3, ((List<?>) ok("getBizList", Map.of("bizRoles", Map.of("R1", "1")))).size());
        assertEquals(1, ((List<?>) ok("getBizList", Map.of("bizRoles", Map.of("R2", "1")))).size());

        // Giving the second flow the same scope and roles as the first is refused as a duplicate.
        fails("dataDuplicate", "setBiz", Map.of("bizNo", "bizNo01", "bizFlowNo", second,
            "bizScope", Map.of("deptId", "01"), "bizRoles", Map.of("R1", "1")));
        ok("setBiz", Map.of("bizNo", "bizNo01", "bizFlowNo", second, "bizScope", Map.of("deptId", "03")));

        ok("saveNodes", Map.of("nodeFlowNo", first, "nodeItems", List.of(Map.of("nodeNo", "01",
            "nodeName", "Root", "nodeParent", "0", "nodeStyle", "1"))));
        // Deleting a flow also drops the nodes saved for it.
        ok("delBiz", Map.of("bizNo", "bizNo01", "bizFlowNo", first));
        assertEquals(2, ((List<?>) ok("getBizList", Map.of("bizNo", "bizNo01"))).size());
        assertNull(find(ok("getNodeList", Map.of("nodeFlowNo", first)), "nodeName", "Root"));
    }

    @Test
    void bizFlowsAndModesOpenToTheUser() throws Exception {
        ok("addRole", Map.of("roleName", "Other"));
        String other = (String) ((List<Map<String, Object>>) ok("getSoarRoleList", "{}")).get(0).get("roleNo");
        ok("addDept", Map.of("deptPid", "0", "deptName", "HQ"));
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", USER, "empDept", "01"));
        addMode("0", "Finance", "0");
        addMode("01", "Travel", "1");
        addMode("0", "HR", "0");
        // flowNo02 is limited to a role that the user does not hold, so bizNo02 and mode 02 drop
        // out of the lists below.
        ok("setBiz", Map.of("bizNo", "bizNo02", "bizFlowNo", "flowNo02", "bizRoles", Map.of(other, "1")));

        // getBizFlows maps each bizNo that is open to the user to its flowNo.
        assertEquals(Map.of("bizNo01", "flowNo01"), ok("getBizFlows", "{}"));
        List<Map<String, Object>> modes = ok("getBizModes", "{}");
        assertEquals(2, modes.size());
        assertEquals("flowNo01", find(modes, "modeId", "0101").get("bizFlowNo"));
        assertNull(find(modes, "modeId", "02"));
    }

}
