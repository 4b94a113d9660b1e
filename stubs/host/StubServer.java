package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the host's servers on 127.0.0.1 (a port given, or a free one with 0), serving
 * from stubs/data: the media files under /media/, the pastes under /raw/, the host's feed under
 * /feed/, the translate path, and the API under /api/v1/ over the follow graph of graph.json
 * (kept in memory: an unfollow lasts until the server stops). The viewer is the account that the
 * ds_user_id cookie names.
 */
public class StubServer {
    private final HttpServer server;
    private static final int PAGE_SIZE = 2;
    private static final Pattern LIST = Pattern.compile("/api/v1/friendships/(\\w+)/(followers|following)/");
    private static final Pattern SHOW = Pattern.compile("/api/v1/friendships/show/(\\w+)/?");
    private static final Pattern DESTROY = Pattern.compile("/api/v1/friendships/destroy/(\\w+)/");
    private final File data;
    private final JSONObject users;
    /** Whom each account follows. */
    private final Map<String, List<String>> follows;

    public StubServer(int port, File data) throws IOException {
        this.data = data;
        try (FileReader reader = new FileReader(new File(data, "graph.json"))) {
            JSONObject graph = (JSONObject) new JSONParser().parse(reader);
            users = (JSONObject) graph.get("users");
            follows = (JSONObject) graph.get("follows");
        } catch (ParseException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media/", this::file);
        server.createContext("/raw/", this::file);
        server.createContext("/feed/", this::file);
        server.createContext("/api/v1.5/tr.json/translate", this::translate);
        server.createContext("/api/v1/", this::api);
        server.start();
    }

    /** The server's address, e.g. http://127.0.0.1:8099, for the instamod.server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(data, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * No translation can be had here: a plain stand-in that answers code 200 with the text marked
     * with the target language, or code 501 for a language that is not a language code.
     */
    private void translate(HttpExchange exchange) throws IOException {
        String lang = "";
        String text = "";
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            if (parts[0].equals("lang")) lang = value;
            if (parts[0].equals("text")) text = value;
        }
        JSONObject answer = new JSONObject();
        if (lang.matches("([a-z]{2}-)?[a-z]{2}")) {
            JSONArray translated = new JSONArray();
            translated.add("[" + lang + "] " + text);
            answer.put("code", 200);
            answer.put("lang", lang);
            answer.put("text", translated);
        } else {
            answer.put("code", 501);
            answer.put("message", "The specified translation direction is not supported");
        }
        sendJson(exchange, 200, answer);
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String viewer = viewer(exchange);
        Matcher list = LIST.matcher(path);
        Matcher show = SHOW.matcher(path);
        Matcher destroy = DESTROY.matcher(path);
        if (list.matches() && "GET".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 200, page(list.group(1), list.group(2).equals("followers"), exchange.getRequestURI().getQuery(), viewer));
        } else if (show.matches()) {
            JSONObject status = new JSONObject();
            status.put("following", follows(viewer, show.group(1)));
            status.put("followed_by", follows(show.group(1), viewer));
            sendJson(exchange, 200, status);
        } else if (destroy.matches() && "POST".equals(exchange.getRequestMethod())) {
            if (viewer == null) {
                send(exchange, 403, new byte[0]);
            } else if (!follows(viewer, destroy.group(1))) {
                send(exchange, 400, new byte[0]);
            } else {
                follows.get(viewer).remove(destroy.group(1));
                JSONObject ok = new JSONObject();
                ok.put("status", "ok");
                sendJson(exchange, 200, ok);
            }
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** One page of an account's followers or followings; max_id is the index the page starts at. */
    private JSONObject page(String id, boolean followers, String query, String viewer) {
        JSONArray all = new JSONArray();
        for (Object other : users.keySet()) {
            if (followers ? follows((String) other, id) : follows(id, (String) other)) all.add(user((String) other, viewer));
        }
        String maxId = query != null && query.startsWith("max_id=") ? query.substring(7) : "";
        int from = maxId.isEmpty() ? 0 : Integer.parseInt(maxId);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        JSONObject page = new JSONObject();
        page.put("users", new JSONArray());
        ((JSONArray) page.get("users")).addAll(all.subList(from, to));
        page.put("next_max_id", to < all.size() ? String.valueOf(to) : null);
        return page;
    }

    private JSONObject user(String id, String viewer) {
        JSONObject stored = (JSONObject) users.get(id);
        JSONObject user = new JSONObject();
        user.put("pk", id);
        user.put("username", stored.get("username"));
        user.put("full_name", stored.get("full_name"));
        user.put("profile_pic_url", getUrl() + "/media/photo.png");
        user.put("hd_profile_pic_url", getUrl() + "/media/profile_hd.png");
        user.put("follow_status", follows(viewer, id) ? "FollowStatusFollowing" : "FollowStatusNotFollowing");
        return user;
    }

    private boolean follows(String follower, String followed) {
        return follower != null && follows.containsKey(follower) && follows.get(follower).contains(followed);
    }

    private static String viewer(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher id = Pattern.compile("ds_user_id=\"?(\\w+)").matcher(cookies != null ? cookies : "");
        return id.find() ? id.group(1) : null;
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
