/*
 * Hosts a browser screen built on a single WebView, with a toolbar of navigation buttons, an
 * address bar, and a remote-control cursor for TV devices. onCreate configures the WebView, its
 * clients, the listeners and the user-agent, then opens the bundled home page. dispatchKeyEvent
 * routes remote keys to back handling, page scrolling and cursor mode. In cursor mode, the D-pad
 * moves an overlay image, and Enter injects a synthetic touch at that point. Scrolling is done by
 * injected JavaScript that finds the nearest scrollable element under a point. Helper classes get
 * this activity and read or change its public fields.
 */
package com.solvivex.ooneil;

import app.pair.IntLongPair;
import text.ChromeVersionMatch;
import app.ui.AddressBarListener;
import app.ui.AppWebChromeClient;
import app.ui.AppWebViewClient;
import app.ui.Colors;
import app.ui.DesktopModeToggleListener;
import app.ui.FocusChangeListener;
import app.ui.NavigationClickListener;
import app.util.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {

  public LinearLayout toolbar;
  public EditText addressBar;
  public ProgressBar progressBar;
  public WebView webView;
  public ImageView cursorView;
  public FrameLayout fullscreenContainer;
  public ImageButton backButton;
  public ImageButton forwardButton;
  public View customView;
  public WebChromeClient.CustomViewCallback customViewCallback;
  public boolean isTv;

  public boolean cursorMode;
  public float cursorX = -1;
  public float cursorY = -1;
  public boolean desktopMode = true;

  public boolean onHomePage;
  public long lastBackPressTime;
  /** Desktop Linux user-agent applied to the WebView. */
  public String customUserAgent;
  /** User-agent string originally reported by the WebView. */
  public String userAgent;

  @Override public void onCreate(Bundle instance) {
    super.onCreate(instance);
    setContentView(R.layout.activity_main);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Leanback support marks a TV device, which changes toolbar visibility in
    // updateToolbarVisibility.
    isTv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

    toolbar = findViewById(R.id.toolbar);
    addressBar = findViewById(R.id.address);
    progressBar = findViewById(R.id.progress);
    webView = findViewById(R.id.webview);
    cursorView = findViewById(R.id.cursor);
    fullscreenContainer = findViewById(R.id.fullscreen);
    backButton = findViewById(R.id.btn_back);
    forwardButton = findViewById(R.id.btn_forward);

    // Settings
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    // Reuse the WebView's Chrome version when building the user-agent string.
    userAgent = settings.getUserAgentString();
    // Finds the first "Chrome/x.y.z.w" token in the WebView's own user-agent, so the desktop
    // string keeps the real engine version; if none is found, the fixed default below is used.
    Pattern pattern = Pattern.compile("Chrome/[\\d.]+");
    Matcher matcher = pattern.matcher(userAgent);
    ChromeVersionMatch match = matcher.find(0) ? new ChromeVersionMatch(matcher, userAgent) : null;
    String chromeVersion = "Chrome/130.0.0.0";
    if (match != null) chromeVersion = match.matcher.group();
    customUserAgent =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
        + chromeVersion + " Safari/537.36";
    settings.setUserAgentString(customUserAgent);

    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(webView, true);

    webView.setBackgroundColor(Colors.getDarkColor(this));

    webView.setWebViewClient(new AppWebViewClient(this));
    webView.setWebChromeClient(new AppWebChromeClient(this));

    // Buttons
    backButton.setOnClickListener(new NavigationClickListener(this, 0));
    forwardButton.setOnClickListener(new NavigationClickListener(this, 1));
    ImageButton btnReload = findViewById(R.id.btn_reload);
    btnReload.setOnClickListener(new NavigationClickListener(this, 2));
    btnReload.setOnLongClickListener(new DesktopModeToggleListener(this));
    findViewById(R.id.btn_home).setOnClickListener(new NavigationClickListener(this, 3));
    findViewById(R.id.btn_cursor).setOnClickListener(new NavigationClickListener(this, 4));

    // Address bar
    addressBar.setOnEditorActionListener(new AddressBarListener(this));

    // Initial opacity of the navigation buttons.
    updateNavigationButtons();

    // Track focus changes across the whole layout.
    View content = findViewById(android.R.id.content);
    // One global focus listener sees focus moves between the toolbar and the page anywhere in the
    // layout.
    ViewTreeObserver observer = content.getViewTreeObserver();
    observer.addOnGlobalFocusChangeListener(new FocusChangeListener(this));

    // Loading the home page last means every client and listener is already attached when the
    // first page events arrive.
    loadHomePage();
  }

  @Override public void onPause() {
    // The WebView is paused before the activity and resumed after it, so it never runs while the
    // activity is paused.
    webView.onPause();
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    webView.onResume();
  }

  @Override public void onDestroy() {
    webView.destroy();
    super.onDestroy();
  }

  public void loadHomePage() {
    // The flag is set before loadUrl, so page callbacks fired by this load already see it.
    onHomePage = true;
    webView.loadUrl("file:///android_asset/home.html");
    webView.requestFocus();
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
    switch (event.getKeyCode()) {
    // The back key acts only on an uncanceled ACTION_UP, yet both down and up are consumed. The
    // order is: leave fullscreen video, then leave cursor mode, then go back in history, then on
    // the home page exit, otherwise return home.
    case KeyEvent.KEYCODE_BACK:
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
        if (customView != null) {
          hideCustomView();
          return true;
        }
        if (cursorMode) {
          setCursorMode(false);
          return true;
        }
        if (webView.canGoBack()) {
          webView.goBack();
        }
        else if (webView.getUrl() == null
        || webView.getUrl().startsWith("file:///android_asset/home.html")) {
          // Two presses within 2000 ms exit; for example, presses at 10000 and 11500 finish the
          // activity, while a second press at 12500 only shows the toast again and restarts the
          // window.
          long now = SystemClock.uptimeMillis();
          if (now - lastBackPressTime < 2000) finish();
          else {
            lastBackPressTime = now;
            Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT).show();
          }
        }
        else loadHomePage();
      }
      return true;
    case KeyEvent.KEYCODE_CHANNEL_UP:
    case KeyEvent.KEYCODE_PAGE_UP:
      // Scrolls 80% of the view height, so a 1000-pixel-tall view moves 800 pixels and keeps some
      // overlap with the previous screen.
      if (down) scrollByFraction(-0.8f);
      return true;
    case KeyEvent.KEYCODE_CHANNEL_DOWN:
    case KeyEvent.KEYCODE_PAGE_DOWN:
      if (down) scrollByFraction(0.8f);
      return true;
    case KeyEvent.KEYCODE_MENU:
      // Toggled on key-up only, so holding the menu key does not flip the mode repeatedly.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        setCursorMode(!cursorMode);
      }
      return true;
    }
    // The D-pad is taken over only while no fullscreen custom view is shown; other keys fall
    // through to normal dispatch.
    if (cursorMode && customView == null) {
      switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_UP:
        if (down) moveCursor(0, -1, event.getRepeatCount());
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (down) moveCursor(0, 1, event.getRepeatCount());
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (down) moveCursor(-1, 0, event.getRepeatCount());
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (down) moveCursor(1, 0, event.getRepeatCount());
        return true;
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER:
        // Simulate a tap at the cursor position.
        if (down && event.getRepeatCount() == 0) {
          // A down and an up 50 ms apart at the cursor point, marked as touchscreen input, make
          // the page see a tap; each obtained event is recycled after dispatch.
          long time = SystemClock.uptimeMillis();
          Iterable<IntLongPair> touch =
           Arrays.asList(new IntLongPair(MotionEvent.ACTION_DOWN, time),
                         new IntLongPair(MotionEvent.ACTION_UP, time + 50));
          for (IntLongPair pair : touch) {
            MotionEvent e =
             MotionEvent.obtain(time, pair.second, pair.first, cursorX, cursorY, /*metaState=*/0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            webView.dispatchTouchEvent(e);
            e.recycle();
          }
        }
        return true;
      default:
        return super.dispatchKeyEvent(event);
      }
    }
    return super.dispatchKeyEvent(event);
  }

  public void moveCursor(int dx, int dy, int repeatCount) {
    // The step grows with key-repeat count: at density 2, speed is 20, so repeat 0 moves 20 px,
    // repeat 6 moves 60 px, and repeat 12 or more moves the maximum 100 px.
    float speed = 10 * getResources().getDisplayMetrics().density;
    float accel = 1 + Math.min(repeatCount, 12) / 3.0f;
    float step = speed * accel;
    float maxX = webView.getWidth(), maxY = webView.getHeight();
    float nx = cursorX + dx * step;
    float ny = cursorY + dy * step;
    cursorX = Utils.clamp(nx, maxX - 1);
    cursorY = Utils.clamp(ny, maxY - 1);
    // When clamping changed the new position, the cursor hit an edge, and the overshoot is used to
    // scroll the content under the cursor instead.
    if (nx != cursorX || ny != cursorY) scrollElementBy(cursorX, cursorY, nx - cursorX, ny - cursorY);
    updateCursorView();
  }

  public void updateCursorView() {
    // Clamped again here because the WebView may have resized since the cursor last moved; max
    // with 0 keeps the bound valid before layout, when the width is 0.
    cursorX = Utils.clamp(cursorX, Math.max(webView.getWidth() - 1, 0));
    cursorY = Utils.clamp(cursorY, Math.max(webView.getHeight() - 1, 0));
    // The offsets shift the image so its tip, not its top-left corner, sits at the cursor point.
    cursorView.setTranslationX(cursorX - 3 * getResources().getDisplayMetrics().density);
    cursorView.setTranslationY(cursorY - 1.5f * getResources().getDisplayMetrics().density);
  }

  public void scrollByFraction(float frac) {
    // Anchored at the view centre, so the scrollable element in the middle of the page is
    // scrolled.
    scrollElementBy(webView.getWidth() / 2.0f, webView.getHeight() / 2.0f,
                    0, webView.getHeight() * frac);
  }

  public void scrollElementBy(float anchorX, float anchorY, float dx, float dy) {
    // Coordinates are passed as fractions of the view size and multiplied by
    // innerWidth/innerHeight in the script, which converts view pixels to CSS pixels at any zoom;
    // max with 1 avoids dividing by zero before layout.
    float w = Math.max(webView.getWidth(), 1), h = Math.max(webView.getHeight(), 1);
    // The script walks up from the element under the anchor to the first ancestor that overflows
    // with auto or scroll on the needed axis and scrolls it; if none is found, it scrolls the
    // window.
    String js = "(function(fx,fy,dx,dy){var W=innerWidth,H=innerHeight;dx*=W;dy*=H;"
              + "var e=document.elementFromPoint(fx*W,fy*H);"
              + "while(e&&e!==document.body&&e!==document.documentElement){"
              + "var s=getComputedStyle(e);"
              + "if((dy&&e.scrollHeight>e.clientHeight&&/(auto|scroll)/.test(s.overflowY))||"
              + "(dx&&e.scrollWidth>e.clientWidth&&/(auto|scroll)/.test(s.overflowX))){"
              + "e.scrollBy(dx,dy);return;}e=e.parentElement;}window.scrollBy(dx,dy);})("
              + (anchorX / w) + "," + (anchorY / h) + "," + (dx / w) + "," + (dy / h) + ")";
    webView.evaluateJavascript(js, null);
  }

  public void setCursorMode(boolean on) {
    cursorMode = on;
    if (on) {
      // A negative X means the cursor has never been placed, so it starts at the view centre;
      // later activations keep the last position.
      if (cursorX < 0) {
        cursorX = webView.getWidth() / 2.0f;
        cursorY = webView.getHeight() / 2.0f;
      }
      updateCursorView();
      cursorView.setVisibility(View.VISIBLE);
      webView.requestFocus();
      Toast.makeText(this, R.string.cursor_on, Toast.LENGTH_SHORT).show();
    }
    else {
      cursorView.setVisibility(View.GONE);
      Toast.makeText(this, R.string.cursor_off, Toast.LENGTH_SHORT).show();
    }
  }

  public void updateNavigationButtons() {
    // Unavailable directions are dimmed to 0.4 alpha rather than disabled, so they stay focusable.
    backButton.setAlpha(webView.canGoBack() ? 1.0f : 0.4f);
    forwardButton.setAlpha(webView.canGoForward() ? 1.0f : 0.4f);
  }

  public void updateToolbarVisibility() {
    // On phones the toolbar is always shown; on TV it appears only on the home page, before any
    // URL, or while it holds focus.
    boolean show = !isTv
     || webView.getUrl() == null
     || webView.getUrl().startsWith("file:///android_asset/home.html")
     || toolbar.hasFocus();
    toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  public void hideCustomView() {
    View view = customView;
    if (view == null) return;
    // The field is cleared before the callback runs, so any re-entry sees no custom view and
    // returns at the null check.
    customView = null;
    fullscreenContainer.removeView(view);
    fullscreenContainer.setVisibility(View.GONE);
    // The cursor overlay is shown again only if cursor mode was on when fullscreen began.
    if (cursorMode) cursorView.setVisibility(View.VISIBLE);
    if (customViewCallback != null) customViewCallback.onCustomViewHidden();
    customViewCallback = null;
    webView.requestFocus();
  }

  /** Opens non-web schemes outside the WebView; returns whether the URL was handled. */
  public static boolean handleExternalScheme(MainActivity activity, Uri uri) {
    // A URL without a scheme is left to the WebView.
    String scheme = uri.getScheme();
    if (scheme == null) return false;
    scheme = scheme.toLowerCase(Locale.ROOT);
    switch (scheme) {
    case "http":
    case "https":
    case "file":
    case "about":
    case "data":
    case "blob":
    case "javascript":
      return false;
    case "intent":
      try {
        // The parsed intent is limited to browsable activities, and its explicit component and
        // selector are cleared, so only implicit matching can pick the receiving app.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try {
          activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
          // If no app matches, an http or https browser_fallback_url extra is loaded in the
          // WebView; any other fallback is ignored.
          String fallback = intent.getStringExtra("browser_fallback_url");
          if (URLUtil.isNetworkUrl(fallback)) {
            activity.webView.loadUrl(fallback);
          }
        }
        return true;
      }
      catch (URISyntaxException e) {
        // Malformed intent URIs still count as handled, so the WebView never tries to load them.
        return true;
      }
    default:
      try {
        // Any other scheme, such as mailto or tel, goes to a system VIEW intent; if no app can
        // take it, a toast is shown and the URL is still reported as handled.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }
      catch (ActivityNotFoundException e) {
        Toast.makeText(activity, "No app can open " + uri.getScheme() + ": links", Toast.LENGTH_SHORT).show();
      }
      return true;
    }
  }

  public static void setAddressText(MainActivity activity, String url) {
    // Page updates do not overwrite the bar while the user is typing in it; home and null URLs
    // show as empty.
    if (activity.addressBar.hasFocus()) return;
    activity.addressBar.setText(
     (url == null || url.startsWith("file:///android_asset/home.html")) ? "" : url);
  }

}
