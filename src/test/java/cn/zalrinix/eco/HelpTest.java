/*
 * A launch with true as its second argument gives a MainActivity without the R.id.web view, and
 * the first test checks that help screen. One button sends the ECO index page to the system
 * browser, and the other, after the host settles, leaves an activity that has the web view again.
 * The crash command must produce a new activity object that again has the web view.
 */
package cn.zalrinix.eco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J9: the help screen when the WebView is missing, and a new activity after a render crash. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
  @Test
  public void missingWebViewShowsTheHelpScreenAndRetryRecreates() throws Exception {
    Host host = Host.launch(null, true);
    String origin = host.server().origin();
    MainActivity help = host.activity();
    assertNull(help.findViewById(R.id.web));
    help.findViewById(R.id.system_browser).performClick();
    assertEquals(Uri.parse(origin + "/ui/index.html"), shadowOf(help).getNextStartedActivity().getData());
    help.findViewById(R.id.check_provider).performClick();
    // Settling lets the recreation that the click started finish before the new activity is read.
    host.settle();
    assertNotNull(host.activity().findViewById(R.id.web));
  }

  @Test
  public void renderCrashRecreatesTheActivity() throws Exception {
    Host host = Host.launch(null);
    MainActivity before = host.activity();
    host.command("crash");
    assertNotSame(before, host.activity());
    assertNotNull(host.activity().findViewById(R.id.web));
  }
}
