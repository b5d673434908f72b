package com.wn.retail.jpos113.javavend;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;

/**
 * Creates the javavend device service named by the property <code>serviceClass</code> of the
 * JposEntry (the creation element's serviceClass in jpos.xml).
 */
public class JposServiceInstanceFactory implements jpos.loader.JposServiceInstanceFactory {

	/** property of the JposEntry naming the service class */
	public static final String SERVICE_CLASS_PROPERTY = "serviceClass";

	/**
	 * Sets the registry before the service is created, so the new service can read its entry while
	 * it is built.
	 */
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		// the services read their configuration through OSServiceConfiguration
		OSServiceConfiguration.setEntryRegistry(JposServiceLoader.getManager().getEntryRegistry());

		Object className = entry.getPropertyValue(SERVICE_CLASS_PROPERTY);
		if (className == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "JposEntry '" + logicalName + "' has no property "
					+ SERVICE_CLASS_PROPERTY);
		}
		// The property value is an Object; toString and trim accept a class name written with
		// surrounding blanks in jpos.xml.
		String name = className.toString().trim();
		try {
			// Needs a public no-argument constructor. A class that is no JposServiceInstance fails
			// the cast and is reported as JPOS_E_NOSERVICE, like a missing class.
			return (JposServiceInstance) Class.forName(name).newInstance();
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot create service " + name + " for '" + logicalName
					+ "': " + e, e);
		}
	}
}
