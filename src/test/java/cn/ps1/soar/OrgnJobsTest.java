/*
 * Tests of the organisation endpoints. They cover ranks and their mark, the department tree,
 * employees and their memberships, and roles. Each test adds rows, then checks the listed fields,
 * the counts that block removal and the reason codes of refused calls.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrgnJobsTest extends JobTest {

    /** empId of the mobile 13900000001: the number in base 62. */
    private static final String ANN = "FAgyyP";

    /**
     * Answers the roleNo, found by filtering the role list on the new name.
     */
    private String addRole(String name) throws Exception {
        ok("addRole", Map.of("roleName", name));
        List<Map<String, Object>> roles = ok("getSoarRoleList", Map.of("roleName", name));
        return (String) roles.get(0).get("roleNo");
    }

    /**
     * Paged endpoints answer a map, and its items hold the rows.
     */
    private List<Map<String, Object>> items(String endpoint, Object body) throws Exception {
        Map<String, Object> page = ok(endpoint, body);
        return (List<Map<String, Object>>) page.get("items");
    }

    @Test
    void addRankThenListIt() throws Exception {
        // The first rank is numbered 01.
        ok("addRank", "{\"rankName\":\"Staff\",\"rankMark\":\"1\"}");
        List<Map<String, Object>> ranks = ok("getRankList", "{}");
        assertEquals(1, ranks.size());
        assertEquals("01", ranks.get(0).get("rankId"));
        assertEquals("Staff", ranks.get(0).get("rankName"));
        assertEquals("1", ranks.get(0).get("rankMark"));
        fails("duplicateName", "addRank", "{\"rankName\":\"Staff\"}");
    }

    @Test
    void rankMarkMovesAndCountsGuardRemoval() throws Exception {
        ok("addRank", Map.of("rankName", "Staff", "rankMark", "1"));
        // Only one rank keeps the mark: marking Boss clears it from Staff.
        ok("addRank", Map.of("rankName", "Boss", "rankMark", "1"));
        ok("setRank", Map.of("rankId", "01", "rankName", "Clerk"));
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", "13900000001", "empDept", "01"));
        List<Map<String, Object>> ranks = ok("getRankList", "{}");
        assertEquals("0", find(ranks, "rankId", "01").get("rankMark"));
        assertEquals("Clerk", find(ranks, "rankId", "01").get("rankName"));
        assertEquals("1", find(ranks, "rankId", "02").get("rankMark"));
        // The new employee got the marked rank 02, so its count is 1.
        assertEquals("1", find(ranks, "rankId", "02").get("rankCount"));
        fails("duplicateName", "setRank", Map.of("rankId", "01", "rankName", "Boss"));
        // A rank that has employees can't be removed; rank 01 has none.
        fails("cantRemove", "delRank", Map.of("rankId", "02"));
        ok("delRank", Map.of("rankId", "01"));
        assertEquals(1, ((List<?>) ok("getRankList", "{}")).size());
    }

    @Test
    void departmentsFormATree() throws Exception {
        // addDept answers the new deptId, numbered under its parent.
        assertEquals("01", ok("addDept", Map.of("deptPid", "0", "deptName", "HQ")));
        assertEquals("02", ok("addDept", Map.of("deptPid", "0", "deptName", "Sales")));
        assertEquals("0101", ok("addDept", Map.of("deptPid", "01", "deptName", "Dev")));
        fails("duplicateName", "addDept", Map.of("deptPid", "01", "deptName", "Dev"));
        fails("duplicateName", "setDept", Map.of("deptId", "02", "deptPid", "0", "deptName", "HQ"));
        ok("setDept", Map.of("deptId", "02", "deptPid", "0", "deptName", "Market"));
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", "13900000001", "empDept", "0101"));

        // Filtering on pid 01 lists 01 itself as well as its child 0101.
        List<Map<String, Object>> depts = ok("getSoarDeptList", Map.of("deptPid", "01"));
        assertEquals(2, depts.size());
        assertEquals("0", find(depts, "deptId", "01").get("deptLeaf"));
        assertEquals("2", find(depts, "deptId", "0101").get("deptLevel"));
        // Ann counts in 0101, not in its parent 01.
        assertEquals("1", find(depts, "deptId", "0101").get("deptCount"));
        assertEquals("0", find(depts, "deptId", "01").get("deptCount"));
        // The name filter matches a substring, so "ark" finds Market.
        depts = ok("getSoarDeptList", Map.of("deptName", "ark"));
        assertEquals("02", depts.get(0).get("deptId"));

        // A disabled department leaves the default list and shows up only when state 0 is asked
        // for.
        ok("setDept", Map.of("deptId", "02", "deptState", "0"));
        assertNull(find(ok("getSoarDeptList", "{}"), "deptId", "02"));
        assertEquals(1, ((List<?>) ok("getSoarDeptList", Map.of("deptState", "0"))).size());
    }

    @Test
    void departmentInUseCantBeRemoved() throws Exception {
        ok("addDept", Map.of("deptPid", "0", "deptName", "HQ"));
        ok("addDept", Map.of("deptPid", "01", "deptName", "Dev"));
        ok("addDept", Map.of("deptPid", "0", "deptName", "Sales"));
        ok("addDept", Map.of("deptPid", "0", "deptName", "Shop"));
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", "13900000001", "empDept", "0101"));
        ok("addOrgn", Map.of("orgnDept", "02", "orgnEmpId", ANN));
        // 01 has a child, 0101 has Ann and 02 has Ann's membership, so only the empty 03 is
        // removable.
        fails("cantRemove", "delDept", Map.of("deptId", "01"));
        fails("cantRemove", "delDept", Map.of("deptId", "0101"));
        fails("cantRemove", "delDept", Map.of("deptId", "02"));
        ok("delDept", Map.of("deptId", "03"));
        assertNull(find(ok("getSoarDeptList", "{}"), "deptId", "03"));
    }

    @Test
    void employeesJoinTheirDepartmentWithRoles() throws Exception {
        String role = addRole("Manager");
        String clerk = addRole("Clerk");
        ok("addRank", Map.of("rankName", "Staff", "rankMark", "1"));
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", "13900000001", "empDept", "01",
            "empRoles", Map.of(role, "1")));
        fails("mobileRules", "addEmployee", Map.of("empName", "Bad", "empMobi", "12345", "empDept", "01"));
        // Another employee with the same mobile is a duplicate.
        fails("dataDuplicate", "addEmployee", Map.of("empName", "Twin", "empMobi", "13900000001"));

        Map<String, Object> ann = items("getEmpList", Map.of("empName", "An")).get(0);
        assertEquals(ANN, ann.get("empId"));
        assertEquals("13900000001", ann.get("empUid"));
        assertEquals("01", ann.get("empRank"));
        // getEmpList shows the role's name under its roleNo.
        assertEquals("{\"" + role + "\":\"Manager\"}", ann.get("orgnRoles"));

        ok("setEmployee", Map.of("empId", ANN, "empDept", "01", "empName", "Anna", "empState", "0",
            "empRoles", Map.of(clerk, "1")));
        Map<String, Object> info = ok("getEmpInfo", Map.of("empId", ANN));
        assertEquals("Anna", info.get("empName"));
        assertEquals("1", info.get("empState"));
        // getEmpInfo shows the role map as it was sent, with "1".
        assertEquals("{\"" + clerk + "\":\"1\"}", info.get("orgnRoles"));
        fails("invalidParams", "getEmpInfo", Map.of("empId", "none"));

        ok("delEmployee", Map.of("empId", ANN));
        // The deleted employee can still be read, at state 0, and no longer belongs to 01.
        assertEquals("0", ((Map<?, ?>) ok("getEmpInfo", Map.of("empId", ANN))).get("empState"));
        assertTrue(items("getEmpOfDept", Map.of("orgnDept", "01")).isEmpty());
    }

    @Test
    void membershipsListDepartmentsAndOwnRows() throws Exception {
        String role = addRole("Manager");
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", "13900000001", "empDept", "0101"));
        ok("addEmployee", Map.of("empName", "Bob", "empMobi", "13900000002", "empDept", "02",
            "empSecty", "13900000001"));
        ok("addOrgn", Map.of("orgnDept", "02", "orgnEmpId", ANN, "orgnRoles", Map.of(role, "1")));

        // Department 02 lists Bob and Ann's added membership.
        assertEquals(2, items("getEmpOfDept", Map.of("orgnDept", "02")).size());
        assertTrue(items("getEmpOfDept", Map.of("orgnDept", "01")).isEmpty());
        // With include "1", members of sub-departments count too, so Ann in 0101 is listed under
        // 01.
        assertEquals(1, items("getEmpOfDept", Map.of("orgnDept", "01", "include", "1")).size());

        List<Map<String, Object>> own = ok("13900000001", "getEmpInDept", "{}");
        assertEquals(3, own.size());
        // The roles come as JSON text, {"no":"Manager"}. Splitting on quotes gives "{", the no,
        // ":", "Manager" and "}", so index 3 is the name.
        assertEquals("Manager", find(own, "orgnDept", "02").get("orgnRoles").toString().split("\"")[3]);

        ok("delOrgn", Map.of("orgnDept", "02", "orgnEmpId", ANN));
        assertEquals(1, items("getEmpOfDept", Map.of("orgnDept", "02")).size());
    }

    @Test
    void rolesCountTheirHolders() throws Exception {
        String role = addRole("Manager");
        fails("duplicateName", "addRole", Map.of("roleName", "Manager"));
        ok("setRole", Map.of("roleNo", role, "roleName", "Lead"));
        ok("addEmployee", Map.of("empName", "Ann", "empMobi", "13900000001", "empDept", "01",
            "empRoles", Map.of(role, "1")));
        List<Map<String, Object>> roles = ok("getSoarRoleList", "{}");
        assertEquals("Lead", roles.get(0).get("roleName"));
        assertEquals("1", roles.get(0).get("roleCount"));
        // The role still has a holder, so it can't be removed until Ann's membership in 01 is
        // deleted.
        fails("cantRemove", "delRole", Map.of("roleNo", role));
        ok("delOrgn", Map.of("orgnDept", "01", "orgnEmpId", ANN));
        ok("delRole", Map.of("roleNo", role));
        assertTrue(((List<?>) ok("getSoarRoleList", "{}")).isEmpty());
    }

}
