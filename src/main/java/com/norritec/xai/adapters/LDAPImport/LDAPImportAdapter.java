package com.norritec.xai.adapters.LDAPImport;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.server.AdapterRequestExecutionException;
import com.norritec.xai.server.IAdapter;
import com.norritec.xai.server.IServerAdminCommand;
import com.norritec.xai.server.RequestServerUtil;
import com.norritec.xai.server.ServerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>LDAPImportAdapter is the class that is called by XAI server runtime
 * to perform the update to the CDX database based on the messages in the request
 * and the information in the configuration table.</p>
 * 
 */

public class LDAPImportAdapter implements IAdapter {
 
    public static final String LDAP_ENTRY_DISTINGUISHED_NAME = "distinguishedName";
	//Configuration
    private static final String LDAP_ENTRY_LIST_PARM_NAME = "LDAPEntries";
    private static final String SEARCH_ID_ATTR_NAME = "searchId";
    private static final String MAX_RETURNED_RESULTS_PARM_NAME = "maxReturnedResults";

    //Request Transaction Types
    private static final String TRANSACTION_TYPE_ATTR_NAME = "transactionType";
    private static final String TRANSACTION_TYPE_VALUE_SEARCH = "search";
    private static final String TRANSACTION_TYPE_VALUE_SEARCH_WITH_LINKED = "searchLinked";
    private static final String TRANSACTION_TYPE_VALUE_IMPORT = "import";
    //CDX Fields
    private static final String CDX_FLD_GROUP_DESC = "Description";
	 /**
     *  Main adapter method. This method is called in order to
     *  process a request.
     *  See IAdapter.
     */
    public Object executeRequest(Object pAdapterContext, ServerUtil pServerUtil, 
    		                     RequestServerUtil pRequestServerUtil)throws AdapterRequestExecutionException {
        
        LDAPImportAdapterContext  adapterContext  = (LDAPImportAdapterContext)pAdapterContext;

        String resultXML;
        Element  requestRootElement = pRequestServerUtil.getRequestXMLRootElement();
        String   tranType = requestRootElement.getAttribute(TRANSACTION_TYPE_ATTR_NAME);
        
        if(tranType.equalsIgnoreCase(TRANSACTION_TYPE_VALUE_SEARCH)){
        	resultXML =  doSearch(requestRootElement, false,adapterContext, pRequestServerUtil,pServerUtil);
        }
        else if(tranType.equalsIgnoreCase(TRANSACTION_TYPE_VALUE_SEARCH_WITH_LINKED)){
        	resultXML = doSearch(requestRootElement, true, adapterContext,pRequestServerUtil,pServerUtil);
        }
        else if(tranType.equalsIgnoreCase(TRANSACTION_TYPE_VALUE_IMPORT)){
        	LDAPImportHandler importHandler = new LDAPImportHandler();
        	try {
        		resultXML = importHandler.doImport(requestRootElement, pRequestServerUtil.getServiceContext(),adapterContext,pServerUtil);
			} catch (XAI_Exception e) {
				throw new AdapterRequestExecutionException(e.getXAIMessage());
			}
        }else{
        	throw new AdapterRequestExecutionException(new XAI_Message(2805,tranType));
        }

        return resultXML;
    }
    
    private String doSearch(Element pRequestRootElement,boolean pReturnLinkedEntities,
    		      LDAPImportAdapterContext pAdapterContext,
    		      RequestServerUtil pRequestServerUtil,ServerUtil pServerUtil)throws AdapterRequestExecutionException{
        
        InitialDirContext initDirContext;
        CDXValueSetter    descValueSetter = null;
        try {
			initDirContext = LDAPImportAdapterUtil.getJNDIInitialDirContext(pRequestRootElement,pServerUtil);
		} catch (XAI_Exception e) {
			throw new AdapterRequestExecutionException(e.getXAIMessage());
		}
    	
		 StringBuffer  xmlResponse = new StringBuffer(); 
		 xmlResponse.append('<').append(pRequestServerUtil.getServiceContext().getServiceName()).append(">\n");

    	for(Node currNode=pRequestRootElement.getFirstChild();currNode!=null;
		    	currNode = currNode.getNextSibling()){
			if(currNode.getNodeType() == Node.ELEMENT_NODE){
				LDAPEntry currLDAPEntry = 
                                    LDAPImportAdapterUtil.getLDAPEntryByName(currNode.getNodeName(), pAdapterContext);
				if(currLDAPEntry != null){
					String currSearchId = pServerUtil.getXMLUtil().convertXMLSpecialCharacters(((Element)currNode).getAttribute(SEARCH_ID_ATTR_NAME));
					//If this is a group definition, get the group description configuration:
					if( (currLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP) && (descValueSetter == null)){
						descValueSetter = getDescValueSetter(currLDAPEntry);
					}

					try{
//                      Find the requested LDAP entries:
						NamingEnumeration  searchResultEnum = LDAPImportAdapterUtil.searchLDAPByRequestElementData
                              ((Element)currNode,currLDAPEntry, initDirContext);
						//iterate over the results and create the response:
						String            value;
						int       resultLimitCount  = pAdapterContext.getMaxReturnedResults();
						for(;searchResultEnum.hasMore() && resultLimitCount > 0;resultLimitCount--){
							SearchResult searchRes   = (SearchResult)searchResultEnum.next();
							Attributes currEntryAttrs = searchRes.getAttributes();
							// for LDAP directories which do not return the object's DN
							if(currEntryAttrs.get(LDAP_ENTRY_DISTINGUISHED_NAME) == null){
								currEntryAttrs.put(LDAP_ENTRY_DISTINGUISHED_NAME,searchRes.getNameInNamespace());
							}
							xmlResponse.append('<').append(currLDAPEntry.getElementNameInAdapterRequest());
							//In some cases the name of the entity can be built from the LDAP attributes
							value = currLDAPEntry.getCDXKeyValueSetter().getValueToSet(currEntryAttrs,false);
							if(value!=null){
								value = pServerUtil.getXMLUtil().convertXMLSpecialCharacters(value);
								xmlResponse.append(" name=\"").append(value).append('\"');
							}
							xmlResponse.append(" searchId=\"").append(currSearchId);
							//If this is a group, and the description attribute is configured, add the description attribute to the result:
							if((currLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP) &&
									(descValueSetter!=null)){
								value = descValueSetter.getValueToSet(currEntryAttrs,false);
								if(value!=null){
									value = pServerUtil.getXMLUtil().convertXMLSpecialCharacters(value);
									xmlResponse.append("\" description=\"").append(value);
								}
							}
							xmlResponse.append("\" >\n");
							if(pReturnLinkedEntities){
								doSearchLinkedEntities(currEntryAttrs,currLDAPEntry,pAdapterContext,
                                initDirContext,xmlResponse,currSearchId,pServerUtil);
							}
							xmlResponse.append("</").append(currLDAPEntry.getElementNameInAdapterRequest()).append('>');
						}
						//a search left at the maximum holds the connection until it is closed:
						searchResultEnum.close();
					}catch(javax.naming.NamingException ne){
						//Log and throw
						pServerUtil.log( "Error while doing LDAP search:" +
								ne.toString().replace('\u0000', ' '), ne);
						XAI_Message xaiMsg = new XAI_Message(2804,ne.getExplanation());
						LDAPImportAdapterUtil.closeJNDIInitialDirContext(initDirContext,pServerUtil);
						throw new AdapterRequestExecutionException(xaiMsg);
					}
				}//if currLDAPEntry != null
			}//if Node.ELEMENT
		}//for
    	//Finalize response:
    	xmlResponse.append("</").append(pRequestServerUtil.getServiceContext().getServiceName()).append(">\n");
    	LDAPImportAdapterUtil.closeJNDIInitialDirContext(initDirContext,pServerUtil);
    	return xmlResponse.toString();
	}
    
    //Search and output linked LDAP entries:
    private void doSearchLinkedEntities(Attributes pLDAPDirEntry,LDAPEntry pLDAPEntry,
    		      LDAPImportAdapterContext pAdapterContext,
    		      InitialDirContext pJNDIContext,StringBuffer pOutBuf,
    		      String pSearchId,ServerUtil pServerUtil)throws NamingException{
        
        Iterator        ldapEntryLinkIterator;
        LDAPEntryLink   currLink;
        LDAPEntry       linkedEntityLDAPEntry;
        CDXValueSetter groupDescValueSetter=null;
        
        ldapEntryLinkIterator = pLDAPEntry.getLinkedLDAPEntriesIterator();
        while(ldapEntryLinkIterator.hasNext()){
        	currLink  = (LDAPEntryLink)ldapEntryLinkIterator.next();
        	linkedEntityLDAPEntry = LDAPImportAdapterUtil.getLDAPEntryByName(currLink.getLinkedLDAPEntityName(),pAdapterContext);
        	//Search in LDAP and output the results as it goes:
        	NamingEnumeration linkedEntityEnum = 
               LDAPImportAdapterUtil.getLinkedLDAPEntriesFromLDAP(currLink,linkedEntityLDAPEntry,pLDAPDirEntry,pJNDIContext);
        	Attributes        currAttrs;
        	String             value;
   		    int       resultLimitCount  = pAdapterContext.getMaxReturnedResults();

        	while(linkedEntityEnum.hasMore() && resultLimitCount > 0){
        		currAttrs = (Attributes)linkedEntityEnum.nextElement();
        		pOutBuf.append('<').append(linkedEntityLDAPEntry.getElementNameInAdapterRequest());
        		//In some cases it is possible to build the value of the entity name from the LDAP attributes:
        		value = linkedEntityLDAPEntry.getCDXKeyValueSetter().getValueToSet(currAttrs,false);
				if(value!=null){
					value = pServerUtil.getXMLUtil().convertXMLSpecialCharacters(value);
					pOutBuf.append(" name=\"").append(value).append('\"');
				}
				pOutBuf.append(" searchId=\"").append(pSearchId);
				//If the linked entity is a group, add the description value if configured:
	        	if(linkedEntityLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP){
	        		if(groupDescValueSetter == null){
	        			groupDescValueSetter = getDescValueSetter(linkedEntityLDAPEntry);
	        		}
					if(groupDescValueSetter!=null){
						value = groupDescValueSetter.getValueToSet(currAttrs,false);
						if(value!=null){
							value = pServerUtil.getXMLUtil().convertXMLSpecialCharacters(value);
							pOutBuf.append("\" description=\"").append(value);
						}
					}
	        	}
				pOutBuf.append("\" />\n");
                resultLimitCount --;
			}
        	linkedEntityEnum.close();
        }
    }
    
  //get the CDX group description value setter:
    private static CDXValueSetter getDescValueSetter(LDAPEntry pGroupLDAPEntry){
		
		Iterator listIterator   = pGroupLDAPEntry.getValueSetterListIterator();
	    CDXValueSetter descValueSetter= (CDXValueSetter) listIterator.next();
	    
	    while(listIterator.hasNext() &&
	    	      (! descValueSetter.getCDXFieldName().equals(CDX_FLD_GROUP_DESC))){
	    	descValueSetter = (CDXValueSetter)listIterator.next();
	    }
	    if(descValueSetter!=null &&
	        (! descValueSetter.getCDXFieldName().equals(CDX_FLD_GROUP_DESC))){
	    	descValueSetter =null;
	    }
		return descValueSetter;
    }

  /**
    *  Initialization method.
    *  See IAdapter.
    */
    public Object init(ServerUtil pServerUtil, IExternalParameters pAdapterParms) throws XAI_Exception{
       
    	LDAPImportAdapterContext adapterContext = new LDAPImportAdapterContext();
        
        refreshExternalParameters(pServerUtil, pAdapterParms, adapterContext);
    	
        return adapterContext;
    }


    public void refreshExternalParameters(ServerUtil pServerUtil, IExternalParameters pAdapterParms, Object pAdapterContext) {


        Map<String,LDAPEntry>   ldapEntryMap = new HashMap<String,LDAPEntry>();

        IExternalParameters currLDAPEntryParms;
        LDAPEntry                   currLDAPEntry;

        Iterator ldapEntryParmsIterator = pAdapterParms.getListParameterIterator(LDAP_ENTRY_LIST_PARM_NAME);
        if(ldapEntryParmsIterator != null){
            while(ldapEntryParmsIterator.hasNext()){
                currLDAPEntryParms =(IExternalParameters) ldapEntryParmsIterator.next();
                currLDAPEntry = new LDAPEntry(currLDAPEntryParms);
                ldapEntryMap.put(currLDAPEntry.getName(), currLDAPEntry);
            }
        }else{
            pServerUtil.log("LDAP Import adapter warning: No LDAP entry was defined.");
        }
        ((LDAPImportAdapterContext)pAdapterContext).setLDAPEntryMap(ldapEntryMap);
        //This array is created lazily in LDAPImportAdapterUtil.getCDXEntityObject:
        ((LDAPImportAdapterContext)pAdapterContext).setCDXEntityList(null);

        //Set the limitation of the number of LDAP entries that can be returned:
        int maxReturnedResults = Integer.MAX_VALUE;
        String value = pAdapterParms.getParameterValue(MAX_RETURNED_RESULTS_PARM_NAME);
        if(value != null){
        	try{
        		maxReturnedResults = Integer.parseInt(value);
        	}catch(NumberFormatException ne){
        		pServerUtil.log("LDAPImportAdapter - value of parameter "+MAX_RETURNED_RESULTS_PARM_NAME+
                                " is not numeric. Number of results " +
        				"will not be limited.");
        	}
        }
        ((LDAPImportAdapterContext)pAdapterContext).setMaxReturnedResults(maxReturnedResults);
	}

    /**
     * Admin commands are not supported.
     * See IAdapter
     */
    public String executeAdminCommand(Object pAdapterContext, ServerUtil pServerUtil, IServerAdminCommand pCommand) {
        return null;
    }

  

}
