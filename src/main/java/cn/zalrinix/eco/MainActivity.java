/*
 * Hosts the portal inside one WebView and keeps navigation there. Main-frame loads go only to
 * pages that EcoSite.isPage accepts, and sub-resources only to the same origin, inline images or
 * portal blobs; every other request gets an empty 403. The Pages client drives the helper objects
 * through each load: onPageStarted resets login, downloads, alerts and picker, and onPageFinished
 * hands them the finished URL. Main-frame errors swap the web view for a problem panel. failedUrl
 * and retryUrl are shared by the client, the menu and the retry button. If the main layout cannot
 * inflate, a help layout is shown and the WebView fields stay null.
 */
package cn.zalrinix.eco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public final class MainActivity extends Activity
{
   /**
    * Each NEXT value is a URL-encoded path added to HOME as a next query parameter. NEXT_NOTICES
    * builds on NEXT_CHAT and adds an encoded fragment, so it opens the chat page at a notices
    * anchor.
    */
   private static final String HOST = EcoSite.ORIGIN,
           HOME = HOST + "/ui/index.html",
           NEXT = "?next=", NEXT_CHAT = NEXT + "%2Fui%2Fchat.html",
           NEXT_APPS = NEXT + "%2Fui%2Fapps.html", NEXT_NOTICES = NEXT_CHAT + "%23eco-notices";
   private WebView web;
   private View problem;
   private ProgressBar progress;
   private FilePicker picker;
   private FileDownloads downloads;
   private AppUpdate updates;
   private PhoneAlerts alerts;
   private AppLogin login;
   /**
    * Non-null only while the problem panel shows an error for this address. open and onPageStarted
    * clear it. While it is set, the progress bar stays hidden and onPageFinished does nothing.
    */
   private String failedUrl;
   /**
    * The last ECO page that started loading or failed; the retry button and the refresh entry
    * re-open it. It starts at HOME, so a retry before any page has loaded goes home.
    */
   private String retryUrl = HOME;

   @Override
   public void onCreate(final Bundle saved)
   {
      super.onCreate(saved);
      // updates and alerts are built before inflation because the fallback buttons and the
      // lifecycle methods below use them in both branches.
      updates = new AppUpdate(this);
      alerts = new PhoneAlerts(this);
      try
      {
         setContentView(R.layout.main);
      }
      catch (final android.view.InflateException error)
      {
         // The help screen's first button recreates the activity, which tries to inflate the main
         // layout again.
         setContentView(R.layout.provider_help);
         findViewById(R.id.check_provider).setOnClickListener(view -> recreate());
         findViewById(R.id.phone_settings).setOnClickListener(view -> alerts.settings());
         findViewById(R.id.app_update).setOnClickListener(view -> updates.check(true));
         findViewById(R.id.system_browser).setOnClickListener(view ->
         {
            try
            {
               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME)));
            }
            catch (final ActivityNotFoundException missing)
            {
               notice("手机没有可用的浏览器");
            }
         });
         // Returning here leaves web, login, picker and downloads null. This is why back,
         // onNewIntent, onActivityResult and onDestroy check them for null.
         return;
      }
      web = findViewById(R.id.web);
      login = new AppLogin(this, web);
      alerts.attach(web);
      progress = findViewById(R.id.progress);
      problem = findViewById(R.id.problem);
      picker = new FilePicker(this);
      downloads = new FileDownloads(this, web);
      final WebSettings settings = web.getSettings();
      // JavaScript and DOM storage are on. File and content URL access are off, mixed content is
      // blocked, third-party cookies are refused and remote debugging is off. The debugging switch
      // is static and applies to every WebView in the process.
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
      WebView.setWebContentsDebuggingEnabled(false);
      web.setWebViewClient(new Pages());
      web.setWebChromeClient(new WebChromeClient()
      {
         @Override
         public void onProgressChanged(final WebView view, final int value)
         {
            progress.setProgress(value);
            // The bar shows only while a load is below 100 and no error panel is up. A finished
            // load or a failure hides it.
            progress.setVisibility(value < 100 && failedUrl == null ? View.VISIBLE : View.GONE);
         }

         @Override
         public boolean onShowFileChooser(final WebView view,
                                          final ValueCallback<Uri[]> callback,
                                          final FileChooserParams params)
         {
            // Only ECO pages may open the native file picker.
            if (EcoSite.isPage(view.getUrl())) picker.open(callback, params);
            else callback.onReceiveValue(null);
            // Returning true tells the WebView that the callback will be answered. Answering null
            // ends the chooser with no files.
            return true;
         }
      });
      // Only the URL and MIME type are passed on; the user agent, disposition and length are
      // dropped.
      web.setDownloadListener((url, userAgent, disposition, type, length) -> downloads.fromWebView(url, type));
      findViewById(R.id.menu).setOnClickListener(this::showMenu);
      findViewById(R.id.back).setOnClickListener(view -> back());
      // On Android 13 and later the dispatcher delivers back gestures; older versions come through
      // onBackPressed. Both paths end in back().
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
      findViewById(R.id.retry).setOnClickListener(view -> open(retryUrl));
      // Launches with this action open HOME at the notices anchor; any other launch opens HOME.
      final boolean opensNotices = Notices.OPEN.equals(getIntent().getAction());
      open(opensNotices ? HOME + NEXT_NOTICES : HOME);
   }

   @Override
   protected void onNewIntent(final Intent intent)
   {
      super.onNewIntent(intent);
      setIntent(intent);
      // setIntent makes later getIntent calls see this intent. web is null on the fallback layout,
      // so the notices page is opened only when the main layout loaded.
      if (web != null && Notices.OPEN.equals(intent.getAction())) open(HOME + NEXT_NOTICES);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      alerts.resumed();
      updates.resume();
   }

   @Override
   protected void onPause()
   {
      updates.pause();
      // Pause runs in the reverse order of resume, and both run before super.onPause.
      alerts.paused();
      super.onPause();
   }

   @Override
   public void onRequestPermissionsResult(final int request,
                                          final String[] permissions,
                                          final int[] results)
   {
      super.onRequestPermissionsResult(request, permissions, results);
      // The alerts helper's permission request is routed back to it.
      if (request == PhoneAlerts.PERMISSION) alerts.permissionResult();
   }

   private void showMenu(final View anchor)
   {
      final PopupMenu menu = new PopupMenu(this, anchor);
      // Item ids 1 to 6 match the switch cases below. Id 4 has no case of its own and falls to
      // default.
      menu.getMenu().add(0, 1, 0, "ECO 首页");
      menu.getMenu().add(0, 2, 1, "ECO 对话");
      menu.getMenu().add(0, 3, 2, "业务工作台");
      menu.getMenu().add(0, 4, 3, "刷新当前页");
      menu.getMenu().add(0, 5, 4, "手机通知");
      menu.getMenu().add(0, 6, 5, "检查客户端更新（当前构建 5）");
      menu.setOnMenuItemClickListener(item ->
      {
         switch (item.getItemId())
         {
            case 1 -> open(HOME);
            case 2 -> open(HOME + NEXT_CHAT);
            case 3 -> open(HOME + NEXT_APPS);
            case 5 -> alerts.settings();
            case 6 -> updates.check(true);
            // Refresh: while an error panel is showing, it re-opens retryUrl through open, which
            // also clears the panel. Otherwise it reloads the current page.
            default -> { if (failedUrl != null) open(retryUrl); else web.reload(); }
         }
         return true;
      });
      menu.show();
   }

   private void open(final String address)
   {
      // Clearing the error state first lets the progress bar show again and lets onPageFinished
      // handle the new load.
      failedUrl = null;
      problem.setVisibility(View.GONE);
      web.setVisibility(View.VISIBLE);
      web.loadUrl(address);
   }

   private void showProblem(final String address, final String title, final String detail)
   {
      // Only errors for the current ECO page replace the web area.
      if (!EcoSite.isPage(address) || (!address.equals(retryUrl) && !address.equals(web.getUrl()))) return;
      // An address passes the check only if it is an ECO page and equals retryUrl or the WebView's
      // current URL. Errors for stale or redirected loads are therefore ignored.
      login.leave();
      // Both fields take the failed address, so retry and refresh aim at the page that failed.
      retryUrl = address;
      failedUrl = address;
      web.setVisibility(View.INVISIBLE);
      progress.setVisibility(View.GONE);
      ((TextView) findViewById(R.id.problem_title)).setText(title);
      ((TextView) findViewById(R.id.problem_body)).setText(detail);
      problem.setVisibility(View.VISIBLE);
   }

   void notice(final String message)
   {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
   }

   @Override
   public void onBackPressed()
   {
      back();
   }

   private void back()
   {
      // On the fallback layout there is no history, so back just finishes.
      if (web == null) { finish(); return; }
      // Go back to the nearest earlier ECO page that is neither the login page nor the current URL.
      final WebBackForwardList history = web.copyBackForwardList();
      final String currentUrl = web.getUrl();
      // From the login page the search is skipped and the activity finishes. Otherwise the loop
      // walks backward. Example: with history [home, apps, home] at index 2, apps at index 1
      // qualifies, so it moves by 1 − 2 = −1. With [home, chat, chat] at index 2, index 1 equals
      // the current URL and is skipped, so it moves by −2 to home.
      if (!EcoSite.isLogin(currentUrl))
         for (int index = history.getCurrentIndex() - 1; index >= 0; index--)
         {
            final String address = history.getItemAtIndex(index).getUrl();
            if (!EcoSite.isPage(address) || EcoSite.isLogin(address) || address.equals(currentUrl)) continue;
            web.goBackOrForward(index - history.getCurrentIndex());
            return;
         }
      // No earlier entry qualified, so the activity closes.
      finish();
   }

   @Override
   protected void onActivityResult(final int request, final int result, final Intent data)
   {
      super.onActivityResult(request, result, data);
      // Each request code goes back to the helper that made the request. The null checks cover the
      // fallback layout.
      if (request == FilePicker.REQUEST && picker != null) picker.result(result, data);
      if (request == FileDownloads.REQUEST && downloads != null) downloads.result(result, data);
   }

   @Override
   protected void onDestroy()
   {
      if (login != null) login.close();
      alerts.close();
      if (picker != null) picker.cancel();
      if (downloads != null) downloads.close();
      // The WebView is removed from its parent before destroy is called.
      if (web != null) { ((android.view.ViewGroup) web.getParent()).removeView(web); web.destroy(); }
      super.onDestroy();
   }

   private final class Pages extends WebViewClient
   {
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
      {
         final Uri address = request.getUrl();
         final String url = address.toString();
         // Sub-frame navigations load in the WebView only for the same origin; returning true
         // cancels all others.
         if (!request.isForMainFrame()) return !EcoSite.sameOrigin(url);
         if (EcoSite.isPage(url)) return false;
         // The APK link, when the user tapped it, starts the update check instead of being loaded.
         if (url.equals(HOST + "/v1/mobile/android/apk") && request.hasGesture())
         {
            updates.check(true);
            return true;
         }
         // Ticket URLs go to the download helper. Other links need a user gesture, https, a host
         // and no user info. Only then does a dialog show the host and offer the phone browser;
         // anything else gets a toast.
         if (EcoSite.isTicket(url)) downloads.fromWebView(url, null);
         else if (!request.hasGesture() ||
            !"https".equalsIgnoreCase(address.getScheme()) ||
            address.getHost() == null || address.getUserInfo() != null)
            notice("此链接无法在 ECO 内打开");
         else new AlertDialog.Builder(MainActivity.this)
            .setTitle("打开外部链接")
            .setMessage("使用手机浏览器访问 " + address.getHost() + "？")
            .setNegativeButton("取消", null)
            .setPositiveButton("打开", (dialog, button) ->
            {
               try
               {
                  // CATEGORY_BROWSABLE limits the handler to activities that accept browsable
                  // links.
                  startActivity(new Intent(Intent.ACTION_VIEW, address).addCategory(Intent.CATEGORY_BROWSABLE));
               }
               catch (final ActivityNotFoundException missing)
               {
                  notice("手机没有可用的浏览器");
               }
            })
            .show();
         // Every main-frame navigation that is not an ECO page is cancelled inside the WebView,
         // whatever branch ran above.
         return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                        final WebResourceRequest request)
      {
         final String url = request.getUrl().toString();
         // Returning null lets the WebView fetch normally. Same-origin sub-resources pass, but a
         // same-origin main-frame request passes only if it is an ECO page.
         if (EcoSite.sameOrigin(url) && (!request.isForMainFrame() || EcoSite.isPage(url))) return null;
         // Sub-resources may also be inline data images or blob URLs under HOST.
         if (!request.isForMainFrame() && (url.startsWith("data:image/") ||
            url.startsWith("blob:" + HOST + "/")))
            return null;
         // Every other request is answered with an empty 403.
         return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            java.util.Collections.emptyMap(), new java.io.ByteArrayInputStream(new byte[0]));
      }

      @Override
      public void onPageStarted(final WebView view, final String url, final Bitmap icon)
      {
         // Each helper leaves the previous page before the new one loads. Any pending file chooser
         // is cancelled.
         login.leave();
         downloads.leavePage();
         alerts.enter(url);
         picker.cancel();
         failedUrl = null;
         problem.setVisibility(View.GONE);
         // The login page is kept invisible. Every other page is shown.
         web.setVisibility(EcoSite.isLogin(url) ? View.INVISIBLE : View.VISIBLE);
         // Only ECO pages become the retry target.
         if (EcoSite.isPage(url)) retryUrl = url;
      }

      @Override
      public void onPageFinished(final WebView view, final String url)
      {
         // Skipped while an error panel is up, for non-ECO pages, and when the URL no longer
         // matches the WebView's URL, as after a redirect.
         if (failedUrl != null || !EcoSite.isPage(url) || !url.equals(view.getUrl())) return;
         if (EcoSite.isLogin(url))
         {
            // Keep the login page out of the back history.
            view.clearHistory();
            // The login helper is told only after the history is cleared.
            login.ready(url);
         }
         downloads.attach(url);
         alerts.ready(url);
      }

      @Override
      public void onReceivedError(final WebView view,
                                  final WebResourceRequest request,
                                  final WebResourceError error)
      {
         // Only main-frame failures show the panel; sub-resource errors are ignored.
         if (request.isForMainFrame())
            showProblem(request.getUrl().toString(), "暂时连不上旺高 ECO",
               "请检查手机网络和公司服务连接，再重新连接。");
      }

      @Override
      public void onReceivedHttpError(final WebView view,
                                      final WebResourceRequest request,
                                      final WebResourceResponse response)
      {
         if (request.isForMainFrame())
            showProblem(request.getUrl().toString(), "页面暂时无法打开",
               "服务返回 " + response.getStatusCode() + "。可重试，或从右上角导航回到 ECO 首页。");
      }

      @Override
      public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
      {
         // The activity is recreated with a new WebView. Returning true reports the crash as
         // handled, so the app process keeps running.
         recreate();
         return true;
      }
   }
}
