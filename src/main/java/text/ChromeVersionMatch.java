/*
 * Holds a matcher that has just found the Chrome version in a user-agent string, together with
 * the string it searched.
 */
package text;

import java.util.regex.Matcher;

public final class ChromeVersionMatch {

	public final Matcher matcher;
	public final CharSequence input;

	public ChromeVersionMatch(Matcher matcher_, CharSequence input_) {
		matcher = matcher_;
		input = input_;
	}
}
