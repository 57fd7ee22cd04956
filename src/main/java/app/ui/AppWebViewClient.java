/*
 * Keeps the activity's address bar, navigation buttons and toolbar in step with web view
 * navigation. Every URL the web view is about to follow goes to the activity's external scheme
 * check first. A D-pad up press that the page leaves unhandled brings back a hidden toolbar.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvivex.ooneil.MainActivity;

public final class AppWebViewClient extends WebViewClient {

	public final MainActivity activity;

	public AppWebViewClient(MainActivity activity_) {
		activity = activity_;
	}

	@Override
	public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		MainActivity.setAddressText(activity, url);
		activity.updateNavigationButtons();
		activity.updateToolbarVisibility();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(
			WebView wv,
			WebResourceRequest request
	) {
		// A true result stops the web view from loading the URL itself.
		return MainActivity.handleExternalScheme(activity, request.getUrl());
	}

	/**
	 * Older platforms call only this String form, so it runs the same check.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		return MainActivity.handleExternalScheme(activity, Uri.parse(url));
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		MainActivity.setAddressText(activity, url);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// The check runs once per home page load, since onHomePage is cleared straight away.
		if (
				activity.onHomePage
				&& url != null
				&& url.startsWith("file:///android_asset/home.html")
		) {
			activity.onHomePage = false;
			// Entries before the home page are dropped, so Back cannot lead behind it.
			view.clearHistory();
		}

		activity.updateNavigationButtons();
	}

	@Override
	public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		// Only a key-down of D-pad up while the toolbar is hidden is handled here; everything else
		// goes to the default handling.
		if (
				event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
				&& activity.toolbar.getVisibility() != View.VISIBLE
		) {
			activity.toolbar.setVisibility(View.VISIBLE);
			// Focus goes to the address bar so the user can type at once.
			activity.addressBar.requestFocus();
		} else {
			super.onUnhandledKeyEvent(view, event);
		}
	}
}
