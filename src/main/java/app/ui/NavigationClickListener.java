/*
 * One click handler serves every navigation button, with the action code fixed at construction
 * choosing what happens to the activity's web view.
 */
package app.ui;

import android.view.View;

import com.solvivex.ooneil.MainActivity;

public final class NavigationClickListener implements View.OnClickListener {

	public final MainActivity activity;
	public final int action;

	public NavigationClickListener(MainActivity activity_, int action_) {
		action = action_;
		activity = activity_;
	}

	@Override
	public final void onClick(View view) {
		// Codes 0 to 3 mean back, forward, reload and home; every other value, negatives included,
		// toggles cursor mode.
		switch (action) {
			case 0:
				// Back and forward are guarded, so a click at either end of the history does
				// nothing.
				if (activity.webView.canGoBack()) {
					activity.webView.goBack();
				}
				break;
			case 1:
				if (activity.webView.canGoForward()) {
					activity.webView.goForward();
				}
				break;
			case 2:
				activity.webView.reload();
				break;
			case 3:
				activity.loadHomePage();
				break;
			default:
				// Toggle cursor mode
				activity.setCursorMode(!activity.cursorMode);
				break;
		}
	}
}
