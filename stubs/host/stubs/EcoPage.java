/*
 * The page side of the app's WebView, which Robolectric doesn't render: a Robolectric shadow that
 * plays the ECO pages as the app meets them. A load runs the app's page callbacks around a real
 * fetch of the page from the ECO server stand-in (errors and HTTP statuses included) and keeps the
 * history; the app's scripts get the answers the ECO pages give (the login probe, the login
 * hand-over into localStorage, the session capture); the download channel's script, downloads.js,
 * runs for real in Node (stubs/host/page.js). The user's own doings on a page (a tapped link, a
 * download, a file input, a logout, a render crash) are methods for the host part and the tests.
 */
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@Implements(WebView.class)
public class EcoPage extends ShadowWebView {
  /** The ECO origin's localStorage; it outlives pages and activities, as on the phone. */
  private static final Map<String, String> STORAGE = new ConcurrentHashMap<>();
  private static final Pattern BUILD = Pattern.compile("<meta name=\"eco-ui-build\" content=\"([^\"]*)\"");
  private static final Pattern HAND_OVER = Pattern.compile(
      "location\\.href!==(\".*?\")\\|\\|.*var u=(\\{.*\\}),target=.*setItem\\('eco_token',(\".*?\")\\)");

  @RealObject private WebView web;
  private final Handler main = new Handler(Looper.getMainLooper());
  private String html = "";
  private Process node;
  private Writer nodeInput;
  private WebMessagePort pagePort;
  /** What the page's file input got back from the app; answered says that it did. */
  public Uri[] chosen;
  public boolean answered;

  public static Map<String, String> storage() {
    return STORAGE;
  }

  @Resetter
  public static void reset() {
    ShadowWebView.reset();
    STORAGE.clear();
  }

  @Implementation
  protected void loadUrl(String url) {
    open(url, false);
  }

  @Implementation
  protected void reload() {
    show(getUrl());
  }

  @Implementation
  protected void goBackOrForward(int steps) {
    int index = ReflectionHelpers.<Integer>getField(this, "historyIndex") + steps;
    String url = copyBackForwardList().getItemAtIndex(index).getUrl();
    ReflectionHelpers.setField(this, "historyIndex", index);
    ReflectionHelpers.setField(this, "originalUrl", url);
    show(url);
  }

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    String answer = run(script);
    if (callback != null) main.post(() -> callback.onReceiveValue(answer));
  }

  /** Hands the port to the page only when the page is of the target origin. */
  @Implementation
  protected void postWebMessage(WebMessage message, Uri targetOrigin) {
    Uri page = Uri.parse(getUrl());
    if (node == null || !(page.getScheme() + "://" + page.getEncodedAuthority()).equals(targetOrigin.toString())) return;
    pagePort = message.getPorts()[0];
    pagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override
      public void onMessage(WebMessagePort port, WebMessage reply) {
        toNode("port", reply.getData());
      }
    });
    toNode("post", message.getData());
  }

  /** The user taps a link on the page. */
  public void tap(String url) {
    if (!getWebViewClient().shouldOverrideUrlLoading(web, new Request(url, true, true))) open(url, false);
  }

  /** The page asks for a sub-resource; returns the status the app answers with, 0 for none. */
  public int fetchResource(String url) {
    WebResourceResponse response = getWebViewClient().shouldInterceptRequest(web, new Request(url, false, false));
    return response == null ? 0 : response.getStatusCode();
  }

  /** The page starts a download, as the WebView's download listener gets it. */
  public void download(String url, String type) {
    getDownloadListener().onDownloadStart(url, "", "attachment", type, -1);
  }

  /** The user taps a file input that accepts these types. */
  public void fileInput(String... accept) {
    answered = false;
    getWebChromeClient().onShowFileChooser(web, files -> {
      chosen = files;
      answered = true;
    }, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public android.content.Intent createIntent() { return null; }
    });
  }

  /** The ECO pages' logout: the session leaves localStorage and the login page opens. */
  public void logout() {
    for (String key : new String[]{"eco_token", "eco_name", "eco_person", "eco_role"}) STORAGE.remove(key);
    navigate(URI.create(getUrl()).resolve("/ui/index.html").toString(), false);
  }

  /** The WebView's render process dies. */
  public void crash() {
    getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    });
  }

  private void open(String url, boolean replace) {
    int index = ReflectionHelpers.<Integer>getField(this, "historyIndex");
    if (replace && index >= 0) {
      ReflectionHelpers.<List<String>>getField(this, "history").remove(index);
      ReflectionHelpers.setField(this, "historyIndex", index - 1);
    }
    pushEntryToHistory(url);
    show(url);
  }

  private void navigate(String url, boolean replace) {
    if (!getWebViewClient().shouldOverrideUrlLoading(web, new Request(url, true, false))) open(url, replace);
  }

  private void show(String url) {
    WebViewClient client = getWebViewClient();
    WebChromeClient chrome = getWebChromeClient();
    if (node != null) node.destroy();
    node = null;
    pagePort = null;
    html = "";
    client.onPageStarted(web, url, null);
    if (chrome != null) chrome.onProgressChanged(web, 10);
    Request request = new Request(url, true, false);
    try {
      WebResourceResponse blocked = client.shouldInterceptRequest(web, request);
      int status = blocked != null ? blocked.getStatusCode() : fetch(url);
      if (status >= 400)
        client.onReceivedHttpError(web, request, new WebResourceResponse("text/html", "utf-8", status, "Error", Map.of(), null));
    } catch (IOException unreachable) {
      client.onReceivedError(web, request, new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        @Override public CharSequence getDescription() { return String.valueOf(unreachable); }
      });
    }
    if (chrome != null) chrome.onProgressChanged(web, 100);
    client.onPageFinished(web, url);
  }

  private int fetch(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      int status = connection.getResponseCode();
      if (status == 200) try (var body = connection.getInputStream()) { html = new String(body.readAllBytes(), StandardCharsets.UTF_8); }
      return status;
    } finally {
      connection.disconnect();
    }
  }

  /** The ECO pages' own answers to the scripts that the app evaluates. */
  private String run(String script) {
    try {
      String url = getUrl();
      boolean form = html.contains("id=\"u\"") && html.contains("id=\"p\"") && html.contains("function _store(");
      if (script.contains("typeof _store!=='function'")) {
        if (!form) return "null";
        if (STORAGE.containsKey("eco_token")) {
          main.post(() -> navigate(home(url, STORAGE.get("eco_role")), true));
          return "null";
        }
        Matcher build = BUILD.matcher(html);
        return JSONObject.quote(build.find() ? build.group(1) : "");
      }
      if (script.contains("_store(u);")) {
        Matcher login = HAND_OVER.matcher(script);
        if (!login.find() || !form || !url.equals(new JSONTokener(login.group(1)).nextValue())
            || STORAGE.containsKey("eco_token")) return "false";
        // _store as the login page defines it.
        JSONObject user = new JSONObject(login.group(2));
        STORAGE.put("eco_role", user.getString("role"));
        STORAGE.put("eco_name", user.getString("username"));
        STORAGE.put("eco_person", user.optString("person_id"));
        STORAGE.put("eco_token", (String) new JSONTokener(login.group(3)).nextValue());
        String target = home(url, user.getString("role"));
        main.post(() -> navigate(target, false));
        return "true";
      }
      if (script.startsWith("[localStorage.getItem('eco_token')"))
        return new JSONArray().put(STORAGE.getOrDefault("eco_token", "")).put(STORAGE.getOrDefault("eco_name", ""))
            .put(STORAGE.getOrDefault("eco_person", "")).toString();
      if (script.contains("eco-android-download-v1")) {
        node = new ProcessBuilder("node", "stubs/host/page.js").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        nodeInput = new java.io.OutputStreamWriter(node.getOutputStream(), StandardCharsets.UTF_8);
        listen(node);
      }
      if (node != null && script.contains("ecoAndroidDownload")) toNode("eval", script);
      return "null";
    } catch (Exception failure) {
      throw new IllegalStateException(failure);
    }
  }

  /** The login page's home(role): a next of apps or chat, else the role's page. */
  private static String home(String url, String role) {
    String next = Uri.parse(url).getQueryParameter("next");
    String target = next != null && next.matches("/ui/(apps|chat)\\.html(#.*)?") ? next
        : "admin".equals(role) ? "console.html" : "chat.html";
    return URI.create(url).resolve(target).toString();
  }

  private void listen(Process page) {
    Thread reader = new Thread(() -> {
      try (BufferedReader lines = new BufferedReader(new InputStreamReader(page.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = lines.readLine()) != null; ) {
          String data = new JSONTokener(line).nextValue().toString();
          main.post(() -> { if (node == page && pagePort != null) pagePort.postMessage(new WebMessage(data)); });
        }
      } catch (Exception ended) {
        // The page was closed.
      }
    }, "eco-page");
    reader.setDaemon(true);
    reader.start();
  }

  private void toNode(String kind, String value) {
    try {
      nodeInput.write(new JSONObject().put(kind, value) + "\n");
      nodeInput.flush();
    } catch (Exception closed) {
      // The page is gone.
    }
  }

  private static final class Request implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame, gesture;

    Request(String url, boolean mainFrame, boolean gesture) {
      this.url = Uri.parse(url);
      this.mainFrame = mainFrame;
      this.gesture = gesture;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
  }
}
