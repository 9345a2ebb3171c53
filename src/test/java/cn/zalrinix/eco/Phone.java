/*
 * Helpers shared by the tests. signedIn launches the app, adds a staff user, fills in and submits
 * the login form, and waits until the WebView shows an ECO page that is not the login page. await,
 * url and text read back the state that the tests check.
 */
package cn.zalrinix.eco;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.function.BooleanSupplier;

import stubs.Host;

/** The tests' hands on the phone: a signed-in start, waiting for the app's threads, shown texts. */
final class Phone {
  static Host signedIn(String user, String password) throws Exception {
    Host host = Host.launch(null);
    host.server().user(user, password, "staff", false);
    host.command("type", "account_name", user);
    host.command("type", "account_password", password);
    host.command("tap", "login_submit");
    await(host, () -> EcoSite.isPage(url(host)) && !EcoSite.isLogin(url(host)));
    return host;
  }

  static void await(Host host, BooleanSupplier done) throws Exception {
    // Up to 60 settle rounds are run; the check after the loop fails the test when the condition
    // still does not hold.
    for (int round = 0; round < 60 && !done.getAsBoolean(); round++) host.settle();
    assertTrue(done.getAsBoolean());
  }

  static String url(Host host) {
    // Reads the URL of the WebView with id R.id.web, so it cannot be used on the help screen,
    // which has no such view.
    return host.activity().<android.webkit.WebView>findViewById(R.id.web).getUrl();
  }

  static String text(Host host, int id) {
    return host.activity().<TextView>findViewById(id).getText().toString();
  }

  private Phone() {
  }
}
