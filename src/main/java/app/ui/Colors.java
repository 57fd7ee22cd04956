/*
 * Looks up the dark color resource through the given activity's getColor.
 */
package app.ui;

import com.solvivex.ooneil.MainActivity;
import com.solvivex.ooneil.R;

public abstract class Colors {

	public static int getDarkColor(MainActivity activity) {
		return activity.getColor(R.color.dark);
	}
}
