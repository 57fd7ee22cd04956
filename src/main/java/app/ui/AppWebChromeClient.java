/*
 * Shows the custom views that web content requests, such as fullscreen video, inside the
 * activity's fullscreen container. The view and its callback are stored in the activity until
 * onHideCustomView hands removal back to the activity. Page load progress drives the activity's
 * progress bar.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solvivex.ooneil.MainActivity;

public final class AppWebChromeClient extends WebChromeClient {

	public final MainActivity activity;

	public AppWebChromeClient(MainActivity activity_) {
		activity = activity_;
	}

	@Override
	public final void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one custom view is shown at a time; a second request is refused at once by
		// reporting it hidden.
		if (activity.customView != null) {
			callback.onCustomViewHidden();
			return;
		}

		activity.customView = view;
		activity.customViewCallback = callback;
		activity.fullscreenContainer.addView(
				view,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT
				)
		);
		activity.fullscreenContainer.setVisibility(View.VISIBLE);
		// The cursor overlay is hidden while the custom view fills the screen.
		activity.cursorView.setVisibility(View.GONE);
		view.requestFocus();
	}

	@Override
	public final void onHideCustomView() {
		activity.hideCustomView();
	}

	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		activity.progressBar.setProgress(newProgress);
		// At 100 the bar becomes invisible but keeps its layout space.
		activity.progressBar.setVisibility(
				newProgress < 100 ? View.VISIBLE : View.INVISIBLE
		);
	}

	@Override
	public final Bitmap getDefaultVideoPoster() {
		// A blank 1x1 bitmap replaces the default poster.
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}
}
