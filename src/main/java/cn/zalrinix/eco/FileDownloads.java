/*
 * Moves a file from the web page into a document the user picks, over a WebView message channel.
 * attach injects the downloads.js asset and hands one end of a new channel to the page. receive
 * handles a "begin" packet, and write, on the single io thread, creates a temp file in the cache.
 * Each "pull" posted back asks for one base64 "chunk" until the declared size is reached. The save
 * picker then opens, and result copies the temp file to the chosen URI. The io thread hands every
 * state change back through runOnUiThread.
 */
package cn.zalrinix.eco;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class FileDownloads {
    /**
     * Request code passed to startActivityForResult for the save picker; result acts only while
     * pickerOpen is set.
     */
    static final int REQUEST = 62;
    /**
     * Data of the first message, which carries the page's end of the channel.
     */
    private static final String PROTOCOL = "eco-android-download-v1";
    /**
     * Larger sizes are still accepted; they only trigger a notice before the picker opens.
     */
    private static final int MAX_FILE = 8 * 1024 * 1024;
    /**
     * Largest decoded chunk in bytes; 49,152 bytes encode to exactly 65,536 base64 characters, the
     * string limit checked in write.
     */
    private static final int CHUNK = 48 * 1024;
    /**
     * Raw messages longer than this many characters are rejected before JSON parsing.
     */
    private static final int MAX_MESSAGE = 132_000;

    private final MainActivity activity;
    private final WebView web;
    private final String script;
    private final File directory;
    /**
     * A single worker keeps file creation, chunk writes, the final copy and the discard of a
     * transfer in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private WebMessagePort port;
    private Transfer active;
    /**
     * Bumped by leavePage so a script evaluation started for an earlier page cannot open a channel
     * later.
     */
    private int generation;
    /**
     * True between posting "pull" and accepting the next chunk, so exactly one chunk is taken per
     * request.
     */
    private boolean requestedChunk;
    /**
     * Set while the save picker is showing; it blocks new transfers and gates result.
     */
    private boolean pickerOpen;
    private boolean closed;

    FileDownloads(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        directory = new File(activity.getCacheDir(), "eco-exports");
        var old = directory.listFiles();
        if (old != null) {
            for (var file : old) {
                // Removes leftover exports older than 24 hours (86,400,000 ms).
                if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
            }
        }
        // Reads the whole script asset into memory once; without it construction fails with
        // IllegalStateException.
        try (InputStream input = activity.getAssets().open("downloads.js");
             var output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("缺少附件组件", exception);
        }
    }

    void attach(String url) {
        // Only one channel per page; a second call while attached, or after close, does nothing.
        if (port != null || closed) return;
        var token = generation;
        web.evaluateJavascript(script, value -> {
            // Drops the callback if the page changed meanwhile: leavePage bumped generation,
            // another attach already set a port, or the WebView now shows a different URL.
            if (closed || token != generation || port != null || !url.equals(web.getUrl())) return;
            var pair = web.createWebMessageChannel();
            port = pair[0];
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort source, WebMessage message) {
                    // Ignores messages on a port that leavePage has since closed or replaced.
                    if (source == port && !closed) receive(message.getData());
                }
            });
            // pair[0] stays here for callbacks; pair[1] is transferred to the page, restricted to
            // the site's origin.
            web.postWebMessage(new WebMessage(PROTOCOL, new WebMessagePort[]{pair[1]}), Uri.parse(EcoSite.ORIGIN));
        });
    }

    void fromWebView(String url, String reason) {
        // Requires an attached channel and either a same-origin URL or a blob URL under the site;
        // otherwise only a notice is shown.
        if (port == null || (!EcoSite.sameOrigin(url) && !url.startsWith("blob:" + EcoSite.ORIGIN + "/"))) {
            activity.notice("此文件无法下载，请回到原页面重试");
            return;
        }
        // Asks the injected page function to fetch the URL itself; quote keeps both values as
        // JavaScript string literals, and a null reason is sent as empty.
        web.evaluateJavascript("window.ecoAndroidDownload(" + JSONObject.quote(url) + ",''," +
                JSONObject.quote(reason == null ? "" : reason) + ")", null);
    }

    private void receive(String raw) {
        try {
            // A null or oversized message becomes a JSONException, so it takes the same failure
            // path as malformed JSON; unknown kinds fall through the switch and are ignored.
            if (raw == null || raw.length() > MAX_MESSAGE) throw new JSONException("size");
            var packet = new JSONObject(raw);
            switch (packet.getString("kind")) {
                case "begin" -> {
                    // Only one transfer at a time, including while its picker is still open; a
                    // second begin gets only a notice and leaves the current transfer running.
                    if (active != null || pickerOpen) {
                        activity.notice("请完成当前保存后重试");
                        return;
                    }
                    long size = packet.getLong("size");
                    // Rejects negative sizes and sizes above free space on the cache's volume; a
                    // size of 0 passes, and write then completes at once and opens the picker for
                    // an empty file.
                    if (size < 0 || size > new StatFs(directory.getParent()).getAvailableBytes()) {
                        fail("手机存储空间不足");
                        return;
                    }
                    // Replaces control and path-reserved characters with underscores and caps the
                    // name at 150 characters; for example "a/b:c.txt" becomes "a_b_c.txt".
                    var name = packet.optString("name").replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_").trim();
                    if (name.length() > 150) name = name.substring(0, 150);
                    // Keeps only the part before any parameters, so "text/plain; charset=utf-8"
                    // gives "text/plain"; anything not shaped like type/subtype falls back to
                    // octet-stream.
                    var type = packet.optString("type").split(";", 2)[0];
                    if (!type.matches("[\\w.+-]+/[\\w.+-]+")) type = "application/octet-stream";
                    var save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(type).putExtra(Intent.EXTRA_TITLE, name.isEmpty() ? "ECO附件" : name);
                    active = new Transfer(size, save);
                    if (size > MAX_FILE) activity.notice("正在准备文件，完成后可选择保存位置");
                    // Null data tells write to create the temp file; the first pull is posted only
                    // once that succeeds.
                    write(active, null);
                }
                case "chunk" -> {
                    var transfer = active;
                    // Chunks that arrive unrequested or after the transfer ended are dropped
                    // without failing.
                    if (transfer == null || !requestedChunk) return;
                    requestedChunk = false;
                    write(transfer, packet.getString("data"));
                }
                // A page error comes before any begin, so while a transfer runs it is another
                // download's and leaves the current one running.
                case "error" -> {
                    if (active != null || pickerOpen) activity.notice("无法读取附件，请回到原页面重新下载");
                    else fail("无法读取附件，请回到原页面重新下载");
                }
            }
        } catch (JSONException exception) {
            fail("附件传输失败，请重新下载");
        }
    }

    void result(int code, Intent data) {
        // Ignores results when no save picker is open, and clears the flag before any early
        // return.
        if (!pickerOpen) return;
        pickerOpen = false;
        if (active == null) return;
        var uri = data == null ? null : data.getData();
        // Accepts only a content URI outside this app's own camera FileProvider; a cancelled
        // picker fails without a notice.
        if (code != Activity.RESULT_OK || uri == null || !"content".equals(uri.getScheme()) ||
                (activity.getPackageName() + ".camera").equals(uri.getAuthority())) {
            fail(code == Activity.RESULT_OK && uri != null ? "请选择系统提供的文档位置" : null);
            return;
        }
        var transfer = active;
        // Clears active before the copy, so a new begin is accepted and no later finish discards
        // this file mid-copy.
        active = null;
        if (port != null) port.postMessage(new WebMessage("end"));
        io.execute(() -> {
            String notice;
            // "wt" truncates an existing document so a shorter file leaves no old bytes behind.
            try (var output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException();
                Files.copy(transfer.file.toPath(), output);
                notice = "文件已保存";
            } catch (IOException | RuntimeException exception) {
                notice = "文件未完整保存，请重新选择保存位置";
            } finally {
                // The temp file is deleted whether or not the copy succeeded.
                transfer.discard();
            }
            String message = notice;
            // The notice is skipped once close has run.
            activity.runOnUiThread(() -> { if (!closed) activity.notice(message); });
        });
    }

    private void write(Transfer transfer, String data) {
        io.execute(() -> {
            boolean complete;
            try {
                // Null data is the setup step for a begin; otherwise data is a base64 chunk to
                // append.
                if (data == null) {
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                    transfer.file = File.createTempFile("export-", ".part", directory);
                    transfer.out = new BufferedOutputStream(new FileOutputStream(transfer.file));
                } else {
                    // 65,536 characters is the most a CHUNK-sized payload encodes to, so longer
                    // strings are rejected before decoding.
                    if (data.length() > 65536) throw new IOException();
                    byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                    // Each chunk must be nonempty and fit in what remains; with size 100,000 and
                    // 98,304 written, any chunk over 1,696 bytes fails the transfer.
                    if (bytes.length == 0 || bytes.length > CHUNK || bytes.length > transfer.size - transfer.written) {
                        throw new IOException();
                    }
                    transfer.out.write(bytes);
                    transfer.written += bytes.length;
                }
                complete = transfer.written == transfer.size;
                // Closing on the last byte flushes the buffered stream, so result copies a
                // complete file.
                if (complete) transfer.out.close();
            } catch (IOException | RuntimeException exception) {
                // Failure is reported only if this is still the active transfer; an ended one was
                // already discarded by finish.
                activity.runOnUiThread(() -> { if (active == transfer && !closed) fail("文件未完整保存，请重新下载"); });
                return;
            }
            activity.runOnUiThread(() -> {
                // Rechecked on the UI thread because leavePage or fail may have replaced active
                // while the io task ran.
                if (transfer != active || closed) return;
                if (complete) {
                    pickerOpen = true;
                    try {
                        // pickerOpen is set first so result accepts the answer; it is cleared
                        // again if no app handles the intent.
                        activity.startActivityForResult(transfer.save, REQUEST);
                    } catch (ActivityNotFoundException exception) {
                        pickerOpen = false;
                        fail("手机没有可用的保存位置");
                    }
                } else {
                    requestedChunk = true;
                    // receive accepts the reply because requestedChunk is now set.
                    port.postMessage(new WebMessage("pull"));
                }
            });
        });
    }

    private void fail(String message) {
        finish(message);
    }

    /**
     * Shared end of every transfer, failed or not; a null message ends it without a notice.
     */
    private void finish(String message) {
        var transfer = active;
        active = null;
        requestedChunk = false;
        // Discard is queued on io so it runs after any write already queued for this transfer, not
        // under it.
        if (transfer != null) io.execute(transfer::discard);
        if (port != null) port.postMessage(new WebMessage("end"));
        if (message != null) activity.notice(message);
    }

    void leavePage() {
        // Invalidates attach callbacks still in flight for the old page.
        generation++;
        if (port != null) {
            port.close();
            port = null;
        }
        // Also abandons a transfer waiting on the picker; result then finds active null and
        // ignores the choice.
        if (active != null) finish("页面已切换，请回到原页面重新下载");
    }

    void close() {
        // closed is set first so callbacks queued earlier show nothing; shutdown still runs
        // already queued io tasks such as discards.
        closed = true;
        leavePage();
        io.shutdown();
    }

    /**
     * Size and save intent are fixed at begin; file and out are created on io, and written grows
     * with each chunk.
     */
    private static final class Transfer {
        final long size;
        final Intent save;
        File file;
        OutputStream out;
        long written;

        Transfer(long size, Intent save) {
            this.size = size;
            this.save = save;
        }

        void discard() {
            // Handles a transfer whose setup never created the stream or file; close errors are
            // ignored so the file is still deleted.
            if (out != null) try { out.close(); } catch (IOException ignored) { }
            if (file != null) file.delete();
        }
    }
}
