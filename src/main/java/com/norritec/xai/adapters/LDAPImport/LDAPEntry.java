package com.norritec.xai.adapters.LDAPImport;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import com.norritec.xai.externalparameters.IExternalParameters;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class defines an LDAP entry and its LDAP Attribute/CDX field mappings.
 * This class contains information about CDX entity type, name of this entry, 
 * search information, LDAP attribute/CDX field value mappings for this
 * LDAP entry (defined by objects of <code>CDXValueSetter</code> class - 
 * each object of this class describes mapping of LDAP attribute to CDX field)
 * and links to other LDAP entries.
 * 
 *
 */
class LDAPEntry {
	/**
	 * This constants are used to represent CDX entity types valid for this
	 * class. These values are defined in the <code>ICDXEntity</code> interface.
	 */
	protected static final int CDX_ENTITY_TYPE_USER = ICDXEntity.ENTITY_TYPE_USER;
	/**
	 * These alias the ICDXEntity constants, so the two are interchangeable with the values used by
	 * CDXEntity.
	 */
	protected static final int CDX_ENTITY_TYPE_USER_GROUP = ICDXEntity.ENTITY_TYPE_USER_GROUP;
	
	/**
	 * This variable is used for logging messages.
	 * 
	 */
	private static Logger logger = LoggerFactory.getLogger(LDAPEntry.class);
	
	/**
	 * This constant holds name of the list where attribute/field mappings for this
	 * LDAP object are defined.
	 * 
	 */
	private static final String LDAP_TO_CDX_ATTR_MAPPINGS_LIST_NAME = "LDAPCDXAttrMappings";

	/**
	 * This constant holds name of the list that holds links to other LDAP entries.
	 * 
	 */
	private static final String LINKED_LDAP_ENTRY_LIST_NAME = "LDAPEntryLinks";

	/**
	 * This constant holds search parameter names for attributes of this 
	 * object.
	 * 
	 */
	private static final String LDAP_ENTRY_SEARCH_BASEDN_PARM_NAME = "baseDN";
	
	/**
	 * This constant holds name of the parameter defining CDX entity type of this entry.
	 */
	private static final String LDAP_ENTRY_CDX_ENTITY_PARM_NAME = "cdxEntity";
	
	/**
	 * This parameter defines the LDAP search filter to search for 
	 * values of this elements.  Each occurrence of 
	 * <code>SEARCH_PARM_STR_IN_SEARCH_FILTER</code> is replaced by the search parameter.
	 * 
	 */
	private static final String LDAP_ENTRY_SEARCH_FILTER_PARM_NAME = "searchFilter";
	/**
	 * Each occurrence is replaced by MessageFormat argument {0} in the constructor.
	 */
	private static final String SEARCH_PARM_STR_IN_SEARCH_FILTER = "%searchParm%";
	
	/**
	 * Scope parameter identifying how deep search in the LDAP directory should be.
	 * Valid values are:<BR>
	 * onelevel -- search only within immediate children of the lo object
	 * subtree -- search within all children of the lo object.
	 * 
	 */
	private static final String LDAP_ENTRY_SCOPE_PARM_NAME = "scope";
	
	/**
	 * This define default value for LDAP_ENTRY_SCOPE_PARM_NAME
	 * parameter value.
	 * 
	 */
	private static final String LDAP_ENTRY_SCOPE_PARM_DEFAULT = "onelevel";
	
	/**
	 * CDX field names that mark a mapping as the key of the entity. They are compared
	 * case-sensitively with each mapping's cdxName.
	 */
	private static final String CDX_ID_USER = "User";
	private static final String CDX_ID_GROUP = "UserGroup";
	
	
	/**
	 * These constants defines values that are valid for the <code>LDAP_ENTRY_CDX_ENTITY_PARM_NAME</code>
	 * parameter. These values dictate that current entry parameter mapping defines
	 * CDX user entry or CDX user group entry.
	 * 
	 */
	private static final String CDX_ENTITY_USER = "User";
	private static final String CDX_ENTITY_USER_GROUP = "UserGroup";
	/** Deprecated spellings of the values above */
	private static final String CDX_ENTITY_USER_DEPRECATED = "user";
	private static final String CDX_ENTITY_USER_GROUP_DEPRECATED = "userGroup";
	
	/**
	 * BaseDN for this object. It defines place of LDAP structure where this LDAP entry 
	 * should start looking for matches.
	 * 
	 */
	private String oBaseDn;
	
	/**
	 * Name of this LDAP entry.
	 * 
	 */
	private String oName;
	
	/**
	 * CDX entity type that this object represents. Valid values for this
	 * member are:
	 * <code>CDX_ENTITY_TYPE_USER</code> for CDX User entity.<BR>
	 * <code>CDX_ENTITY_TYPE_USER_GROUP</code> for CDX UserGroup entity.
	 *
	 */
	private int oCDXEntityType;

	/**
	 * Search scope to use for searching within baseDN entry.
	 * Valid values are:<BR>
	 * onelevel -- search only within immediate children of the lo object
	 * subtree -- search within all children of the lo object.
	 *  
	 */
	private String searchScope;

	/**
	 * ArrayList object of the CDXValueSetter objects for CDX/LDAP attribute mappings 
	 * defined in a list.
	 * 
	 */
	private ArrayList oValueSetterList;

	/**
	 * Linked LDAP entry lists object of the LDAPEntryLink objects defined.
	 * 
	 */
	private ArrayList oLDAPEntryLinkList;
	
	/**
	 * This member variable holds index of the value setter on the 
	 * <code>oValueSetterList</code> list that is used for CDX key value
	 * for this object.
	 * 
	 */
	private int oCDXKeyValueSetterIndex;
	
	/**
	 * This member variable holds MessageFormat object to generate parameterized
	 * search filter from the search parameter.
	 * 
	 */
	private MessageFormat oSearchFilterMessageFormat;
	
	/**
	 * Class constructor.
	 * 
	 * @param pLDAPEntryParms Reference to <code>IExternalParameters</code> object
	 * that contains parameters of this object.
	 */
	protected LDAPEntry(IExternalParameters pLDAPEntryParms) {
	    /* Save name, baseDN, entity type and scope.
	     */
		oName = pLDAPEntryParms.getId();
		// There is no default, so baseDN is null when not configured.
		oBaseDn = pLDAPEntryParms.getParameterValue(LDAP_ENTRY_SEARCH_BASEDN_PARM_NAME);
		String cdxEntity = pLDAPEntryParms.getParameterValue(LDAP_ENTRY_CDX_ENTITY_PARM_NAME);
		searchScope = pLDAPEntryParms.getParameterValue(LDAP_ENTRY_SCOPE_PARM_NAME);
		// A missing or empty scope becomes "onelevel".
		if (searchScope == null || searchScope.equals("")) {
			searchScope = LDAP_ENTRY_SCOPE_PARM_DEFAULT;
		}
		
		// A missing cdxEntity throws NullPointerException here. The comparison is case-sensitive.
		// An unknown value only logs a warning and leaves the type 0, so no key setter is chosen
		// below.
		if (cdxEntity.equals(CDX_ENTITY_USER) || cdxEntity.equals(CDX_ENTITY_USER_DEPRECATED)) {
		    oCDXEntityType = CDX_ENTITY_TYPE_USER;
		} else if (cdxEntity.equals(CDX_ENTITY_USER_GROUP) || cdxEntity.equals(CDX_ENTITY_USER_GROUP_DEPRECATED)) {
		    oCDXEntityType = CDX_ENTITY_TYPE_USER_GROUP;
		} else {
		    logger.warn("Invalid cdxEntity '"+cdxEntity+"' for LDAP Entry "+oName);
		}
		
		// The deprecated spellings are still accepted; they only add a warning.
		if (cdxEntity.equals(CDX_ENTITY_USER_DEPRECATED)
		|| cdxEntity.equals(CDX_ENTITY_USER_GROUP_DEPRECATED)) {
			logger.warn("cdxEntity '"
					+cdxEntity+"' for LDAP Entry "
					+oName+" is deprecated.  Please use "
					+CDX_ENTITY_USER+" or "
					+CDX_ENTITY_USER_GROUP
					+". We apologize for any errors in the documentation.");
		}
		
		String value = pLDAPEntryParms.getParameterValue(LDAP_ENTRY_SEARCH_FILTER_PARM_NAME);
		if (value != null && value.length() > 0) {
			// Replace each search parameter placeholder with a MessageFormat argument
			StringBuffer newFilterBuf = new StringBuffer();
			int oldPos = 0, i = 0;

			// Replaces every placeholder with {0}. For example,
			// "(|(cn=%searchParm%)(uid=%searchParm%))" becomes "(|(cn={0})(uid={0}))". The
			// remaining text is quoted, so braces and single quotes in the filter stay as written.
			while (i > -1) {
			    i = value.indexOf(SEARCH_PARM_STR_IN_SEARCH_FILTER, oldPos);
			    if (i > -1) {
				    newFilterBuf.append(value.substring(oldPos, i).replace("'", "''").replace("{", "'{'").replace("}", "'}'")).append("{0}");
				    oldPos = i + SEARCH_PARM_STR_IN_SEARCH_FILTER.length();
				} else {
				    newFilterBuf.append(value.substring(oldPos).replace("'", "''").replace("{", "'{'").replace("}", "'}'"));
				}
			}
			value = newFilterBuf.toString();
		} else {
		    // A missing filter gives an empty pattern, so formatting always yields "".
		    value = "";
		}
		oSearchFilterMessageFormat = new MessageFormat(value);
		
		/* Initialize CDXValueSetter list.  This list contains field value
		 * mappings for this entry.
		 */
		oValueSetterList = new ArrayList();

		/* Create the java class map to store java class objects declared in the
		 * attribute/field mapping elements of this LDAP entry so
		 * only one object will be created for each Java class.
		 */
		HashMap javaClassMap = new HashMap();
		
		CDXValueSetter valueSetter;

		Iterator listIterator;
		IExternalParameters currParm;
		
		// -1 means no key mapping has been found yet.
		oCDXKeyValueSetterIndex = -1;
		
		// A missing mapping list leaves the entry with no value setters and no key setter.
		listIterator = pLDAPEntryParms.getListParameterIterator(LDAP_TO_CDX_ATTR_MAPPINGS_LIST_NAME);
		if (listIterator != null) {
			while (listIterator.hasNext()) {
				currParm = (IExternalParameters) listIterator.next();
				
				valueSetter = new CDXValueSetter();
				// javaClassMap is local to this entry, so a class named by several entries is
				// instantiated once per entry.
				valueSetter.init(currParm, javaClassMap);
				
				/* We will identify CDX key field as a field whose 
				 * CDX field name is the same as this CDX entity type,
				 * and, if found, save list index of this field on the list in
				 * the appropriate member variable of this object.
				 */
				if (oCDXKeyValueSetterIndex == -1) {
				    // Only the first mapping whose cdxName matches becomes the key. Later mappings
				    // with the same name are not uppercased.
				    if (getCDXEntityType() == CDX_ENTITY_TYPE_USER) {
				        if (valueSetter.getCDXFieldName().equals(CDX_ID_USER)) {
				            // The size before add() is the index this setter will occupy.
				            oCDXKeyValueSetterIndex = oValueSetterList.size();
				            /* User IDs are always uppercase. Turn on
				             * uppercase conversion upon generating
				             * value for this setter.
				             */
				            valueSetter.turnOnUppercaseConversaion();
				        }
				    } else if (getCDXEntityType() == CDX_ENTITY_TYPE_USER_GROUP) {
				        if (valueSetter.getCDXFieldName().equals(CDX_ID_GROUP)) {
				            oCDXKeyValueSetterIndex = oValueSetterList.size();

				            /* User groups must be uppercase. Turn on
				             * uppercase conversion upon generating
				             * value for this setter.
				             */
				            valueSetter.turnOnUppercaseConversaion();
				        }
				    }
				}

				// Setters keep configuration order, which is the order
				// getValueSetterListIterator() returns.
				oValueSetterList.add(valueSetter);
			}
		}

		/* Initialize linked entries list.  This list contains information
		 * about links to LDAP entries other than this object's LDAP entry
		 * (linking LDAP attribute and search filter).
		 */
		oLDAPEntryLinkList = new ArrayList();

		listIterator = pLDAPEntryParms.getListParameterIterator(LINKED_LDAP_ENTRY_LIST_NAME);
		if (listIterator != null) {
			while (listIterator.hasNext()) {
				currParm = (IExternalParameters) listIterator.next();
				
				// Each link is built from its own parameters. A link missing linkedToLDAPEntity
				// throws NullPointerException here.
				LDAPEntryLink currLink = new LDAPEntryLink(currParm);

				oLDAPEntryLinkList.add(currLink);
			}
		}
	}
	
	/**
	 * This method returns BaseDN of this object.
	 * 
	 * @return BaseDN of this object. 
	 */
	protected String getBaseDN() {
		return oBaseDn;
	}

	/**
	 * This method returns name of this object.
	 * 
	 * @return Name of this object. 
	 */
	protected String getName() {
		return oName;
	}
	
	/**
	 * This method returns search scope of this object.
	 * 
	 * @return Search scope of this object. 
	 */
	protected String getScope() {
		return searchScope;
	}
	
	/**
	 * This method returns CDX entity type of this object.  Valid values for 
	 * returned type are:
	 * <code>CDX_ENTITY_TYPE_USER</code> for CDX User entity.<BR>
	 * <code>CDX_ENTITY_TYPE_USER_GROUP</code> for CDX UserGroup entity.
	 * 
	 */
	protected int getCDXEntityType() {
	    return oCDXEntityType;
	}
	
	/**
	 * This method returns Iterator object to oValueSetterList.
	 * 
	 * @return Iterator object to oValueSetterList 
	 */
	protected Iterator getValueSetterListIterator() {
		return oValueSetterList.iterator();
	}
	
	/**
	 * This method returns Iterator object to oLDAPEntryLinkList.
	 * 
	 * @return Iterator object to oLDAPEntryLinkList 
	 */
	protected Iterator getLinkedLDAPEntriesIterator() {
		return oLDAPEntryLinkList.iterator();
	}
	
	/**
	 * This method returns valuer setter that defines mapping for the 
	 * LDAP attribute/CDX field defined to be a CDX entity key.
	 * 
	 * @return CDXValueSetter object defining CDX entity key mapping.
	 */
	protected CDXValueSetter getCDXKeyValueSetter() {		
		// With no key mapping the index is still -1, and get() throws IndexOutOfBoundsException.
		return(CDXValueSetter) oValueSetterList.get(oCDXKeyValueSetterIndex);
	}

	/**
	 * This method returns MessageFormat object to generate custom search filter
	 * for this object from the search parameter.<BR>
	 * NOTES:<BR>
	 * <UL><LI>Caller must not modify returned MessageFormat object pattern because it
	 * is the actual object used by this object.</LI>
	 * <LI>The search parameter passed to <code>format(Object[] poParams)</code> method of
	 * returned MessageFormat must be passed as one member of the array -- <code>poParams[0]</code>;
	 * all other arguments will be ignored</LI>
	 * </UL>
	 *  
	 * @return MessageFormat object to generate custom search filter
	 * for this object from the search parameter
	 */
	protected MessageFormat getSearchFilterFormatter() {
		return oSearchFilterMessageFormat;
	}

	/**
	 * This method returns entity name to be used in the output XAI request 
	 * for this LDAP entry.
	 * 
	 * @return Entity name to bu used in the XAI request for this entity.
	 */
	protected String getElementNameInAdapterRequest() {
		// This is the same value as getName(), the parameter set id.
		return oName;
	}
}
