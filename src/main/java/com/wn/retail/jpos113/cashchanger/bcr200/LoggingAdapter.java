/*
 * Passes the device layer's log calls to a WNLogger, mapping ERRORS, WARNINGS, INFOS, HIGH and
 * HIGHEST to error, warn, info, debug and trace. Each message is prefixed with the source name and
 * a colon.
 */
package com.wn.retail.jpos113.cashchanger.bcr200;

import com.wn.log.WNLogger;
import com.wn.retail.dal.c1010.logging.ALoggingAdapter;

import java.util.Map;

public final class LoggingAdapter extends ALoggingAdapter 
{
	private final WNLogger logger;

	public LoggingAdapter(Map<?, ?> config, WNLogger logger) {
		// The raw Map cast lets a map of any key and value types reach the base constructor.
		super((Map) config);
		this.logger = logger;
	}

	@Override
	public boolean isLogEnabledForSource(Source source, Level level) 
	{
		if (level == Level.ERRORS) {
			return logger.isErrorEnabled();
		} else if (level == Level.WARNINGS) {
			return logger.isWarnEnabled();
		} else if (level == Level.INFOS) {
			return logger.isInfoEnabled();
		} else if (level == Level.HIGH) {
			return logger.isDebugEnabled();
		} else if (level == Level.HIGHEST) {
			return logger.isTraceEnabled();
		}
		// unexpected level case (should never occur)
		return true;
	}

	@Override
	public void log(Source source, Level level, CharSequence msg) {
		// Delegates with a null throwable so both overloads share one mapping.
		log(source, level, msg, null);
	}

	@Override
	public void log(Source source, Level level, CharSequence msg, Throwable t) 
	{
		// The two branches mirror each other; only the throwable argument differs.
		if(t == null) {
			// messages without throwables
			if (level == Level.ERRORS) {
				logger.error(source.name() + ": " + msg);
			} else if (level == Level.WARNINGS) {
				logger.warn(source.name() + ": " + msg);
			} else if (level == Level.INFOS) {
				logger.info(source.name() + ": " + msg);
			} else if (level == Level.HIGH) {
				logger.debug(source.name() + ": " + msg);
			} else { 
				// Any level other than the first four, HIGHEST included, is logged as trace.
				logger.trace(source.name() + ": " + msg);
			}			
		}
		else {
			// messages with throwables
			if (level == Level.ERRORS) {
				logger.error(source.name() + ": " + msg, t);
			} else if (level == Level.WARNINGS) {
				logger.warn(source.name() + ": " + msg, t);
			} else if (level == Level.INFOS) {
				logger.info(source.name() + ": " + msg, t);
			} else if (level == Level.HIGH) {
				logger.debug(source.name() + ": " + msg, t);
			} else { 
				logger.trace(source.name() + ": " + msg, t);
			}
		}
	}
}
