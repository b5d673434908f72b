package com.wn.retail.jpos113.javavend;

import com.wn.rdbd.dmi.JavaCIMAdapter;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

/**
* This class implements a connector to a companion CIM device
*/   
public class CIMConnector implements JposConst, CashChangerConst {
	
	//SVN management properties
	public static final String SVN_REVISION 	= "$Revision: 638 $";
	public static final String SVN_DATE 		= "$LastChangedDate:: 2009-02-27 13:48:56#$";
	
	/**
	 * While ca is null the connector is inactive, and every logging, update and commit call
	 * returns at once without effect.
	 */
	protected JavaCIMAdapter ca = null;
    /**
     * Set by update and cleared by commit, so close writes staged inventory entries only when some
     * are still pending.
     */
    protected boolean autoCommit = false;
    /**
     * Start time in whole seconds, taken when the object is created. Commit stores the difference
     * as uptime: created at 1000 and committed at 4600 gives "3600".
     */
    protected long poweron = System.currentTimeMillis()/1000;
    
  /**
   * a special trace output routine
   * @param s the string to be traced
   */
   private void traceOut(String s){
          System.out.println(this.getClass().getName()+": "+s);
   }
   
  /**
   * open the connector
   * @param groupName the name of a adjustment group that is to be used
   * @param instanceName the name of a initialization instance that is to be used
   * @exception jpos.JposException
   */
   public void open(String groupName, String instanceName) throws JposException {
		open(groupName, instanceName, true);
	}
	
   
   /**
   * overload of open: try to get cim connector
   * @param groupName the name of a adjustment group that is to be used
   * @param instanceName the name of a initialization instance that is to be used
   * @param conf_getDMIInfo whether the CIM connection is to be used at all
   */
    public void open(String groupName, String instanceName, boolean conf_getDMIInfo) throws JposException {
        // With conf_getDMIInfo false, ca stays null and the connector stays inactive; no exception
        // is thrown.
        if (!conf_getDMIInfo) return;
        try {
       		ca = new JavaCIMAdapter(groupName,instanceName);
			try{
		   		// A globally disabled adapter is disposed and dropped, so the connector behaves as
		   		// if no CIM were present.
		   		if (!ca.getEnabled()) {
			   		ca.dispose(); ca=null;
			   		traceOut("NOTE: open(grp='"+groupName+"',inst='"+instanceName+"'): CIM disabled since globaly disabled");
		   		} 
		   	} catch(NoSuchMethodError e2){
		       		// An adapter class without getEnabled() is treated as disabled rather than
		       		// making open fail.
		       		ca.dispose(); ca=null;
			   		traceOut("NOTE: open(grp='"+groupName+"',inst='"+instanceName+"'): CIM disabled " +
			   		":cannot call getEnabled() (NoSuchMethodError):"+e2.getMessage());
		   	}
		} catch(NoClassDefFoundError e1){
	    	// If the adapter class cannot be loaded, open continues without CIM and writes no
	    	// trace output.
	    	ca=null;
		}
        // Only an adapter that passed the checks above is validated; a missing inventory data
        // scheme makes open fail with JPOS_E_FAILURE.
        if ((ca != null) && (ca.getInventoryDataScheme()==null)) {
            throw new JposException(JPOS_E_FAILURE, "CIMInventory: CIM Adapter not properly configured or unsupported group " +
                        groupName);
        }
    }

    /**
     * Only stages the entry; it is written on the next commit or on close.
     */
    public void update(String ident, String value) {
    	if (ca== null) return;
        ca.setInventoryEntry(ident, value);
        autoCommit=true;
    }

    public void commit() {
    	if (ca == null) return;
    	// Truncated to seconds like poweron, so the uptime has one-second resolution.
    	long now = System.currentTimeMillis()/1000;
    	// store uptime in seconds to inventory
    	update("STAT_T_POWER_ON_TIME",Long.toString(now-poweron));
        // Runs after the uptime entry is staged so that entry goes out with the others.
        ca.updateInventoryEntries();
        autoCommit = false;
    }
    
    public void commit(String ident, String value) {
    	update(ident, value);
    	commit();
    	
    }

    /**
     * Pending entries are committed before the adapter is disposed; afterwards every call is a
     * no-op until open succeeds again.
     */
    public void close() {
    	if (ca == null) return;
        if (autoCommit) commit();
        ca.dispose();
        ca = null;
    }
    
    // log a hint event for uncritical alarms   
    public void logHint(int ec, int ecext, String et, String etext) {
    	if (ca== null) return;
		// Severity levels used by the log methods: 1 hint, 2 notice, 3 warning, 4 error, 5 fatal
		// error.
		ca.addMonitoringEntry (1, ec, ecext, et, etext);
    }

    // log a hint event for common hints
    public void logHintCommon(String msg) {
    	if (ca== null) return;
		ca.addMonitoringEntry (1, 0, 0, msg,"");
    }

    
    // log a notice event, e.g. for non-error hints
    public void logNotice(int ec, int ecext, String et, String etext) {
    	if (ca == null) return;
    	ca.addMonitoringEntry (2, ec, ecext, et, etext);
    }
    
    // log a warning event
    public void logWarning(int ec, int ecext, String et, String etext) {
    	if (ca == null) return;
    	ca.addMonitoringEntry (3, ec, ecext, et, etext);
    }
    
    
    /**
     * Logs with severity 4.
     */
    public void logError(int ec, int ecext, String et, String etext) {
    	if (ca == null) return;
    	ca.addMonitoringEntry (4, ec, ecext, et, etext);
    }

    // log a fatal error
    public void logFatalError(int ec, int ecext, String et, String etext) {
    	if (ca == null) return;
    	ca.addMonitoringEntry (5, ec, ecext, et, etext);
    }
    
    // log an entry with the given severity
    public void logInternal(int severity, int ec, int ecext, String et, String etext) {
    	if (ca == null) return;
    	// The severity is passed through unchecked, so callers must keep to the levels used above.
    	ca.addMonitoringEntry(severity, ec, ecext, et, etext);
    }

    public String getJPOSErrorText (int ec) {
    	String et = "unknown JPOS error";
    	// Only the standard JPOS codes are named; any other code, including vendor codes, yields
    	// "unknown JPOS error".
    	switch (ec)
    	{
    		case JPOS_SUCCESS: et = "JPOS_SUCCESS";break;
    		case JPOS_E_BUSY: et = "JPOS_E_BUSY";break;
    		case JPOS_E_CLAIMED: et = "JPOS_E_CLAIMED";break;
    		case JPOS_E_CLOSED: et = "JPOS_E_CLOSED";break;
    		case JPOS_E_DISABLED: et = "JPOS_E_DISABLED";break;
    		case JPOS_E_EXISTS: et = "JPOS_E_EXISTS";break;
    		case JPOS_E_EXTENDED: et = "JPOS_E_EXTENDED";break;
    		case JPOS_E_FAILURE: et = "JPOS_E_FAILURE";break;
    		case JPOS_E_ILLEGAL: et = "JPOS_E_ILLEGAL";break;
    		case JPOS_E_NOEXIST: et = "JPOS_E_NOEXIST";break;
    		case JPOS_E_NOHARDWARE: et = "JPOS_E_NOHARDWARE";break;
    		case JPOS_E_NOSERVICE: et = "JPOS_E_NOSERVICE";break;
    		case JPOS_E_NOTCLAIMED: et = "JPOS_E_NOTCLAIMED";break;
    		case JPOS_E_OFFLINE: et = "JPOS_E_OFFLINE";break;
    		case JPOS_E_TIMEOUT: et = "JPOS_E_TIMEOUT";break;
    	}
    	return et;
    }
    

    /**
     * Log JposException, except those with the vendor error code 12345
     * (those must be logged from outside, since we don't know the severity
     * level)
     */
    public void logJposException (JposException je)
    {
    	// Other codes are logged with severity 4, the code name as text and the exception message
    	// as detail.
    	if (ca == null) return;
    	int ec=je.getErrorCode();
    	if (ec!=12345)
    		logError(ec,je.getErrorCodeExtended(),getJPOSErrorText(ec),je.getMessage());
    	// else: log message from outside!
    }

    /**
     * Log JposException, except those with the vendor error code 12345
     * (those must be logged from outside, since we don't know the severity
     * level) and adds the text text also to the entry
     */
    public void logJposException (JposException je, String et)
    {
    	if (ca == null) return;
    	int ec=je.getErrorCode();
    	// The extra text is appended to the exception message after a comma.
    	if (ec!=12345)
   			logError(ec,je.getErrorCodeExtended(),getJPOSErrorText(ec),je.getMessage()+","+et);
    	// else: log message from outside!
    }
    

	/**
	 * log a status event sent to the event handler / queue
	 * @param e status event to log
	 * @param addData additional string for details, this is stored in the text description field of the log
	 */
	public void logJposStatusUpdateEvent(StatusUpdateEvent e, Object addData){
		if (ca == null) return;
		int state = e.getStatus();
		String t = "";
		// A null addData becomes an empty detail text.
		if (addData!=null) t = addData.toString();
		// Empty, full and jam states log as errors, near-empty and near-full states as warnings,
		// and recovery and generic states as notices. JPOS_S_ERROR and any unlisted value log as
		// fatal, the latter with the number in the text.
		switch (state) {
			// generic
			case CHAN_STATUS_OK:  logNotice(state,0,"StatusUpdateEvent:CHAN_STATUS_OK",t);break;
			case JPOS_S_CLOSED:  logNotice (state,0,"StatusUpdateEvent:JPOS_S_CLOSED",t);break;
			case JPOS_S_IDLE:  logNotice(state,0,"StatusUpdateEvent:JPOS_S_IDLE",t);break;
			case JPOS_S_BUSY:  logNotice(state,0,"StatusUpdateEvent:JPOS_S_BUSY",t);break;
			case JPOS_S_ERROR:  logFatalError(state,0,"StatusUpdateEvent:JPOS_S_ERROR",t);break;
			// changer specific
			case CHAN_STATUS_EMPTY: logError (state,0,"StatusUpdateEvent:CHAN_STATUS_EMPTY",t);break;
			case CHAN_STATUS_NEAREMPTY: logWarning(state,0,"StatusUpdateEvent:CHAN_STATUS_NEAREMPTY",t);break;
			case CHAN_STATUS_EMPTYOK: logNotice (state,0,"StatusUpdateEvent:CHAN_STATUS_EMPTYOK",t);break;
			case CHAN_STATUS_FULL: logError  (state,0,"StatusUpdateEvent:CHAN_STATUS_FULL",t);break;
			case CHAN_STATUS_NEARFULL: logWarning (state,0,"StatusUpdateEvent:CHAN_STATUS_NEARFULL",t);break;
			case CHAN_STATUS_FULLOK: logNotice (state,0,"StatusUpdateEvent:CHAN_STATUS_FULLOK",t);break;
			case CHAN_STATUS_JAM: logError  (state,0,"StatusUpdateEvent:CHAN_STATUS_JAM",t);break;
			case CHAN_STATUS_JAMOK: logNotice (state,0,"StatusUpdateEvent:CHAN_STATUS_JAMOK",t);break;

			default: logFatalError(state,0,"StatusUpdateEvent:unknown state "+Integer.toString(state),t);break;
			}
	}


	/**
	 * log an error event sent to the event handler / queue
	 * @param e error event to log
	 * @param addData additional string for details, should be a short reference / part number
	 * this is stored in the text description field of the log
	 */
	public void logJposErrorEvent(ErrorEvent e, Object addData){
		if (ca == null) return;
		int ec = e.getErrorCode();
		int ecext = e.getErrorCodeExtended();
		String t = "";
		if (addData!=null) t = addData.toString();
		// Unlike logJposException, every code is logged here, including 12345, always with
		// severity 4.
		logError(ec,ecext,"ErrorEvent:"+getJPOSErrorText(ec),t);
	}


	/**
	 * log an power states update
	 * @param state the power state that is to be used 
	 * @param addText addtional text eg. the physical / logical Device this event is for
	 */
	public void logPowerState(int state, String addText){
		if (ca == null) return;
		String t = "";
		if (addText != null) t = addText;
		// The five listed power states log as notices; any other value logs as a fatal error
		// naming the number.
		switch (state){
			case JPOS_PS_UNKNOWN: logNotice(state,0,"PowerState:JPOS_PS_UNKNOWN",t);break;
			case JPOS_PS_ONLINE: logNotice(state,0,"PowerState:JPOS_PS_ONLINE",t);break;
			case JPOS_PS_OFF: logNotice(state,0,"PowerState:JPOS_PS_OFF",t);break;
			case JPOS_PS_OFFLINE: logNotice(state,0,"PowerState:JPOS_PS_OFFLINE",t);break;
			case JPOS_PS_OFF_OFFLINE: logNotice(state,0,"PowerState:JPOS_PS_OFF_OFFLINE",t);break;
			default: logFatalError(state,0,"PowerState:unknown state "+Integer.toString(state),t);break;
		}
	}

}
