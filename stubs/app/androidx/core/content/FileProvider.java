/*
 * Stand-in for androidx.core's FileProvider, which the registries here do not serve. A content
 * provider that maps files under the cache-path roots named in its
 * android.support.FILE_PROVIDER_PATHS meta-data to content://authority/root/file URIs, and lets an
 * app holding a grant open and query them.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
  private static final String PATHS = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(Context context, String authority, File file) {
    String path = canonical(file).getPath();
    // The first root in hash-map order that contains the file wins, whereas androidx FileProvider
    // picks the root with the longest matching path.
    for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
      String base = root.getValue().getPath() + "/";
      if (path.startsWith(base))
        return new Uri.Builder().scheme("content").authority(authority)
            .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(base.length()), "/")).build();
    }
    throw new IllegalArgumentException("Failed to find configured root that contains " + path);
  }

  private static Map<String, File> roots(Context context, String authority) {
    PackageManager packages = context.getPackageManager();
    ProviderInfo info = packages.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) throw new IllegalArgumentException("No provider for authority " + authority);
    Map<String, File> roots = new HashMap<>();
    try (XmlResourceParser xml = info.loadXmlMetaData(packages, PATHS)) {
      if (xml == null) throw new IllegalArgumentException("Missing " + PATHS + " meta-data");
      for (int type; (type = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
        // Only cache-path entries become roots here; androidx FileProvider also reads files-path,
        // external-path and its other tags.
        if (type == XmlPullParser.START_TAG && "cache-path".equals(xml.getName()))
          roots.put(xml.getAttributeValue(null, "name"),
              canonical(new File(context.getCacheDir(), xml.getAttributeValue(null, "path"))));
      }
    } catch (XmlPullParserException | IOException e) {
      throw new IllegalArgumentException("Failed to parse " + PATHS, e);
    }
    return roots;
  }

  private static File canonical(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to resolve " + file, e);
    }
  }

  private File file(Uri uri) throws FileNotFoundException {
    File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
    File file = root == null ? null : canonical(new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2)));
    // An unknown root or a path outside its root gives FileNotFoundException, while androidx
    // FileProvider throws IllegalArgumentException or SecurityException.
    if (file == null || !file.getPath().startsWith(root.getPath() + "/")) throw new FileNotFoundException(uri.toString());
    return file;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    try {
      File file = file(uri);
      // The projection is ignored and both columns are always returned, unlike androidx, which
      // returns only the requested columns.
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[]{file.getName(), file.length()});
      return cursor;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment(), extension = name.substring(name.lastIndexOf('.') + 1);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type == null ? "application/octet-stream" : type;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("No external updates");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // androidx FileProvider deletes the file and returns 1 or 0, while this stub throws.
    throw new UnsupportedOperationException("No external deletes");
  }
}
