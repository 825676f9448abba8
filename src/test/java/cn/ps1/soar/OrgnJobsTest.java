package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrgnJobsTest extends JobTest {

    @Test
    void addRankThenListIt() throws Exception {
        ok("addRank", "{\"rankName\":\"Staff\",\"rankMark\":\"1\"}");
        List<Map<String, Object>> ranks = ok("getRankList", "{}");
        assertEquals(1, ranks.size());
        assertEquals("01", ranks.get(0).get("rankId"));
        assertEquals("Staff", ranks.get(0).get("rankName"));
        assertEquals("1", ranks.get(0).get("rankMark"));
        fails("duplicateName", "addRank", "{\"rankName\":\"Staff\"}");
    }

}
