/*
 * Checks the enum setting jobs and the sync jobs syncUsers, syncDepts and testBy on JobTest. A
 * sync test writes its records to a temp file, starts DirectoryServer from source on a free local
 * port, and stores a setting pointing at that URL with a parser from stored fields to record keys.
 * The job then runs, and the written employees or departments and the setting's enumNote are
 * checked. The process is kept in a field and destroyed after each test.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ZeroJobsTest extends JobTest {

    private Process directory;

    /** Starts the staff directory stand-in on a free port of this machine with the records. */
    private String directory(List<Map<String, String>> records) throws Exception {
        Path file = Files.createTempFile("directory", ".json");
        Files.writeString(file, JSON.writeValueAsString(records));
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server process can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        directory = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/directory/DirectoryServer.java", String.valueOf(port), file.toString()).inheritIO().start();
        // Tries up to 100 times, 100 ms apart, about ten seconds, until a connection succeeds; the
        // URL is returned either way.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        return "http://127.0.0.1:" + port + "/";
    }

    @AfterEach
    void stopDirectory() {
        if (directory != null) {
            directory.destroy();
        }
    }

    /**
     * The parser maps each stored field, such as empComp or deptId, to the record key that holds
     * it.
     */
    private void setting(String key, String url, Map<String, String> parser) throws Exception {
        ok("addEnumInfo", Map.of("enumKey", key, "enumTag", "zeroService:getSyncDatas", "enumVal",
            Map.of("host", Map.of("url", url), "mapper", Map.of("lastTime", "lastTime"), "parser", parser)));
    }

    private Object empName(String empId) throws Exception {
        return ((Map<?, ?>) ok("getEmpInfo", Map.of("empId", empId))).get("empName");
    }

    @Test
    void settingsAreStoredReplacedAndRemoved() throws Exception {
        ok("addEnumInfo", Map.of("enumKey", "color", "enumVal", "red", "enumNote", "first"));
        // The second addEnumInfo under color replaces the first, so two keys remain and color
        // reads blue.
        ok("addEnumInfo", Map.of("enumKey", "color", "enumVal", "blue"));
        ok("addEnumInfo", Map.of("enumKey", "size", "enumVal", "L"));
        List<Map<String, Object>> all = call("getEnumList", "{}");
        assertEquals(2, all.size());
        Map<String, Object> info = ok("getEnumInfo", Map.of("enumKey", "color"));
        assertEquals("blue", info.get("enumVal"));
        assertEquals("blue", ok("getEnumType", Map.of("enumKey", "color")));
        fails("noData", "getEnumInfo", Map.of("enumKey", "none"));
        assertEquals(Map.of("result", "0", "status", "noData"), call("getEnumType", Map.of("enumKey", "none")));

        ok("/delEnumInfo", Map.of("enumKey", "color"));
        fails("noData", "getEnumInfo", Map.of("enumKey", "color"));
        fails("noData", "/delEnumInfo", Map.of("enumKey", "color"));
    }

    @Test
    void syncUsersWritesNewerDirectoryRecords() throws Exception {
        fails("invalidParams", "syncUsers", "{}");
        String url = directory(List.of(
            Map.of("comp", comp, "uid", "13900000001", "name", "Ann", "lastTime", "2026-01-01 10:00:00"),
            Map.of("comp", comp, "uid", "ann.b", "name", "NoUid", "lastTime", "2026-01-02 10:00:00"),
            Map.of("comp", comp, "uid", "13900000002", "name", "Bob", "lastTime", "2026-02-01 10:00:00")));
        setting("syncUsers", url, Map.of("empComp", "comp", "empUid", "uid", "empName", "name",
            "lastTime", "lastTime"));
        // Robert is added with Bob's uid as empMobi, so the sync meets an existing employee for
        // that uid; the ann.b record yields no employee at all.
        ok("addEmployee", Map.of("empName", "Robert", "empMobi", "13900000002", "empDept", "01"));

        ok("syncUsers", "{}");
        assertEquals("Ann", empName("FAgyyP"));
        assertEquals("Bob", empName("FAgyyQ"));
        assertEquals(0, ((Map<?, ?>) ok("getEmpList", Map.of("empName", "NoUid"))).get("total"));
        // enumNote keeps the newest lastTime among the records: 2026-02-01 10:00:00 from Bob,
        // later than both January times.
        assertEquals("2026-02-01 10:00:00", ((Map<?, ?>) ok("getEnumInfo", Map.of("enumKey", "syncUsers")))
            .get("enumNote"));

        // The rename is expected to survive a second sync, as no record is later than the stored
        // 2026-02-01 10:00:00.
        ok("setEmployee", Map.of("empId", "FAgyyP", "empName", "Annie"));
        ok("syncUsers", "{}");
        assertEquals("Annie", empName("FAgyyP"));

        // With the field comp changed, testBy naming the unchanged company as empComp is refused;
        // comp is restored because later calls and the records use it.
        String own = comp;
        comp = own + "x";
        fails("invalidParams", "testBy", Map.of("empComp", own));
        comp = own;
        // Deleting and re-adding the setting drops the stored time, so testBy takes all records
        // again and Ann overwrites Annie.
        ok("delEnumInfo", Map.of("enumKey", "syncUsers"));
        setting("syncUsers", url, Map.of("empComp", "comp", "empUid", "uid", "empName", "name",
            "lastTime", "lastTime"));
        ok("testBy", "{}");
        assertEquals("Ann", empName("FAgyyP"));
    }

    @Test
    void syncDeptsWritesDepartments() throws Exception {
        String url = directory(List.of(
            Map.of("comp", comp, "id", "01", "pid", "0", "name", "HQ", "lastTime", "2026-01-01 10:00:00"),
            Map.of("comp", comp, "id", "0101", "pid", "01", "name", "Dev", "lastTime", "2026-01-03 10:00:00")));
        setting("syncDepts", url, Map.of("deptComp", "comp", "deptId", "id", "deptPid", "pid", "deptName", "name",
            "lastTime", "lastTime"));
        ok("syncDepts", "{}");
        List<Map<String, Object>> depts = ok("getSoarDeptList", "{}");
        assertEquals(2, depts.size());
        assertEquals("Dev", find(depts, "deptId", "0101").get("deptName"));
        assertNull(find(depts, "deptId", "02"));
        assertEquals("2026-01-03 10:00:00", ((Map<?, ?>) ok("getEnumInfo", Map.of("enumKey", "syncDepts")))
            .get("enumNote"));

        // SettingRecords.read parses this enumVal as a JSON list and answers it as the records, so
        // no directory process is involved; the records already use dept field names, and enumNote
        // moves from "none" to their 2026-01-05 10:00:00.
        ok("addEnumInfo", Map.of("enumKey", "syncDepts", "enumTag", "settingRecords:read", "enumNote", "none",
            "enumVal", List.of(Map.of("deptComp", comp, "deptId", "02", "deptPid", "0", "deptName", "Ops",
                "lastTime", "2026-01-05 10:00:00"))));
        ok("syncDepts", "{}");
        assertEquals("Ops", find(ok("getSoarDeptList", "{}"), "deptId", "02").get("deptName"));
        assertEquals("2026-01-05 10:00:00", ((Map<?, ?>) ok("getEnumInfo", Map.of("enumKey", "syncDepts")))
            .get("enumNote"));
    }

}
