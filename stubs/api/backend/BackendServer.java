/*
 * Backend replacement: a small working stand-in for the app's API server, which can't be had here.
 * JDK only. It listens on 127.0.0.1, serves POST /FriendsFirst/api/<name> with the form fields
 * ApiClient sends and answers {"status": ..., "data": ...}; GET /FriendsFirst/pic/<name>.png
 * gives a solid placeholder picture. Its state lives in memory, seeded from seed.txt beside it.
 * The SMS gateway is a line on standard output: "SMS to <mobile>: <code>".
 *
 * Run: java stubs/api/backend/BackendServer.java 8080   (from the project's root)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {

    public static final String SEED = "stubs/api/backend/seed.txt";
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_NOT_LOGGED_IN = 11;

    static class Person {
        String name;
        List<String> phones = new ArrayList<>();
        List<Person> contacts = new ArrayList<>();
    }

    static class Category {
        int id;
        int parentId;
        String name;
    }

    static class Company {
        int id;
        String name;
        String phone;
        int categoryId;
        String url;
        List<Person> workers;
    }

    private final String base;
    private final SecureRandom random = new SecureRandom();

    private Map<String, Person> users;
    private Map<Integer, Category> categories;
    private Map<Integer, Company> companies;
    // mobile -> (company id -> bind: 1 accepted, 0 invited)
    private Map<String, Map<Integer, Integer>> links;
    private List<String[]> adPics;
    private Map<String, String> codes;
    private Map<String, String> tokens;

    public BackendServer(int port) throws IOException {
        load();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/FriendsFirst/", this);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/FriendsFirst/";
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]));
        System.out.println("Listening on " + backend.apiPrefix());
    }

    /** The address ApiClient takes as its prefix (system property xfriend.api). */
    public String apiPrefix() {
        return base + "api/";
    }

    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    public synchronized String nicknameOf(String mobile) {
        return users.get(mobile).name;
    }

    /** (Re)reads the seed file; codes and tokens are dropped. */
    public synchronized void load() throws IOException {
        users = new HashMap<>();
        categories = new LinkedHashMap<>();
        companies = new LinkedHashMap<>();
        links = new HashMap<>();
        adPics = new ArrayList<>();
        codes = new HashMap<>();
        tokens = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            switch (f[0]) {
                case "user":
                    user(f[1]).name = f[2];
                    users.get(f[1]).contacts = people(f[3]);
                    break;
                case "category":
                    Category category = new Category();
                    category.id = Integer.parseInt(f[1]);
                    category.parentId = Integer.parseInt(f[2]);
                    category.name = f[3];
                    categories.put(category.id, category);
                    break;
                case "company":
                    Company company = new Company();
                    company.id = Integer.parseInt(f[1]);
                    company.name = f[2];
                    company.phone = f[3];
                    company.categoryId = Integer.parseInt(f[4]);
                    company.url = none(f[5]);
                    company.workers = people(f[6]);
                    companies.put(company.id, company);
                    break;
                case "link":
                    linksOf(f[1]).put(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                    break;
                case "adpic":
                    adPics.add(new String[] { none(f[1]), f[2] });
                    break;
                default:
                    throw new IOException("unknown seed line: " + line);
            }
        }
    }

    private static String none(String field) {
        return "-".equals(field) ? null : field;
    }

    // "name:phone|phone,name:phone" -> people
    private static List<Person> people(String field) {
        List<Person> list = new ArrayList<>();
        for (String entry : field.split(",")) {
            String[] parts = entry.split(":");
            Person person = new Person();
            person.name = parts[0];
            person.phones.addAll(Arrays.asList(parts[1].split("\\|")));
            list.add(person);
        }
        return list;
    }

    private Person user(String mobile) {
        Person person = users.get(mobile);
        if (person == null) {
            person = new Person();
            person.name = mobile;
            person.phones.add(mobile);
            users.put(mobile, person);
        }
        return person;
    }

    private Map<Integer, Integer> linksOf(String mobile) {
        Map<Integer, Integer> map = links.get(mobile);
        if (map == null) {
            map = new LinkedHashMap<>();
            links.put(mobile, map);
        }
        return map;
    }

    private String pic(String name) {
        return base + "pic/" + name + ".png";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.startsWith("/FriendsFirst/pic/")) {
            body = picture(path);
            type = "image/png";
        } else if (path.startsWith("/FriendsFirst/api/") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = form(exchange.getRequestBody());
            Object[] answer;
            synchronized (this) {
                answer = api(path.substring("/FriendsFirst/api/".length()), form);
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("status", answer[0]);
            json.put("data", answer[1]);
            body = toJson(json).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    // A 64x64 picture in one colour, taken from its name.
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Object[] answer(int status, Object data) {
        return new Object[] { status, data };
    }

    /** {status, data} for one call, or null for an unknown name. */
    private Object[] api(String name, Map<String, String> form) {
        if (name.equals("user/verifyCode")) {
            String mobile = form.get("mobile");
            if (mobile == null || mobile.trim().isEmpty()) {
                return answer(STATUS_FAILED, null);
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(mobile, code);
            System.out.println("SMS to " + mobile + ": " + code);
            return answer(STATUS_OK, null);
        }
        if (name.equals("user/logon")) {
            String mobile = form.get("mobile");
            String code = codes.get(mobile);
            if (code == null || !code.equals(form.get("verifyCode"))) {
                return answer(STATUS_FAILED, null);
            }
            codes.remove(mobile);
            String apiKey = UUID.randomUUID().toString();
            tokens.put(apiKey, mobile);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("apiKey", apiKey);
            data.put("mobile", mobile);
            data.put("name", user(mobile).name);
            data.put("portrait", pic("portrait-" + mobile));
            return answer(STATUS_OK, data);
        }
        String mobile = tokens.get(form.get("apiKey"));
        if (mobile == null) {
            return answer(STATUS_NOT_LOGGED_IN, null);
        }
        Person me = users.get(mobile);
        List<Object> list = new ArrayList<>();
        switch (name) {
            case "user/setName":
                me.name = form.get("userName");
                return answer(STATUS_OK, null);
            case "query/adpics":
                for (int i = 0; i < adPics.size(); i++) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("link", adPics.get(i)[0]);
                    row.put("pic", pic("adpic-" + i));
                    row.put("text", adPics.get(i)[1]);
                    list.add(row);
                }
                return answer(STATUS_OK, list);
            case "category/home":
                for (Category category : categories.values()) {
                    if (category.parentId == 0) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", category.id);
                        row.put("name", category.name);
                        row.put("pic", pic("category-" + category.id));
                        // The app takes level / 10 - 1 as the level its children are picked at.
                        row.put("level", 20);
                        list.add(row);
                    }
                }
                return answer(STATUS_OK, list);
            case "category/children":
                int parentId = Integer.parseInt(form.get("parentId"));
                for (Category category : categories.values()) {
                    if (category.parentId == parentId) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("categoryId", category.id);
                        row.put("categoryName", category.name);
                        row.put("parentId", category.parentId);
                        list.add(row);
                    }
                }
                return answer(STATUS_OK, list);
            case "query/list":
                for (Company company : companies.values()) {
                    if (categories.get(company.categoryId).name.equals(form.get("queryStr"))) {
                        Map<String, Object> row = company(company);
                        row.put("phone", company.phone);
                        row.put("paths", paths(me, company));
                        list.add(row);
                    }
                }
                return answer(STATUS_OK, list);
            case "orgnizer/mine":
                for (Map.Entry<Integer, Integer> link : linksOf(mobile).entrySet()) {
                    Map<String, Object> row = company(companies.get(link.getKey()));
                    row.put("oid", link.getKey());
                    row.put("bind", link.getValue());
                    list.add(row);
                }
                return answer(STATUS_OK, list);
            case "orgnizer/accept":
            case "orgnizer/delete":
            case "orgnizer/unbind":
                // accept and delete act on an invitation, unbind on an accepted company.
                Integer id = Integer.valueOf(form.get("orgnizerId"));
                Integer bind = linksOf(mobile).get(id);
                int wanted = name.equals("orgnizer/unbind") ? 1 : 0;
                if (bind == null || bind != wanted) {
                    return answer(STATUS_FAILED, null);
                }
                if (name.equals("orgnizer/accept")) {
                    linksOf(mobile).put(id, 1);
                } else {
                    linksOf(mobile).remove(id);
                }
                return answer(STATUS_OK, null);
            default:
                return null;
        }
    }

    private Map<String, Object> company(Company company) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("orgnizer", company.name);
        row.put("logo", pic("logo-" + company.id));
        row.put("url", company.url);
        return row;
    }

    // Each contact of mine who is a user and knows workers of the company, with those workers.
    private List<Object> paths(Person me, Company company) {
        List<Object> paths = new ArrayList<>();
        for (Person friend : me.contacts) {
            List<Object> workers = new ArrayList<>();
            for (String phone : friend.phones) {
                Person user = users.get(phone);
                for (Person worker : company.workers) {
                    if (user != null && knows(user, worker.phones.get(0))) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("worker", worker.name);
                        row.put("phone", worker.phones.get(0));
                        workers.add(row);
                    }
                }
            }
            if (!workers.isEmpty()) {
                Map<String, Object> path = new LinkedHashMap<>();
                path.put("friend", friend.name);
                path.put("phone", friend.phones);
                path.put("workers", workers);
                paths.add(path);
            }
        }
        return paths;
    }

    private static boolean knows(Person user, String phone) {
        for (Person contact : user.contacts) {
            if (contact.phones.contains(phone)) {
                return true;
            }
        }
        return false;
    }

    private static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder builder = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                builder.append(builder.length() == 0 ? "{" : ",");
                builder.append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return builder.length() == 0 ? "{}" : builder.append('}').toString();
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                builder.append(builder.length() == 0 ? "[" : ",").append(toJson(item));
            }
            return builder.length() == 0 ? "[]" : builder.append(']').toString();
        }
        builder.append('"');
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.append('"').toString();
    }
}
