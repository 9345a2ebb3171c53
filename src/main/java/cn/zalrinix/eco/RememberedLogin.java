package cn.zalrinix.eco;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

final class RememberedLogin {
  private static final DeviceSecrets SECRETS = new DeviceSecrets(
      "zalrinix.eco.remembered.login");
  private final SharedPreferences prefs;

  RememberedLogin(Context context) {
    prefs = context.getSharedPreferences("remembered_login", Context.MODE_PRIVATE);
  }

  JSONObject read() throws Exception {
    String encoded = prefs.getString("account", null);
    return encoded == null ? null : new JSONObject(SECRETS.open(encoded));
  }

  void save(String username, String password) throws Exception {
    String encoded = SECRETS.seal(new JSONObject()
        .put("username", username).put("password", password).toString());
    if (!prefs.edit().putString("account", encoded).commit()) {
      throw new IOException("Device storage unavailable");
    }
  }

  void forget() throws Exception {
    boolean removed = prefs.edit().remove("account").commit();
    SECRETS.deleteKey();
    if (!removed) throw new IOException("Device storage unavailable");
  }
}
