package com.norritec.xai.adapters.LDAPImport;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.formatconversion.XAI_FormatConversion;
import com.norritec.xai.formatconversion.XAI_FormatConversionResult;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * This class holds CDX and LDAP field names and source of the value to set
 * CDX field to. When asked to <code>setValue()</code>, this
 * class stores values to the user or group CDX objects (based on
 * value passed).
 * 
 *
 */
class CDXValueSetter {
	private static final String ATTR_MAP_LDAP_ATTR_PARM_NAME = "ldapAttr";
	private static final String ATTR_MAP_NAME_IN_REQUEST_PARM_NAME = "cdxName";
	private static final String ATTR_MAP_JAVA_CLASS_PARM_NAME = "javaClass";
	private static final String ATTR_MAP_METHOD_PARM_PARM_NAME = "idParm";
	private static final String ATTR_MAP_DEFAULT_PARM_NAME = "default";
	private static final String ATTR_MAP_FORMAT_PARM_NAME = "format";
	private static Logger logger = LoggerFactory.getLogger(CDXValueSetter.class);
	
	/**
	 * Value source for this object. These values determine the source to get
	 * value for this CDX field from. Sources avalable are LDAP Attribute (if available
	 * in LDAP) or default value or use of Java class name to get field
	 * value from.  
	 * 
	 */
	public static final int SRC_LDAP_ATTR = 1;
	public static final int SRC_JAVA_CLASS = 2;
	public static final int SRC_DEFAULT_VALUE = 3;

	/**
	 * This member variable holds value source of this object.
	 * 
	 */
	private int oValueSource;
	
	/**
	 * This member variable holds LDAP name of the attribute that will be 
	 * used to get value to set CDX field to. It is used only when <code>oValueSource</code> is
	 * set to <code>SRC_LDAP_ATTR</code>.
	 */
	private String oLDAPAttrName;
	
	/**
	 * This member variable holds name of CDX field as defined in the request
	 * (<code>setField()</code> method of the <code>ICDXEntityXAIRequest</code> object).
	 */
	private String oCDXFieldName;

	/**
	 * This member variable holds value that will be used as a default value 
	 * for this field.  
	 */
	private String oDefaultValue;
	
	/**
	 * This member variable holds Java class object that should be used to get
	 * this field value from.  This variable is used when <code>oValueSource</code>
	 * is <code>SRC_JAVA_CLASS</code>.
	 */
	private ICDXValueObtainer oValueObtainer;
	
	/**
	 * This member variable holds parameter to be passed to Java Class function
	 * obtaining the calue for this CDX field. This value is used when <code>oValueSource</code>
	 * is <code>SRC_JAVA_CLASS</code>.
	 * 
	 */
	private String oValueObtainerParm;
	
	/**
	 * This member variable holds the format to apply to the value retrieved
	 * by this object. This value comes from "format" parameter of this object
	 * and is passed to <code>XAI_FormatConversion.convertToFormat()</code>.
	 * It is null when no format is defined.
	 * 
	 */
	private String oFormat;
	
	/**
	 * This member variable is set to true when value retrieved for this CDX
	 * field needs to be uppercase.
	 * 
	 */
	private boolean oUpperCaseValue;
	
	/**
	 * This method initializes this object from the
	 * <code>IExternalParameters</code> object passed to it.
	 * 
	 * @param pMappingParms Reference to <code>IExternalParameters</code>
	 * object that holds information about this LDAP Attribute/CDX field 
	 * mapping.
	 * @param pJavaClassMap Reference to java class map used by calling thread
	 * to save Java Class ojects.<BR>
	 * The keys of the elements in this map are Java Class name mapped to this LDAP
	 * entry and value for these elements are object instances of these Java Classes
	 * (they implement ICDXValueObtainer interface).
	 * 
	 */
	protected void init(IExternalParameters pMappingParms, Map pJavaClassMap) {
	    // init() clears the uppercase flag, so turnOnUppercaseConversaion() takes effect only if
	    // it is called after init().
	    oUpperCaseValue = false;
	    
		oCDXFieldName = pMappingParms.getParameterValue(ATTR_MAP_NAME_IN_REQUEST_PARM_NAME);

		String JavaClassName = pMappingParms.getParameterValue(ATTR_MAP_JAVA_CLASS_PARM_NAME);
		// javaClass takes precedence; when it is set, ldapAttr is not read.
		if ((JavaClassName != null) && (JavaClassName.length() > 0)) {
			oValueSource = SRC_JAVA_CLASS;
			// Instances are shared through pJavaClassMap, one per class name per map.
			oValueObtainer = (ICDXValueObtainer)pJavaClassMap.get(JavaClassName);
			if (oValueObtainer == null) {
				try {
					// Any failure, including a failure to cast to ICDXValueObtainer, is logged and
					// leaves this setter with only its default. A failed class is not cached, so
					// each setter naming it tries again.
					oValueObtainer = (ICDXValueObtainer)Class.forName(JavaClassName).newInstance();
					pJavaClassMap.put(JavaClassName, oValueObtainer);
				} catch (Throwable e) {
					/* The class could not be created; leave this setter
					 * without a value obtainer.
					 */
					logger.warn("javaClass '" + JavaClassName + "' of " + oCDXFieldName + " could not be created", e);
				    oValueObtainer = null;
				}
			}
			oValueObtainerParm = pMappingParms.getParameterValue(ATTR_MAP_METHOD_PARM_PARM_NAME);
		} else {
			oLDAPAttrName = pMappingParms.getParameterValue(ATTR_MAP_LDAP_ATTR_PARM_NAME);
			if (oLDAPAttrName != null && oLDAPAttrName.length() > 0) {
				oValueSource = SRC_LDAP_ATTR;
			} else {
				// With neither javaClass nor ldapAttr, the value can come only from the default.
				oValueSource = SRC_DEFAULT_VALUE;
			}
		}
		
		/* See if there is a default value for this field.  If yes,
		 * it can be used even when LDAP entry does not have this 
		 * attribute with a value.
		 */
		oDefaultValue = pMappingParms.getParameterValue(ATTR_MAP_DEFAULT_PARM_NAME);
		// An empty default is treated as no default.
		if (oDefaultValue != null && oDefaultValue.length() == 0) {
			oDefaultValue = null;
		}
		
		/* Retrieve the format for this attribute.  If one exists,
		 * we should format the attribute according to the desired
		 * format.
		 */
		oFormat = pMappingParms.getParameterValue(ATTR_MAP_FORMAT_PARM_NAME);
		
		// An empty format is treated as no format.
		if (oFormat != null && oFormat.length() == 0) {
			oFormat = null;
		}
	}
	
	/**
	 * This method sets the CDX field defined by this field mapping to 
	 * the appropriate value passed in.
	 * 
	 * @param pXAIRequest Reference to <code>ICDXEntityXAIRequest</code>
	 * object where to store this value to.
	 * @param pValue Reference to String that holds value to be 
	 * stored to the request.
	 */
	protected void setValue(ICDXEntityXAIRequest pXAIRequest, String pValue) {
		// Set value in the XAI request object.
		pXAIRequest.setField(getCDXFieldName(), pValue);
	}
	
	/**
	 * This method sets the CDX field defined by this field mapping to 
	 * the appropriate value retrieved from LDAP Entry Attributes passed in.
	 * Nothing is set when no value is found.
	 * 
	 * @param pXAIRequest Reference to <code>ICDXEntityXAIRequest</code>
	 * object where to store this value to.
	 * @param pLDAPEntryAttributes Reference to Attributes object
	 * that holds LDAP attributes for the current LDAP entry.
	 * @param pIsUseDefault Boolean value that determines if default value may be used.
	 * @throws javax.naming.NamingException
	 */
	protected void setValue(ICDXEntityXAIRequest pXAIRequest, Attributes pLDAPEntryAttributes, boolean pIsUseDefault) throws NamingException {
		String Value = getValueToSet(pLDAPEntryAttributes, pIsUseDefault);
		
		// A null value leaves the field unset, so any earlier value in the request is kept.
		if (Value != null) {
			setValue(pXAIRequest, Value);
		}
	}
	
	/**
	 * This method returns value of this object for use by the 
	 * XAI request generation routine.
	 * 
	 * @param pLDAPEntryAttributes Reference to Attributes object
	 * that holds LDAP attributes for the current LDAP entry.
	 * @param pIsUseDefault Boolean value that determines if default value may be returned.
	 * @throws javax.naming.NamingException
	 */
	protected String getValueToSet(Attributes pLDAPEntryAttributes, boolean pIsUseDefault) throws NamingException {
		Attribute LDAPAttr;
		Object CurrValue;
		String Value = null;

		/* Get value of this CDX field based on CDX field value source.
		 */
		switch (oValueSource) {
			case SRC_LDAP_ATTR:
				LDAPAttr = pLDAPEntryAttributes.get(oLDAPAttrName);
				if (LDAPAttr != null) {
					// For a multi-valued attribute only the first value is used.
					if (LDAPAttr.size() > 1) {
						CurrValue = LDAPAttr.get(0);	
					} else {
						CurrValue = LDAPAttr.get();
					}
					if (CurrValue != null) {
						/* toString() called so we can use it's value even if it is not a String,
					 	* with the assumption that result of this object's toString() function
					 	* will be a meaningful XML request field value.
					 	*/
						Value = CurrValue.toString();
					}
				}
				break;
			case SRC_JAVA_CLASS:
			    try {
					// A setter whose class failed to load yields no value here.
					if (oValueObtainer != null) {
						Value = oValueObtainer.getValue(oValueObtainerParm, pLDAPEntryAttributes);
					}
                } catch (Throwable e) {
					// The failure is logged; no value is set.
					logger.warn("javaClass of " + oCDXFieldName + " failed to give a value", e);
                }
				break;
			case SRC_DEFAULT_VALUE:
				// This has the same result as the fallback below. The default is returned only
				// when pIsUseDefault is true.
				if (pIsUseDefault == true) {
					Value = oDefaultValue;
				}
				break;
				
		}

		/* If we do not have a value for this field and this field has a
		 * default value defined, and it is allowed for us to use the default
		 * value, then return the default value.
		 */
		if (Value == null) {
			// The default applies after any source produces no value. It is never passed through
			// the format, but it is still uppercased below.
			if (pIsUseDefault == true && oDefaultValue != null) {
				Value = oDefaultValue;
			}
		} else {
			/* We have a value for this field.  Now format the field using
			 * the format. 
			 */
			if (oFormat != null) {
				// Convert the result object into the right format.
				XAI_FormatConversionResult ConvResult = XAI_FormatConversion.convertToFormat(Value, oFormat);

				// Check if the format was eligible...
				if (ConvResult.isConverted()) {
					/* The conversion was successful.  Retrieve the resultant object
					 * and return it as our value (convert it to string format).
					 */
					Value = ConvResult.getResultData().toString();
				} else {
					/* The formatting was not successful.  Return a blank value so 
					 * as not to return wrong data.
					 */
					Value = "";
				}
			}
		}
		
		// Uppercasing runs last, after formatting and the default. A failed format yields "", not
		// null, so the field is still set, to an empty value.
		if (oUpperCaseValue && Value != null) {
		    Value = Value.toUpperCase();
		}
		
		return Value;
	}
	
	protected String getCDXFieldName() {
		return oCDXFieldName;
	}
	
	protected void turnOnUppercaseConversaion() {
	    oUpperCaseValue = true;
	}
}
