package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the jobs through the controllers on the whole application against MariaDB,
 * signed in with a company id of the test class's own, new for each run and each test.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class JobTest {

    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final String USER = "13800000001";

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty company of its
     * own.
     */
    protected String comp = getClass().getSimpleName() + System.nanoTime();

    @Autowired
    private MockMvc mvc;

    /**
     * POSTs the body (JSON text, or an object turned into JSON) as the user to /soar/endpoint (an
     * endpoint starting with / is the whole path), and answers the answer.
     */
    @SuppressWarnings("unchecked")
    protected <T> T call(String userId, String endpoint, Object body) throws Exception {
        // Strings go through as they are, so tests can send raw JSON.
        String json = body instanceof String ? (String) body : JSON.writeValueAsString(body);
        String path = endpoint.startsWith("/") ? endpoint : "/soar/" + endpoint;
        // User and company travel as the headers userId and userComp.
        String res = mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON)
            .header("userId", userId).header("userComp", comp).content(json))
            .andReturn().getResponse().getContentAsString();
        // Object.class yields maps, lists, strings and numbers, so callers cast.
        return (T) JSON.readValue(res, Object.class);
    }

    protected <T> T call(String endpoint, Object body) throws Exception {
        return call(USER, endpoint, body);
    }

    /** The status of a call that must succeed. */
    @SuppressWarnings("unchecked")
    protected <T> T ok(String userId, String endpoint, Object body) throws Exception {
        Map<String, Object> res = call(userId, endpoint, body);
        // result 1 is success; the whole answer goes into the message when it isn't.
        assertEquals("1", res.get("result"), endpoint + " " + res);
        return (T) res.get("status");
    }

    protected <T> T ok(String endpoint, Object body) throws Exception {
        return ok(USER, endpoint, body);
    }

    /** Asserts that a call fails with the reason code. */
    protected void fails(String code, String userId, String endpoint, Object body) throws Exception {
        // A failure must answer exactly result 0 with the code as status.
        assertEquals(Map.of("result", "0", "status", code), call(userId, endpoint, body));
    }

    protected void fails(String code, String endpoint, Object body) throws Exception {
        fails(code, USER, endpoint, body);
    }

    protected static Map<String, Object> find(List<Map<String, Object>> list, String key, Object val) {
        // First match or null; val must not be null.
        return list.stream().filter(m -> val.equals(m.get(key))).findFirst().orElse(null);
    }

}
