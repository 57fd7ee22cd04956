/*
 * Turns the address bar text into a URL and loads it when the keyboard's Go action or an Enter
 * key-down arrives. Input that already has a scheme, or starts with about:, is loaded unchanged.
 * Text that looks like words becomes a Google search. Any other input gets http or https depending
 * on its host form. Afterwards the soft keyboard is hidden and focus moves to the web view.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.solvivex.ooneil.MainActivity;

import java.util.regex.Pattern;

public final class AddressBarListener implements TextView.OnEditorActionListener {

	public final MainActivity activity;
	
	public AddressBarListener(MainActivity activity_) {
		activity = activity_;
	}

	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// The event is null for plain IME actions, and only key-down counts, so one Enter press
		// loads once, even where its key-up also arrives as the Go action.
		boolean isEnterKey = (
				event != null
				&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN
		);

		if ((actionId != EditorInfo.IME_ACTION_GO && !isEnterKey)
				|| (event != null && event.getAction() != KeyEvent.ACTION_DOWN)) {
			// Returning false leaves other actions to default handling.
			return false;
		}

		// Trim both whitespace and Unicode space characters from the ends
		String text = activity.addressBar.getText().toString();
		// Character.isSpaceChar also catches characters such as no-break space, which the
		// whitespace check alone misses.
		int start = 0;
		int end = text.length() - 1;
		while (start <= end
				&& (Character.isWhitespace(text.charAt(start)) || Character.isSpaceChar(text.charAt(start)))) {
			start++;
		}
		while (end >= start
				&& (Character.isWhitespace(text.charAt(end)) || Character.isSpaceChar(text.charAt(end)))) {
			end--;
		}
		String input = text.substring(start, end + 1);

		if (input.isEmpty()) {
			// Blank input is consumed without loading anything.
			return true;
		}

		Pattern hasScheme = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

		if (!hasScheme.matcher(input).matches() && !input.startsWith("about:")) {

			// "cats and dogs" has a space and "intranet" has no dot, so both become searches;
			// "localhost:8080" skips the search.
			if (input.contains(" ") || (!input.contains(".") && !input.startsWith("localhost"))) {

				input = "https://www.google.com/search?q=" + Uri.encode(input);

			} else {

				Pattern localhostOrIp = Pattern.compile(
						"^(localhost|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?(/.*)?$"
				);

				input = localhostOrIp.matcher(input).matches()
						? "http://" + input
						: "https://" + input;
			}
		}

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE
		);

		imm.hideSoftInputFromWindow(activity.addressBar.getWindowToken(), 0);
		activity.webView.loadUrl(input);
		activity.webView.requestFocus();
		return true;
	}
}
