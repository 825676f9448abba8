/*
 * Builds the result maps that carry "result" as "1" or "0" with an optional "status", converts
 * between JSON text, maps and lists through one shared Jackson ObjectMapper, builds condition-key
 * maps from record fields, and runs small format checks on strings. Request helpers read the body
 * and the "userId" and "userComp" attributes that the sign-in interceptor sets. JSON and I/O
 * errors become a FailedException, which carries the code "invalidParams".
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the aolai framework's UtilsService, written from this project's calls:
 * result maps, JSON conversion, condition keys and small checks.
 */
@Service
public class UtilsService {

    private static final ObjectMapper JSON = new ObjectMapper();

    public Map<String, Object> jsonParams(HttpServletRequest req) {
        try {
            String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
            return json2Map(body);
        } catch (java.io.IOException e) {
            throw new FailedException();
        }
    }

    public Map<String, String> userSelf(HttpServletRequest req) {
        Map<String, String> user = new HashMap<>();
        user.put("userId", (String) req.getAttribute("userId"));
        user.put("userComp", (String) req.getAttribute("userComp"));
        return user;
    }

    public String setUserComp(HttpServletRequest req, Map<String, Object> map, String key) {
        String comp = (String) req.getAttribute("userComp");
        map.put(key, comp);
        return comp;
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> success(Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "1");
        if (data != null) {
            map.put("status", data);
        }
        return (Map<String, T>) map;
    }

    public <T> Map<String, T> success() {
        return success(null);
    }

    public Map<String, String> failed(String code) {
        Map<String, String> map = new HashMap<>();
        map.put("result", "0");
        map.put("status", code);
        return map;
    }

    public Map<String, String> invalidParams() {
        return failed("invalidParams");
    }

    /** A failure as it is, a row wrapped in success. */
    public Map<String, Object> result(Map<String, String> map) {
        return isFailed(map) ? new HashMap<String, Object>(map) : success(map);
    }

    public Map<String, String> result(String code) {
        return failed(code);
    }

    public boolean isSuccess(Map<String, ?> map) {
        return map != null && "1".equals(map.get("result"));
    }

    public boolean isFailed(Map<String, ?> map) {
        return map != null && "0".equals(map.get("result"));
    }

    public String obj2Str(Object obj) {
        if (obj == null || obj instanceof String) {
            return (String) obj;
        }
        try {
            return JSON.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new FailedException();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> json2Map(String str) {
        return isEmpty(str) ? new LinkedHashMap<>() : (Map<String, T>) readJson(str, Map.class);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> json2List(String str) {
        return isEmpty(str) ? new ArrayList<>() : (List<T>) readJson(str, List.class);
    }

    private Object readJson(String str, Class<?> type) {
        try {
            return JSON.readValue(str, type);
        } catch (JsonProcessingException e) {
            throw new FailedException();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> obj2Map(Object obj) {
        return obj instanceof Map ? (Map<String, T>) obj : json2Map(obj instanceof String ? (String) obj : null);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> obj2List(Object obj) {
        return obj instanceof List ? (List<T>) obj : json2List(obj instanceof String ? (String) obj : null);
    }

    public Map<String, Object> map2Obj(Map<String, String> map) {
        return new HashMap<>(map);
    }

    public Map<String, String> list2Map(List<Map<String, String>> list, String keyField, String valField) {
        Map<String, String> map = new HashMap<>();
        for (Map<String, String> item : list) {
            map.put(item.get(keyField), item.get(valField));
        }
        return map;
    }

    /** Output keys are the mapper's keys, each taking the input's value under the mapper's value. */
    public <T> Map<String, T> mapParser(Map<String, String> mapper, Map<String, T> map) {
        Map<String, T> result = new HashMap<>();
        for (Map.Entry<String, String> e : mapper.entrySet()) {
            if (map.containsKey(e.getValue())) {
                result.put(e.getKey(), map.get(e.getValue()));
            }
        }
        return result;
    }

    public <T> List<Map<String, T>> mapParser(Map<String, String> mapper, List<Map<String, T>> list) {
        List<Map<String, T>> result = new ArrayList<>();
        for (Map<String, T> item : list) {
            result.add(mapParser(mapper, item));
        }
        return result;
    }

    public Map<String, String> findIn(List<Map<String, String>> list, String key, Object val) {
        for (Map<String, String> item : list) {
            if (val != null && val.equals(item.get(key))) {
                return item;
            }
        }
        return null;
    }

    public boolean findIn(String[] arr, String str) {
        return List.of(arr).contains(str);
    }

    public boolean availParams(Map<String, ?> map, String[] keys) {
        for (String key : keys) {
            if (isEmpty(map.get(key))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty(Object obj) {
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        return obj == null || obj.toString().isEmpty();
    }

    public boolean isMatch(String str, String regex) {
        return str != null && str.matches(regex);
    }

    public boolean isNumeric(String str) {
        return isMatch(str, "-?\\d+(\\.\\d+)?");
    }

    public boolean isInteger(String str) {
        return isMatch(str, "-?\\d+");
    }

    public boolean isDatetime(String str, String pattern) {
        if (str == null || str.length() != pattern.length()) {
            return false;
        }
        SimpleDateFormat fmt = new SimpleDateFormat(pattern);
        fmt.setLenient(false);
        try {
            fmt.parse(str);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** An 11-digit mainland mobile number. */
    public boolean isMobile(String str) {
        return isMatch(str, "1[3-9]\\d{9}");
    }

    public String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** "yyyy-MM-" of n months before the month of from (today when from is empty). */
    public String prevMonth(String from, int n) {
        LocalDate date = isEmpty(from) ? LocalDate.now() : LocalDate.parse(from.substring(0, 7) + "-01");
        return date.minusMonths(n).format(DateTimeFormatter.ofPattern("yyyy-MM-"));
    }

    /** pid (nothing for pid "0"), then the last width digits of n, zero-padded. */
    public String idCode(Object pid, int n, int width) {
        String prefix = "0".equals(pid) ? "" : String.valueOf(pid);
        return prefix + String.format("%0" + width + "d", n % (int) Math.pow(10, width));
    }

    public String initCap(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public String arr2Str(String[] arr) {
        return String.join("", arr);
    }

    /** {keyComp, keyId} of the map. */
    public Map<String, Object> sameId(Map<String, ?> map, String key) {
        return sameKeys(map, key + "Comp", key + "Id");
    }

    /** {keyComp, keyNo} of the map. */
    public Map<String, Object> sameNo(Map<String, ?> map, String key) {
        return sameKeys(map, key + "Comp", key + "No");
    }

    private Map<String, Object> sameKeys(Map<String, ?> map, String... keys) {
        Map<String, Object> cond = new HashMap<>();
        for (String key : keys) {
            cond.put(key, map.get(key));
        }
        return cond;
    }

    /** Another record with these values: keys[0] (when given) differs, the others are equal. */
    public Map<String, Object> sameIf(Map<String, Object> map, String[] keys) {
        Map<String, Object> cond = sameKeys(map, java.util.Arrays.copyOfRange(keys, 1, keys.length));
        if (keys[0] != null && map.get(keys[0]) != null) {
            cond.put(pHolder(keys[0], "!="), map.get(keys[0]));
        }
        return cond;
    }

    /** A present state becomes "0" when it is "0", else "1". */
    public void resetState(Map<String, Object> map, String key) {
        if (map.containsKey(key)) {
            map.put(key, "0".equals(map.get(key)) ? "0" : "1");
        }
    }

    /** A quoted, escaped SQL literal. */
    public String sqlVal(Object val) {
        return "'" + String.valueOf(val).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** A condition key: the field and its operator; the value is bound after it. */
    public static String pHolder(String field, String op) {
        return "{" + field + "}" + op;
    }

    /** A condition key for the scalar under sub in the JSON column field. */
    public String jsonExt(String field, Object sub) {
        return pHolder(field + "." + sub, "=");
    }

}
