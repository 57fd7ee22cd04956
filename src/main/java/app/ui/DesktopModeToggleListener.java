/*
 * A long press flips the activity's desktopMode flag and sets the web view's user agent to
 * match, using customUserAgent when the flag is on and userAgent when it is off. It then names the
 * new mode in a short toast and reloads the page.
 */
package app.ui;

import android.view.View;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.solvivex.ooneil.MainActivity;
import com.solvivex.ooneil.R;

public final class DesktopModeToggleListener implements View.OnLongClickListener {

	public final MainActivity activity;

	public DesktopModeToggleListener(MainActivity activity_) {
		activity = activity_;
	}

	@Override
	public final boolean onLongClick(View view) {
		activity.desktopMode = !activity.desktopMode;
		WebSettings settings = activity.webView.getSettings();
		settings.setUserAgentString(
				activity.desktopMode
						? activity.customUserAgent
						: activity.userAgent
		);
		Toast.makeText(
				activity,
				activity.getString(
						activity.desktopMode
								? R.string.desktop_mode
								: R.string.mobile_mode
				),
				Toast.LENGTH_SHORT
		).show();
		// The page is requested again so that it is served under the new agent string.
		activity.webView.reload();
		// Returning true consumes the long press.
		return true;
	}
}
