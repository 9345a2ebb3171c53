/*
 * Signs in, allows notifications and waits until Notices' prefs hold a session and some
 * notification other than BUSINESS is active, which the test treats as a live connection. A notice
 * from the server for that user must then post the BUSINESS notification on Notices.CHANNEL with
 * the one-unread text. Tapping it must open the notices anchor on chat.html, and expiring the user
 * on the server must remove the stored session.
 */
package cn.zalrinix.eco;

import static cn.zalrinix.eco.Phone.await;
import static cn.zalrinix.eco.Phone.url;
import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J5: business notices streamed from the server become a notification; a tap opens them. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
  @Test
  public void streamedNoticeIsPostedAndExpiryEndsTheSession() throws Exception {
    Host host = Phone.signedIn("sun", "sun12345");
    host.command("allow");
    // Both checks are needed because the notice below is sent only once, so the connection must
    // already be up to receive it.
    await(host, () -> Notices.prefs(host.activity()).contains("session") && connected(host));
    host.server().notice("sun");
    await(host, () -> business(host) != null);
    Notification notice = business(host).getNotification();
    assertEquals(Notices.CHANNEL, notice.getChannelId());
    assertEquals("你有 1 条未读业务通知", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    host.command("notification", String.valueOf(Notices.BUSINESS));
    await(host, () -> url(host).equals(host.server().origin() + "/ui/chat.html#eco-notices"));

    host.server().expire("sun");
    await(host, () -> !Notices.prefs(host.activity()).contains("session"));
  }

  private static boolean connected(Host host) {
    // Any active notification whose id is not BUSINESS counts here, so this check does not tell
    // which one it is.
    return Arrays.stream(Notices.manager(host.activity()).getActiveNotifications()).anyMatch(item -> item.getId() != Notices.BUSINESS);
  }

  private static StatusBarNotification business(Host host) {
    return Arrays.stream(Notices.manager(host.activity()).getActiveNotifications())
        .filter(item -> item.getId() == Notices.BUSINESS).findFirst().orElse(null);
  }
}
