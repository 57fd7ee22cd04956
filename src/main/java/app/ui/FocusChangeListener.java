/*
 * Any focus change anywhere in the activity's view tree makes the activity recompute whether its
 * toolbar shows; the listener keeps no state of its own.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.solvivex.ooneil.MainActivity;

public final class FocusChangeListener implements ViewTreeObserver.OnGlobalFocusChangeListener {

	public final MainActivity activity;

	public FocusChangeListener(MainActivity activity_) {
		activity = activity_;
	}

	@Override
	public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
		activity.updateToolbarVisibility();
	}
}
