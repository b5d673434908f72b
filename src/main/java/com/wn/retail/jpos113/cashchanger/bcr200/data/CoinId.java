package com.wn.retail.jpos113.cashchanger.bcr200.data;

import java.nio.charset.StandardCharsets;

/**
 * The six ASCII characters by which the device names a coin type: a two-letter country code, a
 * three-digit value in the currency's minor unit and a one-letter issue variant, e.g. "EU200A" for
 * the 2 Euro coin. A coin type the device does not use is reported as "......".
 */
public final class CoinId 
{
	private final String id;

	
	/**
	 * @param response the six bytes of the coin id
	 * @throws IllegalArgumentException if the response is not six bytes or the value is not a number
	 */
	public CoinId(byte[] response) throws IllegalArgumentException
	{
		if (response == null || response.length != 6) {
			throw new IllegalArgumentException("coin id must have 6 bytes");
		}
		// Bytes are read as US-ASCII, so each byte gives one char and the id always has six chars
		// for the substrings below.
		this.id = new String(response, StandardCharsets.US_ASCII);
		// An unused id skips the value check; getValue() would throw NumberFormatException on
		// "......".
		if (isSet()) {
			try {
				// A value of "000" or below is rejected. Integer.parseInt accepts a sign, so "-12"
				// parses and is caught here.
				if (getValue() <= 0) {
					throw new IllegalArgumentException("invalid coin value in coin id '" + id + "'");
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("invalid coin value in coin id '" + id + "'");
			}
		}
	}
	
	/**
	 * A coin id of dots, blanks or zero bytes marks an unused coin type.
	 */
	public boolean isSet() 
	{
		for (char c : id.toCharArray()) {
			// One char other than dot, blank or zero byte makes the id set; a mix of those three
			// counts as unset.
			if (c != '.' && c != ' ' && c != 0) {
				return true;
			}
		}
		return false;
	}

	public String getCountryCode() { return id.substring(0, 2); }
	public int getValue() { return Integer.parseInt(id.substring(2, 5)); }
	public String getVariant() { return id.substring(5, 6); }


	// ****************************************************** equals(), toString() etc.
	@Override
	public int hashCode() 
	{
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Compares the raw six chars, so an id of dots and one of blanks are both unset but not
		// equal.
		return id.equals(((CoinId) obj).id);
	}

	@Override
	public String toString()
	{
		return "CoinId[" + (isSet() ? id : "unset") + "]";
	}
}
