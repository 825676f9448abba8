import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company's staff directory, for the jobs syncUsers, syncDepts and testBy.
 * Usage: java stubs/directory/DirectoryServer.java PORT FILE, FILE a JSON array of flat records.
 * A POST of a JSON body answers {"result":"1","status":[...]} with the records whose lastTime is
 * later than the body's lastTime (all when it has none).
 */
public class DirectoryServer {

    public static void main(String[] args) throws Exception {
        List<Object> records = (List<Object>) new Json(Files.readString(Path.of(args[1]))).value();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object since = body.isBlank() ? null : ((Map<String, Object>) new Json(body).value()).get("lastTime");
            List<String> found = new ArrayList<>();
            for (Object rec : records) {
                Map<String, Object> map = (Map<String, Object>) rec;
                if (since == null || String.valueOf(map.get("lastTime")).compareTo(since.toString()) > 0) {
                    found.add(Json.write(map));
                }
            }
            byte[] out = ("{\"result\":\"1\",\"status\":[" + String.join(",", found) + "]}")
                .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    /** A small JSON reader of objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (skip() != '}') {
                    String key = string();
                    skip();
                    pos++; // ':'
                    map.put(key, value());
                    if (skip() == ',') {
                        pos++;
                    }
                }
                pos++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            } else if (c == '"') {
                return string();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            return "null".equals(word) ? null : "true".equals(word) || "false".equals(word)
                ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos);
        }

        static String write(Object obj) {
            if (obj instanceof Map) {
                List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                    parts.add(write(e.getKey()) + ":" + write(e.getValue()));
                }
                return "{" + String.join(",", parts) + "}";
            } else if (obj instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object item : (List<?>) obj) {
                    parts.add(write(item));
                }
                return "[" + String.join(",", parts) + "]";
            } else if (obj instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) obj).toCharArray()) {
                    sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
                }
                return sb.append('"').toString();
            } else if (obj instanceof Double && (Double) obj % 1 == 0) {
                return String.valueOf(((Double) obj).longValue());
            }
            return String.valueOf(obj);
        }
    }

}
