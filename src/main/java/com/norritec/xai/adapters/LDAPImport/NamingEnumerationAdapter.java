package com.norritec.xai.adapters.LDAPImport;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * This adapter maps any enumeration to NamingEnumeration interface.
 * 
 */
class NamingEnumerationAdapter implements NamingEnumeration {
    // Hold on the enumeration
    private Enumeration oEnum;

    // Indicate if the source of enumeration was NamingEnumeration class
    private boolean oOriginIsNamingEnumeration;

    protected NamingEnumerationAdapter(Enumeration pEnum) {
        oEnum = pEnum;
        oOriginIsNamingEnumeration = false;
    }

    protected NamingEnumerationAdapter(NamingEnumeration pEnum) {
        oEnum = pEnum;
        oOriginIsNamingEnumeration = true;
    }

    /**
     * Retrieves the next element in the enumeration.
     */
    public Object next() throws NamingException {
        Object NextElement = oEnum.nextElement();
        // With a NamingEnumeration source every element must be a SearchResult, and only its
        // attributes are returned, not the result itself.
        if (oOriginIsNamingEnumeration) {
            return ((SearchResult)NextElement).getAttributes();
        } else if (NextElement instanceof NamingException) {
            throw (NamingException)NextElement;
        } 

        return NextElement;
    }


    /**
     * Tests if there are more elements in this enumeration.
     */
    public boolean hasMoreElements() {
        return oEnum.hasMoreElements();
    }

    /**
     * Tests if oEnum have further entries
     */
    public boolean hasMore() throws NamingException {
        // A NamingEnumeration source throws its error here; any other source has none to throw.
        if (oOriginIsNamingEnumeration) {
            return ((NamingEnumeration)oEnum).hasMore();
        }
        return oEnum.hasMoreElements();
    }

    /**
     * Retrieves the next entry from oEnum.
     */
    public Object nextElement() {
        if (!oOriginIsNamingEnumeration) {    
            return oEnum.nextElement();    
        }  else {
            SearchResult NextElement = (SearchResult)oEnum.nextElement();
            if (NextElement != null) {
                return NextElement.getAttributes();
            } else {
                return null;
            }
        }
    }

    /**
     * Closes the wrapped enumeration when it is a NamingEnumeration.
     */
    public void close() throws NamingException {
        if (oOriginIsNamingEnumeration) {
            ((NamingEnumeration)oEnum).close();
        }
    }
}
