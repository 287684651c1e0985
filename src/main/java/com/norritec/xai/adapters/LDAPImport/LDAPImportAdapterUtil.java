package com.norritec.xai.adapters.LDAPImport;

import com.norritec.xai.common.MiscCommonUtil;
import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.db.PasswordCiphering;
import com.norritec.xai.server.ServerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.w3c.dom.Element;

/**
 * <p>LDAPImportAdapterUtil contains methods that are used by the other classes
 * in the LDAP import adapter.</p>
 *
 */


class LDAPImportAdapterUtil {

    private static final String JNDI_SERVER_NAME_ATTR_NAME = "JNDIServer";
    private static final String JNDI_SERVER_USER_ATTR_NAME = "JNDIUser";
    private static final String JNDI_SERVER_PASSWORD_ATTR_NAME = "JNDIPassword";
    private static final String JNDI_SERVER_ENCRYPTED_PASSWORD_ATTR_NAME = "JNDIEncryptedPassword";

    private static final String JNDI_SEARCH_PARM_ATTR_NAME = "searchParm";
    private static final String JNDI_SEARCH_FILTER_ATTR_NAME = "searchFilter";
    private static final char    ATTR_NAME_DELIMITER_CHAR = '%';

    private static final String JNDI_SEARCH_SCOPE_ATTR_NAME = "scope";
    private static final String JNDI_SEARCH_SCOPE_ONELEVEL_VALUE = "onelevel";
    private static final String JNDI_SEARCH_SCOPE_SUBTREE_VALUE = "subtree";

	protected static LDAPEntry getLDAPEntryByName(String pName,LDAPImportAdapterContext pAdapterContext){
		return (LDAPEntry)pAdapterContext.getLDAPEntryMap().get(pName);
	}

    protected static InitialDirContext getJNDIInitialDirContext(Element requestRootElement,ServerUtil serverUtil)throws XAI_Exception {
        String jndiServerName;
        String user = ServerUtil.JNDI_USER_NOT_GIVEN;
        String password = ServerUtil.JNDI_PASSWORD_NOT_GIVEN;
        InitialDirContext  jndiDirInitContext;

        jndiServerName = requestRootElement.getAttribute(JNDI_SERVER_NAME_ATTR_NAME);
        if(jndiServerName.length() == 0){
            throw new XAI_Exception(new XAI_Message(2801));
        }
        if(requestRootElement.getAttribute(JNDI_SERVER_USER_ATTR_NAME).length() > 0){
            user = requestRootElement.getAttribute(JNDI_SERVER_USER_ATTR_NAME);
            password = requestRootElement.getAttribute(JNDI_SERVER_ENCRYPTED_PASSWORD_ATTR_NAME);
            if(password.length() > 0){
                password = PasswordCiphering.decipher(password);
            }else{
                password = requestRootElement.getAttribute(JNDI_SERVER_PASSWORD_ATTR_NAME);
            }
            if(password.length()==0){
                password =  ServerUtil.JNDI_PASSWORD_NOT_GIVEN;
            }
        }
        try{
            jndiDirInitContext = (InitialDirContext)serverUtil.getJNDIServerInitialContext(jndiServerName, user, password);
        }catch(javax.naming.NamingException ne){
            String errMsg = ne.getExplanation();
            if(errMsg==null){
                errMsg = ne.toString();
            }
            // Replace null characters in the message.
            errMsg = errMsg.replace('\u0000', ' ');
            throw new XAI_Exception(new XAI_Message(2804,errMsg));
        }
        if(jndiDirInitContext == null){
            throw new XAI_Exception(new XAI_Message(2802,jndiServerName));
        }

        return jndiDirInitContext;
    }

    //close the context of the JNDI server:
    protected static void closeJNDIInitialDirContext(InitialDirContext context,ServerUtil serverUtil){
        try{
            context.close();
        }catch(javax.naming.NamingException ne){
            serverUtil.log("Error while closing LDAP connection:" + ne.toString().replace('\u0000', ' '), ne);
        }
    }

    //search a ldap entry based on the xml entity element:
    protected static NamingEnumeration searchLDAPByRequestElementData(Element entityElement,LDAPEntry ldapEntry,InitialDirContext context)
    throws javax.naming.NamingException{
        java.lang.Object[] formatParms;
        String   searchFilter = null;

        String searchParm = entityElement.getAttribute(JNDI_SEARCH_PARM_ATTR_NAME);
        if(searchParm.length() > 0){
            formatParms = new Object[1];
            formatParms[0] = searchParm;

            searchFilter = ldapEntry.getSearchFilterFormatter().format(formatParms);
        }
        if(searchFilter == null || searchFilter.length() ==0){
            //may request a raw search filter:
            searchFilter = entityElement.getAttribute(JNDI_SEARCH_FILTER_ATTR_NAME);
            if(searchFilter.length() == 0){
            	//Parameter don't match filter:
            	return new NamingEnumerationAdapter(Collections.enumeration(new ArrayList()));
            }
        }
        
        SearchControls srchCtrl = new SearchControls();
        String scopeAttrValue = entityElement.getAttribute(JNDI_SEARCH_SCOPE_ATTR_NAME).toLowerCase();

        if(scopeAttrValue.length() == 0){
            scopeAttrValue = ldapEntry.getScope();
        }
       setScopeInSearchControl(scopeAttrValue,srchCtrl);
        return context.search(ldapEntry.getBaseDN(), searchFilter, srchCtrl);
    }
    //Set the scope in the search control:
    protected static void setScopeInSearchControl(String pScopeStr,SearchControls pSearchControl){
        if(pScopeStr == null || pScopeStr.length() == 0){
            pSearchControl.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }else if(pScopeStr.equals(JNDI_SEARCH_SCOPE_ONELEVEL_VALUE)){
            pSearchControl.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }else if(pScopeStr.equals(JNDI_SEARCH_SCOPE_SUBTREE_VALUE)){
            pSearchControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
    }

    /**
     * This static method returns objects that contains information about the CDX entity.
     * @return ICDXEntity
     */
    protected static ICDXEntity getCDXEntityObject(int pEntityType,LDAPImportAdapterContext pAdapterContext){
        ICDXEntity cdxEntityObject = null;
        ICDXEntity[] cdxEntityList = pAdapterContext.getCDXEntityList();

        if(cdxEntityList == null){
            //The cdxEntityList array is created lazily:
            synchronized(pAdapterContext){
                cdxEntityList = pAdapterContext.getCDXEntityList();
                if(cdxEntityList == null){
                    cdxEntityList = new ICDXEntity[2];
                    cdxEntityList[0] = new CDXEntity(ICDXEntity.ENTITY_TYPE_USER);
                    cdxEntityList[1] = new CDXEntity(ICDXEntity.ENTITY_TYPE_USER_GROUP);
                    pAdapterContext.setCDXEntityList(cdxEntityList);
                }
            }
        }
        if(pEntityType == ICDXEntity.ENTITY_TYPE_USER){
            cdxEntityObject = cdxEntityList[0];
        }else if(pEntityType == ICDXEntity.ENTITY_TYPE_USER_GROUP){
            cdxEntityObject = cdxEntityList[1];
        }
        return cdxEntityObject;
    }

    /**
     * This static method returns an enumeration object that contains a list of entries from LDAP
     * that fits the pLDAPEntryLink parameter.
     * @return NamingEnumeration
     * @throws NamingException
     */
    protected static NamingEnumeration getLinkedLDAPEntriesFromLDAP(LDAPEntryLink pLDAPEntryLink,LDAPEntry pLinkedLDAPEntry,
                                 Attributes pCurrLDAPEntryAttrs,InitialDirContext pContext)throws NamingException {

        NamingEnumeration resultEnum = null;

        //Check if a direct link exists in LDAP:
       String linkingLDAPAttrName = pLDAPEntryLink.getLinkingLDAPAttr();
       if(linkingLDAPAttrName != null){
           Attribute linkingLDAPAttr = pCurrLDAPEntryAttrs.get(linkingLDAPAttrName);
           int valueCount;
           if(linkingLDAPAttr != null){//can happen for valid LDAP entries that don't have this attribute
               valueCount =  linkingLDAPAttr.size();
           }else{
               valueCount =0;
           }
           //Direct links
           List entryList = new java.util.ArrayList(valueCount);
           for(int i=0;i < valueCount;i++){
               String value = (String)linkingLDAPAttr.get(i);
                   if(value != null){//the name is in the attribute - get the data quick
                       try{
                           Attributes currAttrs = pContext.getAttributes(value);
                           entryList.add(currAttrs);
                       }catch(javax.naming.NamingException ne){
                           //Error while doing the search for this entry, add the exception to the list,
                           //so it will be processed later and not affect the processing of the rest of the list.
                           entryList.add(ne);
                       }
                   }
           }
           resultEnum = new NamingEnumerationAdapter(Collections.enumeration(entryList));

       }else{//Search by filter
           String linkingSearchFilter = pLDAPEntryLink.getLinkingSearchFilter();
           if(linkingSearchFilter != null){
               //replace the attribute values in the filter:
               StringBuffer    filledSearchFilter = new StringBuffer();
               StringBuffer    attrNameBuf = new StringBuffer();
               boolean          inAttrName = false;
               char             ch;
               for(int i=0;i<linkingSearchFilter.length();i++){
                   ch = linkingSearchFilter.charAt(i);
                   if(ch == ATTR_NAME_DELIMITER_CHAR){
                       if(! inAttrName){//begin of attribute name
                           inAttrName = true;
                           attrNameBuf.setLength(0);
                       }else{//end of attribute name.
                           Attribute linkingLDAPAttr = pCurrLDAPEntryAttrs.get(attrNameBuf.toString());
                           String value;
                           if(linkingLDAPAttr != null){//can happen for valid LDAP entries that don't have this attribute
                               value = (String)linkingLDAPAttr.get(); //get the first value
                           }else{
                               value=null;
                           }
                           if(value!= null){
                               filledSearchFilter.append(value);
                           }else{
                               filledSearchFilter.append('*');
                           }
                           inAttrName = false;
                       }
                   }else{
                       if(inAttrName){
                           attrNameBuf.append(ch);
                       }else{
                           filledSearchFilter.append(ch);
                       }
                   }
               }
               SearchControls srchCtrl = new SearchControls();
               setScopeInSearchControl(pLDAPEntryLink.getLinkingSearchScope(),srchCtrl);

               String baseDn = pLinkedLDAPEntry.getBaseDN();
               // double the backslash of each escaped comma in the search term
               String searchTerm = filledSearchFilter.toString();

 	          String pattern = "\\\\,";
 	          
 	          Pattern re = Pattern.compile(pattern);
 	          
 	          Matcher match = re.matcher(searchTerm);

 	          searchTerm = match.replaceAll("\\\\\\\\,");
 	          
 	          resultEnum = pContext.search(baseDn,searchTerm,srchCtrl);
 	          resultEnum = new NamingEnumerationAdapter(resultEnum);
 	          
           }//linkingSearchFilter != null
       }
       return resultEnum;
    }

    /**
     * This static method returns map object that contains the current linked entities
     * of the CDX entity. For groups, this would be all the users that are members
     * of the group. For users, it would be all the groups of the user.
     * Only links whose expiration date is after the current date take part in this mapping.
     * The key of the map is the name of the linked entity.
     * @return Map
     * @throws java.sql.SQLException
     */
    protected static Map getCDXCurrLinkedEntitiesNames(int pMainEntityType,String pMainEntityName,Connection pCon)
    throws SQLException {

        StringBuffer sql = new StringBuffer();
        Map<String, String> resultMap = new HashMap<String, String>();
        int resCol;
        //Get the data from CDX:

               // get all current linked entities
        SimpleDateFormat dateFormater = MiscCommonUtil.getDateFormatter("yyyyMMdd");
        String currDateStr = dateFormater.format(new java.util.Date());

        sql.append("select USER_ID , USR_GRP_ID , EXPIRATION_DT from SC_USR_GRP_USR where");
        if(pMainEntityType == ICDXEntity.ENTITY_TYPE_USER){
                    //linked entities are groups:
            resCol = 2; //the USR_GRP_ID column
            sql.append(" USER_ID='");
        }else if(pMainEntityType == ICDXEntity.ENTITY_TYPE_USER_GROUP){
                    //linked entities are users:
            resCol =1; //the USER_ID column
            sql.append(" USR_GRP_ID='");
        }else{
            return resultMap;
        }
        // quotes in the name are doubled so they stay inside the SQL literal
        sql.append(String.valueOf(pMainEntityName).replace("'", "''")).append('\'');

        Statement stmt = pCon.createStatement();
        try{
            ResultSet rs = stmt.executeQuery(sql.toString());

            java.sql.Date expDate;
            String value;
            while(rs.next()){
                    //take into consideration only entries that didn't expire yet.
                expDate = rs.getDate(3); //the end date column
                if(expDate != null && currDateStr.compareTo(dateFormater.format(expDate)) < 0){
                    value = rs.getString(resCol);
                    if(value != null){
                        value = value.trim();
                        if(value.length()>0){
                            resultMap.put(value, null);
                        }
                    }
                }
            }
            rs.close();
        }finally{
            stmt.close();
        }
        return resultMap;
    }
}
