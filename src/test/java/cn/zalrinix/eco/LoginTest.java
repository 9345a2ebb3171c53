/*
 * Walks the native login form laid over the ECO login page, using Host commands that type into
 * fields and tap them. The first test covers the empty-field and wrong-password errors, a
 * remembered sign-in that lands on chat.html and stores the name and token in page storage, the
 * refilled fields after logout, the cleared form after unticking remember and choosing menu 1, and
 * the mobile download page. The second test signs in a user flagged for a forced change and checks
 * the length and match errors before the new password works.
 */
package cn.zalrinix.eco;

import static cn.zalrinix.eco.Phone.await;
import static cn.zalrinix.eco.Phone.text;
import static cn.zalrinix.eco.Phone.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EcoPage;
import stubs.Host;

/** J4: the native login form over the ECO login page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  @Test
  public void signsInRemembersAndForgets() throws Exception {
    Host host = Host.launch(null);
    host.server().user("wang", "pass1234", "staff", false);
    host.command("tap", "login_submit");
    // This error is checked at once with no await, while the wrong-password text below comes from
    // the server and must be waited for.
    assertEquals("请输入用户名和密码", text(host, R.id.login_error));
    host.command("type", "account_name", "wang");
    host.command("type", "account_password", "wrong123");
    host.command("tap", "login_submit");
    await(host, () -> text(host, R.id.login_error).equals("用户名或密码错误"));

    host.command("type", "account_password", "pass1234");
    // The remember box is ticked before submitting, so the name and password come back into the
    // form after logout.
    host.command("tap", "remember_login");
    host.command("tap", "login_submit");
    await(host, () -> url(host).equals(host.server().origin() + "/ui/chat.html"));
    assertEquals("wang", EcoPage.storage().get("eco_name"));
    assertFalse(EcoPage.storage().get("eco_token").isEmpty());

    host.command("logout");
    assertEquals("wang", text(host, R.id.account_name));
    assertEquals("pass1234", text(host, R.id.account_password));
    // A second tap unticks remember, and after menu 1 the form must show an empty name and an
    // unticked box.
    host.command("tap", "remember_login");
    host.command("menu", "1");
    assertEquals("", text(host, R.id.account_name));
    assertFalse(host.activity().<CheckBox>findViewById(R.id.remember_login).isChecked());

    host.command("tap", "mobile_download");
    assertEquals(host.server().origin() + "/ui/mobile.html", url(host));
  }

  @Test
  public void forcedPasswordChange() throws Exception {
    Host host = Host.launch(null);
    host.server().user("chen", "first123", "staff", true);
    host.command("type", "account_name", "chen");
    host.command("type", "account_password", "first123");
    host.command("tap", "login_submit");
    await(host, () -> text(host, R.id.login_title).equals("首次登录请修改密码"));
    // "abc" has 3 characters, fewer than the 6 required, so the length error is shown first.
    host.command("type", "account_password", "abc");
    host.command("type", "confirm_password", "abc");
    host.command("tap", "login_submit");
    assertEquals("新密码至少 6 位", text(host, R.id.login_error));
    // Only the first field changes, so second12 against abc gives the mismatch error.
    host.command("type", "account_password", "second12");
    host.command("tap", "login_submit");
    assertEquals("两次输入不一致", text(host, R.id.login_error));
    host.command("type", "confirm_password", "second12");
    host.command("tap", "login_submit");
    await(host, () -> url(host).equals(host.server().origin() + "/ui/chat.html"));
    // The server now accepts the new password, which shows the change reached it.
    assertTrue(AccountApi.login("chen", "second12").has("token"));
  }
}
