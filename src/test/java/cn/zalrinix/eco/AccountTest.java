/*
 * Checks the account calls against the server held by Host: a login returns the user's role, a
 * wrong password and a wrong current password each fail with the server's own refusal text, and a
 * changed password then signs in. It also checks that DeviceSecrets turns a string into a
 * different sealed form that opens back to the same string.
 */
package cn.zalrinix.eco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** The account API against the server stand-in, and device secrets through the keystore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  @Test
  public void loginAndPasswordChangeGiveTheServersRefusals() throws Exception {
    Host host = Host.launch(null);
    host.server().user("zhao", "secret12", "admin", false);
    JSONObject login = AccountApi.login("zhao", "secret12");
    assertEquals("admin", login.getJSONObject("user").getString("role"));
    // A refusal reaches the caller as AccountApi.Rejected, and its message is the server's text,
    // so the test compares it word for word.
    assertEquals("用户名或密码错误",
        assertThrows(AccountApi.Rejected.class, () -> AccountApi.login("zhao", "secret13")).getMessage());
    String token = login.getString("token");
    assertEquals("原密码不正确", assertThrows(AccountApi.Rejected.class,
        () -> AccountApi.changePassword(token, "secret13", "secret34")).getMessage());
    // The current password is still secret12 here, because the refused change above did not apply.
    AccountApi.changePassword(token, "secret12", "secret34");
    assertEquals("zhao", AccountApi.login("zhao", "secret34").getJSONObject("user").getString("username"));
  }

  @Test
  public void secretsSealAndOpen() throws Exception {
    // Only the side effects of the launch are needed here, so its Host is not kept.
    Host.launch(null);
    DeviceSecrets secrets = new DeviceSecrets("test.secrets");
    String sealed = secrets.seal("bearer-token");
    assertNotEquals("bearer-token", sealed);
    assertEquals("bearer-token", secrets.open(sealed));
  }
}
