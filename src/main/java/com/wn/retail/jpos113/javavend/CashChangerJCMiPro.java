/*
 * Runs a JavaPOS cash changer service for a JCM iPro bill acceptor on top of CashChangerJCMBase.
 * openInternal sets up logging, diagnostics and the dcal device, then calls readConfiguration.
 * readConfiguration asks the hardware for its currency:denomination:index triples and serial
 * number. If that fails it rebuilds them from the persistent memory file, and if that also fails
 * it falls back to euro defaults. From the resulting value:index list it builds the moneyTypes
 * counters, the cash list strings and the acceptNotes enable mask, and then loadPersistentData
 * loads the stored counters. State, power state, device state and deposit items go to an MBean
 * populator only when both controls and configuration enable it; closeInternal releases dcal,
 * publishes the closed state and disposes the populator.
 */
package com.wn.retail.jpos113.javavend;

import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulator;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulatorCashChangerJCM;
import com.wn.retail.jpos113.service.jmx.IServiceClaimHandler;
import com.wn.retail.jpos113.service.jmx.IServiceClaimable;
import com.wn.retail.jpos113.service.jmx.ServiceAttributeValuePopulatorFactory;
import com.wn.retail.jpos113.service.jmx.ServiceClaimAndOperationHandler;
import com.wn.retail.util.diagnostic.Diagnostic;

import java.util.Hashtable;

import jpos.JposConst;
import jpos.JposException;

/**
 * class CashChangerJCMIPro is a jpos JCM bill acceptor realization. 
 * 
 * The implementation is based on the CashChangerJCMBase class.
 * 
 *  - the hardware specific currency codes and bill denominations are loaded from the iPro
 *    via the DCAL call 'getCurrency'; the counters are then stored into the persistent memory file
 *  - if this command fails the counter information from the persistent memory file is used
 */
public class CashChangerJCMiPro extends CashChangerJCMBase implements IServiceClaimable 
{
    /**
     * Trace module name, passed to the base constructor, to the Diagnostic instance and to the
     * dcal instantiation in openInternal.
     */
    private static final String traceModule = "DS-CashChangerJCMiPro";

    /**
     * Version-control keyword strings that the constructor formats through
     * Utils.getDateAndSVNRevision into deviceServiceDescription.
     */
    public static final String SVN_REVISION = "$Revision: 13159 $";
    public static final String SVN_DATE     = "$LastChangedDate:: 2013-10-21 10:28:02#$";

    /**
     * Device ID handed to the populator factory in openInternal to identify the MBean instance
     * created for this service.
     */
    private static final String JMXInstanceDeviceIDName = "JPOS-JCM-IPRO";

    /**
     * Stays null until openInternal assigns either the factory-created populator or the no-op one;
     * the populate calls elsewhere in this class run only while mBeanEnabled() is true.
     */
    private IServiceAttributeValuePopulatorCashChangerJCM serviceAttributeValuePopulator;
    
    // defines if DCAL call was successful or last one was taken from persistent data
    private boolean retrivedDeviceDataSuccessful = false;
    
	/**
	 * Numeric device currency code taken from the first entry of the code list in
	 * readConfiguration; openInternal publishes it with the initial deposit item.
	 */
	int defaultCurrency = 0;
    
    /**
     * Created lazily in openInternal and closed and nulled in closeInternal; withDiagnostics
     * guards every addEntry call, so diagnostics is used only while that flag is true.
     */
    protected Diagnostic diagnostics = null;
    protected boolean withDiagnostics = false;
    
    /**
     * list of all currencies which can be configured
     */
	protected static CurrencyCodesJCM[] currencyCodesJCM =
    {                                                                                        
		    new CurrencyCodesJCM(  1, "UNITED STATES",            "USA",    "USD($)"), 
		    new CurrencyCodesJCM(  2, "AUSTRALIA",                "AUS",    "AUD($)"), 
		    new CurrencyCodesJCM(  3, "SPAIN",                    "ESP",    "ESP(peseta)" ),      
		    new CurrencyCodesJCM(  4, "GERMAMNY",                 "DEU",    "DEM(mark)" ),
		    new CurrencyCodesJCM(  5, "SWEDEN",                   "SWE",    "SEK(krona)" ),
		    new CurrencyCodesJCM(  6, "SOUTH AFRICA",             "ZAF",    "ZAR(rand)" ),
		    new CurrencyCodesJCM(  7, "NORWAY",                   "NOR",    "NOK(krone)" ),
		    new CurrencyCodesJCM(  8, "CANADA",                   "CAN",    "CAD($)" ),
		    new CurrencyCodesJCM(  9, "MEXICO",                   "MEX",    "MXN(peso)" ),
		    new CurrencyCodesJCM( 10, "JAPAN",                    "JPN",    "JPY(yen)" ),
		    new CurrencyCodesJCM( 11, "ITALY",                    "ITA",    "ITL(lire)" ),
		    new CurrencyCodesJCM( 12, "BRAZIL",                   "BRA",    "BRL(real)" ),
		    new CurrencyCodesJCM( 13, "NEW ZEALAND",              "NZL",    "NZD($)" ),
		    new CurrencyCodesJCM( 14, "ARGENTINE",                "ARG",    "ARS(peso)" ),
		    new CurrencyCodesJCM( 15, "AUSTRIA",                  "AUT",    "ATS(schilling)" ),
		    new CurrencyCodesJCM( 16, "BARBADOS",                 "BRB",    "BBD($)" ),
		    new CurrencyCodesJCM( 17, "TRINDAD & TOBAGO",         "TTO",    "TTD($)" ),
		    new CurrencyCodesJCM( 18, "THAILAND",                 "THA",    "THB(baht)" ),
		    new CurrencyCodesJCM( 19, "NETHERLANDS",              "NLD",    "NLG(gulden)" ),
		    new CurrencyCodesJCM( 20, "PORTUGAL",                 "PRT",    "PTE(escudo)" ),
		    new CurrencyCodesJCM( 21, "Republic of KOREA",        "KOR",    "KRW(won)" ),
		    new CurrencyCodesJCM( 22, "SWITZERLAND",              "CHE",    "CHF(franc)" ),
		    new CurrencyCodesJCM( 23, "GREATBRITAIN(England)",    "GBR",    "GBP(England pound)" ),
		    new CurrencyCodesJCM( 24, "FRANCE",                   "FRA",    "FRF(franc)" ),
		    new CurrencyCodesJCM( 25, "COLOMBIA",                 "COL",    "COP(peso)" ),
		    new CurrencyCodesJCM( 26, "POLAND",                   "POL",    "PLN(zloty)" ),
		    new CurrencyCodesJCM( 28, "UNITED ARAB EMIRATES",     "ARE",    "AED(dirham)" ),
		    new CurrencyCodesJCM( 29, "TAIWAN(Republic of China)","TWN",    "TWD(yuan)" ),
		    new CurrencyCodesJCM( 30, "GREECE",                   "GRC",    "GRD(drachmes)" ),
		    new CurrencyCodesJCM( 31, "VENEZUELA",                "VEN-B",  "VEB(bolivar)" ),
		    new CurrencyCodesJCM( 32, "FINLAND",                  "FIN",    "FIM(markka)" ),
		    new CurrencyCodesJCM( 33, "MALAYSIA",                 "MYS",    "MYR(ringgit)" ),
		    new CurrencyCodesJCM( 34, "SINGAPORE",                "SGP",    "SGD($)" ),
		    new CurrencyCodesJCM( 35, "BELGIE",                   "BEL",    "BEF(francs)" ),
		    new CurrencyCodesJCM( 36, "ESTONIA",                  "EST",    "EEK(kroon)" ),
		    new CurrencyCodesJCM( 38, "GREATBRITAIN/GIBRALTAR",   "GBR/GBI","GIP(Gibraltar pound)" ),
		    new CurrencyCodesJCM( 39, "RUSSIA",                   "RUS",    "RUB(ruble)" ),
		    new CurrencyCodesJCM( 42, "Republic of IRELAND",      "IRL",    "IEP(pound)" ),
		    new CurrencyCodesJCM( 44, "Czech Republic",           "CZE",    "CZK(koruna)" ),
		    new CurrencyCodesJCM( 45, "CHINA",                    "CHN",    "CNY(yuan)" ),
		    new CurrencyCodesJCM( 47, "PERU",                     "PER,PER2","PEN(nuevos sol)" ),
		    new CurrencyCodesJCM( 48, "HUNGARY",                  "HUN",    "HUF(forint)" ),
		    new CurrencyCodesJCM( 49, "URUGUAY",                  "URY",    "UYU(peso)" ),
		    new CurrencyCodesJCM( 58, "DENMARK",                  "DNK",    "DKK(kroner)" ),
		    new CurrencyCodesJCM( 59, "NAMIBIA",                  "NAM",    "NAD($)" ),
		    new CurrencyCodesJCM( 65, "SLOVAKIA",                 "SVK",    "SKK(koruna)" ),
		    new CurrencyCodesJCM( 66, "Qatar",                    "QAT",    "QAR(riyal)" ),
		    new CurrencyCodesJCM( 70, "LATVIA",                   "LVA",    "LVL(lats)" ),
		    new CurrencyCodesJCM( 71, "MAURITIUS",                "MUS",    "MUR(rupee)" ),
		    new CurrencyCodesJCM( 73, "ICELAND",                  "ISL",    "ISK(krona)" ),
		    new CurrencyCodesJCM( 74, "PHILIPPINES",              "PHL",    "PHP(piso)" ),
		    new CurrencyCodesJCM( 76, "Romania",                  "ROM",    "RON(lei)" ),
		    new CurrencyCodesJCM( 77, "COSTARICA",                "CRI",    "CRC(colon)" ),
		    new CurrencyCodesJCM( 78, "CHILE",                    "CHL",    "CLP(peso)" ),
		    new CurrencyCodesJCM( 79, "LITHUANIA",                "LTU",    "LTL(litas)" ),
		    new CurrencyCodesJCM( 81, "KAZAKSTAN",                "KAZ",    "KZT(tenge)" ),
		    new CurrencyCodesJCM( 82, "TANZANIA",                 "TZA",    "TZS(shiliingi)" ),
		    new CurrencyCodesJCM( 83, "SLOVENIA",                 "SVN",    "SIT(tolar)" ),
		    new CurrencyCodesJCM( 87, "SAUDI ARABIA",             "SAU",    "SAR(riyal)" ),
		    new CurrencyCodesJCM( 88, "ISRAEL",                   "ISR",    "ILS(sheqel)" ),
		    new CurrencyCodesJCM( 89, "HONGKONG",                 "HKG",    "HKD($)" ),
		    new CurrencyCodesJCM( 92, "UKRAINA",                  "UKR",    "UAH(hryvnia)" ),
		    new CurrencyCodesJCM( 93, "BULGARIA",                 "BGR",    "BGN(leva)" ),
		    new CurrencyCodesJCM( 97, "MALTA",                    "MLT",    "MTL(lira)" ),
		    new CurrencyCodesJCM( 98, "CYPRUS",                   "CYP",    "CYP(pound)" ),
		    new CurrencyCodesJCM( 99, "INDIA",                    "IND",    "IND(Rupi)" ),
		    new CurrencyCodesJCM(101, "SRILANKA",                 "LKA",    "LKA(Rupees)" ),
		    new CurrencyCodesJCM(102, "Lesotho",                  "LSO",    "LSM(Maloti)" ),
		    new CurrencyCodesJCM(103, "Malawi",                   "MWI",    "MWI(Kwacha)" ),
		    new CurrencyCodesJCM(104, "Belarus",                  "BLR",    "BER(Rubel)" ),
		    new CurrencyCodesJCM(105, "Suriname",                 "SUR",    "SRD(Dollar)" ),
		    new CurrencyCodesJCM(106, "BOTUWANA",                 "BWA",    "BWP(Pula)" ),
		    new CurrencyCodesJCM(107, "ANTILLES(Netherlands)",    "ANT",    "ANG(Gulden)" ),
		    new CurrencyCodesJCM(108, "MOROCCO",                  "MAR",    "MAD(Dirham)" ),
		    new CurrencyCodesJCM(109, "Guatemala",                "GTM",    "GTQ(Quetzal)" ),
		    new CurrencyCodesJCM(110, "CROATIA",                  "HRV",    "HRK(Kuna)" ),
		    new CurrencyCodesJCM(111, "HONDURAS",                 "HND",    "HNL(Lempira)" ),
		    new CurrencyCodesJCM(112, "INDONESIA",                "IDN",    "IDN(Rupiah)" ),
		    new CurrencyCodesJCM(113, "KUWAIT",                   "KWT",    "KWD(Dinar)" ),
		    new CurrencyCodesJCM(114, "Dominican Republic",       "DOM",    "Peso" ),
		    new CurrencyCodesJCM(115, "MAKEDONIA",                "MKD",    "MKD(Denaria)" ),
		    new CurrencyCodesJCM(116, "SERBIA",                   "YUG",    "YUG(Dinara)" ),
		    new CurrencyCodesJCM(117, "BOSNIA",                   "BIH",    "BIH(maraca)" ),
		    new CurrencyCodesJCM(118, "Georgia",                  "GEO",    "GEK"),
		    new CurrencyCodesJCM(119, "Albania",                  "ALB",    "ALB(Lek)" ),
		    new CurrencyCodesJCM(120, "Islamic Republic of Iran", "IRN",    "IRR(Rials)" ),
		    new CurrencyCodesJCM(121, "Swaziland",                "SWZ",    "SZL(Emalangeni)" ),
		    new CurrencyCodesJCM(122, "West African States",      "WAS",    "IRR(Rials)" ),
		    new CurrencyCodesJCM(123, "Turkey",                   "TUR",    "TRL(Lira)" ),
		    new CurrencyCodesJCM(124, "Armenia",                  "ARM",    "AMD"),
		    new CurrencyCodesJCM(125, "Oman",                     "OMN",    "OMR (Rial,  Baisa)"),
		    new CurrencyCodesJCM(126, "MOLDOVA",                  "MDA",    "MDA(Lei)" ),
		    new CurrencyCodesJCM(127, "Zambia",                   "ZMB",    "ZMK(Kwacha)" ),
		    new CurrencyCodesJCM(128, "Pakistan",                 "PAK",    "PKR(Rupees)" ),
		    new CurrencyCodesJCM(129, "Tunisia",                  "TUN",    "TND(Dinars)" ),
		    new CurrencyCodesJCM(130, "MACAU",                    "MAC",    "MAC(Pataca)" ),
		    new CurrencyCodesJCM(131, "Kenya",                    "KEN",    "KES(Shilling)" ),
		    new CurrencyCodesJCM(132, "Gambia",                   "GMB",    "GMD(Dalasi)" ),
		    new CurrencyCodesJCM(133, "Nicaragua",                "NIC",    "NIO(Cordoba)" ),
		    new CurrencyCodesJCM(134, "Uzbekistan",               "UZB",    "UZS(Sum)" ),
		    new CurrencyCodesJCM(135, "Madagascar",               "MDG",    "MGA(Ariary)" ),
		    new CurrencyCodesJCM(136, "Tadzhikistan",             "TJK",    "TJS (Somoni)"),
		    new CurrencyCodesJCM(137, "Paraguay",                 "PRY",    "PYG(Guarani)" ),
		    new CurrencyCodesJCM(138, "Burunei",                  "BRN",    "BND(Ringgit)" ),
		    new CurrencyCodesJCM(139, "Vietnam",                  "VNM",    "VND(Dong)" ),
		    new CurrencyCodesJCM(140, "Eastern Caribbean",        "ECO",    "XCD($)" ),
		    new CurrencyCodesJCM(141, "Nigeria",                  "NGA",    "NGN(Naira)" ),
		    new CurrencyCodesJCM(142, "Mozambique",               "MOZ",    "MZN(Metical)" ),
		    new CurrencyCodesJCM(143, "Uganda",                   "UGA",    "UGX"),
		    new CurrencyCodesJCM(144, "Kyrgyzstan",               "KGZ",    "KGS" ),
		    new CurrencyCodesJCM(145, "Lebanon",                  "LBN",    "LBP"),
		    new CurrencyCodesJCM(146, "Azerbaijan",               "AZE",    "AYM(Manat)" ),
		    new CurrencyCodesJCM(147, "Jamaica",                  "JAM",    "JMD(Dollars)" ),
		    new CurrencyCodesJCM(148, "Seychelles",               "SYC",    "SCR(Rupees)" ),
		    new CurrencyCodesJCM(149, "Central African states",   "CAF",    "XAF(Francs)" ),
		    new CurrencyCodesJCM(150, "Sudan",                    "SDN",    "SDN(Sudanic Pound)" ),
		    new CurrencyCodesJCM(151, "Ghana",                    "GHA",    "GHC" ),
		    new CurrencyCodesJCM(152, "Vanuatu",                  "VUT",    "VUV(Vatu)" ),
		    new CurrencyCodesJCM(153, "Jordan",                   "JOR",    "JOD(Dinar)" ),
		    new CurrencyCodesJCM(154, "Syria",                    "SYR",    "SYP(Pounds)" ),
		    new CurrencyCodesJCM(155, "Egypt",                    "EGY",    "EGP(Pounds)" ),
		    new CurrencyCodesJCM(156, "Bahrain",                  "BHR",    "BHD(Dinar)" ),
		    new CurrencyCodesJCM(157, "Guyana",                   "GUY",    "GYD(Dollars)" ),
		    new CurrencyCodesJCM(158, "Bolivia",                  "BOL",    "BOB(Bolivianos)" ),
		    new CurrencyCodesJCM(159, "Iraq",                     "IRQ",    "IRQ(Dinars)" ),
		    new CurrencyCodesJCM(160, "The Democratic Republic of the Congo", "COD","CDF(Francs)" ),
		    new CurrencyCodesJCM(161, "Libya",                    "LBY",    "LYD(Dinar)" ),
		    new CurrencyCodesJCM(162, "People's Democratic Republic of Algeria", "DZA","DZD(Dinar)" ),
		    new CurrencyCodesJCM(163, "Trans-Dniester Moldavian Republic",  "PMR", "TSR(Ruble)" ),
		    new CurrencyCodesJCM(224, "EUROPEAN UNION",           "EUR",    "EUR(euro)" ),

    };

    /**
     * Replaces the base thresholds, builds the description strings, registers every currency table
     * entry in codeList and creates the claim handler, which is the only assignment of that final
     * field.
     */
    public CashChangerJCMiPro()
    {
        super(traceModule);
        logger.debug("running CashChangerJCMiPro");
        // Cashbox thresholds for this device override whatever the base constructor set; near-full
        // (450) is reached before full (495).
        conf_FullThreshold = 495;
        conf_NearFullThreshold = 450;
        // The service description joins version information of the hardware, base and iPro layers
        // so a single string identifies the whole stack.
        deviceServiceDescription = "Cash Changer JCM iPro Service Driver, V " + deviceServiceVersion + ", JCMHw("
                + Utils.getDateAndSVNRevision("$LastChangedDate:: 2013-10-14 10:36:33#$", "$Revision: 13087 $")
                + "), JCMBase("
                + Utils.getDateAndSVNRevision("$LastChangedDate:: 2013-11-19 16:26:43#$", "$Revision: 13610 $")
                + "), JCMiPro("
                + Utils.getDateAndSVNRevision(SVN_DATE, SVN_REVISION)
                + ") , (C) 2007-2013 Acme Devices, QRS";
        physicalDeviceDescription = "JCM iPro BillAcceptor, AD 2004-2013";
        physicalDeviceName = "JCM iPro BillAcceptor";

        // register all supported currency codes
        for (int i = 0; i < currencyCodesJCM.length; i++)
        {
            // codeList maps the numeric device code to its currency text, e.g. 224 to "EUR(euro)".
            // readConfiguration later looks up this text by code for each MoneyType. Codes not in
            // the table, such as 27, are never registered here.
            codeList.put(new Integer(currencyCodesJCM[i].code), currencyCodesJCM[i].iso4217CurrencyCode);
        }
        // Passing this registers the service as the claimable object; serviceClaimHandler()
        // returns this same handler.
        serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);
    }
    
    /**
     * Loads the stored counters into the moneyTypes array that readConfiguration just built. The
     * third argument of MoneyType.load tells it whether that array came from the device (true) or
     * from the file or defaults (false).
     */
    @Override
    protected void loadPersistentData() throws JposException
    {
    	String  Sret;
    	
    	// the flag tells if DCAL call was successful or the data was taken from persistent data
    	if(retrivedDeviceDataSuccessful )
    	{
  			// MoneyType.load returns null on success and an error text otherwise; the rest of the
  			// method branches on that.
  			Sret = MoneyType.load(memoryFileName,moneyTypes,true);
    	}
    	else
    	{
   			Sret = MoneyType.load(memoryFileName,moneyTypes,false);  
    	}
    	
		// Logs "OK" for a null result, otherwise the returned error text.
		logger.info("loadPersistentData for file \"%s\" returns %s", new Object[]{memoryFileName, (Sret == null) ? "OK" : Sret});
        // A failed load is reported to the common logger and, when available, to diagnostics
        // before recovery starts.
        if (Sret != null )
        {
            cc.logError(JPOS_E_FAILURE,0,"loadPersistentData for file '"+memoryFileName+"' returns " + Sret,"");
            if(withDiagnostics)
            {
                diagnostics.addEntry(JPOS_E_FAILURE, "JPOS_E_FAILURE", 0, "loadPersistentData for file\"" + memoryFileName + "\" returns " + Sret);

            }    
        }
        if (Sret == null ) 
        return;

        // On a failed load the service marks itself out of order and reports JPOS_S_ERROR. It then
        // overwrites the file with the current moneyTypes, which hold the freshly built zero
        // counters, so that a later open finds a file.
        outOfOrder = true;
        statusChange(JPOS_S_ERROR);
        Sret = MoneyType.save(memoryFileName,moneyTypes); 
        logger.debug("loadPersistentData: create new persistent \"%s\" returns %s", new Object[]{memoryFileName, (Sret == null) ? "OK" : Sret});
        // If even the replacement file cannot be written, open fails with JPOS_E_FAILURE.
        if (Sret != null) {
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Can not load memoryfile: " + memoryFileName + " cannot create dummy file:" + Sret));
		}
        // With openFailureOnDeviceDataMismatch set, open fails even though the file was recreated.
        // Otherwise the method returns normally and the service stays out of order.
        if (openFailureOnDeviceDataMismatch) {
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Can not load memoryfile:" + memoryFileName
					+ ". Mismatch between retrieved device data and data of the memory file or memory file is missing. "
					+ "File was now created with dummy values"));
        }
        return;
    }

    /**
     * Returns the array MoneyType.loadAndFill reads from memoryFileName, cast to MoneyType[]. Any
     * exception, including a failed cast, propagates into readConfiguration's file-recovery catch.
     */
    private MoneyType[] readCountersFile(MoneyType moneyTypeTemplate) throws JposException
    {
		MoneyType[] moneyTypeArrayToFill = new MoneyType[1];
		moneyTypeArrayToFill = (MoneyType[])MoneyType.loadAndFill(memoryFileName, false);

		return moneyTypeArrayToFill;                    
    }
    
    /**
     * Case-insensitive linear search on the full currency text, so "eur(euro)" matches and yields
     * 224, while "EUR" alone does not match "EUR(euro)". An unknown text throws JPOS_E_FAILURE,
     * which readConfiguration's file-recovery catch turns into the euro defaults.
     */
    private int getCurrencyCodeValue(String iso4217Code) throws JposException {
    	//retrieving the corresponding code to the configured currency code
    	for (int i = 0; i < currencyCodesJCM.length; i++) {
			if (currencyCodesJCM[i].iso4217CurrencyCode.equalsIgnoreCase(iso4217Code)) {
				return currencyCodesJCM[i].code;
			}
    	}
    	throw new JposException(JposConst.JPOS_E_FAILURE, "Given currencyCode '" + iso4217Code
				+ "' could not be found in the list of supported currencies!");
    }
    
    /**
     * Builds the note configuration in three tiers: device, then persistent file, then hard-coded
     * euro defaults. Every tier produces the same two strings: codeListStr with one numeric code
     * per note and acceptedNotesStr as value:index pairs. The rest of the method derives all
     * counters and masks from those two strings only, and it finishes by loading persisted
     * counters.
     */
    @Override
    protected void readConfiguration() throws JposException
    {
		logger.debug("Reading JCMiPro configuration");

		// Base settings are read before the device is queried, so everything below builds on them.
		super.readConfiguration();
        
        int i,j;
        Integer integer;
        String currencyAssignResult="";
        String acceptedNotesStr = "";
        String codeListStr = "";
		int serialNo = -1;
		// Reset on every call so that a success from an earlier open does not skip the file
		// fallback now.
		retrivedDeviceDataSuccessful=false;
        
		/*
		 * reads all currency information from the hw via the deviceAdaptationLayer call getCurrency
		 * String format is: currency1:denom1:hardwareIndex1,...,currencyN:denomN:hardwareIndexN 
		 */
		try {
			// Try to claim the device
			dcal.claim();
			// add eventlistener
			dcal.addEventListener(noteHWDevice);
			// enable event delivery
			dcal.enable();
			// read current configuration
			currencyAssignResult = noteHWDevice.getCurrency();
			// The raw getCurrency reply is logged to the logger, the common logger and diagnostics
			// before parsing, so a malformed reply can be seen after the fact.
			String infoMessage ="readConfiguration: retrieved device configuration for currency assign request ='"+ currencyAssignResult + "'";
			logger.info(infoMessage);
			
            cc.logHintCommon(infoMessage);
            if(withDiagnostics)
            {
                diagnostics.addEntry(0,"MESSAGE",0,infoMessage);
            }            

			// Example: "224:500:2,224:1000:3" yields codeListStr "224,224" and acceptedNotesStr
			// "500:2,1000:3". An entry without exactly three colon-separated fields throws a
			// JposException, which the catch below handles by switching to the file fallback. An
			// empty reply splits into one empty entry and also fails that check.
			String[] currencyAssignRequestArrayString=currencyAssignResult.split(",");
	        for (i = 0; i < currencyAssignRequestArrayString.length; i++)
	        {
	    		/*
	    		 * split this request into smaller entities via ':' as separator
	    		 * entity[0] contains currencycode
	    		 * entity[1] contains bill value
	    		 * entitiy[2] contains hardware index
	    		 */
	        	String currencyAssignRequestElement[] = currencyAssignRequestArrayString[i].split(":");
	    		//check if the substring was correct
	        	if (currencyAssignRequestElement.length!=3) {
		            throw new JposException(JposConst.JPOS_E_FAILURE, "Internal error: hardware command getCurrency() did not return a String in the correct format!"
		            		+ " Should be currency1:denom1:hardwareIndex1,currency2:denom2:hardwareIndex2...");
	        	}
	        	
	        	// put them in following format denom1:hwIdx1,...,denomN:hwIdxN
        		// e.g. 500:2,1000:3
        		
	        	//includes the currency code of the current note
	        	codeListStr+=currencyAssignRequestElement[0] + ",";
	        	
				// Each note is reduced to denomination:hardwareIndex, dropping the currency, which
				// is kept separately at the same position in codeListStr.
				acceptedNotesStr += currencyAssignRequestElement[1] + ":" + currencyAssignRequestElement[2] + ",";
	        }
	        
	        //delete last comma
	        codeListStr = codeListStr.substring(0, codeListStr.length() - 1);
	        // Both strings hold at least one entry at this point, because the format check rejects
	        // empty replies, so removing the trailing comma cannot fail.
	        acceptedNotesStr =	acceptedNotesStr.substring(0, acceptedNotesStr.length() - 1);
			
	        //retrieve the serial number from the hardware
			serialNo = noteHWDevice.getSerialNumber();
			
			// Set only after parsing and getSerialNumber both succeed; any JposException before
			// this leaves it false and selects the file path.
			retrivedDeviceDataSuccessful=true;
			
		} catch (JposException je) {
			// the data of the persistent memory file is used below
			String errorMessage = "Error while retrieving JCMiPro hardware configuration: JposException errorCode="
					+ je.getErrorCode() + ", " + "errorCodeExtended=" + je.getErrorCodeExtended() + ", " + "message="
					+ je.getMessage();
            // The exception is logged and swallowed so open continues from persisted data instead
            // of failing.
            logger.error(errorMessage);
            cc.logError(je.getErrorCode(),je.getErrorCodeExtended(),errorMessage,"");
        
            if(withDiagnostics)
            {
                diagnostics.addEntry(0,"MESSAGE",0,errorMessage);
            }            
            
		} finally {
			// Runs whether or not reading succeeded, so the device is disabled, unhooked and
			// released before the rest of open proceeds.
			dcal.disable();
			// Remove event listener
			dcal.removeEventListener(noteHWDevice);
			dcal.release();
		}
	        
		// A separate try covers only the file recovery and catches any Exception, so number-format
		// and index errors also lead to the defaults.
		try {
			//catches errors which can occur while retrieval from the persistency and are not dependent from DCAL

			// there was an error while retrieving the configuration
			// via the DCAL, recovering the configuration using the data saved
			// already in the persistency
			if (!retrivedDeviceDataSuccessful) {
				// Reading the number of Moneytypes from the memory file
				moneyTypes = new MoneyType[1];
				// The array from the file replaces moneyTypes, and its first entry supplies the
				// serial number. A non-numeric serial number throws NumberFormatException into the
				// catch.
				moneyTypes = readCountersFile(new MoneyType(0, 0, 0, true, 0));

				// The serial number is taken from the first stored counter, so a file whose array
				// is empty throws here and falls back to the defaults.
				serialNo = Integer.parseInt(moneyTypes[0].serialNumber);

				// reconstruction of the acceptedNotes and currencyCode
				// configuration from the saved data in the persistency
				for (i = 0; i < moneyTypes.length - 2; i++) {
					// set the hardware index of each bill from 2 on (start
					// counting there)
					moneyTypes[i].hardwareIndex = i + 2;
					// The last two entries are the deposit amount and count counters, so they are
					// skipped. Hardware indexes are renumbered from 2 regardless of what was
					// stored: stored notes 500, 1000 and 2000 become "500:2,1000:3,2000:4".
					acceptedNotesStr += (moneyTypes[i].value + ":" + moneyTypes[i].hardwareIndex + ",");
					// retrieve the corresponding code to the saved currency code
					codeListStr += (getCurrencyCodeValue(moneyTypes[i].currencyCode) + ",");
				}
				// delete the last ","
				acceptedNotesStr = acceptedNotesStr
						.substring(0, acceptedNotesStr.length() - 1);
				// If the file held only the two deposit counters, both strings are still empty,
				// substring(0, -1) throws, and the catch installs the defaults.
				codeListStr = codeListStr.substring(0, codeListStr.length() - 1);
			}
		} catch (Exception e) {
			// Reached when the file cannot be read or decoded; the failure is reported and
			// hard-coded euro settings replace whatever was partly built.
			String errorMessage = "Retrieving settings from the persistent memory file failed: "+e.getMessage();
			logger.error(errorMessage);
			cc.logError(JPOS_E_FAILURE,0,errorMessage,"");
		       
            if(withDiagnostics)
            {
                diagnostics.addEntry(JPOS_E_FAILURE,"JPOS_E_FAILURE",0,errorMessage);
            }            
			
			//setting default currency to EURO
			logger.warn("CurrencyCodes retrieved from the persistent memory file failed!"
			        +" Setting default currency to 224 which is EUR");
			// The default code list holds a single code, 224, so every note below uses the same
			// currency text.
			codeListStr=""+224;
			
			//setting default acceptedNotes configuration
			logger.warn("AcceptedNotes configuration retrieved from the persistent memory file failed!"
			        +" Setting default values: 500:2,  1000:3,  2000:4,  5000:5,  10000:6,  20000:7");
			// Six default notes with hardware indexes 2 to 7; the resulting acceptNotes value is
			// traced below.
			acceptedNotesStr="500:2,  1000:3,  2000:4,  5000:5,  10000:6,  20000:7";
			
		}

		// On the device path there is one code per note, and on the other paths the codes come
		// from the file or the default 224. The first code becomes defaultCurrency.
		String currencyResult[] = codeListStr.split(",");
		defaultCurrency = Integer.parseInt(currencyResult[0]);

		//Automatically add all incoming currency code into codeList, used for Java Vending Money Types
		//retrieved data was from persistent storage
		if (!retrivedDeviceDataSuccessful)
		{
			// Only codes from the file or the defaults are registered through addCurrencyCode
			// here; device-supplied codes skip this step.
			for (j = 0; j < currencyResult.length; j++)
				addCurrencyCode(Integer.parseInt(currencyResult[j]));
		}
	
		//acceptedNotesStr has the format value:index,value:index,...
		Hashtable rememberValues = new Hashtable();
		int xmlValues[][];
		// Each row is read as [denomination, hardware index] in acceptedNotesStr order, and all
		// later per-note arrays share this row order.
		xmlValues = Utils.splitString(acceptedNotesStr);

		//store the current code into a temporary -> needed for Java vending
		String currencyCode=(String)codeList.get( new Integer (Integer.parseInt(currencyResult[0])) );
		
		// Rebuilt from scratch on every call so repeated opens do not append to old lists.
		currencyCashList         = "";// fills currency assign
		depositCashList          = ""; // fills all currency but mapped
		exitCashList             = "";
		depositCounts            = ""; // fills all currency but mapped     
		int numberValues=0;
		// Marks which rows get their own MoneyType counter, which fixes the counter array size.
		boolean counted[] = new boolean[xmlValues.length];

		for(i = 0; i<xmlValues.length;i++)
		{
			int value = xmlValues[i][0];
			int index = xmlValues[i][1];

			// With automatic mapping, a denomination seen again at another index is mapped to the
			// first one. For rows 500:2 then 500:5, mappingList gets 5 mapped to 2.
			if (automaticMapping)
			{
				//automatic set the mapping for a specified value           
				integer =  (Integer) rememberValues.get (new Integer( value ) );
				if (integer != null)
				{
					logger.debug("Automatic mapping. Adding: %d:%d", new Object[]{Integer.valueOf(index), integer});
					mappingList.put(new Integer(index), integer);
				}
			}		

			//if currency index with denomination pair is neither already exists nor mapped 
			//this denomElement will be added in java vending counter
			if (!(isMapped(index)) || !rememberValues.containsValue(mappingList.get(new Integer(index)))) 
			{
				// A row is counted unless isMapped reports its index as mapped and its mapping
				// target is already a remembered index. In the 500:2, 500:5 example the second row
				// maps to 2, which is remembered, so only one counter exists for 500.
				numberValues++;
				counted[i] = true;
				rememberValues.put (new Integer( value ), new Integer( index ) );
			}
		}

		// The array holds numberValues usual counters followed by two cashbox counters. With six
		// counted notes the length is 8, the deposit amount sits at 6 and the deposit count at 7.
		moneyTypes = new MoneyType[numberValues+2];
		moneyTypesUsualCountersLength     = numberValues;
		moneyTypesDepositAmountPos        = numberValues;
		moneyTypesDepositNumCoinPos       = moneyTypesDepositAmountPos+1;
		// Starts with all bits set, meaning every note is disabled. Each first-seen index k from 1
		// to 8 subtracts 2^(k-1) to clear its bit. For indexes 2 to 7 the result is
		// -1-2-4-8-16-32-64 = -127, logged as 0xffffff81, so only indexes 1 and 8 stay disabled.
		acceptNotes=-1;
		int nr=0;
		// These hold every row, mapped ones included, in acceptedNotes order;
		// populateHWDepositItem reads JCM_denom by row number.
		JCM_denom = new int[xmlValues.length];
		JCM_idx   = new int[xmlValues.length];

		for(i = 0; i < xmlValues.length; i++)
		{
			int value = xmlValues[i][0];//denomination
			int index = xmlValues[i][1];//hardware index

			JCM_denom[ i ] = value;
			JCM_idx  [ i ] = index;

			//returns true if current index is not in mappingList
			if (!(isMapped(index)))
			{
				// Only unmapped indexes are listed. The first entry starts the string with ";" and
				// later ones are added only when isIndexFound does not report the index, e.g.
				// ";500,1000" and ";500:0,1000:0".
				if(currencyCashList.equals(""))
					currencyCashList =";"+value;
				else//only added if index not found
				if (!(isIndexFound(index, nr)))
					currencyCashList += ","+value;

				if(depositCounts.equals(""))
					depositCounts =";"+value+":0";
				else 
				//only added if index not found, fills all currency but mapped
				if (!(isIndexFound(index, nr)))
					depositCounts += ","+value+":0";
			}

			// isIndexFound keeps a repeated index from subtracting its bit twice, which would
			// corrupt the mask. Indexes outside 1 to 8 leave the mask unchanged.
			if (!(isIndexFound(index, nr)))
			{
				//enable the bill type of hardware index k=(1-8) by clearing bit k-1 (1 = disabled, 0 = enabled)
				if (index == 1)acceptNotes --;
				else if(index == 2)acceptNotes -= 2;
				else if(index == 3)acceptNotes -= 4;
				else if(index == 4)acceptNotes -= 8;
				else if(index == 5)acceptNotes -= 16;
				else if(index == 6)acceptNotes -= 32;
				else if(index == 7)acceptNotes -= 64;
				else if(index == 8)acceptNotes -= 128;
			}

			// With several codes, row i takes the currency text of code i, which relies on
			// codeListStr having one code per row as both the device and file paths produce.
			if(currencyResult.length> 1) //if more than one currency was set
				currencyCode=(String)codeList.get( new Integer (Integer.parseInt(currencyResult[i])) );
			// nr advances only for counted rows, so counters stay contiguous; nr is also the bound
			// passed to isIndexFound above.
			if (counted[i])
				moneyTypes[nr++] = new MoneyType(value, 0, 0, true, index, currencyCode, ""+ serialNo);
		} 
		// The two trailing counters are built with false where note counters use true, and both
		// are marked as cashbox counters.
		moneyTypes[moneyTypesDepositAmountPos]     = new MoneyType(1, 0, 0, false, 0);
		moneyTypes[moneyTypesDepositNumCoinPos]    = new MoneyType(0, 0, 0, false, 0);

		//make counter for CashBox section
		moneyTypes[moneyTypesDepositAmountPos] .setCashBox();      
		moneyTypes[moneyTypesDepositNumCoinPos].setCashBox();  

		// The hex shows the two's complement int, so only the lowest byte carries the note enable
		// bits.
		logger.debug("Configuration acceptedNotes:  C0 command ;  Byte is 0x"+Integer.toHexString(acceptNotes)+" ( 1= disabled, 0=enabled, b0=lowest denom)");
		// Deposits use the same list as the currency list.
		depositCashList = currencyCashList;

		// Read here so openInternal sees the configured MBean switch; it defaults to true when the
		// option is absent.
		mBeanEnabledByConfiguration = serviceConfiguration.getOptionalValue("MBeanEnabled", true);
		logger.debug("config parameter 'MBeanEnabled' configured to : %b", Boolean.valueOf(mBeanEnabledByConfiguration));

        // Loaded last, because it needs the rebuilt moneyTypes and the final value of
        // retrivedDeviceDataSuccessful.
        loadPersistentData();		 
    }

    /**
     * Captures state and power state before the base call so that only values that actually
     * changed are published to the MBean.
     */
    @Override
    protected void setDeviceEnabledInternal(boolean deviceEnabled) throws JposException
    {
        final int oldState = state;
        final int oldPowerState = powerState;
        
        super.setDeviceEnabledInternal(deviceEnabled);
        
        // populate event data to MBean 
        if(mBeanEnabled()) {
			if (oldPowerState != powerState) {
				serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
				logger.debug("powerState populated:%d", Integer.valueOf(powerState));
			}
			
			if (oldState != state) {
				serviceAttributeValuePopulator.populateJavaPosState(state);
				logger.debug("javaPosState populated:%d", Integer.valueOf(state));
			}
        }
        
    }
    
    /**
     * Order matters: the common logger and diagnostics come first, then dcal, which
     * readConfiguration needs to query the hardware; CIM statistics follow once the counters
     * exist, and the MBean comes last.
     */
    @Override
    protected void openInternal() throws JposException
    {
    	cc.open("JavaPOS_CashChanger",this.logicalname,conf_getDMIInfo);

		try 
		{
            // A missing Diagnostic class raises NoClassDefFoundError; it is caught so open
            // continues with withDiagnostics left false and all diagnostics calls skipped.
            if(diagnostics == null)
            {
                diagnostics = new Diagnostic("jpos",traceModule);
            }
            withDiagnostics = true;
		}
        catch( NoClassDefFoundError  cnfe)
        {
            logger.error("No Diagnostic class was found. Logging into with the Diagnostic is disabled.");
        }
        
        // If DCAL cannot be created, open fails.
        if (dcal == null) {
			try {
				dcal = TraceRetailDevice.instanciateRetailDevice("CashChanger." + logicalname, traceModule);
			} catch (Exception e) {
				System.out.println("Debug: Warning ! Dcal could not be started or wasn't configured !");
				logger.warn("Warning ! Dcal could not be started or wasn't configured !");
				e.printStackTrace();
				traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "cannot create JCM iPro device instance"));
			} 
		}

        // Fixed polling speed for this device, set before configuration is read.
        conf_PollingSpeed = 190;
        
		// Any JposException from configuration or persistent data propagates and fails open.
		readConfiguration();

	cc.logHint(0,1,"JCMiPro Note Acceptor " +logicalname+" is opened ","");
        // Runs after readConfiguration so the CIM data reflects the counters just built.
        CIMCollectConfigParameters();
        CIMUpdateCounterStatistics();

        // Creates the MBean populator only when both the control switch and the MBeanEnabled
        // option are on.
        if (mBeanEnabled()) {
        	String mBeanClassName = serviceConfiguration.getValue("DeviceMBean");
        	if(mBeanClassName == null) {
        		traceOut("open: MBean class not configured");
        	} else {
        		traceOut("open: configured MBean class: " + mBeanClassName);
        	}
        	// A missing or empty DeviceMBean option falls back to the default CashChangerJCM MBean
        	// class.
        	if (mBeanClassName == null || mBeanClassName.length() == 0) {
        		mBeanClassName = "com.wn.retail.jpos113.service.jmx.mbean.CashChangerJCMMBean";
        	}
        	traceOut("open: used MBean class: " + mBeanClassName);
        	IServiceAttributeValuePopulator populator = ServiceAttributeValuePopulatorFactory.getFactory().createServiceAttributeValuePopulator(
	                mBeanClassName, 
	                serviceClaimAndOperationHandler, 
		            JMXInstanceDeviceIDName, 
		            logicalname); 
        	if(populator == null) {
        		traceOut("open: populator class not instantiated.");
        	} else {
        		traceOut("open: populator class instantiated.");
        	}
        	// A null or wrongly typed populator is replaced by the no-op one, so later populate
        	// calls on this field need no null or type checks.
        	if(populator == null || !(populator instanceof IServiceAttributeValuePopulatorCashChangerJCM)) 
        	{
        		traceOut("open: going to create default NON FUNCTIONAL populator class...");
        		populator = createNonFunctionalAttributevaluePopulator();
        		traceOut("open: default NON FUNCTIONAL populator class taken.");
        	}
			serviceAttributeValuePopulator = (IServiceAttributeValuePopulatorCashChangerJCM) populator;
        
            serviceAttributeValuePopulator.populateJavaPosDeviceServiceVersion(this.deviceServiceVersion);
            logger.debug("Device Service Version populated:%d", Integer.valueOf(this.deviceServiceVersion));
        
            // The state is set to idle and published in one step, so the MBean starts from
            // JPOS_S_IDLE.
            serviceAttributeValuePopulator.populateJavaPosState((this.state = JposConst.JPOS_S_IDLE));
            logger.debug("JavaPOS State populated:%d", Integer.valueOf(this.state));
		
            serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
            logger.debug("Power State populated:%d", Integer.valueOf(powerState));

            // Publishes an initial deposit item with denomination 0 in the default currency.
            int denomination = 0;
            serviceAttributeValuePopulator.populateDepositItem(denomination, this.defaultCurrency);
        
            serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
            logger.debug("Power State populated:%d", Integer.valueOf(powerState));
        
			logger.debug("MBean successfully initialized.");
        } 
        else {
			// With MBeans disabled the field still gets the no-op populator, so it is non-null
			// after every successful open.
			serviceAttributeValuePopulator = createNonFunctionalAttributevaluePopulator();
			traceOut("open: MBeans NOT enabled; enabledByControls : " + mBeanEnabledByControls + ", enabledByConfiguration: " + mBeanEnabledByConfiguration);
        }
    }

    /**
     * Closes and drops dcal, publishes the closed state, disposes the populator when MBeans are
     * enabled, then closes the common logger and diagnostics.
     */
    @Override
    protected final void closeInternal() throws JposException
    {
        if (dcal != null) 
		{
            dcal.close();
			// Nulled so the next openInternal creates a fresh device instance.
			dcal = null;
        }
        // State and power state are set even when MBeans are disabled, so the service reports
        // closed either way.
        this.state = JposConst.JPOS_S_CLOSED;
        this.powerState = JposConst.JPOS_PS_UNKNOWN;
        
        if(mBeanEnabled()) { 
			serviceAttributeValuePopulator.populateJavaPosState(state);
			logger.debug("JavaPOS State populated:%d", Integer.valueOf(state));
			serviceAttributeValuePopulator.populateJavaPosPowerState(JposConst.JPOS_PS_UNKNOWN);
			logger.debug("JavaPOS PowerState populated:%d", Integer.valueOf(JposConst.JPOS_PS_UNKNOWN));
        
			// dispose this instance of the populator 
			ServiceAttributeValuePopulatorFactory.getFactory().disposeServiceAttributeValuePopulator(
		                serviceAttributeValuePopulator);
        }
        
		cc.logHint(0,2,"JCM Note Acceptor " +logicalname+" is closed ","");
		cc.close();
        
        // Diagnostics are closed and the flag cleared, so a reopen creates a new Diagnostic
        // instance.
        if(withDiagnostics)
        {
            diagnostics.close();
	    diagnostics = null;
            withDiagnostics = false;
        }
    }
	
	/**
	 * indicates if MBean functionality of this service was enabled somehow.
	 * Enabling by claiming via control property and enabling by configuration is needed 
	 * to enable MBean functionality.
	 * 
	 */
	private boolean mBeanEnabledByControls = false;
	
	/*
	 * indicates if MBean functionality of this service is enabled by configuration
	 */
	private boolean mBeanEnabledByConfiguration = true;
	
    /**
     * Both switches must be on. The control switch starts false, so nothing is published until
     * enableServiceClaimingFunctionality is called, and no code here ever turns it off.
     */
    private final boolean mBeanEnabled() {
    	return mBeanEnabledByControls && mBeanEnabledByConfiguration;
    }
    
    /**
     * Assigned once in the constructor; returned by serviceClaimHandler and passed to the
     * populator factory.
     */
    private
    final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler;

    /**
     * Turns on the control half of mBeanEnabled(); it takes effect for populate calls made after
     * this point.
     */
    public void enableServiceClaimingFunctionality() {
    	mBeanEnabledByControls = true;
    }

    /**
     * Returns the same handler the constructor created and the populator factory received.
     */
    public IServiceClaimHandler serviceClaimHandler() {
        return serviceClaimAndOperationHandler;
    }
    
    /**
     * The empty array leaves no method exempt from claiming.
     */
    public String[] methodListNotNeedingClaim() {
        return new String[0];
    }
    
    /**
     * Every method of this populator ignores its arguments, so publishing through it has no
     * effect.
     */
    private static IServiceAttributeValuePopulatorCashChangerJCM createNonFunctionalAttributevaluePopulator()
    {
    	return new IServiceAttributeValuePopulatorCashChangerJCM() {

    		public void populateJavaPosState(int newValue) {
    			// do nothing... this is a NON FUNCTIONAL implementation
    		}
    		
    		public void populateJavaPosPowerState(int newValue) {
    			// do nothing... this is a NON FUNCTIONAL implementation
    		}

			public void populateJavaPosDeviceServiceVersion(int newValue) {
                // do nothing... this is a NON FUNCTIONAL implementation
			}

            public void populateDeviceState(int status, int specification) {
                // do nothing... this is a NON FUNCTIONAL implementation                
            }

            public void populateCashboxNearFull(boolean newValue) {
                // do nothing... this is a NON FUNCTIONAL implementation                
            }

            public void populateCashboxFull(boolean newValue) {
                // do nothing... this is a NON FUNCTIONAL implementation                
            }
            
            public void populateDepositItem(int denomination, int currency) {
                // do nothing... this is a NON FUNCTIONAL implementation                
            }
    	};            
    }

    /**
     * Routes open-time MBean tracing to the debug logger.
     */
    protected void traceOut(final String text) {
    	logger.debug(text);
    }
    
    /**
     * Publishes hardware status changes only while MBeans are enabled.
     */
    @Override
    protected void populateHWStatusChanged(final int status, final int specification) {
        if (mBeanEnabled()) {
            serviceAttributeValuePopulator.populateDeviceState(status, specification);
            logger.debug("deviceStatus populated:%d%d", new Object[]{Integer.valueOf(status), Integer.valueOf(specification)});
        }
    }
    
    /**
     * item is a row number into JCM_denom, ranging from 0 to the number of acceptedNotes rows
     * minus one; it is converted to its denomination before publishing.
     */
    @Override
    protected void populateHWDepositItem(final int item, final int currency) {
        if (mBeanEnabled()) {
            logger.debug("Deposit item populated:%d", Integer.valueOf(item));
            logger.debug("Deposit currency populated:%d", Integer.valueOf(currency));
        
            serviceAttributeValuePopulator.populateDepositItem(this.JCM_denom[item], currency);
        }        
    }

}
