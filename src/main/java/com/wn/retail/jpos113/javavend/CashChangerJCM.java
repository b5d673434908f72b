/*
 * Configures a JCM note acceptor from its service settings. readConfiguration runs the base reader
 * first, then turns the acceptedNotes pairs of denomination and acceptor index into the money type
 * table, the cash lists, the JCM_denom and JCM_idx arrays and the acceptNotes disable mask. It
 * then fills the currency code list and loads persistent data last. A missing acceptedNotes
 * setting or an index given two denominations stops configuration with a JposException.
 */
package com.wn.retail.jpos113.javavend;

import java.util.Hashtable;
import java.util.StringTokenizer;

import jpos.JposException;

public final class CashChangerJCM extends CashChangerJCMBase {

	private static final String traceModule = "DS-CashChangerJCM";

	public CashChangerJCM(){
		super (traceModule);
		// Set after super so this class's near-full and full limits of 450 and 495 are the ones in
		// place.
		this.conf_NearFullThreshold=450;
		this.conf_FullThreshold=495;
	}
	
	protected void readConfiguration() throws JposException{
		logger.debug("Reading JCM UBA/WBA10 configuration");
		super.readConfiguration();
		Hashtable rememberValues = new Hashtable();
		String acceptedNotesStr;
		if ((acceptedNotesStr= serviceConfiguration.getValue("acceptedNotes"))!= null){
			logger.debug("Setup acceptance: %s",acceptedNotesStr);
			int xmlValues[][]=Utils.splitString(acceptedNotesStr); 
			currencyCashList="";depositCashList="";exitCashList="";depositCounts="";
			// 1st step: partial check for index entries exists twice
			int numberValues = 0;
			// Marks which pairs get their own MoneyType slot; slots are filled in configured
			// order.
			boolean counted[] = new boolean[xmlValues.length];
			for (int i=0;i<xmlValues.length;i++ ){
				int value=xmlValues[i][0];
				int index=xmlValues[i][1];
				for (int j=0;j<xmlValues.length;j++ ){
					if (i==j) continue;
					else {
						int xvalue=xmlValues[j][0];
						int xindex=xmlValues[j][1];
						// only note index >= 0 
						if ((xindex==index)&&(xindex >= 0)&&(xvalue!=value)) {
							traceAndThrowJposException(new JposException(JPOS_E_FAILURE, 
									"money configuration error:for Acceptor index "+index+" there are two denoms "+value+" "+xvalue+" assigned!"));
						}
					}
				}
			}
			for (int i=0;i<xmlValues.length;i++ ){
				int value=xmlValues[i][0];
				int index=xmlValues[i][1];
				Integer rememberIndex = null;
				if (automaticMapping){
					rememberIndex = (Integer) rememberValues.get(new Integer(value));
					if (rememberIndex != null){
						logger.debug("Automatic mapping. Adding: %d:%d",new Object[]{Integer.valueOf(index),rememberIndex});
						mappingList.put(new Integer(index),rememberIndex);
					}
				}
				// Check if index is mapped, else work with it
				if ((!isMapped(index))||(!rememberValues.containsValue(mappingList.get(new Integer(index))))){
					numberValues++;
					counted[i] = true;
					rememberValues.put(new Integer(value),new Integer(index));
				}
			}
			// make room for the defined number of denoms
			// +2 for the deposit amount and deposit count entries
			moneyTypes = new MoneyType [numberValues + 2 ]; 
			
			// With two counted denominations, slots 0 and 1 hold them, slot 2 the deposit amount
			// and slot 3 the deposit count.
			moneyTypesUsualCountersLength=numberValues;
			moneyTypesDepositAmountPos = moneyTypesUsualCountersLength; 
			moneyTypesDepositNumCoinPos = moneyTypesDepositAmountPos+1;
			// set all bits, i.e. all denoms disabled
			acceptNotes = -1;
			
			int nr = 0;
			// These arrays keep every configured pair, repeats included, in input order.
			JCM_denom = new int[xmlValues.length];
			JCM_idx = new int[xmlValues.length];
			for (int i=0;i<xmlValues.length;i++ ){ 
				int value=xmlValues[i][0];
				int index=xmlValues[i][1];
				JCM_denom[i]=value;
				JCM_idx[i]=index;
				if (!isMapped(index)){
					// Lists start with ';' and add later values with ',', so 5 then 10 gives
					// ';5,10' and depositCounts ';5:0,10:0'.
					if (currencyCashList.equals("")) 	currencyCashList = ";"+value;
					else if (!isIndexFound(index, nr)) 	currencyCashList = currencyCashList+","+value;
					if (depositCounts.equals("")) 		depositCounts = ";"+value+":0";
					else if (!isIndexFound(index, nr)) 	depositCounts = depositCounts+","+value+":0";
				}
				if (!isIndexFound(index, nr)){
					// Each index 1 to 8 clears bit index-1 of the all-set mask; indices 1 and 3
					// give -1-1-4 = -6, hex fffffffa. Other indices leave the mask unchanged.
					if (index == 1)			acceptNotes--;
					else if (index == 2)	acceptNotes-=2;
					else if (index == 3)	acceptNotes-=4;
					else if (index == 4)	acceptNotes-=8;
					else if (index == 5)	acceptNotes-=16;
					else if (index == 6)	acceptNotes-=32;
					else if (index == 7)	acceptNotes-=64;
					else if (index == 8)	acceptNotes-=128;
				}
				if (counted[i]) moneyTypes[nr++] = new MoneyType(value,0,0,true,index);			
			}
			moneyTypes[moneyTypesDepositAmountPos] = new MoneyType(1,0,0,false,0);
			moneyTypes[moneyTypesDepositNumCoinPos] = new MoneyType(0,0,0,false,0);
			moneyTypes[moneyTypesDepositAmountPos].setCashBox();
			moneyTypes[moneyTypesDepositNumCoinPos].setCashBox();

			logger.debug("Configuration acceptedNotes:  C0 command ;  Byte is 0x%s ( 1= disabled, 0=enabled, b0=lowest denom)",Integer.toHexString(acceptNotes));				
			depositCashList = currencyCashList;
			String codeListStr;
			if ((codeListStr = serviceConfiguration.getValue("currencyCodes")) != null){
				// Each comma-separated entry is code:name, such as 224:EUR; an entry without ':'
				// or with a non-numeric code throws from StringTokenizer or Integer.
				StringTokenizer tokenizer = new StringTokenizer(codeListStr,",");
				StringTokenizer st;
				for (;tokenizer.hasMoreTokens();){
					String act = tokenizer.nextToken();
					st = new StringTokenizer(act,":");
					Integer index = new Integer(st.nextToken());
					String curr = st.nextToken();
					codeList.put(index,curr);
				}
			} else {
				logger.warn("Currencycodes not configured ! Setting 224:EUR,23:GBP,62:GBP");
				// default mapping of JCM currency codes to currency names
			    codeList.put(new Integer(224),"EUR");
			    codeList.put(new Integer(23),"GBP");
			    codeList.put(new Integer(62),"GBP");
			}
			// Load Persistent Data:
			loadPersistentData();
		} else {
			// Without acceptedNotes no money types exist, so configuration is refused.
			throw new JposException(JPOS_E_FAILURE,"Property acceptedNotes not set !");
		}
	}
	protected void populateHWStatusChanged (int status, int specification) {}

	protected void populateHWDepositItem (int item, int currency)
	{

	}
}
