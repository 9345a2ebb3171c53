/*
 * Stand-in for the ECO server, which can't be had here: loopback HTTP on 127.0.0.1 (any free
 * port) with the paths the app calls. Accounts, sessions, notices, the published APK and download
 * tickets live in memory and are fed by its starter (the start's host part and the tests).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves loopback HTTP through the JDK's HttpServer on a cached pool of daemon threads. The handle
 * method routes each request by its raw path, and a status forced through status() overrides every
 * route. Login issues a random bearer token mapped to the user name, and change_password and
 * notices/stream look the user up by that token. Each open stream waits on its own blocking queue,
 * which notice() and expire() fill, and the stream closes after an expired event. down() and up()
 * toggle listening while accounts and sessions stay, and after the first bind up() reuses the same
 * port.
 */
public final class EcoServer implements AutoCloseable {
  private static final String LOGIN_PAGE = "<!doctype html><meta charset=\"utf-8\">"
      + "<meta name=\"eco-ui-build\" content=\"3.32\"><title>旺高 ECO</title>"
      + "<input id=\"u\"><input id=\"p\" type=\"password\">"
      + "<script>function _store(u){localStorage.setItem('eco_role',u.role);"
      + "localStorage.setItem('eco_name',u.username);localStorage.setItem('eco_person',u.person_id||'');}</script>";

  private static final class Account {
    String password;
    final String role, person;
    boolean mustChange;
    final List<String> notices = new ArrayList<>();
    long arrival = -1;

    Account(String password, String role, String person, boolean mustChange) {
      this.password = password;
      this.role = role;
      this.person = person;
      this.mustChange = mustChange;
    }
  }

  private HttpServer server;
  private int port;
  private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "eco-server");
    thread.setDaemon(true);
    return thread;
  });
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Account> accounts = new ConcurrentHashMap<>();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
  private final Map<BlockingQueue<String>, String> streamTokens = new ConcurrentHashMap<>();
  private final Map<String, Object[]> tickets = new ConcurrentHashMap<>();
  private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
  private volatile Path apk;
  private volatile int versionCode;
  private volatile String versionName;

  public EcoServer() throws IOException {
    up();
  }

  /** Listens on its port (at first any free one), if it doesn't; what the server holds stays. */
  public void up() throws IOException {
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(threads);
    server.createContext("/", this::handle);
    server.start();
    port = server.getAddress().getPort();
  }

  /** Stops listening and drops the open connections, so the app's requests are refused. */
  public void down() {
    if (server != null) server.stop(0);
    server = null;
  }

  public String origin() {
    return "http://127.0.0.1:" + port;
  }

  public void user(String name, String password, String role, boolean mustChange) {
    accounts.put(name, new Account(password, role, "P" + (accounts.size() + 1), mustChange));
  }

  /** Posts one new notice to the user and tells the user's open streams. */
  public synchronized void notice(String name) throws Exception {
    Account account = accounts.get(name);
    account.notices.add("n" + System.nanoTime());
    account.arrival = System.currentTimeMillis();
    for (BlockingQueue<String> stream : streams)
      if (name.equals(sessions.get(streamTokens.get(stream)))) stream.add(inbox(account));
  }

  /** Ends every session of the user; open streams get the expired event. */
  public void expire(String name) {
    for (BlockingQueue<String> stream : streams)
      if (name.equals(sessions.get(streamTokens.get(stream)))) stream.add("event: expired\ndata: {}\n\n");
    sessions.values().removeIf(name::equals);
  }

  public void release(Path file, int code, String name) {
    apk = file;
    versionCode = code;
    versionName = name;
  }

  /** Registers a file for download and returns its ticket path. */
  public String ticket(String name, String type, byte[] data) {
    byte[] id = new byte[32];
    random.nextBytes(id);
    String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    tickets.put(ticket, new Object[]{name, type, data});
    return "/v1/chat/download/" + ticket;
  }

  /** Makes the page at this path answer with the status (0 restores it). */
  public void status(String path, int code) {
    if (code == 0) statuses.remove(path);
    else statuses.put(path, code);
  }

  private String inbox(Account account) throws Exception {
    List<String> ids = account.notices.subList(Math.max(0, account.notices.size() - 30), account.notices.size());
    return "event: inbox\ndata: " + new JSONObject().put("unread", account.notices.size())
        .put("ids", new JSONArray(ids)).put("arrival", account.arrival) + "\n\n";
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getRawPath();
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String user = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7));
      Integer status = statuses.get(path);
      if (status != null) send(exchange, status, "text/html", "<h1>" + status + "</h1>");
      else if (path.equals("/v1/iam/auth/login")) login(exchange);
      else if (path.equals("/v1/iam/auth/change_password")) changePassword(exchange, user);
      else if (path.equals("/v1/notices/stream")) stream(exchange, user, auth);
      else if (path.equals("/v1/mobile/android/release") && apk != null) {
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
        send(exchange, 200, "application/json", new JSONObject().put("versionCode", versionCode)
            .put("versionName", versionName).put("sha256", hex).put("bytes", bytes.length).toString());
      } else if (path.equals("/v1/mobile/android/apk") && apk != null) {
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
      } else if (path.startsWith("/v1/chat/download/") && tickets.containsKey(path.substring(18))) {
        Object[] file = tickets.get(path.substring(18));
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename*=UTF-8''"
            + URLEncoder.encode((String) file[0], StandardCharsets.UTF_8).replace("+", "%20"));
        send(exchange, 200, (String) file[1], (byte[]) file[2]);
      } else if (path.equals("/ui/") || path.equals("/ui/index.html")) send(exchange, 200, "text/html", LOGIN_PAGE);
      else if (path.matches("/ui/[a-z]+\\.html")) send(exchange, 200, "text/html", "<!doctype html><title>" + path + "</title>");
      else send(exchange, 404, "text/html", "<h1>404</h1>");
    } catch (Exception failure) {
      failure.printStackTrace();
    }
  }

  private void login(HttpExchange exchange) throws Exception {
    JSONObject body = body(exchange);
    String name = body.optString("username"), password = body.optString("password");
    if (name.isEmpty() || password.isEmpty()) { detail(exchange, 400, "请输入用户名和密码"); return; }
    Account account = accounts.get(name);
    if (account == null || !account.password.equals(password)) { detail(exchange, 401, "用户名或密码错误"); return; }
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    sessions.put(token, name);
    send(exchange, 200, "application/json", new JSONObject().put("token", token).put("user", new JSONObject()
        .put("username", name).put("role", account.role).put("person_id", account.person)
        .put("must_change_pw", account.mustChange)).toString());
  }

  private void changePassword(HttpExchange exchange, String user) throws Exception {
    JSONObject body = body(exchange);
    if (user == null) { detail(exchange, 401, "登录已失效，请重新登录"); return; }
    Account account = accounts.get(user);
    if (!account.password.equals(body.optString("old_password"))) { detail(exchange, 400, "原密码不正确"); return; }
    account.password = body.optString("new_password");
    account.mustChange = false;
    send(exchange, 200, "application/json", "{\"ok\":true}");
  }

  private void stream(HttpExchange exchange, String user, String auth) throws Exception {
    if (user == null) { detail(exchange, 401, "登录已失效，请重新登录"); return; }
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    streamTokens.put(events, auth.substring(7));
    synchronized (this) {
      events.add(inbox(accounts.get(user)));
      streams.add(events);
    }
    exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream output = exchange.getResponseBody()) {
      for (String event; ; ) {
        event = events.take();
        output.write(event.getBytes(StandardCharsets.UTF_8));
        output.flush();
        if (event.startsWith("event: expired")) return;
      }
    } catch (InterruptedException | IOException closed) {
      // The app hung up.
    } finally {
      streams.remove(events);
      streamTokens.remove(events);
    }
  }

  private static JSONObject body(HttpExchange exchange) throws IOException {
    try {
      return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception malformed) {
      return new JSONObject();
    }
  }

  private static void detail(HttpExchange exchange, int code, String text) throws Exception {
    send(exchange, code, "application/json", new JSONObject().put("detail", text).toString());
  }

  private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
    send(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) exchange.getResponseBody().write(body);
  }

  @Override
  public void close() {
    down();
    threads.shutdownNow();
  }
}
