package com.wn.retail.jpos113.cashchanger.bcr200.data;

import com.wn.retail.dal.c1010.fwapi.cctalk.Command;
import com.wn.retail.jpos113.cashchanger.bcr200.Hopper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One payout: an amount, coin counts per hopper, or the emptying of hoppers. Builds the payout
 * commands and works out what was paid from the hopper audit counters (coins dispensed) and
 * hopper balances (coin id, count) taken before and during the payout.
 */
public final class DispenseRequest 
{
	/**
	 * Exactly one mode is active: hoppersToEmpty set means empty, countsByHopper set means counts,
	 * neither means amount.
	 */
	private final int amount;
	private final Map<Integer, Integer> countsByHopper;
	private final List<Integer> hoppersToEmpty;

	private final Map<Integer, Integer> initialAuditCounters = new HashMap<Integer, Integer>();
	private final Map<Integer, HopperBalance> initialBalances = new HashMap<Integer, HopperBalance>();
	private final Map<Integer, Integer> currentAuditCounters = new HashMap<Integer, Integer>();
	private final Map<Integer, HopperBalance> currentBalances = new HashMap<Integer, HopperBalance>();
	private MoneyOutResult moneyOutResult = null;

	
	/**
	 * @param amount the amount to pay, in the currency's minor unit
	 */
	public DispenseRequest(int amount) 
	{
		this.amount = amount;
		this.countsByHopper = null;
		this.hoppersToEmpty = null;
	}

	/**
	 * @param countsByHopper the number of coins to pay from each hopper, by hopper index
	 */
	public DispenseRequest(Map<Integer, Integer> countsByHopper) 
	{
		this.amount = 0;
		// A TreeMap keeps the hopper commands in ascending index order.
		this.countsByHopper = new TreeMap<Integer, Integer>(countsByHopper);
		this.hoppersToEmpty = null;
	}

	/**
	 * @param hoppersToEmpty the indexes of the hoppers to empty completely
	 */
	public DispenseRequest(List<Integer> hoppersToEmpty) 
	{
		this.amount = 0;
		this.countsByHopper = null;
		this.hoppersToEmpty = new ArrayList<Integer>(hoppersToEmpty);
	}

	public boolean isEmptyRequest() { return hoppersToEmpty != null; }

	/**
	 * An amount is paid by one command (header 125, amount 4 bytes low byte first), counts by one
	 * command per hopper with a positive count (header 83, hopper, count 2 bytes low byte first),
	 * emptying by one command per hopper (header 121, hopper, 0 for all coins).
	 */
	public Command[] getCommands() 
	{
		List<Command> ret = new ArrayList<Command>();
		if (hoppersToEmpty != null) {
			for (Integer hopper : hoppersToEmpty) {
				// byteValue() keeps only the low 8 bits of the hopper index.
				ret.add(new Command("PurgeHopper" + hopper, 0x37, 0x01, 0x79, new byte[]{hopper.byteValue(), 0}));
			}
		} else if (countsByHopper != null) {
			for (Map.Entry<Integer, Integer> entry : countsByHopper.entrySet()) {
				int count = entry.getValue().intValue();
				// Hoppers with a zero or negative count get no command.
				if (count > 0) {
					// The count has two bytes, so counts above 65535 lose their high bits; e.g.
					// 300 is sent as 2C 01.
					ret.add(new Command("DispenseHopperCoins" + entry.getKey() + "=" + count, 0x37, 0x01, 0x53,
							new byte[]{entry.getKey().byteValue(), (byte)(count & 0xff), (byte)((count >> 8) & 0xff)}));
				}
			}
		} else {
			// The amount is sent as four bytes, low byte first; e.g. 1250 is sent as E2 04 00 00.
			ret.add(new Command("PayMoneyOut=" + amount, 0x37, 0x01, 0x7d,
					new byte[]{(byte)(amount & 0xff), (byte)((amount >> 8) & 0xff), (byte)((amount >> 16) & 0xff), (byte)((amount >> 24) & 0xff)}));
		}
		return ret.toArray(new Command[ret.size()]);
	}

	public void setInitialCoinsDispensedAuditCounter(Hopper hopper, int counter) { initialAuditCounters.put(hopper.getIndex(), counter); }
	public void setInitialHopperBalance(Hopper hopper, HopperBalance balance) { initialBalances.put(hopper.getIndex(), balance); }
	public void setCurrentAuditCounterDispensedCoins(Hopper hopper, int counter) { currentAuditCounters.put(hopper.getIndex(), counter); }
	public void setCurrentHopperBalance(Hopper hopper, HopperBalance balance) { currentBalances.put(hopper.getIndex(), balance); }
	public void setMoneyOutResult(MoneyOutResult moneyOutResult) { this.moneyOutResult = moneyOutResult; }

	/**
	 * The coins paid so far, by coin id: for each hopper the rise of its audit counter since the
	 * start, or, without audit counters, the fall of its balance.
	 */
	public Map<CoinId, Integer> getDispensedCoins() 
	{
		Map<CoinId, Integer> ret = new HashMap<CoinId, Integer>();
		// Only hoppers with an initial balance are counted. The coin id comes from that initial
		// balance.
		for (Map.Entry<Integer, HopperBalance> entry : initialBalances.entrySet()) {
			Integer hopper = entry.getKey();
			HopperBalance current = currentBalances.get(hopper);
			int count = 0;
			// Audit counters take precedence over balances, but only when both the start and the
			// current counter are known.
			if (initialAuditCounters.containsKey(hopper) && currentAuditCounters.containsKey(hopper)) {
				count = currentAuditCounters.get(hopper) - initialAuditCounters.get(hopper);
			} else if (current != null) {
				// A hopper with neither both audit counters nor a current balance counts as 0.
				count = entry.getValue().getCount() - current.getCount();
			}
			// Differences of zero or below add nothing.
			if (count > 0) {
				CoinId coinId = entry.getValue().getCoinId();
				// Hoppers holding the same coin id are summed under one key.
				ret.put(coinId, count + (ret.containsKey(coinId) ? ret.get(coinId) : 0));
			}
		}
		return ret;
	}

	public int getDispensedAmount() 
	{
		int ret = 0;
		for (Map.Entry<CoinId, Integer> entry : getDispensedCoins().entrySet()) {
			// E.g. 3 coins of value 200 add 600.
			ret += entry.getKey().getValue() * entry.getValue();
		}
		return ret;
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("DispenseRequest[");
		if (hoppersToEmpty != null) {
			sb.append("empty hoppers ").append(hoppersToEmpty);
		} else if (countsByHopper != null) {
			sb.append("counts by hopper ").append(countsByHopper);
		} else {
			sb.append("amount ").append(amount);
		}
		// The dispensed coins are worked out again on each call.
		return sb.append(", dispensed=").append(getDispensedAmount())
			.append(", ").append(moneyOutResult)
			.append("]").toString();
	}
}
