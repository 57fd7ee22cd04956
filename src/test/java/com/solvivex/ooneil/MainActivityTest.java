/*
 * Exercises MainActivity end to end under Robolectric by invoking the listeners and web clients
 * the activity installs, then reading results back from the views and the shadows of the web view,
 * toast and activity. Every test first calls launch, which resolves the launcher intent, builds
 * and resumes the activity, and keeps its controller in a field for the lifecycle test. The static
 * helpers wrap the repeated steps: key presses as a down/up pair, typing plus the Go action in the
 * address bar, reading the last loaded URL and the installed clients. Tests that move the cursor
 * or scroll call size first, because the computed positions depend on the web view's width and
 * height.
 */
package com.solvivex.ooneil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Drives each job of MainActivity through its own listeners and clients, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainActivityTest {

  /**
   * Compared with the last loaded URL to tell that the home page was loaded again.
   */
  static final String HOME = "file:///android_asset/home.html";

  /**
   * Assigned by launch and used later by lifecycleReachesWebView to pause, stop and destroy the
   * same activity instance.
   */
  ActivityController<? extends MainActivity> controller;

  /** Starts the activity that the manifest's launcher entry names, as Android's launcher does. */
  MainActivity launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // asSubclass fails with a ClassCastException if the launcher entry names a class that is not a
    // MainActivity, so the test also proves the manifest points at it.
    Class<? extends MainActivity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
    // setup drives the activity through create, start and resume, so the web view is already
    // loading the home page when this returns.
    controller = Robolectric.buildActivity(type, intent).setup();
    return controller.get();
  }

  /**
   * Sends both halves of a press, because some behaviour in the activity, such as the cursor tap
   * and the exit check, responds to the key-up as well as the key-down.
   */
  static void press(MainActivity a, int keyCode) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  static void go(MainActivity a, String text) {
    a.addressBar.setText(text);
    // Simulates the keyboard's Go button, the same path a user's Enter on the soft keyboard takes.
    a.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
  }

  static String loaded(MainActivity a) {
    // Reads the URL most recently passed to loadUrl as the shadow records it, which back and
    // forward navigation do not change; tests use getUrl for history positions instead.
    return shadowOf(a.webView).getLastLoadedUrl();
  }

  static WebViewClient client(MainActivity a) {
    return shadowOf(a.webView).getWebViewClient();
  }

  static WebChromeClient chrome(MainActivity a) {
    return shadowOf(a.webView).getWebChromeClient();
  }

  /** Gives the web view the size that a real layout would. */
  static void size(MainActivity a) {
    // Makes the view 200 by 100 pixels without a layout pass, so the cursor starts at the centre,
    // 100 by 50, and scroll fractions come out as round numbers.
    a.webView.setRight(200);
    a.webView.setBottom(100);
  }

  /** A focusable child stands in for page content, since the host's web view refuses focus. */
  static View focusPage(MainActivity a) {
    View page = new View(a);
    page.setFocusable(true);
    a.webView.addView(page);
    page.requestFocus();
    // Returned so a test can move focus back to the page after focus has moved to the toolbar.
    return page;
  }

  @Test public void launchShowsLayoutAndLoadsHomePage() throws Exception {
    MainActivity a = launch();
    for (int id : new int[] {R.id.toolbar, R.id.address, R.id.progress, R.id.webview,
        R.id.btn_back, R.id.btn_forward, R.id.btn_reload, R.id.btn_home, R.id.btn_cursor}) {
      // isShown also requires every ancestor to be visible, so this proves the whole toolbar and
      // page area are on screen at launch.
      assertTrue(a.findViewById(id).isShown());
    }
    assertEquals(View.GONE, a.cursorView.getVisibility());
    assertEquals(View.GONE, a.fullscreenContainer.getVisibility());
    assertEquals(a.getColor(R.color.dark), shadowOf(a.webView).getBackgroundColor());
    assertTrue(a.webView.getSettings().getJavaScriptEnabled());
    assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
        + "Chrome/130.0.0.0 Safari/537.36", a.webView.getSettings().getUserAgentString());
    assertEquals(HOME, loaded(a));
    // Opening the asset throws if home.html is not packaged, so the loaded home URL would point at
    // nothing.
    a.getAssets().open("home.html").close();
    // The TV launcher entry must resolve to the same activity as the phone launcher entry.
    Intent tv = a.getPackageManager().getLeanbackLaunchIntentForPackage(a.getPackageName());
    assertEquals(MainActivity.class.getName(), tv.getComponent().getClassName());
  }

  @Test public void addressBarGoLoadsTrimmedTextAndHidesKeyboard() throws Exception {
    MainActivity a = launch();
    InputMethodManager imm = a.getSystemService(InputMethodManager.class);
    imm.showSoftInput(a.addressBar, 0);
    // The non-breaking space is trimmed along with ordinary spaces, and text with no scheme gets
    // https added.
    go(a, " \u00a0example.com/path  ");
    assertEquals("https://example.com/path", loaded(a));
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }

  @Test public void addressBarTurnsTextIntoUrls() throws Exception {
    MainActivity a = launch();
    // Text with a scheme is kept as typed; text with a space or no dot becomes a search with
    // percent encoding (space as %20, ampersand as %26); localhost and a numeric IP get http
    // rather than https.
    String[][] cases = {
      {"ftp://host/x", "ftp://host/x"},
      {"about:blank", "about:blank"},
      {"cats & dogs", "https://www.google.com/search?q=cats%20%26%20dogs"},
      {"intranet", "https://www.google.com/search?q=intranet"},
      {"localhost:8080/a", "http://localhost:8080/a"},
      {"127.0.0.1", "http://127.0.0.1"},
    };
    for (String[] c : cases) {
      go(a, c[0]);
      assertEquals(c[0], c[1], loaded(a));
    }
    // Text made only of whitespace, here an ideographic space, loads nothing, so the last URL is
    // still the one from the final case.
    go(a, " \u3000 ");
    assertEquals("http://127.0.0.1", loaded(a));
    // One Enter press loads once: on its key-down.
    a.addressBar.setText("example.org");
    a.addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    // Changing the text between down and up shows the key-up is ignored, otherwise example.net
    // would have loaded.
    a.addressBar.setText("example.net");
    a.addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    assertEquals("https://example.org", loaded(a));
  }

  @Test public void navigationButtonsActAndDim() throws Exception {
    MainActivity a = launch();
    ShadowWebView web = shadowOf(a.webView);
    a.backButton.performClick();
    a.forwardButton.performClick();
    // With no history the buttons do nothing and are dimmed to 0.4 alpha.
    assertEquals(0, web.getGoBackInvocations() + web.getGoForwardInvocations());
    assertEquals(0.4f, a.backButton.getAlpha(), 0);
    assertEquals(0.4f, a.forwardButton.getAlpha(), 0);
    web.pushEntryToHistory("https://a.org/");
    web.pushEntryToHistory("https://b.org/");
    a.backButton.performClick();
    // The button alpha is refreshed from the client's history callback, so the test calls it
    // itself after going back to index 0, where back is dimmed and forward is full.
    client(a).doUpdateVisitedHistory(a.webView, a.webView.getUrl(), false);
    assertEquals("https://a.org/", a.webView.getUrl());
    assertEquals(0.4f, a.backButton.getAlpha(), 0);
    assertEquals(1f, a.forwardButton.getAlpha(), 0);
    a.forwardButton.performClick();
    assertEquals("https://b.org/", a.webView.getUrl());
    a.findViewById(R.id.btn_reload).performClick();
    assertEquals(1, web.getReloadInvocations());
    a.findViewById(R.id.btn_home).performClick();
    assertEquals(HOME, loaded(a));
  }

  @Test public void longPressOnReloadSwapsUserAgent() throws Exception {
    MainActivity a = launch();
    View reload = a.findViewById(R.id.btn_reload);
    // The long click is consumed, switches to the mobile user agent, shows a toast and reloads the
    // page once; a second long click restores the desktop agent.
    assertTrue(reload.performLongClick());
    assertEquals(a.userAgent, a.webView.getSettings().getUserAgentString());
    assertEquals("Mobile mode", ShadowToast.getTextOfLatestToast());
    assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    reload.performLongClick();
    assertEquals(a.customUserAgent, a.webView.getSettings().getUserAgentString());
    assertEquals("Desktop mode", ShadowToast.getTextOfLatestToast());
  }

  @Test public void cursorMovesInsideWebViewAndTaps() throws Exception {
    MainActivity a = launch();
    size(a);
    List<MotionEvent> touches = new ArrayList<>();
    a.webView.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
    a.findViewById(R.id.btn_cursor).performClick();
    assertEquals(View.VISIBLE, a.cursorView.getVisibility());
    assertEquals("Cursor on", ShadowToast.getTextOfLatestToast());
    // Turning the cursor on places it at the centre of the 200 by 100 view.
    assertEquals(100, a.cursorX, 0);
    assertEquals(50, a.cursorY, 0);
    a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
    assertEquals(110, a.cursorX, 0);
    // A repeat count of 12 moves 50 pixels where a single press moved 10, so held keys speed the
    // cursor up: 110 plus 50 gives 160.
    a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 12));
    assertEquals(160, a.cursorX, 0);
    assertEquals(157, a.cursorView.getTranslationX(), 0);
    // No script runs while the cursor is still moving inside the view.
    assertNull(shadowOf(a.webView).getLastEvaluatedJavascript());
    // Held down at the edge, the cursor stops inside and the element under it scrolls.
    a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 12));
    assertEquals(99, a.cursorY, 0);
    // From y 50 a fast step would pass the bottom, so y stops at 99, one pixel inside the
    // 100-pixel height; the script receives the point as fractions, 160 of 200 is 0.8 and 99 of
    // 100 is 0.99, plus the scroll amount.
    assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().endsWith("(0.8,0.99,0.0,0.01)"));
    press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    // The centre key turns into a synthetic touch down and up delivered to the web view's touch
    // listener at the cursor's point.
    assertEquals(2, touches.size());
    assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
    assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
    assertEquals(160, touches.get(1).getX(), 0);
    assertEquals(99, touches.get(1).getY(), 0);
    // MENU toggles the cursor, here switching it off and hiding its view.
    press(a, KeyEvent.KEYCODE_MENU);
    assertFalse(a.cursorMode);
    assertEquals(View.GONE, a.cursorView.getVisibility());
    assertEquals("Cursor off", ShadowToast.getTextOfLatestToast());
  }

  @Test public void pageKeysScrollByEightTenths() throws Exception {
    MainActivity a = launch();
    size(a);
    press(a, KeyEvent.KEYCODE_PAGE_DOWN);
    // Page keys scroll from the centre, 0.5 by 0.5, by 0.8 of the view height; CHANNEL_UP acts as
    // page up with the negative amount.
    assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().endsWith("(0.5,0.5,0.0,0.8)"));
    press(a, KeyEvent.KEYCODE_CHANNEL_UP);
    assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().endsWith("(0.5,0.5,0.0,-0.8)"));
  }

  @Test public void backOnHomePageExitsOnSecondPress() throws Exception {
    MainActivity a = launch();
    // Under Robolectric this advances the paused clock, putting it well past launch so the first
    // press cannot fall inside an exit window counted from clock start.
    SystemClock.sleep(10_000);
    press(a, KeyEvent.KEYCODE_BACK);
    assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    SystemClock.sleep(2_500);
    press(a, KeyEvent.KEYCODE_BACK);
    // A second press 2.5 seconds after the first is too late to exit and instead starts a new
    // window, so the press 1.5 seconds after it finishes the activity.
    assertFalse(a.isFinishing());
    SystemClock.sleep(1_500);
    press(a, KeyEvent.KEYCODE_BACK);
    assertTrue(a.isFinishing());
  }

  /**
   * Back handles one thing per press, in this order: the fullscreen view, then cursor mode, then
   * web history, and finally a reload of the home page without finishing.
   */
  @Test public void backClosesFullscreenThenCursorThenHistoryThenGoesHome() throws Exception {
    MainActivity a = launch();
    boolean[] hidden = {false};
    press(a, KeyEvent.KEYCODE_MENU);
    chrome(a).onShowCustomView(new View(a), () -> hidden[0] = true);
    press(a, KeyEvent.KEYCODE_BACK);
    // Closing the fullscreen view runs its hide callback but leaves cursor mode on for the next
    // press.
    assertTrue(hidden[0]);
    assertTrue(a.cursorMode);
    press(a, KeyEvent.KEYCODE_BACK);
    assertFalse(a.cursorMode);
    shadowOf(a.webView).pushEntryToHistory("https://a.org/");
    shadowOf(a.webView).pushEntryToHistory("https://b.org/");
    press(a, KeyEvent.KEYCODE_BACK);
    assertEquals("https://a.org/", a.webView.getUrl());
    press(a, KeyEvent.KEYCODE_BACK);
    assertEquals(HOME, loaded(a));
    assertFalse(a.isFinishing());
  }

  @Test public void otherSchemesGoToTheAppThatViewsThem() throws Exception {
    MainActivity a = launch();
    // Returning true keeps the web view from loading the link; the activity hands it to a viewing
    // app instead.
    assertTrue(client(a).shouldOverrideUrlLoading(a.webView, "mailto:me@example.org"));
    Intent started = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("mailto:me@example.org", started.getDataString());
  }

  @Test public void linkSchemesKeptOrHandedOn() throws Exception {
    MainActivity a = launch();
    WebViewClient c = client(a);
    for (String url : new String[] {"HTTPS://a.org", "http://a.org", "file:///x", "about:blank",
        "data:text/plain,x", "blob:https://a.org/1", "javascript:void(0)"}) {
      // These schemes stay in the web view; the upper-case HTTPS shows schemes are matched
      // ignoring case.
      assertFalse(url, c.shouldOverrideUrlLoading(a.webView, url));
    }
    String intentUrl = "intent://scan/#Intent;scheme=zxing;component=x.y/.Z;"
        + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end";
    assertTrue(c.shouldOverrideUrlLoading(a.webView, intentUrl));
    Intent started = shadowOf(a).getNextStartedActivity();
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    // The started intent is marked browsable and has the component from the URL cleared, so the
    // link cannot target a named activity; the web view loads nothing.
    assertNull(started.getComponent());
    assertEquals(HOME, loaded(a));
    // A malformed intent URL is still consumed, but nothing is started.
    assertTrue(c.shouldOverrideUrlLoading(a.webView, "intent:#Intent;S.broken;end"));
    assertNull(shadowOf(a).getNextStartedActivity());
    // With no app to take them: an http(s) fallback URL, or a toast.
    shadowOf(a.getApplication()).checkActivities(true);
    assertTrue(c.shouldOverrideUrlLoading(a.webView, intentUrl));
    assertEquals("https://example.org/app", loaded(a));
    String fileFallback = intentUrl.replace("https%3A%2F%2F", "file%3A%2F%2F%2F");
    assertTrue(c.shouldOverrideUrlLoading(a.webView, fileFallback));
    // A file fallback is not loaded, so the last URL is still the https fallback from before.
    assertEquals("https://example.org/app", loaded(a));
    assertTrue(c.shouldOverrideUrlLoading(a.webView, "foo:bar"));
    assertEquals("No app can open foo: links", ShadowToast.getTextOfLatestToast());
  }

  @Test public void addressBarFollowsThePageAndHomeDropsHistory() throws Exception {
    MainActivity a = launch();
    WebViewClient c = client(a);
    focusPage(a);
    a.webView.loadUrl("https://b.org/");
    c.doUpdateVisitedHistory(a.webView, "https://b.org/", false);
    // The address bar follows the page's URL when the history changes while the page has focus.
    assertEquals("https://b.org/", a.addressBar.getText().toString());
    assertEquals(View.VISIBLE, a.toolbar.getVisibility());
    a.findViewById(R.id.btn_home).performClick();
    c.onPageStarted(a.webView, HOME, null);
    // Starting the home page empties the bar, and finishing it clears the history so back cannot
    // leave home.
    assertEquals("", a.addressBar.getText().toString());
    c.onPageFinished(a.webView, HOME);
    assertTrue(shadowOf(a.webView).wasClearHistoryCalled());
    a.addressBar.requestFocus();
    c.onPageStarted(a.webView, "https://c.org/", null);
    // While the bar has focus, a page start does not overwrite what is in it.
    assertEquals("", a.addressBar.getText().toString());
  }

  @Test public void tvToolbarHidesAwayFromHomeAndReturnsOnDpadUp() throws Exception {
    // Declaring the TV feature switches on the behaviour where the toolbar hides on pages other
    // than home.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    MainActivity a = launch();
    View page = focusPage(a);
    assertEquals(View.VISIBLE, a.toolbar.getVisibility());
    a.webView.loadUrl("https://a.org/");
    client(a).doUpdateVisitedHistory(a.webView, "https://a.org/", false);
    assertEquals(View.GONE, a.toolbar.getVisibility());
    // An up key the page does not use brings the toolbar back and focuses the address bar;
    // focusing the page hides it again.
    client(a).onUnhandledKeyEvent(a.webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    assertEquals(View.VISIBLE, a.toolbar.getVisibility());
    assertTrue(a.addressBar.hasFocus());
    page.requestFocus();
    assertEquals(View.GONE, a.toolbar.getVisibility());
  }

  @Test public void customViewFillsFullscreenLayerAndProgressShows() throws Exception {
    MainActivity a = launch();
    WebChromeClient chrome = chrome(a);
    boolean[] hidden = {false, false};
    press(a, KeyEvent.KEYCODE_MENU);
    View video = new View(a);
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(View.VISIBLE, a.fullscreenContainer.getVisibility());
    assertSame(video, a.fullscreenContainer.getChildAt(0));
    // Entering fullscreen hides the cursor that MENU turned on.
    assertEquals(View.GONE, a.cursorView.getVisibility());
    chrome.onShowCustomView(new View(a), () -> hidden[1] = true);
    // A second custom view is refused at once through its own callback, and the container keeps
    // only the first.
    assertTrue(hidden[1]);
    assertEquals(1, a.fullscreenContainer.getChildCount());
    chrome.onHideCustomView();
    assertTrue(hidden[0]);
    assertEquals(0, a.fullscreenContainer.getChildCount());
    assertEquals(View.GONE, a.fullscreenContainer.getVisibility());
    // Leaving fullscreen empties and hides the container and shows the cursor again because cursor
    // mode stayed on.
    assertEquals(View.VISIBLE, a.cursorView.getVisibility());
    Bitmap poster = chrome.getDefaultVideoPoster();
    // The default poster is a single pixel.
    assertEquals(1, poster.getWidth() * poster.getHeight());
    chrome.onProgressChanged(a.webView, 40);
    assertEquals(40, a.progressBar.getProgress());
    assertEquals(View.VISIBLE, a.progressBar.getVisibility());
    chrome.onProgressChanged(a.webView, 100);
    // The progress bar shows partial progress and becomes invisible at 100.
    assertEquals(View.INVISIBLE, a.progressBar.getVisibility());
  }

  @Test public void lifecycleReachesWebView() throws Exception {
    MainActivity a = launch();
    ShadowWebView web = shadowOf(a.webView);
    assertTrue(web.wasOnResumeCalled());
    // The same controller that launched the activity drives pause, stop and destroy, each of which
    // must reach the web view.
    controller.pause();
    assertTrue(web.wasOnPauseCalled());
    controller.stop().destroy();
    assertTrue(web.wasDestroyCalled());
  }
}
