package com.norritec.xai.adapters.LDAPImport;

import javax.naming.directory.Attributes;

/**
 * Inteface object that implementing JavaClass awtribute mapping object must 
 * implement.
 * 
 * 
 */
public interface ICDXValueObtainer {
    /**
     * Function exacuted to obtain value for this CDX Field.
     * 
     * @param poParm Parameter passed.
     * @param poLDAPAttribute LDAP attribute object holding all LDAP attributes.
     * @return Value found for the current export object.
     */
	public String getValue(String poParm, Attributes poLDAPAttribute);
}
