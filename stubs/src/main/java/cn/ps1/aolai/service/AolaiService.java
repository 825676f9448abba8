package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the aolai framework's AolaiService, written from this project's calls:
 * reads and writes the tables of the one MariaDB database on JdbcTemplate, so that
 * Spring's transactions cover it. base, uri and flag arguments name databases and
 * field sets that this stand-in does not keep apart: every read returns all columns.
 */
@Service
public class AolaiService {

    private static final Pattern HOLDER = Pattern.compile("\\{([\\w.]+)\\}\\s*(=|!=|<>|<=|>=|<|>|LIKE|like|in|RLIKE)");
    private static final Pattern FIELD = Pattern.compile("\\{([\\w.]*)\\}");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final RowMapper<Map<String, String>> ROW = (ResultSet rs, int n) -> {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, String> row = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String val;
            if (md.getColumnType(i) == Types.TIMESTAMP) {
                Timestamp time = rs.getTimestamp(i);
                val = time == null ? null : time.toLocalDateTime().format(TIME);
            } else {
                val = rs.getString(i);
            }
            row.put(md.getColumnLabel(i), val);
        }
        return row;
    };

    private final Map<String, Set<String>> columns = new ConcurrentHashMap<>();

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private UtilsService utils;

    public List<Map<String, String>> findAll(Map<String, Object> where, Map<String, String> order, String[] args) {
        return findAll(args[0], tables(args[1]), args[2], where, order);
    }

    public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables, String uri,
            Map<String, Object> where, Map<String, String> order, String flag) {
        return findAll(base, tables, uri, where, order);
    }

    public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables, String uri,
            Map<String, Object> where, Map<String, String> order) {
        return select("*", tables, where, order, "");
    }

    public Map<String, String> findOne(String base, String table, Map<String, Object> where, String uri) {
        List<Map<String, String>> list = select("*", tables(table), where, null, " LIMIT 1");
        return list.isEmpty() ? utils.failed("noData") : list.get(0);
    }

    public Map<String, String> findOne(String base, String table, Map<String, Object> where) {
        return findOne(base, table, where, null);
    }

    public Map<String, String> findOne(String table, Map<String, Object> where) {
        return findOne(null, table, where, null);
    }

    public boolean exists(String base, String table, Map<String, Object> where) {
        return count(base, table, where) > 0;
    }

    public boolean exists(String table, Map<String, Object> where) {
        return exists(null, table, where);
    }

    public int count(String base, String table, Map<String, Object> where) {
        return count(tables(table), where);
    }

    public int count(String table, Map<String, Object> where) {
        return count(null, table, where);
    }

    private int count(Map<String, Map<String, String>> tables, Map<String, Object> where) {
        return Integer.parseInt(select("COUNT(*) AS CNT", tables, where, null, "").get(0).get("CNT"));
    }

    /** Inserts the data's columns (nulls left out); dupl: on a duplicate key updates them. */
    public Map<String, String> addRecord(String base, String table, Map<String, Object> data, boolean dupl) {
        List<Object> args = new ArrayList<>();
        List<String> keys = fields(table, data, args);
        String sql = "INSERT INTO " + table + " (" + String.join(",", keys) + ") VALUES ("
            + String.join(",", java.util.Collections.nCopies(keys.size(), "?")) + ")";
        if (dupl) {
            List<String> sets = new ArrayList<>();
            for (String key : keys) {
                sets.add(key + "=VALUES(" + key + ")");
            }
            sql += " ON DUPLICATE KEY UPDATE " + String.join(",", sets);
        }
        jdbc.update(sql, args.toArray());
        return utils.success();
    }

    public Map<String, String> addRecord(String base, String table, Map<String, Object> data) {
        return addRecord(base, table, data, false);
    }

    public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
        return addRecord(null, table, data, dupl);
    }

    public Map<String, String> addRecord(String table, Map<String, Object> data) {
        return addRecord(null, table, data, false);
    }

    /** Adds every item, all or nothing. */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> batchAdd(String base, String table, List<Map<String, Object>> items, Object i18n,
            boolean dupl) {
        for (Map<String, Object> item : items) {
            addRecord(base, table, item, dupl);
        }
        return utils.success();
    }

    /** Success only when a row matched. */
    public Map<String, String> update(String base, String table, Map<String, Object> fields,
            Map<String, Object> where) {
        List<Object> args = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        for (String key : fields(table, fields, args)) {
            sets.add(key + " = ?");
        }
        if (sets.isEmpty()) {
            return utils.invalidParams();
        }
        String sql = "UPDATE " + table + " SET " + String.join(",", sets) + where(where, columns(table), args);
        return jdbc.update(sql, args.toArray()) > 0 ? utils.success() : utils.failed("noData");
    }

    public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where) {
        return update(null, table, fields, where);
    }

    /** Success only when a row went. */
    public Map<String, String> delete(String base, String table, Map<String, Object> where) {
        List<Object> args = new ArrayList<>();
        String sql = "DELETE FROM " + table + where(where, columns(table), args);
        return jdbc.update(sql, args.toArray()) > 0 ? utils.success() : utils.failed("noData");
    }

    public Map<String, String> delete(String table, Map<String, Object> where) {
        return delete(null, table, where);
    }

    /** 1 + the largest value of the field read as a number among the matching rows, 1 when none. */
    public int getMaxCode(String base, String table, String field, Map<String, Object> cond) {
        String max = select("MAX(CAST(" + name(field) + " AS UNSIGNED)) AS CNT", tables(table), cond, null, "")
            .get(0).get("CNT");
        return max == null ? 1 : Integer.parseInt(max) + 1;
    }

    /** Rows of the keys with their count under "CNT". */
    public List<Map<String, String>> groupCount(String base, String table, String[] keys, Map<String, Object> cond) {
        String fields = String.join(",", keys);
        return select(fields + ", COUNT(*) AS CNT", tables(table), cond, null, " GROUP BY " + fields);
    }

    /** {"total": n, "items": [...]}: limit rows of page where.pageNo (default 1). */
    public Map<String, Object> queryList(String base, Map<String, Map<String, String>> tables, String uri,
            Map<String, Object> where, Map<String, String> order, int limit) {
        Object pageNo = where.get("pageNo");
        int page = utils.isInteger(String.valueOf(pageNo)) ? Math.max(1, Integer.parseInt(pageNo.toString())) : 1;
        Map<String, Object> result = new HashMap<>();
        result.put("total", count(tables, where));
        result.put("items", select("*", tables, where, order, " LIMIT " + limit + " OFFSET " + (page - 1) * limit));
        return result;
    }

    public Map<String, Object> queryList(String base, Map<String, Map<String, String>> tables, String uri,
            Map<String, Object> where, Map<String, String> order, String flag, int limit) {
        return queryList(base, tables, uri, where, order, limit);
    }

    /**
     * Adds a tree node. parser: {table, comp, id, pid, leaf, level, opUid} fields. The id is the
     * parent's id and the next number among its siblings; the parent's leaf becomes "0".
     */
    public Map<String, String> addTreeNode(Map<String, Object> params, String[] parser, int width) {
        String table = parser[0];
        Map<String, Object> cond = new HashMap<>();
        cond.put(parser[1], params.get(parser[1]));
        cond.put(parser[3], params.get(parser[3]));
        String id = utils.idCode(params.get(parser[3]), getMaxCode(null, table, parser[2], cond), width);
        params.put(parser[2], id);
        params.put(parser[4], "1");
        params.put(parser[5], id.length() / width);
        addRecord(table, params);

        Map<String, Object> fields = new HashMap<>();
        fields.put(parser[4], "0");
        fields.put(parser[6], params.get(parser[6]));
        cond.put(parser[2], cond.remove(parser[3]));
        update(table, fields, cond);
        return utils.success(id);
    }

    private List<Map<String, String>> select(String fields, Map<String, Map<String, String>> tables,
            Map<String, Object> where, Map<String, String> order, String tail) {
        Set<String> cols = new HashSet<>();
        List<Object> args = new ArrayList<>();
        String sql = "SELECT " + fields + " FROM " + from(tables, cols) + where(where, cols, args) + order(order);
        return jdbc.query(sql + tail, ROW, args.toArray());
    }

    private Map<String, Map<String, String>> tables(String table) {
        Map<String, Map<String, String>> tables = new HashMap<>();
        tables.put(table, null);
        return tables;
    }

    /** The table whose value is null, each other LEFT JOINed on its map (a column, else a literal). */
    private String from(Map<String, Map<String, String>> tables, Set<String> cols) {
        String from = "";
        StringBuilder joins = new StringBuilder();
        for (String table : tables.keySet()) {
            cols.addAll(columns(table));
        }
        for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
            if (e.getValue() == null) {
                from = e.getKey();
                continue;
            }
            List<String> on = new ArrayList<>();
            for (Map.Entry<String, String> c : e.getValue().entrySet()) {
                String val = c.getValue();
                if (val != null) {
                    on.add(name(c.getKey()) + " = " + (cols.contains(val) ? val : utils.sqlVal(val)));
                }
            }
            joins.append(" LEFT JOIN ").append(e.getKey()).append(" ON ").append(String.join(" AND ", on));
        }
        return from + joins;
    }

    private String where(Map<String, ?> where, Set<String> cols, List<Object> args) {
        List<String> conds = new ArrayList<>();
        if (where == null) {
            return "";
        }
        for (Map.Entry<String, ?> e : where.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (val == null) {
                continue;
            }
            if (key.contains("{}")) {
                conds.add(expr(key, (String[]) val));
            } else if (key.startsWith("{")) {
                Matcher m = HOLDER.matcher(key);
                if (!m.matches()) {
                    throw new FailedException();
                }
                conds.add(ref(m.group(1)) + " " + m.group(2) + " " + holders(val, args));
            } else if (cols.contains(key)) {
                conds.add(key + " = ?");
                args.add(value(val));
            }
        }
        return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
    }

    /** "?" for a value, "(?,...)" for an array or list. */
    private String holders(Object val, List<Object> args) {
        Collection<?> list = val instanceof Object[] ? List.of((Object[]) val)
            : val instanceof Collection ? (Collection<?>) val : null;
        if (list == null) {
            args.add(value(val));
            return "?";
        }
        args.addAll(list);
        return "(" + String.join(",", java.util.Collections.nCopies(list.size(), "?")) + ")";
    }

    /** Each {field} names a column, each {} takes the next literal of the values. */
    private String expr(String key, String[] vals) {
        Matcher m = FIELD.matcher(key);
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (m.find()) {
            String part = m.group(1).isEmpty() ? vals[i++] : ref(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(part));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A column, or field.sub: the scalar under sub in the JSON column. */
    private String ref(String field) {
        String[] parts = field.split("\\.");
        if (parts.length == 2) {
            return "JSON_VALUE(" + name(parts[0]) + ", '$.\"" + name(parts[1]) + "\"')";
        }
        return name(field);
    }

    private String name(String field) {
        if (field == null || !field.matches("\\w+")) {
            throw new FailedException();
        }
        return field;
    }

    private String order(Map<String, String> order) {
        if (order == null || order.isEmpty()) {
            return "";
        }
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> e : order.entrySet()) {
            list.add(name(e.getKey()) + ("DESC".equalsIgnoreCase(e.getValue()) ? " DESC" : " ASC"));
        }
        return " ORDER BY " + String.join(",", list);
    }

    /** The data's keys that are columns of the table with a value, their values added to args. */
    private List<String> fields(String table, Map<String, Object> data, List<Object> args) {
        Set<String> cols = columns(table);
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (cols.contains(e.getKey()) && e.getValue() != null) {
                keys.add(e.getKey());
                args.add(value(e.getValue()));
            }
        }
        return keys;
    }

    private Object value(Object val) {
        return val instanceof Map || val instanceof Collection ? utils.obj2Str(val) : val;
    }

    /** The table's column names, read once from an empty SELECT's metadata. */
    private Set<String> columns(String table) {
        return columns.computeIfAbsent(name(table), t -> jdbc.query("SELECT * FROM " + t + " WHERE 1=0", rs -> {
            Set<String> set = new HashSet<>();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                set.add(md.getColumnLabel(i));
            }
            return set;
        }));
    }

}
