/*
 * Backs the WebView's file input. open builds a document-picker chooser from the accept types and
 * may add a camera capture into a cache file shared through the app's FileProvider. result turns
 * the returned URIs into the array passed to the WebView callback. pending holds that callback
 * between the two calls, and the photo fields hold the capture target until result deletes or
 * returns it and revokes its grants. Every open first settles any earlier request with null, so
 * only one callback is outstanding.
 */
package cn.zalrinix.eco;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class FilePicker {
    /**
     * Request code for the chooser; result does nothing when no callback is pending.
     */
    static final int REQUEST = 61;

    private final MainActivity activity;
    private final File directory;
    private ValueCallback<Uri[]> pending;
    private File photo;
    private Uri photoUri;

    FilePicker(MainActivity activity) {
        this.activity = activity;
        directory = new File(activity.getCacheDir(), "eco-camera");
        var old = directory.listFiles();
        if (old != null) {
            for (var file : old) {
                // Removes captures older than 24 hours from the camera cache directory.
                if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
            }
        }
    }

    void open(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Answers any previous request with null before replacing it.
        cancel();
        pending = callback;
        var types = new LinkedHashSet<String>();
        boolean exact = true;
        for (var raw : params.getAcceptTypes()) {
            // An accept entry may hold several comma-separated types; each is trimmed and
            // lowercased.
            for (var candidate : raw.split(",")) {
                var type = candidate.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith(".")) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                    if (type == null) exact = false;
                }
                // Entries without a slash are dropped.
                if (type != null && type.contains("/")) types.add(type);
            }
        }
        var documents = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        documents.setType(exact && types.size() == 1 ? types.iterator().next() : "*/*");
        if (exact && types.size() > 1) documents.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        documents.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        var chooser = Intent.createChooser(documents, "选择要上传的附件");
        // The camera is offered when no usable type was given, all types are accepted, or any
        // image type is.
        if (types.isEmpty() || types.contains("*/*") || types.stream().anyMatch(type -> type.startsWith("image/"))) {
            var camera = cameraIntent();
            if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        try {
            activity.startActivityForResult(chooser, REQUEST);
        } catch (ActivityNotFoundException exception) {
            cancel();
            activity.notice("手机没有可用的文件选择器");
        }
    }

    private Intent cameraIntent() {
        var intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app, the chooser simply has no camera option.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) return null;
            photo = File.createTempFile("photo-", ".jpg", directory);
            // Uses the ".camera" authority, which addDocument rejects, so a capture returns only
            // through the photo path in result.
            photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".camera", photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // ClipData carries the URI so the read and write grant flags apply to it.
            intent.setClipData(ClipData.newRawUri("拍照", photoUri));
            return intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IOException exception) {
            return null;
        }
    }

    void result(int code, Intent data) {
        if (pending == null) return;
        var uris = new LinkedHashSet<Uri>();
        if (code == Activity.RESULT_OK) {
            if (data != null) {
                // Multiple picks come in ClipData and a single one in getData; the set keeps order
                // and drops a URI that appears in both.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        addDocument(uris, data.getClipData().getItemAt(i).getUri());
                    }
                }
                addDocument(uris, data.getData());
            }
            // A capture is used only when no document came back and the camera wrote bytes.
            if (uris.isEmpty() && photo != null && photo.length() > 0) uris.add(photoUri);
        }

        var callback = pending;
        pending = null;
        // The capture file is deleted unless it is being returned, and its URI grants are revoked
        // either way.
        if (photo != null && !uris.contains(photoUri)) photo.delete();
        if (photoUri != null) activity.revokeUriPermission(photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photo = null;
        photoUri = null;
        // An empty result is passed as null rather than as an empty array.
        callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    private void addDocument(Set<Uri> uris, Uri uri) {
        // Accepts only content URIs that have an authority, are outside the camera FileProvider,
        // and are readable by this process.
        if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null ||
                (activity.getPackageName() + ".camera").equals(uri.getAuthority()) ||
                activity.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) return;
        uris.add(uri);
    }

    void cancel() {
        // A cancel result gives the pending callback null and deletes any capture file.
        result(Activity.RESULT_CANCELED, null);
    }
}
