/*
 * Forces status codes for one page on the server and checks the problem panel. A 500 shows its
 * title and a body that starts with the code. Retry, once the status is cleared, hides the panel
 * and reaches apps.html, and refresh through menu 4 does the same for a 503. With the server down
 * the panel shows its cannot-connect title until a retry succeeds after the server is back up.
 */
package cn.zalrinix.eco;

import static cn.zalrinix.eco.Phone.text;
import static cn.zalrinix.eco.Phone.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J3: a page that fails or can't connect shows the problem panel; retry and refresh open it again. */
@RunWith(RobolectricTestRunner.class)
public class ProblemTest {
  @Test
  public void failedPageShowsTheStatusAndRetryReopensIt() throws Exception {
    Host host = Phone.signedIn("wu", "wu123456");
    View problem = host.activity().findViewById(R.id.problem);
    try {
      host.server().status("/ui/apps.html", 500);
      host.command("link", "/ui/apps.html");
      assertEquals(View.VISIBLE, problem.getVisibility());
      assertEquals("页面暂时无法打开", text(host, R.id.problem_title));
      assertTrue(text(host, R.id.problem_body).startsWith("服务返回 500"));
      // Setting 0 lets the page load normally again, as the retry below shows.
      host.server().status("/ui/apps.html", 0);
      host.command("tap", "retry");
      assertEquals(View.GONE, problem.getVisibility());
      assertEquals(host.server().origin() + "/ui/apps.html", url(host));

      host.server().status("/ui/apps.html", 503);
      // Menu 4 reloads the current page, apps.html, so the 503 set just above is what it meets.
      host.command("menu", "4");
      assertTrue(text(host, R.id.problem_body).startsWith("服务返回 503"));
      host.server().status("/ui/apps.html", 0);
      host.command("menu", "4");
      assertEquals(View.GONE, problem.getVisibility());
      assertEquals(View.VISIBLE, host.activity().findViewById(R.id.web).getVisibility());

      host.command("server", "down");
      host.command("link", "/ui/chat.html");
      assertEquals("暂时连不上旺高 ECO", text(host, R.id.problem_title));
      host.command("server", "up");
      host.command("tap", "retry");
      assertEquals(View.GONE, problem.getVisibility());
      assertEquals(host.server().origin() + "/ui/chat.html", url(host));
    } finally {
      host.server().status("/ui/apps.html", 0);
      host.server().up();
    }
  }
}
