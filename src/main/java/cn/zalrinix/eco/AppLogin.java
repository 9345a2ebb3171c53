/*
 * Covers a web login page with a native form and passes the result back into the page. When ready
 * sees a login URL, it probes the page with a script. If the expected fields and the _store
 * function exist and no token is stored, show fills the form, from a remembered login if any, and
 * hides the WebView. submit runs login or the password change on one background thread and returns
 * to the UI thread. There a server-set must_change_pw switches the form into change mode;
 * otherwise complete writes the user and token into the page's localStorage and navigates. page is
 * a generation counter: leave increments it, and each async callback compares its captured value
 * so replies for an abandoned form are dropped.
 */
package cn.zalrinix.eco;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

final class AppLogin {
    // Picks the page to open after login.
    private static final String DESTINATION =
        "function home(role){if(window.EcoQualityAuth)return EcoQualityAuth.destination(role);"
            + "var next=new URLSearchParams(location.search).get('next');"
            + "if(next==='/ui/apps.html'||next==='/ui/chat.html')return next;"
            + "return role==='admin'?'console.html':'chat.html';}";

    private final MainActivity activity;
    private final WebView web;
    private final RememberedLogin saved;
    private final View panel;
    private final EditText username;
    private final EditText password;
    private final EditText confirmation;
    private final CheckBox remember;
    private final Button submit;
    private final TextView error;
    /**
     * One thread, so requests run one at a time in submit order; close shuts it down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();

    /**
     * Bumped only by leave; callbacks capture it and discard their result once it differs.
     */
    private int page;
    /**
     * Login page URL the form is shown for; null while no form is shown, which lets ready probe
     * again and stops the remember listener from forgetting.
     */
    private String entryUrl;
    /**
     * Login result held while the server demands a password change; non-null makes submit send a
     * change instead of a login.
     */
    private JSONObject changingSession;
    /**
     * Password that just logged in, sent as old_password for the forced change.
     */
    private String oldPassword;
    /**
     * True while the password field still holds the remembered password.
     */
    private boolean prefilled;

    AppLogin(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        saved = new RememberedLogin(activity);
        panel = activity.findViewById(R.id.account_login);
        username = panel.findViewById(R.id.account_name);
        password = panel.findViewById(R.id.account_password);
        confirmation = panel.findViewById(R.id.confirm_password);
        remember = panel.findViewById(R.id.remember_login);
        submit = panel.findViewById(R.id.login_submit);
        error = panel.findViewById(R.id.login_error);

        // These watchers also fire on programmatic setText, so show must set prefilled only after
        // filling both fields.
        changed(username, () -> clearPrefill());
        changed(password, () -> prefilled = false);
        // leave nulls entryUrl before unchecking, so resetting the form never deletes the saved
        // login; only an uncheck while a form is shown does.
        remember.setOnCheckedChangeListener((button, checked) -> {
            // Unchecking on a shown login page forgets the saved login.
            if (!checked && entryUrl != null) {
                clearPrefill();
                try {
                    saved.forget();
                } catch (Exception ignored) {
                    activity.notice("无法确认已清除本机保存的账号，请重新打开登录页核对");
                }
            }
        });
        submit.setOnClickListener(button -> submit());
        for (EditText control : new EditText[]{password, confirmation}) {
            // The "done" action on either password field submits.
            control.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                submit();
                return true;
            });
        }
        panel.findViewById(R.id.mobile_download).setOnClickListener(button ->
            web.loadUrl(EcoSite.ORIGIN + "/ui/mobile.html"));
        TextView icp = panel.findViewById(R.id.icp_filing);
        icp.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fires the action on every text change, typed or set in code.
     */
    private static void changed(EditText text, Runnable action) {
        text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { action.run(); }
            @Override public void afterTextChanged(Editable value) {}
        });
    }

    // Drops a password that was filled in from the saved login.
    private void clearPrefill() {
        if (prefilled) password.setText("");
        prefilled = false;
    }

    /**
     * Does nothing off a login URL or while a form is already shown. The probe returns null when
     * fields u and p or _store are missing, or when a token is stored; in that case it also
     * redirects to home(role) unless EcoQualityAuth exists. Otherwise it returns the eco-ui-build
     * meta content, or an empty string without that tag.
     */
    void ready(String currentUrl) {
        if (!EcoSite.isLogin(currentUrl) || entryUrl != null) return;
        int requestPage = page;
        String script = "(function(){" + DESTINATION
            + "if(!document.getElementById('u')||!document.getElementById('p')"
            + "||typeof _store!=='function')return null;"
            + "if(localStorage.getItem('eco_token')){"
            + "if(!window.EcoQualityAuth)location.replace(home(localStorage.getItem('eco_role')));"
            + "return null;}"
            + "var tag=document.querySelector('meta[name=\"eco-ui-build\"]');"
            + "return tag?tag.content:'';})()";
        web.evaluateJavascript(script, value -> {
            // Drops the result if leave ran, the WebView moved to another URL, or an earlier probe
            // already showed the form.
            if (requestPage != page || !currentUrl.equals(web.getUrl()) || entryUrl != null) return;
            try {
                // evaluateJavascript hands back a JSON-encoded result, so only a decoded String
                // means a usable page; e.g. the quoted text "2.3" decodes to 2.3 and the label
                // reads V2.3, while null stays non-String.
                Object parsed = new JSONTokener(value).nextValue();
                if (parsed instanceof String) {
                    show(currentUrl, (String) parsed);
                    return;
                }
            } catch (Exception ignored) {
            }
            // Not a usable login page: show the web page itself.
            web.setVisibility(View.VISIBLE);
        });
    }

    private void show(String loginUrl, String buildVersion) {
        // Set first so current() treats the form as live for any submit that follows.
        entryUrl = loginUrl;
        TextView version = panel.findViewById(R.id.login_version);
        version.setText(buildVersion.isEmpty() ? "" : "V" + buildVersion);
        version.setVisibility(buildVersion.isEmpty() ? View.GONE : View.VISIBLE);
        mode(false);
        busy(false);
        try {
            JSONObject login = saved.read();
            if (login != null) {
                username.setText(login.getString("username"));
                password.setText(login.getString("password"));
                // Set after both setText calls, whose watchers reset prefilled to false.
                prefilled = true;
                remember.setChecked(true);
            }
        } catch (Exception ignored) {
            // An unreadable saved login is deleted so it is not read again; a failed delete is
            // ignored and the user is asked to retype.
            try {
                saved.forget();
            } catch (Exception clearFailure) {
            }
            message("无法读取本机保存的账号，请重新输入");
        }
        // INVISIBLE keeps the WebView's layout space behind the panel while hiding it.
        web.setVisibility(View.INVISIBLE);
        panel.setVisibility(View.VISIBLE);
    }

    void leave() {
        // Invalidates every pending probe, request and script callback captured under the old
        // value.
        page++;
        entryUrl = null;
        changingSession = null;
        oldPassword = null;
        prefilled = false;
        panel.setVisibility(View.GONE);
        username.setText("");
        password.setText("");
        confirmation.setText("");
        remember.setChecked(false);
        message("");
    }

    /**
     * Change mode hides the account name and download link, shows the confirmation field and
     * relabels the title and password field.
     */
    private void mode(boolean changing) {
        ((TextView) panel.findViewById(R.id.login_title)).setText(
            changing ? R.string.force_change_title : R.string.login_title);
        ((TextView) panel.findViewById(R.id.password_label)).setText(
            changing ? R.string.new_password : R.string.account_password);
        int visible = changing ? View.GONE : View.VISIBLE;
        for (int id : new int[]{R.id.account_label, R.id.account_name, R.id.mobile_download})
            panel.findViewById(id).setVisibility(visible);
        panel.findViewById(R.id.confirmation_label).setVisibility(changing ? View.VISIBLE : View.GONE);
        confirmation.setVisibility(changing ? View.VISIBLE : View.GONE);
        // With a confirmation field the action moves on to it; otherwise it submits.
        password.setImeOptions(changing ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    }

    private void busy(boolean busy) {
        // Disabling the submit button also makes submit() ignore repeat taps, since it checks
        // isEnabled.
        for (View control : new View[]{username, password, confirmation, remember, submit})
            control.setEnabled(!busy);
        // Button text follows changingSession, so it must be set before busy is called.
        if (changingSession != null)
            submit.setText(busy ? R.string.changing_password : R.string.change_and_enter);
        else submit.setText(busy ? R.string.logging_in : R.string.log_in);
    }

    private void message(String text) {
        error.setText(text);
        error.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean current(int requestPage) {
        // True only while the same form generation is shown and the WebView is still on the page
        // it was shown for.
        return requestPage == page && entryUrl != null && entryUrl.equals(web.getUrl());
    }

    private void submit() {
        int requestPage = page;
        // Captures the form state on the UI thread so the background task uses the values from the
        // moment of submission.
        if (!current(requestPage) || !submit.isEnabled()) return;
        // The username is trimmed; the password is taken exactly as typed.
        String nameText = username.getText().toString().trim();
        String passwordText = password.getText().toString();
        JSONObject session = changingSession;
        String current = oldPassword;
        if (nameText.isEmpty() || passwordText.isEmpty()) {
            message("请输入用户名和密码");
            return;
        }
        if (session != null) {
            // Only in change mode: the new password needs 6 or more characters, e.g. "abc12" with
            // 5 fails, and must match the confirmation.
            if (passwordText.length() < 6) {
                message("新密码至少 6 位");
                return;
            }
            if (!passwordText.contentEquals(confirmation.getText())) {
                message("两次输入不一致");
                return;
            }
        }
        message("");
        busy(true);
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        input.hideSoftInputFromWindow(password.getWindowToken(), 0);
        network.execute(() -> {
            try {
                JSONObject authenticated;
                if (session == null) {
                    authenticated = AccountApi.login(nameText, passwordText);
                } else {
                    // On success the session from the earlier login is reused as the result; no
                    // new login is made.
                    AccountApi.changePassword(session.getString("token"), current, passwordText);
                    authenticated = session;
                }
                activity.runOnUiThread(() -> {
                    if (!current(requestPage)) return;
                    // A first login marked must_change_pw keeps the session and typed password and
                    // switches to change mode instead of entering the site.
                    if (session == null && authenticated.optJSONObject("user")
                            .optBoolean("must_change_pw")) {
                        changingSession = authenticated;
                        oldPassword = passwordText;
                        password.setText("");
                        mode(true);
                        busy(false);
                        password.requestFocus();
                        return;
                    }
                    complete(authenticated, passwordText, requestPage);
                });
            } catch (Exception failure) {
                // Only a server rejection shows its own text; other failures get a fixed message.
                String safe = failure instanceof AccountApi.Rejected
                    ? failure.getMessage() : "暂时无法连接登录服务，请重试";
                activity.runOnUiThread(() -> {
                    if (!current(requestPage)) return;
                    message(safe);
                    busy(false);
                });
            }
        });
    }

    /**
     * Saves the credential if remember is checked, then runs a script that proceeds only if the
     * page is still the entry URL with field u and no stored token. It calls _store with the user,
     * stores the token, navigates to home(role) and returns true. Any other result while still
     * current means the page changed, so the user is told and the page reloads.
     */
    private void complete(JSONObject session, String passwordText, int requestPage) {
        JSONObject nativeUser = session.optJSONObject("user");
        if (remember.isChecked()) {
            try {
                // Saved only after the server accepted the credential.
                saved.save(nativeUser.optString("username"), passwordText);
            } catch (Exception ignored) {
                activity.notice("登录成功，本机未能保存账号和密码");
            }
        }
        // nativeUser is inserted through its JSON text as a script object literal; entryUrl and
        // the token are embedded with JSONObject.quote.
        String script = "(function(){" + DESTINATION
            + "if(location.href!==" + JSONObject.quote(entryUrl)
            + "||!document.getElementById('u')||localStorage.getItem('eco_token'))return false;"
            + "var u=" + nativeUser + ",target=home(u.role);"
            + "_store(u);localStorage.setItem('eco_token'," + JSONObject.quote(session.optString("token"))
            + ");location.href=target;return true;})()";
        web.evaluateJavascript(script, value -> {
            // Skipped once leave ran or the WebView left the entry URL.
            if (current(requestPage) && !"true".equals(value)) {
                activity.notice("登录页已变化，请重新进入");
                web.reload();
            }
        });
    }

    /**
     * Resets the form first, so any UI callback still queued fails current(), then interrupts the
     * running request.
     */
    void close() {
        leave();
        network.shutdownNow();
    }
}
