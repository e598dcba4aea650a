package com.zalridex.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Collection;
import java.util.Locale;

/**
 * String processing utilities.
 */
public final class TextUtil {

	/**
	 * Splits the given string by the separator character.
	 *
	 * @param str the string to split.
	 * @param separator the separator.
	 * @param destination the destination list.
	 * @return the number of new items added to the destination list.
	 */
	public static int splitInto(String str, char separator, Collection<String> destination) {
		// Null or empty input adds nothing. This also ends the recursion when a separator is the
		// last character.
		if (TextUtils.isEmpty(str)) {
			return 0;
		}
		if (destination == null) {
			return 0;
		}

		int preSize = destination.size();
		// Each call takes off one segment and recurses on the rest, so stack depth grows with the
		// number of separators. Empty segments are dropped: "a,,b," split on ',' adds "a" and "b"
		// and returns 2.
		int separatorAt = str.indexOf(separator);
		if (separatorAt < 0) {
			destination.add(str);
		} else {
			if (separatorAt > 0) {
				destination.add(str.substring(0, separatorAt));
			}
			String remainder = str.substring(separatorAt + 1);
			splitInto(remainder, separator, destination);
		}
		int postSize = destination.size();

		// The count comes from the collection's size, so a Set that already holds a segment
		// reports fewer items than were split out.
		return postSize - preSize;
	}

	/**
	 * Returns a resource string, optionally formatting it with
	 * additional resource strings.
	 *
	 * @param resId the resource identifier of a string.
	 * @param args (optional) resource identifiers of strings
	 * to format the resource string with.
	 * @return the resource string, or null if not found.
	 */
	public static String getResourceString(Context context, int resId, int... args) {
		if (context == null) {
			return null;
		}
		// A missing resource or a format mismatch yields null instead of an exception.
		try {
			String val = context.getResources().getString(resId);
			if (args.length == 0) {
				return val;
			}
			String[] argv = new String[args.length];
			for (int i = 0; i < args.length; ++i) {
				int argResId = args[i];
				String argVal = context.getResources().getString(argResId);
				argv[i] = argVal;
			}
			// This formats with the default locale, unlike formatUs.
			return String.format(val, argv);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Safely formats the given string with the US locale.
	 *
	 * @param fmt the format string.
	 * @param args the format arguments.
	 * @return the formatted string.
	 */
	public static String formatUs(String fmt, Object... args) {
		// Stays null when the format string and arguments do not match.
		String str = null;
		try {
			str = String.format(Locale.US, fmt, args);
		} catch (Exception ex) {
		}
		return str;
	}

	/**
	 * Formats the text of a TextView widget as HTML.
	 * Wraps convenience methods in {@link String#format(String, Object...)} and {@link Html#fromHtml(String)}.
	 *
	 * @param textView the view whose text to format.
	 * @param args (optional) values to substitute into the text.
	 */
	public static void setFormattedHtml(View textView, Object... args) {
		// With no arguments the text is left as it is, so a literal '%' in it is never
		// interpreted.
		if (args.length == 0) {
			return;
		}
		if (!(textView instanceof TextView)) {
			return;
		}

		TextView view = (TextView) textView;
		if (view.length() == 0) {
			return;
		}

		try {
			CharSequence text = view.getText();
			// Styled text is converted to HTML so its spans survive being used as a format string.
			if (text instanceof Spanned) {
				text = Html.toHtml((Spanned) text);
			} else {
				text = text.toString();
			}
			text = String.format((String) text, args);
			Spanned formatted = Html.fromHtml((String) text);

			CharSequence trimmed;
			if (TextUtils.isEmpty(formatted)) {
				trimmed = "";
			} else {
				// Cuts trailing whitespace left by the HTML round trip. All-whitespace text ends
				// at position 0 and becomes empty.
				int trimmedPos = formatted.length() - 1;
				while (trimmedPos >= 0 && Character.isWhitespace(formatted.charAt(trimmedPos))) {
					--trimmedPos;
				}
				++trimmedPos;
				trimmed = formatted.subSequence(0, trimmedPos);
			}
			// Any failure before this point leaves the original text untouched.
			view.setText(trimmed, TextView.BufferType.SPANNABLE);
		} catch (Exception ex) {
		}
	}

	/**
	 * Compares two strings using {@link String#equals(Object)},
	 * treating any two strings that are each either null or zero-length as equal.
	 *
	 * @param a a string, or null.
	 * @param b a string, or null.
	 * @return true if the two strings are equal, or both null or zero-length.
	 */
	public static boolean equalsOrBothEmpty(String a, String b) {
		// null and "" match each other, and a non-empty string never matches null.
		if (TextUtils.isEmpty(a)) {
			return TextUtils.isEmpty(b);
		}
		return a.equals(b);
	}
}
