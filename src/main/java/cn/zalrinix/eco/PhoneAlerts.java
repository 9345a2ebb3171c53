package cn.zalrinix.eco;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

final class PhoneAlerts {
  static final int PERMISSION = 63;

  private final MainActivity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::tick;
  private WebView web;
  private int page;
  private boolean visible, sampleAfterPermission;

  PhoneAlerts(MainActivity owner) { activity = owner; Notices.channel(owner); }
  void attach(WebView browser) { web = browser; }
  void enter(String reservedUrl) { page++; }

  void ready(String url) {
    if (!EcoSite.isPage(url)) return;
    if (url.equals(EcoSite.ORIGIN + "/ui/chat.html#eco-notices")) {
      web.evaluateJavascript("if(typeof toggleBell==='function'&&!document.getElementById('bellpanel'))toggleBell()", null);
    }
    capture();
  }

  void resumed() { visible = true; handler.removeCallbacks(tick); tick(); }

  void paused() {
    visible = false; handler.removeCallbacks(tick); capture();
  }

  void close() {
    visible = false; page++; handler.removeCallbacks(tick); web = null;
  }

  private void tick() {
    if (!visible) return;
    capture(); handler.postDelayed(tick, 30_000);
  }

  private void capture() {
    if (web == null || !Notices.prefs(activity).getBoolean("enabled", true)) return;
    String url = web.getUrl();
    if (!EcoSite.isPage(url)) return;
    int token = page;
    web.evaluateJavascript(
        "[localStorage.getItem('eco_token')||'',localStorage.getItem('eco_name')||'',localStorage.getItem('eco_person')||'']",
        value -> {
          if (token != page || web == null || !url.equals(web.getUrl())) return;
          try {
            JSONArray session = new JSONArray(value);
            String sessionToken = session.getString(0), name = session.getString(1);
            if (sessionToken.isEmpty()) { Notices.clear(activity); return; }
            if (EcoSite.isLogin(url)) return;
            if (name.isEmpty()) { Notices.clear(activity); return; }
            if (visible && needsPermission()
                && !Notices.prefs(activity).getBoolean("asked", false)) {
              askPermission(false); return;
            }
            if (!Notices.allowed(activity)) { Notices.clear(activity); return; }
            Notices.bind(activity, sessionToken,
                name + "\n" + session.optString(2));
            if (visible) NoticeService.start(activity);
          } catch (JSONException ignored) {}
        });
  }

  void settings() {
    boolean enabled = Notices.prefs(activity).getBoolean("enabled", true), allowed = Notices.allowed(activity);
    String status = allowed ? "手机消息通知已开启" : "手机消息通知已关闭";
    if (allowed && Notices.prefs(activity).getBoolean("setup_error", false)) {
      status = "后台提醒待恢复，请重新登录";
    }
    String[] options = {allowed ? "关闭手机提醒" : "开启手机提醒",
        "发送本机测试通知", "系统声音和振动设置", "锁屏后台接收设置"};
    new AlertDialog.Builder(activity).setTitle(status)
        .setItems(options, (dialog, which) -> {
          if (which == 3) {
            PowerManager power = activity.getSystemService(PowerManager.class);
            boolean exempt = power.isIgnoringBatteryOptimizations(activity.getPackageName());
            new AlertDialog.Builder(activity).setTitle("锁屏接收业务提醒")
                .setMessage((exempt ? "系统已允许示例 ECO 后台联网。" : "系统省电可能暂停锁屏联网。可允许示例 ECO 在后台持续接收业务通知，这会增加耗电。")
                    + "如手机另有自启动管理，请允许示例 ECO 自启动。")
                .setPositiveButton(exempt ? "查看电池设置" : "允许后台接收",
                    (confirmation, choice) -> {
                      Intent request = exempt
                          ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                          : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                              Uri.parse("package:" + activity.getPackageName()));
                      try {
                        activity.startActivity(request);
                      } catch (ActivityNotFoundException missing) {
                        activity.notice("请从手机设置打开电池管理");
                      }
                    })
                .setNegativeButton("返回", null).show();
            return;
          }
          if (which == 2) { systemSettings(); return; }
          boolean manual = which == 1;
          if (which == 0 && allowed) {
            Notices.prefs(activity).edit().putBoolean("enabled", false).apply();
            Notices.clear(activity); Notices.manager(activity).cancel(Notices.SAMPLE); return;
          }
          if (!enabled && manual) { activity.notice("请先开启手机提醒"); return; }
          Notices.prefs(activity).edit().putBoolean("enabled", true).apply();
          if (needsPermission()) {
            if (Notices.prefs(activity).getBoolean("asked", false)
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
              systemSettings();
            } else {
              askPermission(manual);
            }
          } else if (!Notices.allowed(activity)) systemSettings();
          else {
            if (manual) sample(); else capture();
          }
        }).setNegativeButton("返回", null).show();
  }

  private boolean needsPermission() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
  }

  private void askPermission(boolean test) {
    sampleAfterPermission = test;
    Notices.prefs(activity).edit().putBoolean("asked", true).apply();
    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
  }

  void permissionResult() {
    if (Notices.allowed(activity)) {
      if (sampleAfterPermission) sample();
      capture();
    } else {
      Notices.clear(activity);
      activity.notice("可在应用导航的手机通知中调整权限");
    }
    sampleAfterPermission = false;
  }

  private void sample() {
    Notices.post(activity, Notices.SAMPLE, "示例 ECO · 测试通知",
        "点按打开 ECO 消息中心", 0, true);
  }

  private void systemSettings() {
    Intent intent = new Intent(Notices.manager(activity).areNotificationsEnabled()
        ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, Notices.CHANNEL);
    try { activity.startActivity(intent); }
    catch (ActivityNotFoundException missing) {
      activity.notice("请在手机系统设置中打开示例 ECO 的通知权限");
    }
  }
}
