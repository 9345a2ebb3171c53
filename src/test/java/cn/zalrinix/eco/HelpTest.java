package cn.zalrinix.eco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;

/** J9: the help screen when the WebView is missing, and a new activity after a render crash. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
  @Test
  public void missingWebViewShowsTheHelpScreenAndRetryRecreates() throws Exception {
    Host host = Host.launch(null);
    String origin = host.server().origin();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    controller.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
      @Override
      public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return onCreateView(name, context, attrs);
      }

      @Override
      public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (name.endsWith("WebView")) throw new InflateException("no WebView package");
        return null;
      }
    });
    controller.setup();
    MainActivity help = controller.get();
    assertNull(help.findViewById(R.id.web));
    help.findViewById(R.id.system_browser).performClick();
    assertEquals(Uri.parse(origin + "/ui/index.html"), shadowOf(help).getNextStartedActivity().getData());
    help.findViewById(R.id.check_provider).performClick();
    host.settle();
    assertNotNull(controller.get().findViewById(R.id.web));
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
