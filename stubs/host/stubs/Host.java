/*
 * The host part of the start (stubs.Start runs it; it is not a test): starts the ECO server
 * stand-in with the users below, sets the app's origin to it, registers the AndroidKeyStore
 * stand-in, and launches MainActivity under Robolectric. It plays the phone around the app: reads
 * one command a line from standard input (README lists them), does it, lets the app's work settle,
 * and prints what the app shows: page, panel, toasts, dialogs, started intents, notifications.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalrinix.eco.MainActivity;
import cn.zalrinix.eco.NoticeService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class Host {
  private final Map<Integer, String> shownNotifications = new HashMap<>();
  /** One server for the process: the app reads its origin once. */
  private static EcoServer server;
  private ActivityController<MainActivity> controller;
  private ServiceController<NoticeService> service;
  private ShadowActivity.IntentForResult forResult;
  private AlertDialog dialog;
  private int toasts;
  private Object asked;

  /** Sets everything up as the start does and launches MainActivity with this action, if any. */
  public static Host launch(String action) throws Exception {
    return launch(action, false);
  }

  /** As launch, on a phone whose WebView is missing, so the main layout cannot inflate. */
  public static Host launch(String action, boolean noWebView) throws Exception {
    Host host = new Host();
    serve();
    AndroidKeyStore.install();
    EcoPage.storage().clear();
    // The phone's free storage is this machine's.
    java.io.File cache = RuntimeEnvironment.getApplication().getCacheDir();
    int blocks = (int) Math.min(Integer.MAX_VALUE, cache.getUsableSpace() / 4096);
    org.robolectric.shadows.ShadowStatFs.registerStats(cache, blocks, blocks, blocks);
    var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
        .signingInfo = EcoPackages.signers("target/eco.ap_");
    // The phone has a camera app.
    ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
    IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    capture.addCategory(Intent.CATEGORY_DEFAULT);
    packages.addActivityIfNotPresent(camera);
    packages.addIntentFilterForActivity(camera, capture);
    host.controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).setAction(action).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    if (noWebView) host.controller.get().getLayoutInflater().setFactory2(new android.view.LayoutInflater.Factory2() {
      @Override
      public View onCreateView(View parent, String name, android.content.Context context, android.util.AttributeSet attrs) {
        return onCreateView(name, context, attrs);
      }

      @Override
      public View onCreateView(String name, android.content.Context context, android.util.AttributeSet attrs) {
        if (name.endsWith("WebView")) throw new android.view.InflateException("no WebView package");
        return null;
      }
    });
    host.controller.setup();
    host.settle();
    return host;
  }

  /** Starts the process's server and points the app's origin at it, once. */
  private static EcoServer serve() throws Exception {
    if (server == null) {
      server = new EcoServer();
      System.setProperty("eco.origin", server.origin());
      // As on the phone: the JDK's own HTTP client drops the body of a 401 to a streamed POST.
      try {
        java.net.URL.setURLStreamHandlerFactory(new com.squareup.okhttp.OkUrlFactory(new com.squareup.okhttp.OkHttpClient()));
      } catch (Error alreadySet) {
        // Set by an earlier launch in this process.
      }
    }
    return server;
  }

  @Test
  public void run() throws Exception {
    // The server is ready before the app starts, as the company's is.
    serve().user("zhang", "eco12345", "staff", false);
    server.user("li", "first123", "staff", true);
    server.user("admin", "admin123", "admin", false);
    server.release(Path.of("target/eco-update.apk"), 6, "3.32.5");
    Host host = launch(System.getProperty("eco.action"), Boolean.getBoolean("eco.noWebView"));
    System.out.println("ECO server stand-in at " + server.origin()
        + "; users zhang/eco12345, li/first123 (must change), admin/admin123");
    host.print();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      try {
        host.command(line.trim().split("\\s+", 3));
      } catch (Exception failure) {
        System.out.println("  failed: " + failure);
      }
      host.print();
    }
    host.controller.pause().stop().destroy();
    server.close();
  }

  public MainActivity activity() {
    return controller.get();
  }

  public EcoServer server() {
    return server;
  }

  public EcoPage page() {
    return Shadow.extract((WebView) activity().findViewById(cn.zalrinix.eco.R.id.web));
  }

  /** Does one command and lets the app's work settle; the words are the command and its arguments. */
  public void command(String... words) throws Exception {
    MainActivity activity = activity();
    String url = words.length > 1 && words[1].startsWith("/") ? server.origin() + words[1] : words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "menu" -> {
        activity.findViewById(cn.zalrinix.eco.R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(Integer.parseInt(words[1])));
      }
      case "tap" -> view(words[1]).performClick();
      case "type" -> ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
      case "back" -> activity.onBackPressed();
      case "dialog" -> {
        if (words[1].equals("item")) shadowOf(dialog).clickOnItem(Integer.parseInt(words[2]));
        else dialog.getButton(words[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
      }
      case "allow", "deny" -> {
        if (words[0].equals("allow")) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        else shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int result = words[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The system's permission screen covers the app until the answer, as on the phone.
        controller.pause();
        activity.onRequestPermissionsResult(63, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{result});
        controller.resume();
      }
      case "pick" -> pick(Path.of(words[1]));
      case "photo" -> photo(Path.of(words[1]));
      case "cancel" -> shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
      case "install-allowed" -> shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
      case "link" -> page().tap(url);
      case "resource" -> System.out.println("  sub-resource answered: " + page().fetchResource(url));
      case "download" -> page().download(url, words.length > 2 ? words[2] : "");
      case "upload" -> page().fileInput(words.length > 1 ? words[1] : "");
      case "crash" -> page().crash();
      case "logout" -> page().logout();
      case "open-notices" -> controller.newIntent(new Intent("cn.zalrinix.eco.OPEN_NOTICES"));
      case "notification" -> controller.newIntent(shadowOf(shadowOf(manager()).getNotification(Integer.parseInt(words[1])).contentIntent).getSavedIntent());
      case "pause" -> controller.pause();
      case "resume" -> controller.resume();
      case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(words[1])));
      case "notice" -> server.notice(words[1]);
      case "expire" -> server.expire(words[1]);
      case "ticket" -> System.out.println("  ticket " + server.ticket(Path.of(words[1]).getFileName().toString(),
          words.length > 2 ? words[2] : "application/octet-stream", Files.readAllBytes(Path.of(words[1]))));
      case "status" -> server.status(words[1], Integer.parseInt(words[2]));
      case "server" -> {
        if (words[1].equals("down")) server.down();
        else server.up();
      }
      default -> System.out.println("  unknown command");
    }
    settle();
  }

  /** Answers the picker the app opened last with this file, as the phone's documents app would. */
  public void pick(Path file) {
    chooser();
    Uri document = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(file.toString()));
    var resolver = shadowOf(activity().getContentResolver());
    resolver.registerInputStreamSupplier(document, () -> open(() -> new FileInputStream(file.toFile())));
    resolver.registerOutputStreamSupplier(document, () -> open(() -> new FileOutputStream(file.toFile())));
    shadowOf(activity()).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().setData(document));
  }

  /** The camera app that the picker offers takes this file as its photo, as a camera app writes one. */
  public void photo(Path file) throws Exception {
    Intent camera = chooser().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
    try (var output = activity().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
      output.write(Files.readAllBytes(file));
    }
    shadowOf(activity()).receiveResult(forResult.intent, Activity.RESULT_OK, null);
  }

  /** The picker the app opened last. */
  private ShadowActivity.IntentForResult chooser() {
    for (ShadowActivity.IntentForResult next; (next = shadowOf(activity()).getNextStartedActivityForResult()) != null; )
      if (next.requestCode >= 0) forResult = next;
    return forResult;
  }

  private interface Opener<T> { T get() throws java.io.IOException; }

  private static <T> T open(Opener<T> opener) {
    try {
      return opener.get();
    } catch (java.io.IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }

  private View view(String name) {
    MainActivity activity = activity();
    return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
  }

  private NotificationManager manager() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  /** Runs the app's queued work, its threads' replies and the services it starts or stops. */
  public void settle() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    // Robolectric only records the services the app starts or stops, where a phone's system would
    // run them, so this loop builds and drives NoticeService itself. It ends only after eight
    // quiet passes in a row, about 320 ms at 40 ms each.
    for (int quiet = 0; quiet < 8; ) {
      Thread.sleep(40);
      boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(application).getNextStartedService();
      if (started != null && started.getComponent().getClassName().equals(NoticeService.class.getName())) {
        if (service == null) service = Robolectric.buildService(NoticeService.class, started).create();
        service.startCommand(0, 1);
      }
      Intent stopped = shadowOf(application).getNextStoppedService();
      if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
        service.destroy();
        service = null;
      }
      quiet = idle && started == null && stopped == null ? quiet + 1 : 0;
    }
  }

  private void print() {
    MainActivity activity = activity();
    WebView web = activity.findViewById(cn.zalrinix.eco.R.id.web);
    if (activity.isFinishing()) System.out.println("  the activity finished");
    if (web == null) {
      System.out.println("  help screen: " + texts(activity.getWindow().getDecorView()));
    } else {
      System.out.println("  page " + web.getUrl() + (web.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
      for (String panel : new String[]{"account_login", "problem"})
        if (view(panel).getVisibility() == View.VISIBLE) System.out.println("  " + panel + ": " + texts(view(panel)));
      if (Shadow.<EcoPage>extract(web).answered) {
        System.out.println("  page's file input got: " + java.util.Arrays.toString(Shadow.<EcoPage>extract(web).chosen));
        Shadow.<EcoPage>extract(web).answered = false;
      }
    }
    List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
    for (; toasts < shown.size(); toasts++)
      System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    if (latest != null && latest != dialog && latest.isShowing()) {
      ShadowAlertDialog shadow = shadowOf(latest);
      System.out.println("  dialog: " + shadow.getTitle() + (shadow.getMessage() == null ? "" : " | " + shadow.getMessage())
          + (latest.getListView() == null ? "" : " | items " + String.join(" / ", shadow.getItems()))
          + " | buttons " + latest.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " / " + latest.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }
    dialog = latest;
    ShadowActivity.IntentForResult result = shadowOf(activity).getNextStartedActivityForResult();
    if (result != null && result.requestCode >= 0) forResult = result;
    for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
      System.out.println("  started: " + intent + (result != null && result.intent == intent && result.requestCode >= 0 ? " for result " + result.requestCode : "")
          + (intent.hasExtra(Intent.EXTRA_INTENT) ? " with " + intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : "")
          + (intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS) ? " or " + intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0] : ""));
    var permission = shadowOf(activity).getLastRequestedPermission();
    if (permission != null && permission != asked) System.out.println("  asks permission: " + String.join(", ", permission.requestedPermissions));
    asked = permission;
    Map<Integer, String> now = new HashMap<>();
    for (var item : manager().getActiveNotifications()) {
      Notification notification = item.getNotification();
      now.put(item.getId(), item.getId() + " on " + notification.getChannelId() + ": "
          + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    now.forEach((id, text) -> { if (!text.equals(shownNotifications.get(id))) System.out.println("  notification " + text); });
    shownNotifications.keySet().forEach(id -> { if (!now.containsKey(id)) System.out.println("  notification " + id + " removed"); });
    shownNotifications.clear();
    shownNotifications.putAll(now);
  }

  private static String texts(View root) {
    StringBuilder out = new StringBuilder();
    if (root.getVisibility() != View.VISIBLE) return "";
    if (root instanceof TextView text && root.getId() != View.NO_ID) {
      out.append("[").append(root.getResources().getResourceEntryName(root.getId())).append(" ").append(text.getText());
      if (root instanceof CheckBox box) out.append(box.isChecked() ? " ✓" : " ☐");
      out.append(root.isEnabled() ? "] " : " (off)] ");
    }
    if (root instanceof android.view.ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
    return out.toString();
  }
}
