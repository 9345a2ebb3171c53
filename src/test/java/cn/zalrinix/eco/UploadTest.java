package cn.zalrinix.eco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Host;

/** J7: a page's file input opens the chooser, and the chosen document or photo goes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  @Test
  public void chosenDocumentGoesBackToThePage() throws Exception {
    Host host = Host.launch(null);
    host.command("upload", "image/*");
    ShadowActivity.IntentForResult chooser = shadowOf(host.activity()).peekNextStartedActivityForResult();
    assertEquals(61, chooser.requestCode);
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    Path photo = Files.createTempFile("photo", ".jpg");
    host.pick(photo);
    assertTrue(host.page().answered);
    // The expected URI encodes the whole temp path, slashes included, as one document id.
    assertArrayEquals(new Uri[]{Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(photo.toString()))},
        host.page().chosen);
  }

  @Test
  public void cameraPhotoGoesBackToThePageAndACancelledOneIsDeleted() throws Exception {
    Host host = Host.launch(null);
    Path photo = Files.createTempFile("photo", ".jpg");
    Files.write(photo, new byte[]{1, 2, 3, 4, 5});
    host.command("upload", "image/*");
    host.command("photo", photo.toString());
    assertEquals(1, host.page().chosen.length);
    Uri taken = host.page().chosen[0];
    assertEquals("cn.zalrinix.eco.camera", taken.getAuthority());
    // Reading through the content resolver shows that the provider serves the copied photo bytes,
    // here the five bytes 1 to 5.
    try (var bytes = host.activity().getContentResolver().openInputStream(taken)) {
      assertArrayEquals(Files.readAllBytes(photo), bytes.readAllBytes());
    }

    host.command("upload", "image/*");
    host.command("cancel");
    assertNull(host.page().chosen);
    // The cache folder listing shows that the cancelled capture's file is gone while the delivered
    // one is kept.
    assertArrayEquals(new String[]{taken.getLastPathSegment()}, new File(host.activity().getCacheDir(), "eco-camera").list());
  }
}
