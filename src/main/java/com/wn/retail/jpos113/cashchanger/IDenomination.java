package com.wn.retail.jpos113.cashchanger;

/**
 * This interfaces is used for pre-defining denomination(s).
 * It can be used for defining banknotes and coins within the same interface.
 */
public interface IDenomination {
    /**
     * A Denomination can either be a coin or a bill, so this two types are
     * available here
     * 
     */
    public enum Type {
        /**
         * Type is a required part of a denomination; the same value in the same currency as COIN
         * and as BILL are different denominations.
         */
        COIN, BILL
    }

    /**
     * see java.util.Currency used by {@link IDenomination#getCurrencyCode()} 
     * @return non-null ISO-4217 currencyCode 
     */
    public String getCurrencyCode();

    /**
     * @return the corresponding value for the given denomination
     */
    public int getValue();

    /**
     * The variant identifier e.g. a variant of the design.
     * 
     * @return the variant identifier
     */
    public String getVariantIdentifier();
    
    /**
     * @return the type of this denomination
     */
    public Type getType();

}
