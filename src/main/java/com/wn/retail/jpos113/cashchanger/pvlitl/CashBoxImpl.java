package com.wn.retail.jpos113.cashchanger.pvlitl;

import com.wn.retail.jpos113.cashchanger.ICashBox;
import com.wn.retail.jpos113.cashchanger.IDenomination;
import com.wn.retail.jpos113.cashchanger.IDispenseTarget;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.CashboxLimits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classname: CashBoxImpl.java.<br>
 */
public class CashBoxImpl implements ICashBox {

    // ----------------------------------------------------------------------------
    // private instance variable definition
    // ----------------------------------------------------------------------------

    // List of all supported denominations of this CIM.
    private final List<IDenomination> allSupportedDenominations = new ArrayList<>();

    // Map of supported denominations and available count of denominations.
    private final Map<IDenomination, Integer> denominationCounterMap = new HashMap<>();

    // Identifies the cash box/cash tube
    private final String name;

    /**
     * The list starts empty, is wrapped unmodifiable in the constructor and is never added to, so
     * every caller sees an empty target list.
     */
    private final List<IDispenseTarget> targets;

    private CashboxLimits limitWarning, limitCritical;

    // ----------------------------------------------------------------------------
    // Constructors and destructors
    // ----------------------------------------------------------------------------

    /**
     * Constructor for this class
     *
     * @param name
     *            the CashBox name
     */
    public CashBoxImpl(String name) {
        // The name is stored as given, with no null check; name() returns it unchanged.
        this.name = name;
        this.targets = Collections.unmodifiableList(new ArrayList<IDispenseTarget>());
    }

    // ----------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public final String name() {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public final Map<IDenomination, Integer> getTotalInventoryCounter() {
        // Callers get a read-only view of the live counter map, so later setCounter or addCounter
        // calls show through it.
        return Collections.unmodifiableMap(denominationCounterMap);
    }

    /** {@inheritDoc} */
    @Override
    public int getTotalInventory(String currencyCode) {
        // The total is the sum of value times count over the denominations whose currency code
        // equals the argument. For example, 3 of value 200 and 2 of value 50 give 700. An unknown
        // currency gives 0. The int sum can overflow on very large counts.
        int ret = 0;
        for (final Map.Entry<IDenomination, Integer> entry : getTotalInventoryCounter().entrySet()) {
            if (entry.getKey().getCurrencyCode().equals(currencyCode)) {
                ret += entry.getKey().getValue() * entry.getValue();
            }
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public final List<IDenomination> getAcceptableDenominations() {
        return Collections.unmodifiableList(allSupportedDenominations);
    }

    /** {@inheritDoc} */
    @Override
    public final Map<IDenomination, Integer> getDispensableDenominationCounter() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final List<IDispenseTarget> getDispenseTargets() {
        return targets;
    }

    /**
     * Adds a denomination to the list of supported denominations.
     * 
     * @param denomination
     *            The supported denomination to add.
     */
    public void addSupportedDenoms(IDenomination denomination) {
        // The denomination is appended even when it is already present, so duplicates can appear
        // in the list. Its counter is reset to 0 each time.
        allSupportedDenominations.add(denomination);
        denominationCounterMap.put(denomination, 0);

    }

    /**
     * Sets the counter of the denomination in the TotalInventoryCounter map.
     *
     * @param denom
     *            Denom
     * @param count
     *            Count
     */
    public void setCounter(IDenomination denom, int count) {
        // This overwrites any existing count. It may also add a denomination that was never
        // registered through addSupportedDenoms.
        denominationCounterMap.put(denom, count);
    }

    /**
     * Adds the denomination & counter to the TotalInventoryCounter map.
     *
     * @param denom
     *            Denom
     * @param count
     *            Count
     */
    public void addCounter(IDenomination denom, int count) {

        // When the denomination has no entry yet, the count is stored as given. Otherwise it is
        // added to the current value, so a negative count lowers the counter.
        int newCounter = count;
        if (denominationCounterMap.containsKey(denom)) {
            newCounter = newCounter + denominationCounterMap.get(denom).intValue();
        }
        denominationCounterMap.put(denom, newCounter);
    }

    /**
     * Sets limit warning values (pvlitl).
     *
     * @param currency
     *            Currency
     * @param amount
     *            amount
     * @param count
     *            count
     */
    public void setWarningLimit(String currency, int amount, int count) {
        this.limitWarning = new CashboxLimits(currency, amount, count);
    }

    /**
     * Sets limit critical values (pvlitl).
     *
     * @param currency
     *            Currency
     * @param amount
     *            amount
     * @param count
     *            count
     */
    public void setCriticalLimit(String currency, int amount, int count) {
        this.limitCritical = new CashboxLimits(currency, amount, count);
    }

    /**
     * Gets the warning limit for the cashbox .
     *
     * @return CashboxLimits The limits for the warning for the cashbox.
     */
    public CashboxLimits getLimitWarning() {
        return limitWarning;
    }

    /**
     * Gets the critical limit for the cashbox .
     *
     * @return CashboxLimits The limits for the critical for the cashbox.
     */
    public CashboxLimits getLimitCritical() {
        return limitCritical;
    }

    /**
     * Gets the full thresholds limits for the WARNING and CRITICAL (band).
     *
     * @return String The limits for the Warning and Critical.
     */
    public String getThresholds() {
        // Both limits must have been set before this call, or this line and the next throw
        // NullPointerException.
        final String currency = limitWarning.getCurrency();
        // TODO: schauen ob beide logischen Werte in dem begrenzungsbereich sind
        if (currency.equals(limitCritical.getCurrency())) {
            // The format is currency:warnCount:critCount:warnAmount:critAmount, for example
            // "EUR:10:5:1000:500". When the two currencies differ, the method returns null.
            return currency + ":" + limitWarning.getMaxCount() + ":" + limitCritical.getMaxCount() + ":"
                    + limitWarning.getMaxAmount() + ":" + limitCritical.getMaxAmount();
        }
        return null;

    }

}
