package com.wn.retail.jpos113.cashchanger.pvlitl;

public
interface IWNPVLConst {

  /**
   * Upper bound in bytes for a single receive, which is 64 KiB.
   */
  int RECV_BYTES_MAX = 65536;
 
  String CURRENCY = "EUR";
 
  // Name for the cashboxes 
  String coinCashName = "CoinCashBox";
  String noteCashName = "NoteCashBox";
  String coinPayoutName = "CoinPayoutBox";
  String notePayoutName = "NotePayoutBox";
  // timeouts in milliseconds
  long EMPTYING_TIMEOUT = 900000;	// --> 15 MINUTES 
  long PAYOUT_TIMEOUT = 900000;	// --> 15 MINUTES		
  /**
   * 25000 ms is 25 seconds.
   */
  long WAIT_DEVICE_INITIALIZING = 25000; // --> 25 SECONDS

  /**
   * Coin cash box fill levels as a piece count and as an amount. The critical values (1200,
   * 100000) sit above the warning values (1100, 90000), so a warning always comes before critical.
   */
  int COIN_CASH_WARNING_COUNT = 1100;
  int COIN_CASH_WARNING_AMOUNT = 90000;
  
  int COIN_CASH_CRITICAL_COUNT = 1200;		
  int COIN_CASH_CRITICAL_AMOUNT = 100000;			

  /**
   * Note cash box fill levels with the same warning-before-critical order: 600 then 650 pieces,
   * and 600000 then 650000 as amounts.
   */
  int NOTE_CASH_WARNING_COUNT = 600;		
  int NOTE_CASH_WARNING_AMOUNT = 600000;

  int NOTE_CASH_CRITICAL_COUNT = 650;		
  int NOTE_CASH_CRITICAL_AMOUNT = 650000;

  /**
   * Payout-box fill limits per coin denomination: warning is raised below 30 or above 110,
   * critical below 20 or above 120, so each critical band lies outside its warning band.
   */
  int COIN_PAY_MIN_WARNING = 30;
  int COIN_PAY_MAX_WARNING = 110;		
  int COIN_PAY_MIN_CRITICAL = 20;		
  int COIN_PAY_MAX_CRITICAL = 120;		

  /**
   * Note payout limits follow the same pattern as the coin ones, with warning at 3 and 18 and
   * critical at 1 and 20.
   */
  int NOTE_PAY_MIN_WARNING = 3;		
  int NOTE_PAY_MAX_WARNING = 18;		
  int NOTE_PAY_MIN_CRITICAL = 1;
  int NOTE_PAY_MAX_CRITICAL = 20;		

  // device type identifiers
  int COIN_DEVICE_ID = 0x210;
  int NOTE_DEVICE_ID = 0x200;

  int NOTE_MAX_NUMBER = 70;
  
  // PVL Device error Codes

  // general error id's 
  int PVL_EVENT_UNKNOWN_ERROR = 100;		// incorrect/invalid packet structure received
  int PVL_EVENT_UNKNOWN_COMMAND = 101;		// incorrect/invalid command type
  int PVL_EVENT_COMMAND_UNSUPPORTED = 102;	// command/data not supported in this device
  int PVL_EVENT_PARAMETER_MISSING = 103;	// no parameters specified in command
  int PVL_EVENT_PARAMATER_INVALID = 104;	// one or parameters are invalid or out of range
  int PVL_EVENT_COMMAND_NOT_PROCESSED = 105;	// Command has not been executed due to some parameter of device status
  int PVL_EVENT_AUTHENTICATION_NEEDED = 106;	// Command requested requires operator authentication
  int PVL_EVENT_CHECKSUM_ERROR = 107;		// A wrong checksum has been received
  int PVL_EVENT_DEVICE_ERROR = 108;		// An internal failure in the device has occurred
  int PVL_EVENT_PAYOUT_IMPOSSIBLE = 112;	// the target cassette is not available in hopper board, only for PAYOUT devices.
  int PVL_EVENT_TIMEOUT = 116;
  int PVL_EVENT_NOT_CONNECTED = 132;
  int PVL_EVENT_CONTROLLER_NOT_READY = 133;
  int PVL_EVENT_CONTROLLER_RESPONSE = 134;
  int PVL_EVENT_CONTROLLER_TIMEOUT = 147;
  // device event id's 
  int PVL_EVENT_DEVICE_ERROR_EVENT = 180; 	// general service event (check event detail)

  int PVL_EVENT_COIN_FRAUD_ATTEMPT = 198;	// coin detected fraud attempt
  int PVL_EVENT_COIN_NOT_FRAUD = 199;		// coin detected not fraud attempt by software
  
  int PVL_EVENT_NOTE_FRAUD_ATTEMPT = 200;	// note detected fraud attempt
  int PVL_EVENT_NOTE_NOT_FRAUD = 201;		// note detected not fraud attempt by software

  int PVL_EVENT_COIN_NO_CASHBOX = 203;		// coin detected no cashbox or no Payout mechanism
  int PVL_EVENT_COIN_CASHBOX_OK = 204;		// coin detected cashbox installed
  int PVL_EVENT_NOTE_NO_CASHBOX = 205;		// note detected no cashbox or no Payout mechanism
  int PVL_EVENT_NOTE_CASHBOX_OK = 206;		// note detected cashbox installed

  int PVL_EVENT_CONTAINERID = 207; 
  int PVL_EVENT_CONTAINERID_NOTCHANGED = 208;
  int PVL_EVENT_CONTAINERID_NOSAFEBAG = 209;

  int PVL_EVENT_FIRMWARE_ERROR = 210;
  int PVL_EVENT_ALREADY_PAYINPAYOUT = 211;
  int PVL_EVENT_PAYINPAYOUT_INACTIVE = 212;
  int PVL_EVENT_PAYOUTPAUSE_PAUSED = 213;
  int PVL_EVENT_PAYOUTPAUSE_CONTINUES = 214;

  int PVL_EVENT_COIN_CASHBOX_FULL = 217;	// coin container count raised above SEM_COINCONTAINERNOTEFULL
  int PVL_EVENT_NOTE_CASHBOX_FULL = 218;	// stacker counter raised above SEM_NoteStackerFull! 

  int PVL_EVENT_COIN_PAYOUTROUTING = 219;	// coin payout operation is finished and device send coins to cashbox.
  int PVL_EVENT_NOTE_PAYOUTROUTING = 220;	// note payout operation finished and all the remaining notes are rejected to stacker

  int PVL_EVENT_COIN_DOOR_OPEN = 221;
  int PVL_EVENT_COIN_DOOR_CLOSE = 222;

  int PVL_EVENT_NOTE_DOOR_OPEN = 223;
  int PVL_EVENT_NOTE_DOOR_CLOSE = 224;

  int PVL_EVENT_COIN_PAYOUT_BLOCKED = 225;
  int PVL_EVENT_COIN_PAYOUT_OK = 226;

  int PVL_EVENT_NOTE_PAYOUT_BLOCKED = 227;
  int PVL_EVENT_NOTE_PAYOUT_OK = 228;


  int PVL_EVENT_COIN_REJECT = 229; // coin detected reject coin event 
  int PVL_EVENT_NOTE_REJECT = 230; // note detected reject note event 

  int PVL_EVENT_NOTE_DENOM_FULL = 231;		// stacker counter raised above a specific denom!   

  // direct io commands

  int PVL_DIRECTIO_DEVICETYPE = 500;
  int PVL_DIRECTIO_UNLOCK = 501;
  int PVL_DIRECTIO_LOCK = 502;
  int PVL_DIRECTIO_SHOWSERVICE = 503;
  int PVL_DIRECTIO_SHOWSTATUS = 504;
  int PVL_DIRECTIO_SHOWPAYIN = 505;
  int PVL_DIRECTIO_CONTAINERID = 506;
  int PVL_DIRECTIO_DEVICEID = 507;
  int PVL_DIRECTIO_REFILLMODE = 508;
  int PVL_DIRECTIO_DISPENSEAUTO = 509;
  int PVL_DIRECTIO_PAUSEPAYINPAYOUT = 510;
  int PVL_DIRECTIO_RESTARTPAYINPAYOUT = 511;

  // fault Codes string
  String Code1 = "LENGTH FAIL";
  String Code2 = "AVERAGE FAIL";
  String Code3 = "COASTLINE FAIL";
  String Code4 = "GRAPH FAIL";
  String Code5 = "BURIED FAIL";
  String Code6 = "CHANNEL INHIBIT";
  String Code7 = "SECOND NOTE DETECTED";
  String Code8 = "REJECT BY HOST";
  String Code9 = "CROSS CHANNEL DETECTED";
  String Code10 = "REAR SENSOR ERROR";
  String Code11 = "NOTE TOO LONG";
  String Code12 = "DISABLED BY HOST";
  String Code13 = "SLOW MECH";
  String Code14 = "STRIM ATTEMPT";
  String Code15 = "FRAUD CHANNEL";
  String Code16 = "NO NOTES DETECTED";
  String Code17 = "PEAK DETECT FAIL";
  String Code18 = "TWISTED NOTE REJECT";
  String Code19 = "ESCROW TIME-OUT";
  String Code20 = "BAR CODE SCAN FAIL";
  String Code21 = "NO CAM ACTIVATE";
  String Code22 = "SLOT FAIL 1";
  String Code23 = "SLOT FAIL 2";
  String Code24 = "LENS OVERSAMPLE";
  String Code25 = "WIDTH DETECTION FAIL";
  String Code26 = "SHORT NOTE DETECT";
  String Code27 = "PAYOUT NOTE";
  String Code28 = "DOUBLE NOTE DETECTED";

}
