/*
 * Checks navigation at the ECO origin. Before sign-in, the menu items and the notices command keep
 * the index page and carry the wanted page URL-encoded in next, and back finishes the activity. A
 * launch with Notices.OPEN lands on Notices.CENTER. After sign-in, back steps through the earlier
 * pages in reverse order before it finishes.
 */
package cn.zalrinix.eco;

import static cn.zalrinix.eco.Phone.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J1: the portal's pages at the one ECO origin, and back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void menuOpensTheEcoPagesAndBackFinishesOnTheLoginPage() throws Exception {
    Host host = Host.launch(null);
    String home = host.server().origin() + "/ui/index.html";
    assertEquals(home, url(host));
    assertEquals(View.VISIBLE, host.activity().findViewById(R.id.account_login).getVisibility());
    host.command("menu", "2");
    // next holds /ui/chat.html with its slashes encoded as %2F; below, the notices anchor's #
    // becomes %23.
    assertEquals(home + "?next=%2Fui%2Fchat.html", url(host));
    host.command("menu", "3");
    assertEquals(home + "?next=%2Fui%2Fapps.html", url(host));
    host.command("open-notices");
    assertEquals(home + "?next=%2Fui%2Fchat.html%23eco-notices", url(host));
    host.command("back");
    assertTrue(host.activity().isFinishing());
  }

  @Test
  public void launchWithTheNoticesActionOpensTheNoticesPage() throws Exception {
    Host host = Host.launch(Notices.OPEN);
    assertEquals(Notices.CENTER, url(host));
  }

  @Test
  public void backWalksToTheLastEarlierEcoPage() throws Exception {
    Host host = Phone.signedIn("zhou", "zhou1234");
    String origin = host.server().origin();
    host.command("link", "/ui/apps.html");
    host.command("link", "/ui/docs.html");
    // After chat.html, apps.html and docs.html, each back goes one page earlier, and the third
    // back finishes the activity.
    host.command("back");
    assertEquals(origin + "/ui/apps.html", url(host));
    host.command("back");
    assertEquals(origin + "/ui/chat.html", url(host));
    host.command("back");
    assertTrue(host.activity().isFinishing());
  }
}
