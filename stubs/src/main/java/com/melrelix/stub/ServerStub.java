/*
 * A stand-in for the MelreLix server, which is not rebuilt here: the real one runs jobs through
 * agents on other machines. This one only keeps users, jobs, calendars, property sets, ACLs and job
 * statuses in memory, seeded from a JSON file, and answers the JSON-line requests of a
 * CommandConnection. It checks no ACL and runs no job.
 */
package com.melrelix.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** {@link ServerStub} the in-memory stand-in for the MelreLix server. */
public class ServerStub implements Runnable {
    private final ServerSocket serverSocket;
    private final JSONObject users = new JSONObject();
    /** The items by request kind ({@code job}, {@code calendar}, {@code property}), each by name. */
    private final Map<String, Map<String, Object>> items = Map.of("job", new TreeMap<>(), "calendar",
            new TreeMap<>(), "property", new TreeMap<>());
    private final JSONObject acls;
    private final JSONObject statuses;

    /** Seeds the stand-in from the data and listens on the port (0: any free one). */
    public ServerStub(JSONObject data, int port) throws IOException {
        data.getJSONArray("users").forEach(u -> users.put(((JSONObject) u).getString("name"), u));
        data.getJSONArray("jobs").forEach(j -> items.get("job").put(((JSONObject) j).getString("name"), j));
        data.getJSONArray("calendars").forEach(c -> items.get("calendar").put(((JSONObject) c).getString("name"), c));
        data.getJSONObject("properties").keySet()
                .forEach(name -> items.get("property").put(name, data.getJSONObject("properties").get(name)));
        acls = data.getJSONObject("acls");
        statuses = data.getJSONObject("statuses");
        serverSocket = new ServerSocket(port);
    }

    /** @return the port it listens on. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections, each served on its own thread, until the socket closes. */
    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String user = null;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                JSONObject request = new JSONObject(line);
                JSONObject answer;
                if (request.getString("request").equals("login")) {
                    JSONObject u = users.optJSONObject(request.getString("user"));
                    boolean ok = u != null && u.getString("password").equals(request.getString("password"));
                    user = ok ? u.getString("name") : user;
                    answer = ok ? success().put("user", new JSONObject(u, "name", "roles", "home"))
                            : failure("Unknown user or wrong password");
                } else if (user == null) {
                    answer = failure("Not logged in");
                } else {
                    answer = handle(request);
                }
                out.println(answer);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized JSONObject handle(JSONObject request) {
        String kind = request.getString("request");
        if (kind.equals("list")) {
            return success().put("jobs", new JSONArray(items.get("job").values()))
                    .put("calendars", new JSONArray(items.get("calendar").values()))
                    .put("properties", new JSONObject(items.get("property"))).put("acls", acls).put("statuses", statuses);
        }
        Map<String, Object> store = items.get(kind);
        if (store == null) return failure("Unknown request " + kind);
        boolean create = request.getString("action").equals("CREATE");
        String name = create && !kind.equals("property") ? request.getJSONObject(kind).getString("name")
                : request.getString("name");
        if (create == store.containsKey(name)) {
            return failure(kind + " " + name + (create ? " already exists" : " does not exist"));
        }
        if (create) {
            store.put(name, kind.equals("property") ? request.getJSONArray("properties") : request.getJSONObject(kind));
        } else {
            store.remove(name);
        }
        return success();
    }

    private static JSONObject success() {
        return new JSONObject().put("success", true);
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("success", false).put("message", message);
    }

    /** Starts the stand-in: the data file is the first argument (default stubs/data.json). */
    public static void main(String[] args) throws IOException {
        String port = System.getProperty("MELRELIX_SERVER_PORT", System.getenv().getOrDefault("MELRELIX_SERVER_PORT", "7456"));
        JSONObject data = new JSONObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/data.json")));
        ServerStub server = new ServerStub(data, Integer.parseInt(port));
        System.out.println("MelreLix server stand-in listening on port " + server.getPort());
        server.run();
    }
}
