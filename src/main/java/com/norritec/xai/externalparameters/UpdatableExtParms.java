/*
 * Mutable in-memory set of configuration parameters that answers the same reads as the other
 * IExternalParameters implementations: string parameters by name, arbitrary objects by name, and
 * named lists whose items are themselves IExternalParameters keyed by item id. Each of the three
 * maps stays null until the first write that needs it, so every reader checks for null before
 * looking up. Names and item ids are trimmed on both write and read, so " host " and "host"
 * address the same entry. Lists can nest, and toString and toXML walk the nesting by calling each
 * item's own method.
 */
package com.norritec.xai.externalparameters;

import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

class UpdatableExtParms implements IUpdatableExternalParameters {
	
	/**
	 * Held in an AtomicReference so getId can replace a missing id with an empty string without
	 * locking and without overwriting an id set concurrently.
	 */
	private AtomicReference<String>	oId	= new AtomicReference<String>();
	
	private Map						simpleParameterMap;
	private Map						listParameterMap;
	private Map						objectParameterMap;

	/**
	 * All maps start null; until a setter runs, the getters return null and getParametersList
	 * returns an empty array.
	 */
	UpdatableExtParms() {

		simpleParameterMap = null;
		listParameterMap = null;
		objectParameterMap = null;
	}

	/**
	 * Method AddList. Add an empty list to the list map
	 * 
	 * @param listName The list name
	 */

	public void addList(String listName) {

		if ( listName == null ) { return; }

		// The list map is created on first use; the null check on listName above matters because
		// ConcurrentHashMap rejects null keys.
		if ( listParameterMap == null ) {
			listParameterMap = new ConcurrentHashMap();
		}

		ConcurrentHashMap listItemMap = new ConcurrentHashMap();

		// Replaces any existing list of the same trimmed name with an empty one, discarding its
		// items.
		listParameterMap.put( listName.trim(), listItemMap );
	}

	/**
	 * Method DeleteList. Remove list from the list map
	 * 
	 * @param listName The list name
	 */

	public void deleteList(String listName) {

		if ( listParameterMap != null ) {
			// listName must not be null here because it is trimmed; an unknown name leaves the map
			// unchanged.
			listParameterMap.remove( listName.trim() );
		}
	}

	/**
	 * Method getId
	 */
	public String getId() {
		String id = oId.get();
		if (id == null) {
			// compareAndSet only succeeds while the value is still null, so if setId runs in
			// between, its id is kept and is what the following read returns.
			oId.compareAndSet(null, "");
			id = oId.get();
		}
		return id;
	}

	/**
	 * Method getListParameterItem
	 * 
	 * @param String
	 *        listParmName
	 * @param String
	 *        itemId
	 * @return The list item associated with the requested itemId.
	 */

	public IExternalParameters getListParameterItem(String listParmName, String itemId) {

		// A null item id yields null; listParmName must be non-null because it is trimmed.
		if ( itemId == null ) { return null; }
		if ( listParameterMap == null ) { return null; }

		Map listMap = (Map) listParameterMap.get( listParmName.trim() );

		if ( listMap == null ) { return null; }

		return (IExternalParameters) listMap.get( itemId.trim() );

	}

	/**
	 * Method getListParameterIterator
	 * 
	 * @param String
	 *        parmName
	 * @return iterator over the requested list
	 */

	public Iterator getListParameterIterator(String parmName) {

		if ( listParameterMap == null ) { return null; }

		Map listMap = (Map) listParameterMap.get( parmName.trim() );

		if ( listMap == null ) { return null; }

		// The iterator walks the live item map, so items changed through setListItem during
		// iteration may or may not be seen, without a ConcurrentModificationException.
		return listMap.values().iterator();
	}

	/**
	 * Returns Object
	 */

	public Object getObjectParameter(String pParmName) {

		return ( objectParameterMap == null ? null : objectParameterMap.get( pParmName.trim() ) );
	}

	/**
	 * Method getParameterList
	 * 
	 * @return The simple parameter names
	 */

	public String[] getParametersList() {

		// With no simple parameters set yet, an empty array is returned rather than null.
		if ( simpleParameterMap == null ) { return new String[0]; }

		String[] parmList = new String[simpleParameterMap.size()];

		Set keySet = simpleParameterMap.keySet();

		// toArray fills the pre-sized array when it is large enough; the order of names follows
		// the hash map, not the order they were set.
		return (String[]) keySet.toArray( parmList );
	}

	/**
	 * Method getParameterValue
	 * 
	 * @return String
	 */

	public String getParameterValue(String pParmName) {

		String value = null;

		if ( simpleParameterMap != null ) {
			value = (String) simpleParameterMap.get( pParmName.trim() );
		}

		return value;
	}

	/**
	 * Method Set . Set the id on this object
	 * 
	 * @param pId
	 */

	public void setId(String pId) {
	    oId.set(pId);
	}

	/**
	 * Method setListItem. Add an item to list given list key and item name
	 * 
	 * @param listName
	 * @param itemName
	 * @param item
	 */

	public synchronized void setListItem(String listName, String itemName, IExternalParameters item) {

		if ( listName == null ) { return; }
		if ( itemName == null ) { return; }

		if ( listParameterMap == null ) {
			addList( listName );
		}

		ConcurrentHashMap listItemMap = (ConcurrentHashMap) listParameterMap.get( listName.trim() );

		// A missing list is created through addList and then read again below, so listItemMap is
		// non-null before the put or remove.
		if ( listItemMap == null ) {
			addList( listName );
		}

		listItemMap = (ConcurrentHashMap) listParameterMap.get( listName.trim() );

		// A null item removes the entry, e.g. setListItem("queues", "q1", null) deletes item "q1"
		// but leaves the list itself in place, possibly empty.
		if ( item != null ) {
			listItemMap.put( itemName.trim(), item );
		} else {
			listItemMap.remove( itemName.trim() );
		}

	}

	/**
	 * Method setObjectParameter
	 */
	public void setObjectParameter(String parmName, Object value) {

		// A null value means deletion, since ConcurrentHashMap cannot store null; setParameter
		// follows the same rule.
		if ( value != null ) {

			if ( objectParameterMap == null ) {
				objectParameterMap = new ConcurrentHashMap();
			}

			objectParameterMap.put( parmName.trim(), value );

		} else {

			if ( objectParameterMap != null ) {
				objectParameterMap.remove( parmName.trim() );
			}
		}

	}

	/**
	 * Method setParameter . Set the parameter name and value
	 * 
	 * @param parmName
	 * @param parmValue
	 */

	public synchronized void setParameter(String parmName, String parmValue) {

		if ( parmValue != null ) {

			if ( simpleParameterMap == null ) {
				simpleParameterMap = new ConcurrentHashMap();
			}

			simpleParameterMap.put( parmName.trim(), parmValue );

		} else {

			if ( simpleParameterMap != null ) {
				simpleParameterMap.remove( parmName.trim() );
			}
		}

	}

	/**
	 * Method ToString
	 * 
	 * @return String
	 */

	public String toString() {

		StringBuffer result = new StringBuffer( 5000 );

		// Reads the raw id, so an unset id prints as null here, whereas toXML goes through getId
		// and writes an empty string.
		result.append( "{ Id=\"" ).append( oId.get() ).append( "\"\n" );

		result.append( " Simple Parms: " ).append( '\n' );

		if ( simpleParameterMap != null ) {

			Map.Entry parm;
			Iterator iter = simpleParameterMap.entrySet().iterator();

			while ( iter.hasNext() ) {

				parm = (Map.Entry) iter.next();

				result.append( parm.getKey() ).append( '=' ).append( '"' ).append( parm.getValue() )
					.append( '"' ).append( '\n' );
			}

		} else {
			result.append( " No simple parms" ).append( '\n' );
		}

		if ( listParameterMap != null ) {

			Map.Entry parm;
			Iterator iter = listParameterMap.entrySet().iterator();

			while ( iter.hasNext() ) {

				parm = (Map.Entry) iter.next();

				result.append( " [ List Name \"" ).append( parm.getKey() ).append( "\"\n" );

				Iterator itemIterator = ((Map) parm.getValue()).values().iterator();

				int i = 0;

				while ( itemIterator.hasNext() ) {

					IExternalParameters item = (IExternalParameters) itemIterator.next();
					// Items are numbered from 1 within each list, e.g. a list "q" with two items
					// prints List "q" Item 1 and then Item 2, each followed by that item's own
					// toString.
					i++;
					result.append( "List \"" ).append( parm.getKey() ).append( "\" Item " )
						.append( i ).append( '\n' );

					result.append( item.toString() );

				}

				result.append( " ] " ).append( "\n" );

			}

		}

		result.append( "\n }\n" );

		return result.toString();
	}

	/**
	 * Method toXML . generate the XML for the parameter object
	 * 
	 * @return The
	 * <Object> as a string with all simple and list parms
	 */

	public String toXML() {

		StringBuffer result = new StringBuffer( 5000 );

		result.append( "<Object Id=\"" ).append( getId() ).append( "\" " );

		if ( simpleParameterMap != null ) {

			Map.Entry parm;
			String key;
			Iterator iter = simpleParameterMap.entrySet().iterator();

			while ( iter.hasNext() ) {

				parm = (Map.Entry) iter.next();

				key = (String) parm.getKey();

				// The "version" parameter is left out of the attributes; every other value is
				// escaped through XMLUtilSupport before being written as attribute text.
				if (!"version".equals(key)) {
					result.append( key ).append( '=' ).append( '"' ).append(
					   XMLUtilSupport.convertXMLSpecialCharacters(parm.getValue().toString())).append( "\" " );
				}
			}
		}

		result.append( " >\n" );

		if ( listParameterMap != null ) {

			Map.Entry parm;
			Iterator iter = listParameterMap.entrySet().iterator();

			while ( iter.hasNext() ) {

				parm = (Map.Entry) iter.next();

				result.append( "<List name=\"" ).append( parm.getKey() ).append( "\">\n" );

				// The cast holds because every list is created by addList as a ConcurrentHashMap.
				Iterator iter2 = ((ConcurrentHashMap) parm.getValue()).values().iterator();

				while ( iter2.hasNext() ) {

					IExternalParameters item = (IExternalParameters) iter2.next();

					// Each item writes its own XML, so nested UpdatableExtParms items appear as
					// nested Object elements inside the List element.
					result.append( item.toXML() );

				}

				result.append( "</List>\n" );

			}

		}

		result.append( "</Object>\n" );

		return result.toString();
	}

}
