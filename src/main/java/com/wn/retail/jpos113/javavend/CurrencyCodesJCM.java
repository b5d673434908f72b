package com.wn.retail.jpos113.javavend;

/**
 * Holds one currency code entry
 *
 */
public class CurrencyCodesJCM {

	public static final String SVN_REVISION = "$Revision: 13074 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2013-10-09 16:03:43#$";

	int code;
	String countryName;
	String iso4217CountryCode;
	String currency;
	String iso4217CurrencyCode;
	/**
	 * Creates a currency object from the parameters passed in the "currency code file" 
	 * 
	 * @param code The currency code asigned to a unique coin/bill combination
	 * @param countryName The country name
	 * @param iso4217CountryCode The ISO 4217 country code
	 * @param currency The currency code followed by the english name in parentheses, i.e "EUR(euro)"
	 */
	public CurrencyCodesJCM(int code, String countryName, String iso4217CountryCode, String currency){
		// currency must not be null, since indexOf is called on it.
		this.code = code;
		this.countryName = countryName;
		this.iso4217CountryCode = iso4217CountryCode;
		this.currency = currency;
		// Without a "(" the whole currency string is kept as the code; otherwise only the text
		// before the parenthesis is kept, without the blanks around it.
		int indexOfParenthesis = currency.indexOf('(');
		if (indexOfParenthesis == -1){// the currency value does not have the currency code 
			this.iso4217CurrencyCode = currency;	
		}else { // we have a currency code to strip from the string
			this.iso4217CurrencyCode = currency.substring(0, indexOfParenthesis).trim();
		}
	}
}
