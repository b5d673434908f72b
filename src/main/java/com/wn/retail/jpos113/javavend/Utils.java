package com.wn.retail.jpos113.javavend;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Small conversions shared by the javavend services.
 */
public class Utils {

	/**
	 * @return the number in s (leading and trailing blanks and a leading '+' allowed), or
	 *         defaultValue if s is null or no number
	 */
	public static int string2Int(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			// trim lets ' 42 ' parse. parseInt takes a leading '+' but nothing else that is not a
			// digit, so '4.2' gives defaultValue.
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Splits a configuration list like "10:1:3, 20:2:4" into one int array per comma separated
	 * entry, holding the ':' separated numbers of that entry ({{10,1,3},{20,2,4}}). Blanks around
	 * the numbers are ignored.
	 * 
	 * @throws NumberFormatException if a part is no number
	 */
	public static int[][] splitString(String s) {
		// StringTokenizer skips empty tokens: '10::3' gives {10,3}, and a trailing comma adds no
		// entry. An entry of blanks alone throws when its trimmed text is parsed. An empty string
		// gives a zero-length array.
		StringTokenizer entries = new StringTokenizer(s, ",");
		int[][] result = new int[entries.countTokens()][];
		for (int i = 0; i < result.length; i++) {
			StringTokenizer parts = new StringTokenizer(entries.nextToken(), ":");
			result[i] = new int[parts.countTokens()];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = Integer.parseInt(parts.nextToken().trim());
			}
		}
		return result;
	}

	/**
	 * @return a sorted copy of values, ascending or descending
	 */
	public static int[] sortIntArray(int[] values, boolean ascending) {
		// The clone leaves the caller's array unsorted.
		int[] sorted = values.clone();
		Arrays.sort(sorted);
		if (!ascending) {
			// Reverses the ascending result in place: {3,1,2} sorts to {1,2,3} and becomes
			// {3,2,1}.
			for (int i = 0, j = sorted.length - 1; i < j; i++, j--) {
				int t = sorted[i];
				sorted[i] = sorted[j];
				sorted[j] = t;
			}
		}
		return sorted;
	}

	/**
	 * Joins the SVN keywords "$LastChangedDate:: 2010-05-31 17:47:44#$" and "$Revision: 2532 $"
	 * to "2010-05-31 17:47:44, Rev. 2532".
	 */
	public static String getDateAndSVNRevision(String svnDate, String svnRevision) {
		return keywordValue(svnDate) + ", Rev. " + keywordValue(svnRevision);
	}

	/** @return the text of an SVN keyword without its name and the '$', ':' and '#' marks */
	private static String keywordValue(String keyword) {
		// Example: '$Revision: 2532 $' skips past the ':', drops the trailing ' $' and gives
		// '2532'; a '::' is skipped the same way. Without a ':' the keyword is returned unchanged.
		int start = keyword.indexOf(':');
		if (start < 0) {
			return keyword;
		}
		while (start < keyword.length() && keyword.charAt(start) == ':') {
			start++;
		}
		int end = keyword.length();
		while (end > start && "$# ".indexOf(keyword.charAt(end - 1)) >= 0) {
			end--;
		}
		return keyword.substring(start, end).trim();
	}
}
