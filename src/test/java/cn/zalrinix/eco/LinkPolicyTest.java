/*
 * Checks how links and loads are treated. An https link to another site first asks under the title
 * 打开外部链接, and once confirmed it starts a browsable intent while the WebView stays on the ECO index
 * page. A plain http link gets a toast and no dialog. Subresource loads go through the page stub's
 * fetchResource, where 403 marks a refused load and 0 an allowed one.
 */
package cn.zalrinix.eco;

import static cn.zalrinix.eco.Phone.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** J2: what stays in the app, what goes to the phone's browser, what is refused. */
@RunWith(RobolectricTestRunner.class)
public class LinkPolicyTest {
  @Test
  public void anotherSiteIsOfferedToTheBrowserAfterAsking() throws Exception {
    Host host = Host.launch(null);
    host.command("link", "https://other.example/report");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("打开外部链接", shadowOf(dialog).getTitle());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Settled after the click so that work it posts has run before the started intent is read.
    host.settle();
    Intent browser = shadowOf(host.activity()).getNextStartedActivity();
    assertEquals(Uri.parse("https://other.example/report"), browser.getData());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    // The WebView must still show the ECO index, because the external page opens outside the app.
    assertEquals(host.server().origin() + "/ui/index.html", url(host));
  }

  @Test
  public void plainHttpLinksAreRefused() throws Exception {
    Host host = Host.launch(null);
    host.command("link", "http://other.example/report");
    assertEquals("此链接无法在 ECO 内打开", ShadowToast.getTextOfLatestToast());
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void subResourcesOnlyFromTheEcoOrigin() throws Exception {
    Host host = Host.launch(null);
    String origin = host.server().origin();
    assertEquals(403, host.page().fetchResource("https://other.example/app.js"));
    // A blob URL is judged by the origin inside it: another site's blob is refused and the ECO
    // origin's blob passes, and so does a data URL.
    assertEquals(403, host.page().fetchResource("blob:https://other.example/1"));
    assertEquals(0, host.page().fetchResource(origin + "/ui/app.js"));
    assertEquals(0, host.page().fetchResource("blob:" + origin + "/1"));
    assertEquals(0, host.page().fetchResource("data:image/png;base64,AA=="));
  }
}
