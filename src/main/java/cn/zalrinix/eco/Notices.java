package cn.zalrinix.eco;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notices {
  static final String CHANNEL = "eco_business", OPEN = "cn.zalrinix.eco.OPEN_NOTICES",
      CENTER = EcoSite.LOGIN + "?next=%2Fui%2Fchat.html%23eco-notices";
  static final int BUSINESS = 3701, SAMPLE = 3702, JOB = 3703;

  private Notices() {}

  static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("eco-notices", Context.MODE_PRIVATE);
  }

  static NotificationManager manager(Context context) {
    return context.getSystemService(NotificationManager.class);
  }

  static void channel(Context context) {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL, "ECO 业务提醒", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("工作台、日报、品质等 ECO 站内未读通知");
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager(context).createNotificationChannel(channel);
  }

  static boolean allowed(Context context) {
    NotificationChannel channel = manager(context).getNotificationChannel(CHANNEL);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    return prefs(context).getBoolean("enabled", true)
        && manager(context).areNotificationsEnabled()
        && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static synchronized void clear(Context context) {
    context.stopService(new Intent(context, NoticeService.class));
    if (prefs(context).contains("session")) prefs(context).edit().remove("session").commit();
    context.getSystemService(JobScheduler.class).cancel(JOB);
    manager(context).cancel(BUSINESS);
  }

  static synchronized void bind(Context context, String token, String account) {
    if (!allowed(context) || token.isEmpty() || account.isEmpty()
        || token.length() > 4096 || token.contains("\n") || token.contains("\r")) {
      clear(context); return;
    }
    SharedPreferences prefs = prefs(context);
    try {
      String owner = NoticeSession.fingerprint(account + "\n" + token);
      if (owner.equals(prefs.getString("expired_owner", ""))) return;
      if (!prefs.contains("session")
          || !owner.equals(prefs.getString("owner", ""))) {
        clear(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!owner.equals(prefs.getString("owner", ""))) {
          editor.remove("known").remove("count").remove("arrival").remove("expired_owner");
        }
        editor.putString("owner", owner).putString("session", NoticeSession.seal(token)).commit();
      }
      if (prefs.contains("setup_error")) prefs.edit().remove("setup_error").apply();
    } catch (Exception bindFailure) {
      clear(context);
      prefs.edit().putBoolean("setup_error", true).apply();
    }
  }

  static synchronized boolean isCurrent(Context context, String envelope) {
    return !envelope.isEmpty() && envelope.equals(prefs(context).getString("session", ""))
        && allowed(context);
  }

  static synchronized void expire(Context context, String envelope) {
    if (!isCurrent(context, envelope)) return;
    SharedPreferences prefs = prefs(context);
    prefs.edit().putString("expired_owner", prefs.getString("owner", "")).commit();
    clear(context);
  }

  static synchronized void received(
      Context context, String envelope, JSONObject data) throws Exception {
    if (!isCurrent(context, envelope)) return;
    int unread = data.getInt("unread");
    JSONArray array = data.getJSONArray("ids");
    if (unread < 0 || array.length() > 30 || array.length() > unread) return;
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < array.length(); i++) {
      ids.add(NoticeSession.fingerprint(array.getString(i)));
    }
    apply(context, unread, ids, data.optLong("arrival", -1));
  }

  static void apply(
      Context context, int unread, Set<String> latest, long arrival) {
    if (unread < 0) return;
    SharedPreferences prefs = prefs(context);
    Set<String> known = prefs.getStringSet("known", Collections.emptySet());
    int previous = prefs.getInt("count", 0);
    long previousArrival = prefs.getLong("arrival", -1);
    boolean increased = unread > previous
        || (unread == previous && !known.containsAll(latest));
    boolean newNotice = arrival >= 0 && previousArrival >= 0
        ? unread > 0 && arrival > previousArrival : increased;
    boolean active = false;
    for (StatusBarNotification item : manager(context).getActiveNotifications()) {
      if (item.getId() == BUSINESS) active = true;
    }
    if (unread == 0) manager(context).cancel(BUSINESS);
    else if (newNotice || (active && unread != previous)) {
      post(context, BUSINESS, "示例 ECO", "你有 " + unread + " 条未读业务通知",
          unread, newNotice);
    }
    Set<String> saved = new HashSet<>(latest);
    for (String old : known) {
      if (saved.size() >= 256) break;
      saved.add(old);
    }
    SharedPreferences.Editor editor = prefs.edit().putInt("count", unread).putStringSet("known", saved);
    if (arrival >= 0) {
      editor.putLong("arrival", Math.max(previousArrival, arrival));
    }
    editor.commit();
  }

  static void post(Context context, int id, String title, String text,
      int count, boolean alert) {
    PendingIntent open = PendingIntent.getActivity(context, 8,
        new Intent(context, MainActivity.class).setAction(OPEN)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification hidden = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notice).setContentTitle("示例 ECO")
        .setContentText("有新的消息提醒").build();
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notice).setContentTitle(title).setContentText(text)
        .setContentIntent(open).setAutoCancel(true).setNumber(count)
        .setOnlyAlertOnce(!alert).setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(hidden).build();
    if (allowed(context)) {
      try { manager(context).notify(id, notification); }
      catch (SecurityException permissionRevokedBeforeDelivery) {
        // Notifications are an auxiliary reminder surface; revocation is authoritative.
      }
    }
  }
}
