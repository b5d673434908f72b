package com.wn.retail.jpos113.cashchanger;

import java.util.Currency;

/**
 * Default implementation of {@link IDenomination} with additional hashCode, equals implementations.
 */
public class Denomination implements IDenomination
{
  private final IDenomination.Type type;
  private final String currencyCode;
  private final int value;
  private final String variantIdentifier;
  private final int exponent;
  
  /**
   * @param type
   * @param currencyCode
   * @param value
   * @param exponent
   * @throws IllegalArgumentException if parameters are invalid
   */
  public Denomination(Type type, String currencyCode, int value, int exponent) throws IllegalArgumentException {
    this(type, currencyCode, value, null, exponent);
  }
  

  /**
   * @param type
   * @param currencyCode
   * @param value
   * @throws IllegalArgumentException if parameters are invalid
   */
  public Denomination(Type type, String currencyCode, int value) throws IllegalArgumentException{
    // Exponent is derived from the currency, so this constructor throws for codes unknown to
    // java.util.Currency.
    this(type, currencyCode, value, null, determineExponent(currencyCode));
  }
  
  /**
   * @param type
   * @param currencyCode
   * @param value
   * @param variantIdentifier
   * @throws IllegalArgumentException if parameters are invalid
   */
  public Denomination(Type type, String currencyCode, int value, String variantIdentifier) throws IllegalArgumentException
  {
    this(type, currencyCode, value, variantIdentifier, determineExponent(currencyCode));
  }

  /**
   * @param type
   * @param currencyCode
   * @param value
   * @param variantIdentifier
   * @param exponent
   * @throws IllegalArgumentException if parameters are invalid
   */
  public Denomination(Type type, String currencyCode, int value, String variantIdentifier, int exponent) throws IllegalArgumentException
  {
    if (type == null)
      throw new IllegalArgumentException("parameter 'type' must not be null");
    this.type = type;

    if (value <= 0)
      throw new IllegalArgumentException("parameter 'value' must be > 0");
    this.value = value;

    // Order matters: null and format are rejected here, before the exponent lookup further down
    // swallows its exceptions.
    validateCurrencyCode(currencyCode);
    this.currencyCode = currencyCode;
    
    // May be null; equals and hashCode treat null as a distinct variant.
    this.variantIdentifier = variantIdentifier;

    // if the exponent cannot be determined, the given exponent is accepted as is
    int tmpExponent = exponent;
    // Any exponent passed in is checked against java.util.Currency's default fraction digits, so
    // only the case where the lookup fails lets a caller choose freely. For "EUR", with 2 fraction
    // digits, only -2 is accepted.
    try {
     tmpExponent = determineExponent(currencyCode);
    } catch (Exception e) {
    }

    // Reached with an unchanged tmpExponent only when the lookup failed, and then the comparison
    // always passes.
    if(tmpExponent != exponent) {
      throw new IllegalArgumentException("parameter 'exponent' = '" + exponent + 
          "' invalid (expecting " + tmpExponent + " for currencyCode = '" + currencyCode + "')");
    }
    this.exponent = exponent;
  }
  
  private final static int determineExponent(String currencyCode) throws IllegalArgumentException {
    // Format is checked first, so a bad code fails with the specific format message rather than
    // the generic lookup message.
    validateCurrencyCode(currencyCode);
    
    try {
      // Negated so that value * 10^exponent gives the amount in major units. A "EUR" value of 50
      // with exponent -2 is 0.50; a currency with 0 fraction digits yields exponent 0.
      return -Currency.
          getInstance(currencyCode).   // validate currency code and throws IllegalArgumentException if invalid
          getDefaultFractionDigits();
    }
    catch(Exception e) {
      // Every lookup failure, including one where getDefaultFractionDigits returns -1 and negation
      // gives +1, surfaces as IllegalArgumentException for callers. A -1 result does not throw,
      // though; it simply returns +1.
      throw new IllegalArgumentException("determine denomination exponent for currencyCode=" + 
          currencyCode + " failed (maybe non ISO-4217 currencyCode specified)");
    }
  }
  
  /**
   * Validates if the given parameter 'currencyCode' is compatible with ISO 4217 
   * @param currencyCode
   * @throws IllegalArgumentException
   */
  public final static void validateCurrencyCode(String currencyCode) throws IllegalArgumentException {
    if(currencyCode == null)
      throw new IllegalArgumentException("parameter 'currencyCode' must not be null");
    // This checks format only: three letters A to Z. Whether the code is a real ISO-4217 currency
    // is left to Currency.getInstance.
    if(currencyCode.length() != 3) 
      throw new IllegalArgumentException("parameter 'currencyCode' = '" +currencyCode + "' must be of length==3");
    for(char c: currencyCode.toCharArray()) {
      if(c < 'A' || c > 'Z') // not an ISO-4217 currencyCode
        throw new IllegalArgumentException("parameter 'currencyCode' = '" +currencyCode + "' must not contain non-capital letters");
    }
  }
  

  /* (non-Javadoc)
   * @see com.wn.retail.jpos113.cashchanger.IDenomination#getType()
   */
  public final Type getType()
  {
    return type;
  }

  public final boolean isCoin()
  {
    return type == Type.COIN;
  }

  public final boolean isBill()
  {
    return type == Type.BILL;
  }
  
  /* (non-Javadoc)
   * @see com.wn.retail.jpos113.cashchanger.IDenomination#getCurrencyCode()
   */
  public final String getCurrencyCode() {
	return currencyCode;
  }

  /* (non-Javadoc)
   * @see com.wn.retail.jpos113.cashchanger.IDenomination#getValue()
   */
  public final int getValue()
  {
    return value;
  }

  /* (non-Javadoc)
   * @see com.wn.retail.jpos113.cashchanger.IDenomination#getVariantIdentifier()
   */
  public final String getVariantIdentifier()
  {
    return variantIdentifier;
  }

  public final int getExponent()
  {
    return exponent;
  }
 
  /**
   * Keep hashCode consistent with equals: both use all five fields.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((currencyCode == null) ? 0 : currencyCode.hashCode());
    result = prime * result + exponent;
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    result = prime * result + value;
    result = prime * result + ((variantIdentifier == null) ? 0 : variantIdentifier.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // An exact class match means a subclass instance never equals a Denomination, which keeps
    // equals symmetric.
    if (getClass() != obj.getClass())
      return false;
    Denomination other = (Denomination) obj;
    if (currencyCode == null)
    {
      if (other.currencyCode != null)
        return false;
    }
    else if (!currencyCode.equals(other.currencyCode))
      return false;
    if (exponent != other.exponent)
      return false;
    if (type != other.type)
      return false;
    if (value != other.value)
      return false;
    if (variantIdentifier == null)
    {
      if (other.variantIdentifier != null)
        return false;
    }
    else if (!variantIdentifier.equals(other.variantIdentifier))
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    return "Denomination[type=" + type + ", currencyCode=" + currencyCode + ", value=" + value + 
        ", variantIdentifier=" + variantIdentifier + ", exponent=" + exponent + "]";
  }
}
