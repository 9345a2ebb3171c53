/*
 * Checks the server's release manifest, downloads and verifies a newer APK into the cache, and
 * offers to install it while the activity is visible. The activity calls resume and pause, which
 * start and stop an hourly main-thread timer that calls check. refresh runs network work on one
 * background thread and hands results back to the UI thread, where a generation counter throws
 * away any result that a newer refresh has overtaken. A prepared Candidate waits in ready and is
 * offered once per hash; accepting re-runs refresh with that hash, and install only proceeds when
 * the fresh result carries the same hash.
 */
package cn.zalrinix.eco;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdate {
  private static final long HOUR = 3_600_000L;
  private static final long RETRY = 60_000L;
  /**
   * Largest APK size the manifest may declare: 48 << 20 is 48 MiB, or 50,331,648 bytes.
   */
  private static final long LIMIT = 48L << 20;
  private static final String CHANNEL = "/v1/mobile/android/";
  /**
   * One thread shared by every instance, so checks and downloads run one at a time in the order
   * they were submitted.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  /**
   * Returns null when there is no newer release; any exception counts as a failed check and moves
   * the next automatic check to RETRY.
   */
  interface Source {
    @Nullable
    Candidate latest() throws Exception;
  }

  static final class Candidate {
    final File file;
    final String version;
    final String hash;

    Candidate(File file, JSONObject data) throws Exception {
      this.file = file;
      version = data.getString("versionName");
      hash = data.getString("sha256");
    }
  }

  private final MainActivity activity;
  private final Source source;
  private final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself only while visible, and pause removes it, so a hidden activity stops the
   * hourly checks.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (visible) {
        check(false);
        timer.postDelayed(this, HOUR);
      }
    }
  };
  /**
   * Written on the main thread and read on the IO thread; each refresh takes a new value, and
   * older work that sees a different value returns without effect.
   */
  private volatile long generation;
  /**
   * elapsedRealtime deadline before which automatic checks are skipped; manual checks ignore it.
   */
  private long nextCheck;
  private boolean visible;
  private boolean busy;
  @Nullable private Candidate ready;
  @Nullable private AlertDialog offer;
  /**
   * Hash of the last candidate offered, so the same update is not prompted twice until this is
   * cleared.
   */
  @Nullable private String lastPrompt;
  /**
   * Hash parked by install while the user is sent to grant install permission; resume consumes it.
   */
  @Nullable private String permissionHash;

  AppUpdate(MainActivity activity) {
    this.activity = activity;
    source = this::published;
  }

  AppUpdate(MainActivity activity, Source source) {
    this.activity = activity;
    this.source = source;
  }

  /**
   * If preparing the download fails with an IOException, the manifest is fetched again; if
   * versionCode and sha256 are unchanged the first error is rethrown, otherwise the release
   * changed during the download and the new manifest is tried once. JSON errors propagate without
   * a retry.
   */
  @Nullable
  private Candidate published() throws Exception {
    JSONObject manifest = manifest();
    try {
      return candidate(manifest);
    } catch (IOException e) {
      JSONObject retry = manifest();
      boolean republished = retry.getInt("versionCode") == manifest.getInt("versionCode")
          && retry.getString("sha256").equals(manifest.getString("sha256"));
      if (republished) throw e;
      return candidate(retry);
    }
  }

  @Nullable
  private Candidate candidate(JSONObject manifest) throws Exception {
    // With VERSION_CODE 5, a manifest versionCode of 5 returns null and nothing is downloaded; 6
    // is prepared.
    if (manifest.getInt("versionCode") <= BuildConfig.VERSION_CODE) return null;
    return new Candidate(prepare(manifest), manifest);
  }

  void resume() {
    visible = true;
    // Removing first keeps repeated resume calls from stacking several ticks.
    timer.removeCallbacks(tick);
    timer.postDelayed(tick, HOUR);
    String hash = permissionHash;
    if (hash != null) {
      permissionHash = null;
      // The pending hash goes through a manual refresh, which re-verifies the file and installs
      // only if the result still has that hash.
      if (activity.getPackageManager().canRequestPackageInstalls()) refresh(true, hash);
      else activity.notice("允许安装此来源的应用后，可在应用导航中再次更新");
    } else {
      check(false);
      // check may have just started a refresh; the offer is shown only when nothing is in flight.
      if (!busy) prompt();
    }
  }

  void pause() {
    visible = false;
    timer.removeCallbacks(tick);
  }

  void check(boolean manual) {
    refresh(manual, null);
  }

  private void refresh(boolean manual, @Nullable String installHash) {
    // Automatic checks are skipped while busy or before nextCheck; manual ones always run, and
    // bumping generation makes any earlier in-flight result be ignored.
    if (!manual && (busy || SystemClock.elapsedRealtime() < nextCheck)) return;
    long token = ++generation;
    boolean showing = offer != null && offer.isShowing();
    // The old dialog and candidate are dropped so a stale file cannot be installed while the new
    // check runs; if a dialog was open, lastPrompt is cleared so the result can be offered again.
    if (offer != null) { offer.dismiss(); offer = null; }
    ready = null;
    if (manual || showing) lastPrompt = null;
    busy = true;
    IO.execute(() -> {
      // A newer refresh was queued while this one waited for the single thread.
      if (token != generation) return;
      Candidate found = null;
      boolean ok = true;
      try { found = source.latest(); } catch (Exception ignored) { ok = false; }
      final long delay = ok ? HOUR : RETRY;
      final boolean succeeded = ok;
      final Candidate candidate = found;
      activity.runOnUiThread(() -> {
        // Only the latest refresh clears busy and stores its result; a superseded one leaves that
        // to the newer refresh.
        if (token != generation || activity.isDestroyed() || activity.isFinishing()) return;
        busy = false;
        nextCheck = SystemClock.elapsedRealtime() + delay;
        ready = candidate;
        if (candidate != null) {
          // Install happens only when the requested hash matches the freshly prepared file; if the
          // release changed between the dialog and the tap, the hashes differ and a new offer is
          // shown instead.
          if (visible && candidate.hash.equals(installHash)) install(candidate);
          else prompt();
        } else {
          lastPrompt = null;
          if (manual && visible) activity.notice(succeeded ? "已是最新版本" : "更新暂不可用，请稍后再试");
        }
      });
    });
  }

  private static HttpURLConnection get(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        BuildConfig.ECO_ORIGIN + path).openConnection();
    connection.setUseCaches(false);
    // Redirects are not followed, so a 3xx reply fails the HTTP_OK check rather than fetching from
    // another location.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(20_000);
    return connection;
  }

  private static JSONObject manifest() throws Exception {
    HttpURLConnection connection = get(CHANNEL + "release");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("version unavailable");
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
        // The manifest body is capped at 8,192 bytes.
        copy(input, buffered, 8_192);
        return new JSONObject(buffered.toString(StandardCharsets.UTF_8.name()));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Throws as soon as the running total exceeds limit, before writing the chunk that crossed it;
   * the returned total lets callers detect a short body.
   */
  static long copy(InputStream input, OutputStream output, long limit) throws IOException {
    byte[] buffer = new byte[16_384];
    long total = 0;
    for (int read; (read = input.read(buffer)) != -1; ) {
      total += read;
      if (total > limit) throw new IOException("unexpected size");
      output.write(buffer, 0, read);
    }
    return total;
  }

  private static String digest(File file) throws Exception {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[16_384];
      for (int read; (read = input.read(buffer)) != -1; ) sha.update(buffer, 0, read);
    }
    StringBuilder hex = new StringBuilder();
    // Masking with 255 turns a signed byte such as -1 into 255, printed as ff, so the result is 64
    // lowercase hex characters, the same form the manifest check requires.
    for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
    return hex.toString();
  }

  /**
   * True only for the same package, an archive versionCode equal to the manifest's and above the
   * installed one, and identical non-empty signer sets; sets make signer order irrelevant.
   */
  static boolean sameRelease(PackageInfo current, @Nullable PackageInfo archive, int wanted) {
    if (archive == null || !current.packageName.equals(archive.packageName)) return false;
    long next = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
    long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? current.getLongVersionCode() : current.versionCode;
    if (next != wanted || next <= installed) return false;
    Signature[] left = signers(current);
    Signature[] right = signers(archive);
    return left != null && right != null && left.length > 0
        && new HashSet<>(Arrays.asList(left)).equals(new HashSet<>(Arrays.asList(right)));
  }

  @Nullable
  private static Signature[] signers(PackageInfo info) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return info.signatures;
    return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
  }

  private File prepare(JSONObject manifest) throws Exception {
    long bytes = manifest.getLong("bytes");
    String hash = manifest.getString("sha256");
    int code = manifest.getInt("versionCode");
    // Rejects sizes outside 1 to LIMIT and any hash that is not exactly 64 lowercase hex
    // characters.
    if (bytes < 1 || bytes > LIMIT || !hash.matches("[a-f0-9]{64}")) throw new IOException("invalid manifest");
    File cacheRoot = new File(activity.getCacheDir(), "eco-updates");
    if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) throw new IOException("update directory unavailable");
    // Named by versionCode, e.g. eco-6.apk, so a verified file from an earlier run can be reused.
    File staged = new File(cacheRoot, "eco-" + code + ".apk");
    File partial = File.createTempFile("update-", ".part", cacheRoot);
    // Reuse an already staged APK only when its size and digest match.
    boolean reuse = staged.isFile() && staged.length() == bytes
        && digest(staged).equals(hash);
    try {
      File verified = reuse ? staged : partial;
      if (!reuse) {
        HttpURLConnection connection = get(CHANNEL + "apk");
        try {
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("download unavailable");
          try (InputStream input = connection.getInputStream();
              FileOutputStream output = new FileOutputStream(partial)) {
            // The limit rejects a longer body, and comparing the returned count rejects a shorter
            // one.
            if (copy(input, output, bytes) != bytes) throw new IOException("incomplete APK");
          }
        } finally {
          connection.disconnect();
        }
        if (!digest(partial).equals(hash)) throw new IOException("digest mismatch");
      }
      // The flag requests the signing data that signers reads on this API level.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
      PackageManager packages = activity.getPackageManager();
      PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
      PackageInfo downloaded = packages.getPackageArchiveInfo(verified.getPath(), flags);
      if (!sameRelease(installed, downloaded, code)) throw new IOException("untrusted APK");
      // Downloaded bytes are moved into place only after the package checks pass.
      if (!reuse && !partial.renameTo(staged)) throw new IOException("cannot stage update");
      // Removes other staged releases so only this version's APK stays cached; temporary .part
      // files do not match the pattern.
      File[] children = cacheRoot.listFiles();
      if (children != null) {
        for (File child : children) {
          if (!child.equals(staged) && child.getName().matches("eco-[0-9]+\\.apk")) {
            child.delete();
          }
        }
      }
    } finally {
      // Deletes a half-written download on failure; after a successful rename the path no longer
      // exists.
      partial.delete();
    }
    return staged;
  }

  private void prompt() {
    // Nothing is shown while hidden, without a candidate, or for a hash already offered.
    if (!visible || ready == null || ready.hash.equals(lastPrompt)) return;
    Candidate update = ready;
    lastPrompt = update.hash;
    offer = new AlertDialog.Builder(activity).setTitle("旺高 ECO 有新版本")
        .setMessage("版本 " + update.version + " 已下载并通过签名校验，现在安装？")
        .setNegativeButton("稍后", null)
        .setPositiveButton("安装更新", (dialog, which) -> refresh(true, update.hash))
        .show();
  }

  private void install(Candidate update) {
    try {
      // Without install permission, the hash is remembered and system settings are opened; resume
      // continues the install on return.
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        permissionHash = update.hash;
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())));
        return;
      }
      // A content URI with a read grant lets the system installer read the APK from this app's
      // cache.
      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".camera", update.file);
      activity.startActivity(new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (RuntimeException ignored) {
      // Covers failures such as no activity handling the intent or a file the provider cannot map;
      // the pending hash is dropped and a notice is shown.
      permissionHash = null;
      activity.notice("可从 ECO 登录页下载新版安装包");
    }
  }
}
