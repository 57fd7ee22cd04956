/*
 * Holds a matcher that has just found the Chrome version in the user-agent string given beside it.
 */
package text;

import java.util.regex.Matcher;

public final class ChromeVersionMatch {

	public final Matcher matcher;

	public ChromeVersionMatch(Matcher matcher_, CharSequence input_) {
		matcher = matcher_;
	}
}
