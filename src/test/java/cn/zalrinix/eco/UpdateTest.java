/*
 * Gives the server a release file with a version code and name and checks the update flow. With
 * code 6, menu 6 offers the update, and confirming it opens the unknown-sources settings. After
 * the allowed command and a pause and resume, the installer intent carries the APK type and a
 * content URI from the cn.zalrinix.eco.camera provider. Code 5 gives the already-latest toast, and
 * code 7 gives the unavailable toast.
 */
package cn.zalrinix.eco;

import static cn.zalrinix.eco.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** J6: a newer signed release is fetched, checked, offered and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * The APK handed to the server, resolved against the working directory of the test run.
   */
  private static final Path NEWER = Path.of("target/eco-update.apk");

  @Test
  public void newerReleaseIsOfferedAndInstalledAfterPermission() throws Exception {
    Host host = Host.launch(null);
    host.server().release(NEWER, 6, "3.32.5");
    host.command("menu", "6");
    // The offer is awaited until a dialog exists and is showing, since a latest dialog alone could
    // be an earlier one.
    await(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("旺高 ECO 有新版本", shadowOf(offer).getTitle());
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(host, () -> shadowOf(host.activity()).peekNextStartedActivity() != null);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity()).getNextStartedActivity().getAction());

    host.command("install-allowed");
    // The install intent is awaited after a pause and resume, the path by which a user comes back
    // from the settings screen.
    host.command("pause");
    host.command("resume");
    await(host, () -> shadowOf(host.activity()).peekNextStartedActivity() != null);
    Intent install = shadowOf(host.activity()).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("cn.zalrinix.eco.camera", install.getData().getAuthority());
  }

  @Test
  public void apkLinkChecksAndRefusesWhatIsNotNewerOrNotTheRelease() throws Exception {
    Host host = Host.launch(null);
    host.server().release(NEWER, 5, "3.32.4");
    // The APK link, opened like any other link, runs the same check and gives the already-latest
    // toast for code 5.
    host.command("link", "/v1/mobile/android/apk");
    await(host, () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    host.server().release(NEWER, 7, "3.32.6");
    host.command("menu", "6");
    await(host, () -> "更新暂不可用，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
  }
}
