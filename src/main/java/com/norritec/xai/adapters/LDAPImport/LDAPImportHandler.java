package com.norritec.xai.adapters.LDAPImport;

import com.norritec.xai.common.CorDaptixMessage;
import com.norritec.xai.common.MiscCommonUtil;
import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.server.ServiceContext;
import com.norritec.xai.stagingtable.IUploadedXMLRequestSource;
import com.norritec.xai.stagingtable.UploadProcessSevereErrorException;
import com.norritec.xai.stagingtable.UploadedXMLRequestSourceException;
import com.norritec.xai.stagingtable.XMLStagingTableUploadController;
import com.norritec.xai.stagingtable.XMLStagingTableUploadCotrollerServerUtilAdapterLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the access point to the data provided by the import in the form of XAI Requests.
 */
class LDAPImportHandler implements IUploadedXMLRequestSource
{
	private static final String RUN_NUMBER_ATTR_NAME = "runNumber";
	private static final String APPL_SERVICE_NAME_PARM = "applServiceName";
	/**
	 * This is the expiration date given to every membership that is linked, as opposed to
	 * unlinked.
	 */
	private final static String FOREVER_USER_GROUP_EXPIRATION_DATE = "2100-10-03";
	private final static int MAX_USERS_IN_LIST = 100;

	private final static String CDX_FLD_USER_ID = "User";
	private final static String CDX_FLD_GROUP_ID = "UserGroup";
	private final static String CDX_FLD_EXPIRATION_DT = "ExpirationDate";
	private final static String CDX_FLD_USER_GROUP_LIST_IN_GROUPM_NAME = "Ugu";

	private final static int MAX_CDX_NAME_LEN_FOR_USER = 8;
	private final static int MAX_CDX_NAME_LEN_FOR_GROUP = 20;

	/**
	 * This is the format used for the expiration date of unlinked memberships.
	 */
	private final SimpleDateFormat oCDXDateFormatObject = MiscCommonUtil.getDateFormatter("yyyy-MM-dd");

	private InitialDirContext oInitialDirContext;
	private Element oRequestRootElement;
	private LDAPImportAdapterContext oAdapterContext; 

	private ServerUtil oServerUtil;
	private String oCtlStgTabKey;
	private boolean oInitFailed;

	private	int oUserAddCounter;
	private	int oUserUpdateCounter;
	private	int oGroupAddCounter;
	private	int oGroupUpdateCounter;

	private HashMap oUsersMap;
	private HashMap oGroupsMap;
	
	private ArrayList oNameTooLongList;

	private Iterator oCurrImportInfoListIterator;
	private boolean oCurrImportInfoListIsUser;

	private LinkedList oXAIXMLRequestQueue;
	
	/**
	 * This function implements the import of data about LDAP. 
	 * The return string contains informations for the result of the import (number of added and updated groups and users).
	 * 
	 * @param pRequestRootElement Root XML element of the XML request processed. Contains the description of the LDAP import.
	 * @param pServiceContext Service context for the LDAP import service. Used to access configuration parameters of the service.
	 * @param pAdapterContext Adapter context for the this LDAP import process. Contains LDAP import entities configurations.
	 * @param pServerUtil ServerUtil object useful to simplify all the server interaction (logs, generation and parsing of XML data, etc.)
	 * @return The result of the LDAP Import in the form of a string.
	 * @throws XAI_Exception If some errors occur while doing the LDAP import or if the import is not configured correctly.
	 */
	protected String doImport(Element pRequestRootElement, ServiceContext pServiceContext, LDAPImportAdapterContext pAdapterContext, ServerUtil pServerUtil)
			throws XAI_Exception 
	{
		oRequestRootElement = pRequestRootElement;
		oServerUtil = pServerUtil;
		oAdapterContext = pAdapterContext;
		
		String Value = pRequestRootElement.getAttribute(RUN_NUMBER_ATTR_NAME);
		long CtlStgTabKey;
		
		try
		{
			// The run number must parse as a long. Converting it back normalizes the text, so for
			// example "+007" becomes "7".
			CtlStgTabKey = Long.parseLong(Value);
		}
		catch (NumberFormatException e)
		{
			throw new XAI_Exception(new XAI_Message(
					2803, Value));
		}
		oCtlStgTabKey = String.valueOf(CtlStgTabKey);
		
		Connection DBCon; 
		try
		{
			DBCon = pServerUtil.getJDBCConnection(ServerUtil.DEFAULT_JDBC_CONNECTION);
		}
		catch (SQLException e)
		{
			pServerUtil.log(
					"Error Obtaining database connection: " + e.toString(), e);
			throw new XAI_Exception(new XAI_Message(
					1001, e.toString()));
		}

		XMLStagingTableUploadController UploadController = new XMLStagingTableUploadController();
		XMLStagingTableUploadCotrollerServerUtilAdapterLogger ControllerLogger = new XMLStagingTableUploadCotrollerServerUtilAdapterLogger(
				pServerUtil);

		try
		{
			UploadController.init(
					CtlStgTabKey,
					this,
					pServiceContext.getParameterValue(APPL_SERVICE_NAME_PARM),
					ControllerLogger, DBCon);
		}
		catch (UploadProcessSevereErrorException e)
		{
			// The cause inside the controller exception is reported when there is one. Otherwise
			// the wrapper itself is reported.
			Throwable e1 = e.getOriginalException();
			if (e1 == null)
				e1 = e;

			// If the controller cannot start, the connection is rolled back and closed here,
			// because the normal commit and close further down are never reached.
			rollbackAndClose(DBCon, CtlStgTabKey, pServerUtil, e);
			throw new XAI_Exception(new XAI_Message(
							1001, e1.toString()));

		}
		
		// oInitFailed is set by this class's init(). It is true here if that init began but could
		// not open the LDAP directory context.
		if (oInitFailed)
		{
			rollbackAndClose(DBCon, CtlStgTabKey, pServerUtil, null);
			throw new XAI_Exception(new XAI_Message(
					1001, "could not initialize LDAP connection"));
		}
		
		oUsersMap = new HashMap();
		oGroupsMap = new HashMap();
		oNameTooLongList = new ArrayList();

		for (Node CurrNode = pRequestRootElement.getFirstChild(); CurrNode != null; CurrNode = CurrNode
				.getNextSibling())
		{
			if (CurrNode.getNodeType() == Node.ELEMENT_NODE)
			{
				LDAPEntry CurrLDAPEntry = LDAPImportAdapterUtil.getLDAPEntryByName(CurrNode.getNodeName(), pAdapterContext);
				
				if (CurrLDAPEntry != null)
				{
					//process the current request element

					try
					{
						//get all the LDAP entries specified in the current request element
						NamingEnumeration searchResultEnum = 
							LDAPImportAdapterUtil.searchLDAPByRequestElementData((Element)CurrNode, CurrLDAPEntry, oInitialDirContext);
						while (searchResultEnum.hasMore()) //each one of these entries describes an entity that we want to import
						{
							try
							{
								SearchResult searchResult = (SearchResult)searchResultEnum.next();
								Attributes currEntryAttrs = searchResult.getAttributes();
								// If the directory leaves distinguishedName out of the returned
								// attributes, it is filled in from the full entry name so that
								// later lookups can rely on it.
								if (currEntryAttrs.get("distinguishedName") == null)
									currEntryAttrs.put("distinguishedName", searchResult.getNameInNamespace());
								processLDAPDirEntry(currEntryAttrs, CurrLDAPEntry, pAdapterContext, oInitialDirContext, DBCon);
							}
							catch (Exception e)
							{
								pServerUtil.log(
										"Error while processing LDAP import with run number "
												+ CtlStgTabKey
												+ " :" + e.toString(), e);
								
								XAI_Message XAIMsg;
								if (e instanceof NamingException)
									XAIMsg = new XAI_Message(2804, ((NamingException)e).getExplanation().replace('\0', ' '));
								else
									XAIMsg = new XAI_Message(1001, e.toString());
								
								try
								{
									UploadController.addMessageToMsgLogTable(XAIMsg.getMessageCategory(), XAIMsg.getMessageNumber(), 
											XAIMsg.getMessageParameters());
								}
								catch (Throwable e1)
								{
									pServerUtil.log(
											"Error while trying to add message to the msg log table of run number "
													+ oCtlStgTabKey
													+ ": " + e1.toString(), e1);
								}
								
							}
						}
					}
					catch (NamingException e)
					{
						pServerUtil.log(
								"Error while processing LDAP import with run number "
										+ CtlStgTabKey
										+ " :" + e.toString().replace('\0', ' '), e);
						rollbackAndClose(DBCon, CtlStgTabKey, pServerUtil, e);
						close();
						throw new XAI_Exception(new XAI_Message(2804,
								e.getExplanation() ));
					}
				}
			}
		}
		
		//log the names that are too long as conversion problem
		for (int i = 0; i < oNameTooLongList.size(); i++)
		{
			Value = (String)oNameTooLongList.get(i);
			XAI_Message XAIMsg = new XAI_Message(2807, Value);
			
			try
			{
				UploadController.addMessageToMsgLogTable(XAIMsg.getMessageCategory(), XAIMsg.getMessageNumber(), 
						XAIMsg.getMessageParameters());
			}
			catch (Throwable e)
			{
				pServerUtil.log(
						"Error while trying to add message to the msg log table of run number "
								+ oCtlStgTabKey
								+ ": " + e.toString(), e);
			}
		}

		// hasNext and next read the queue and the iterator, so both must be set before upload()
		// starts pulling requests.
		oXAIXMLRequestQueue = new LinkedList();
		oCurrImportInfoListIterator = oUsersMap.values().iterator();
		oCurrImportInfoListIsUser = true;

		//begin the upload process
		try
		{
			UploadController.upload();
			UploadController.close();
		}
		catch (UploadProcessSevereErrorException e)
		{
			Throwable e1 = e.getOriginalException();
			if (e1 == null)
				e1 = e;
			
			rollbackAndClose(DBCon, CtlStgTabKey, pServerUtil, e);
			close();
			throw new XAI_Exception(new XAI_Message(
					1001, e1.toString()));
		}

		try
		{
			// The commit happens only after the whole upload and the controller close have
			// succeeded. The connection is closed in every case.
			DBCon.commit();
		}
		catch (SQLException e)
		{
			pServerUtil.log(
					"Error while commiting connection (runNumber="
							+ CtlStgTabKey
							+ ") :" + e.toString(), e);

			throw new XAI_Exception(
					new XAI_Message(2806,
							e.toString()));
		}
		finally
		{
			try
			{
				DBCon.close();
			}
			catch (SQLException e)
			{
				pServerUtil.log(
						"Error while closing connection (runNumber="
								+ CtlStgTabKey
								+ ") :" + e.toString(), e);
			}
		}

		// The result has this form, for example: a root element named after the service,
		// containing User added="3" updated="1" and Group added="0" updated="2".
		StringBuffer XMLResponse = new StringBuffer();
		XMLResponse.append('<').append(pServiceContext.getServiceName())
				.append(">\n");
		XMLResponse.append("<").append(CDX_FLD_USER_ID).append(" added=\"")
				.append(oUserAddCounter).append("\" updated=\"")
				.append(oUserUpdateCounter).append("\" />\n");
		XMLResponse.append("<Group added=\"")
				.append(oGroupAddCounter).append("\" updated=\"")
				.append(oGroupUpdateCounter).append("\" />\n");
		XMLResponse.append("</").append(pServiceContext.getServiceName())
				.append(">\n");

		return XMLResponse.toString();
	}

	/**
	 * Rolls back and closes the connection of an import that fails before its commit.
	 */
	private static void rollbackAndClose(Connection DBCon, long CtlStgTabKey, ServerUtil pServerUtil, Exception e)
	{
		try
		{
			DBCon.rollback();
		}
		catch (SQLException e2)
		{
			pServerUtil.log(
					"Error while rolling back database connection (runNumber="
							+ CtlStgTabKey
							+ ") :" + e, e2);
		}
		finally
		{
			try
			{
				DBCon.close();
			}
			catch (SQLException e2)
			{
				pServerUtil.log(
						"Error while closing database connection (runNumber="
								+ CtlStgTabKey
								+ ") :" + e, e2);
			}
		}
	}

	/**
	 * Generates the XAI request(s) that implement(s) the specified import info object in CDX. 
	 * Just de some verifications and adapt it in a way that the XMLStagingTableUploadController understand the request.
	 * @param pImportInfoObject Object that contains the information about the import the XAI request generation.
	 * @throws NamingException If some problem occurs recurring to LDAP interface.
	 */
	private void processImportInfo(CDXEntityImportInfo pImportInfoObject) throws NamingException
	{
		//build the CDX entity maintenance service object
		ICDXEntity CDXEntityObject = LDAPImportAdapterUtil.getCDXEntityObject(pImportInfoObject.getEntityType(), oAdapterContext);
		ICDXEntityXAIRequest XAIRequest = CDXEntityObject.getXAIRequest();
		
		int CurrAction = pImportInfoObject.getAction();
		
		//USE DEFAULT VALUES ONLY IN THE CASE OF AN ADD
		boolean UseDefaultValue = CurrAction == ICDXEntityXAIRequest.ACTION_ADD;
		
		Attributes LDAPEntryAttributes = pImportInfoObject.getLDAPAttributes(); 
		// Null attributes mean the entity was only reached as a link or unlink target. Only its
		// key field is set, and no other fields are changed.
		if (LDAPEntryAttributes != null)
		{
			Iterator ListIterator = pImportInfoObject.getLDAPEntry().getValueSetterListIterator();
	
			while (ListIterator.hasNext())
			{
				CDXValueSetter CurrCDXValueSetter = (CDXValueSetter)ListIterator.next();
				CurrCDXValueSetter.setValue(XAIRequest, LDAPEntryAttributes, UseDefaultValue);
			}
		}
		else
		{
			CDXValueSetter CurrCDXValueSetter = pImportInfoObject.getLDAPEntry().getCDXKeyValueSetter();
			CurrCDXValueSetter.setValue(XAIRequest, pImportInfoObject.getName());
		}
		
		//entity type 1 = user, 2 = user group; action 1 = add, 2 = update
		if (pImportInfoObject.getEntityType() == ICDXEntity.ENTITY_TYPE_USER)
		{
			if (CurrAction == ICDXEntityXAIRequest.ACTION_ADD)
				oUserAddCounter++;
			else if (CurrAction == ICDXEntityXAIRequest.ACTION_UPDATE)
				oUserUpdateCounter++;
		}
		else if (pImportInfoObject.getEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP)
		{
			if (CurrAction == ICDXEntityXAIRequest.ACTION_ADD)
				oGroupAddCounter++;
			else if (CurrAction == ICDXEntityXAIRequest.ACTION_UPDATE)
				oGroupUpdateCounter++;
		}
		
		if (pImportInfoObject.getEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP)
		{
			//links the objects correctly for the user groups
			Iterator ListIterator = ((UserGroupImportInfo)pImportInfoObject).getLinkToUserIdListIterator();
			String ExpDateToPut = FOREVER_USER_GROUP_EXPIRATION_DATE;
			
			int CurrRow = 0;
			// The first pass uses the link list with the fixed far expiration date. The second
			// pass uses the unlink list with today's date in yyyy-MM-dd form, so an unlink is sent
			// as a membership that expires today.
			for (int j = 0; j < 2; j++)
			{
				while (ListIterator.hasNext())
				{
					//NO MORE THAN 100 USERS PER GROUP IN THE GROUP MAINTENANCE SERVICE REQUEST, MORE USERS HAVE TO BE INSERTED IN ANOTHER UPDATE
					
					String UserId = (String)ListIterator.next();
					CurrRow++;
					
					// Users are split into chunks of 100 list rows per request, because row 0
					// carries the group id. CurrRow keeps counting across both the link and the
					// unlink lists. For example, 150 linked and 100 unlinked users give three
					// requests of 100, 100 and 50 rows.
					if (CurrRow > MAX_USERS_IN_LIST)
					{
						//before clearing the service request objects, 
						//to put the informations about associating the users inserted the service request
						//set the group id for the list and add the service request as an "update" service request 
						XAIRequest.setListField(CDX_FLD_USER_GROUP_LIST_IN_GROUPM_NAME,
								ICDXEntityXAIRequest.SET_FOR_ALL_ROWS, CDX_FLD_GROUP_ID, pImportInfoObject.getName());
						// Requests are queued with addFirst and taken with removeLast, so the
						// queue is first in, first out. The chunk holding the original action
						// (possibly an add) is uploaded before the update chunks that follow it.
						oXAIXMLRequestQueue.addFirst(XAIRequest.toXML(CurrAction));
						// Every request after the first one is an update, since the first one
						// already added the group when the action was an add.
						CurrAction = ICDXEntityXAIRequest.ACTION_UPDATE;
						XAIRequest = CDXEntityObject.getXAIRequest();
						
						// The fresh request object has no key yet, so the group id is set again
						// here before new rows are added.
						XAIRequest.setField(pImportInfoObject.getLDAPEntry().getCDXKeyValueSetter().getCDXFieldName(), pImportInfoObject.getName());
						
						CurrRow = 1;
					}
					
					XAIRequest.setListField(CDX_FLD_USER_GROUP_LIST_IN_GROUPM_NAME,
							CurrRow, CDX_FLD_USER_ID, UserId);
					XAIRequest.setListField(CDX_FLD_USER_GROUP_LIST_IN_GROUPM_NAME,
							CurrRow, CDX_FLD_EXPIRATION_DT, ExpDateToPut);
				}
				
				ListIterator = ((UserGroupImportInfo)pImportInfoObject).getUnlinkUserIdListIterator();
				ExpDateToPut = oCDXDateFormatObject.format(new Date());
			}
			
			// The last chunk also gets its group id in row 0, the same as each chunk flushed
			// above.
			XAIRequest.setListField(CDX_FLD_USER_GROUP_LIST_IN_GROUPM_NAME, ICDXEntityXAIRequest.SET_FOR_ALL_ROWS, CDX_FLD_GROUP_ID, pImportInfoObject.getName());
		}
		
		//add the current request to the request queue
		oXAIXMLRequestQueue.addFirst(XAIRequest.toXML(CurrAction));

	}
	
	/**
	 * This function checks all the linked objects (users to groups or groups to users)
	 * and adds all the informations about the associations between objects to the main import informations map.
	 * @param pLDAPDirEntry LDAP entry that describes the current entity to import.
	 * @param pLDAPEntry LDAPEntry that describes the LDAP structure of the current entity to import.
	 * @param pAdapterContext Adapter context for the this LDAP import process. Contains LDAP import entities configurations.
	 * @param pJNDIContext LDAP JNDI context.
	 * @param pCon Database connection useful to check if the user group import info object is already defined in CDX.
	 * @throws Exception
	 */
	private void processLDAPDirEntry(Attributes pLDAPDirEntry, LDAPEntry pLDAPEntry,  
			LDAPImportAdapterContext pAdapterContext, InitialDirContext pJNDIContext, Connection pCon) throws Exception
	{
		String UserId = null;
		
		//add the import info for the current entity we found in LDAP in the main map (will be processed later)
		CDXEntityImportInfo CurrImportInfo = setImportInfoObjectInMap(null, pLDAPDirEntry, pLDAPEntry, pCon);
		
		if (CurrImportInfo == null) //name problem
			return; 
		
		//check for all the linked entities (defined inside the definition of the current LDAP entity in the configuration file)
		//Note: a linked LDAP entity doesn't determine the object to which we do a "link" in CDX (the "link" operation in CDX
		//		is operation done with the user groups, we doesn't "link" groups to groups or users to users).
		//		In our case the entities are separated in two cathegories, "users" and "groups".
		Iterator LDAPEntryLinkIterator = pLDAPEntry.getLinkedLDAPEntriesIterator();
		while (LDAPEntryLinkIterator.hasNext()) //for all the links in the LDAP entry
		{
			//get the informations about the current LDAP entity we are checking for association between entities
			LDAPEntryLink CurrLink = (LDAPEntryLink)LDAPEntryLinkIterator.next();
			LDAPEntry LinkedEntityLDAPEntry = LDAPImportAdapterUtil.getLDAPEntryByName(CurrLink.getLinkedLDAPEntityName(), pAdapterContext);
			
			NamingEnumeration LinkedEntityEnum =
				LDAPImportAdapterUtil.getLinkedLDAPEntriesFromLDAP(CurrLink, LinkedEntityLDAPEntry, pLDAPDirEntry, pJNDIContext);
			
			Map CurrLinkedEntitiesMap;
			// Current links are read from CDX only for entities that already exist there. A new
			// entity starts with an empty map, so every LDAP link becomes a link.
			if (CurrImportInfo.isDefinedInCDX())
				CurrLinkedEntitiesMap = LDAPImportAdapterUtil.getCDXCurrLinkedEntitiesNames(pLDAPEntry.getCDXEntityType(), CurrImportInfo.getName(), pCon);
			else
				CurrLinkedEntitiesMap = new HashMap();
			
			//first go through all the elements we found from LDAP
			HashMap LDAPLinkedEntitiesMap = new HashMap();
			while (LinkedEntityEnum.hasMore())
			{
				//add the info about the current linked entity in the main map of all the entities
				//(we will process them later)
				Attributes CurrAttrs = (Attributes)LinkedEntityEnum.nextElement();
				CDXEntityImportInfo LinkedEntityImportInfo = setImportInfoObjectInMap(null, CurrAttrs, LinkedEntityLDAPEntry, pCon);
				
				if (LinkedEntityImportInfo != null)
				{
					// Only the key matters here, because this map is used as a set of the link
					// names found in LDAP.
					LDAPLinkedEntitiesMap.put(LinkedEntityImportInfo.getName(), null);
					
					//if the CDX entity is already linked to the current LDAP entity, don't do anything, the "link must already exist"
					if (!CurrLinkedEntitiesMap.containsKey(LinkedEntityImportInfo.getName()))
					{
						//link the objects in the import informations map
						
						UserGroupImportInfo GroupImportInfo;
						// Only a user paired with a group gives a membership. User-to-user and
						// group-to-group links are ignored.
						if (pLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER
								&&
								LinkedEntityLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP)
						{
							UserId = CurrImportInfo.getName();
							GroupImportInfo = (UserGroupImportInfo)LinkedEntityImportInfo;
						}
						else if (pLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP
								&&
								LinkedEntityLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER)
						{
							UserId = LinkedEntityImportInfo.getName();
							GroupImportInfo = (UserGroupImportInfo)CurrImportInfo;
						}
						else
							GroupImportInfo = null;
						
						if (GroupImportInfo != null)
							GroupImportInfo.link(UserId);
							
					}
				}
				
			}
			//now deal with any CDX link that doesn't refers to any LDAP link
			
			Iterator CDXLinkedEntitiesIterator = CurrLinkedEntitiesMap.keySet().iterator();
			
			while (CDXLinkedEntitiesIterator.hasNext())
			{
				String LinkedEntityId = (String)CDXLinkedEntitiesIterator.next();
				// A link that exists in CDX but was not found in LDAP is unlinked, so after the
				// import CDX memberships match LDAP for this entity.
				if (!LDAPLinkedEntitiesMap.containsKey(LinkedEntityId))
				{
					//the object has to be unlinked because the link exists in CDX but not in LDAP
					
					//set the info object in the main entities info map (deals with name too long problems)
					CDXEntityImportInfo LinkedEntityImportInfo =
						setImportInfoObjectInMap(LinkedEntityId, null, LinkedEntityLDAPEntry, pCon);
					
					//mark as unlinked in the import info objects
					UserGroupImportInfo GroupImportInfo;
					if (pLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER
							&&
							LinkedEntityLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP)
					{
						UserId = CurrImportInfo.getName();
						GroupImportInfo = (UserGroupImportInfo)LinkedEntityImportInfo;
					}
					else if (pLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP
							&&
							LinkedEntityLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER)
					{
						UserId = LinkedEntityImportInfo.getName();
						GroupImportInfo = (UserGroupImportInfo)CurrImportInfo;
					}
					else
						GroupImportInfo = null;
					
					if (GroupImportInfo != null)
						GroupImportInfo.unlink(UserId);
				}
			}
		}
	}
	
	/**
	 * Creates the import info object related to a certain entity identified by the JNDI entry of the LDAP directory, 
	 * adds it to the appropriate map (users or groups) and returns the created import info object.
	 * If the entity has an id that is too long in relation to the maximum length for CDX Id for the corresponding 
	 * entity type, the entity is ignored.
	 * 
	 * @param pEntityName Entity name (usually the id in CDX).
	 * @param pJNDIDirEntry JNDI entry in the LDAP directory that describes an entity to import. Can be <code>null</code> 
	 * 		if the import info object that represents a deletion is being created (in this case doesn't have the physical informations about an entity,
	 * 		knows only the entity id).
	 * @param pLDAPEntry LDAPEntry that describes the LDAP structure of the current entity to import.
	 * @param pCon Database connection useful to check if the user group import info object is already defined in CDX.
	 * @return The import info object created by the function. The object is also in one of the two maps of import info objects.
	 * @throws Exception
	 */
	private CDXEntityImportInfo setImportInfoObjectInMap(String pEntityName, Attributes pJNDIDirEntry, LDAPEntry pLDAPEntry, Connection pCon) throws Exception
	{
		CDXEntityImportInfo CurrImportInfo = null;
		Map EntityMap = null;
		
		String EntityName;
		if (pEntityName == null && pJNDIDirEntry != null)
			EntityName = pLDAPEntry.getCDXKeyValueSetter().getValueToSet(pJNDIDirEntry, false);
		else
			EntityName = pEntityName;
			
		// An entity without an id, whether null or empty, is skipped and the caller receives null.
		if (EntityName == null || EntityName.length() == 0)
			return null;
		
		//check if already in the map
		if (pLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER)
		{
			CurrImportInfo = (CDXEntityImportInfo)oUsersMap.get(EntityName);
			
			if (CurrImportInfo != null)
			{
				// An entry first created only from an id, through a link or unlink, gets its LDAP
				// attributes once the entity itself is found in LDAP. Later setters then fill all
				// of its fields instead of only the key.
				if (CurrImportInfo.getLDAPAttributes() == null && pJNDIDirEntry != null)
					CurrImportInfo.setLDAPAttributes(pJNDIDirEntry);
				
				return CurrImportInfo;
			}
			
			CurrImportInfo = new UserImportInfo(EntityName);
			EntityMap = oUsersMap;
		}
		else if (pLDAPEntry.getCDXEntityType() == ICDXEntity.ENTITY_TYPE_USER_GROUP)
		{
			CurrImportInfo = (CDXEntityImportInfo)oGroupsMap.get(EntityName);
			
			if (CurrImportInfo != null)
			{
				if (CurrImportInfo.getLDAPAttributes() == null && pJNDIDirEntry != null)
					CurrImportInfo.setLDAPAttributes(pJNDIDirEntry);
				
				return CurrImportInfo;
			}
			
			CurrImportInfo = new UserGroupImportInfo(EntityName);
			EntityMap = oGroupsMap;
		}
		
		// A user built only from an id, with no LDAP attributes, is returned without the length
		// check and is not put in the users map, so it is never uploaded on its own. A group built
		// the same way goes on and is stored, so its link changes still produce a request.
		if (pJNDIDirEntry == null && CurrImportInfo.getEntityType() == ICDXEntity.ENTITY_TYPE_USER)
			return CurrImportInfo; //return (ignored) only if the import info object is a user unlink import info object (the id is the only parameter to fill for an unlink)
		
		// Ids longer than the CDX limit are never imported, linked or unlinked. They are collected
		// and reported as messages after the search loop.
		if (isNameTooLongForCDX(EntityName, CurrImportInfo.getEntityType()))
		{
			//return null if the id of the current object is invalid for CDX, it will automatically not be imported in CDX.
			//this is correct to do for an unlink too, because the object can't be linked to CDX if the entity can't be imported in CDX.
			//log a message to indicate that the objects being added was ignored because of this.
			
			oNameTooLongList.add(EntityName);
			
			return null;
		}
		
		CurrImportInfo.setLDAPAttributes(pJNDIDirEntry);
		CurrImportInfo.setLDAPEntry(pLDAPEntry);
		
		//if CDX already has the entity with the specified id, we must do an "update" 
		if (isDefinedInCDXDataBase(pLDAPEntry.getCDXEntityType(), EntityName, pCon))
		{
			CurrImportInfo.setAction(ICDXEntityXAIRequest.ACTION_UPDATE);
			CurrImportInfo.setDefinedInCDX(true);
		}
		else
		{
			CurrImportInfo.setAction(ICDXEntityXAIRequest.ACTION_ADD);
			CurrImportInfo.setDefinedInCDX(false);
		}
		
		EntityMap.put(EntityName, CurrImportInfo);
		
		return CurrImportInfo;
	}
	
	/**
	 * Checks if an entity with the specified entity name is already defined in the CDX database.
	 * @param pCDXEntityType Type of the entity.
	 * @param pEntityName Id of the entity in CDX.
	 * @param pCon Database connection.
	 * @return <code>true</code> if the entity <code>pEntityName</code> of type <code>pCDXEntityType</code> is defined in CDX, <code>false</code> otherwise.
	 * @throws SQLException
	 */
	private boolean isDefinedInCDXDataBase(int pCDXEntityType, String pEntityName, Connection pCon)
		throws SQLException
	{
		StringBuffer SQL = new StringBuffer();
		// Any type other than 1 is looked up in the user group table.
		if (pCDXEntityType == ICDXEntity.ENTITY_TYPE_USER)
			SQL.append("select USER_ID from SC_USER where USER_ID=?");
		else
			SQL.append("select USR_GRP_ID from SC_USER_GROUP where USR_GRP_ID=?");
		
		PreparedStatement Stmt = pCon.prepareStatement(SQL.toString());
		Stmt.setString(1, pEntityName);
		ResultSet Rs = Stmt.executeQuery();
		boolean Result = Rs.next();
		Rs.close();
		Stmt.close();
		
		return Result;
	}
	
	private Iterator getCurrImportInfoListIterator()
	{
		// The iterator switches from users to groups only once, when the users are used up. All
		// users are uploaded before any group, and after that it stays on the groups.
		if (!oCurrImportInfoListIterator.hasNext() && oCurrImportInfoListIsUser)
		{
			oCurrImportInfoListIterator = oGroupsMap.values().iterator();
			oCurrImportInfoListIsUser = false;
		}
		
		return oCurrImportInfoListIterator;
	}
	
	/**
	 * A user id may be at most 8 characters and a group id at most 20. For example, a 9-character
	 * user id is rejected. Any other entity type always counts as too long.
	 */
	private static boolean isNameTooLongForCDX(String pName, int pCDXEntityType)
	{
		int MaxLen;
		
		if (pCDXEntityType == ICDXEntity.ENTITY_TYPE_USER)
			MaxLen = MAX_CDX_NAME_LEN_FOR_USER;
		else if (pCDXEntityType == ICDXEntity.ENTITY_TYPE_USER_GROUP)
			MaxLen = MAX_CDX_NAME_LEN_FOR_GROUP;
		else
			return true; //unknown LDAP CDX type -> error, user/group expected
		
		if (pName.length() > MaxLen)
			return true;
			
		return false;
	}
	
	
	//implementation of IUploadedXMLRequestSource interface methods
	
	/**
	 * Implementation of the <code>IUploadedXMLRequestSource</code> interface. <code>pFileNameFromCtlTable</code> parameter is not used.
	 * @param pFileNameFromCtlTable This parameter is not used.
	 * @throws UploadedXMLRequestSourceException If a problem occurs while obtaining the LDAP connection. 
	 */
	public void init(String pFileNameFromCtlTable)
		throws UploadedXMLRequestSourceException
	{
		// The flag is set to true first so that any failure below leaves it true. hasNext then
		// reports no requests, and doImport aborts after the controller init.
		oInitFailed = true;
		
		try
		{
			oInitialDirContext = LDAPImportAdapterUtil.getJNDIInitialDirContext(oRequestRootElement, oServerUtil);
		}
		catch (XAI_Exception e)
		{
			CorDaptixMessage CDXMsg = new CorDaptixMessage(e.getXAIMessage().getMessageCategory(), e.getXAIMessage().getMessageNumber(), 
					e.getXAIMessage().getMessageParameters());
			throw new UploadedXMLRequestSourceException(CDXMsg, e.getXAIMessage().getMessageText());
		}
        
		oUserAddCounter = 0;
		oUserUpdateCounter = 0;
		oGroupAddCounter = 0;
		oGroupUpdateCounter = 0;
		
		oInitFailed = false;
	}
	
	public boolean hasNext()
	{
		if (oInitFailed)
			return false;
		
		// Queued chunks from an earlier group are handed out before the next import info is
		// processed.
		if (!oXAIXMLRequestQueue.isEmpty())
			return true;

		return getCurrImportInfoListIterator().hasNext();
	}
	
	public String next()
		throws UploadedXMLRequestSourceException
	{
		//get the next XAI request from the request queue
		
		if (oXAIXMLRequestQueue.isEmpty())
		{
			CDXEntityImportInfo CurrImportInfo =
				(CDXEntityImportInfo)getCurrImportInfoListIterator().next();

			try
			{
				processImportInfo(CurrImportInfo);
			}
			catch (NamingException e)
			{
				oServerUtil.log(
						"Error while processing LDAP import with run number " + oCtlStgTabKey
						+ " :" + e.toString().replace('\0', ' '), e);

				XAI_Message XAIMsg = new XAI_Message(2804,
						e.getExplanation().replace('\0', ' ') );
				
				throw new UploadedXMLRequestSourceException(new CorDaptixMessage(XAIMsg),
						"<Error>" + 
						oServerUtil.getXMLUtil().convertXMLSpecialCharacters(e.toString()) + 
						"</Error>"
						);
			}
		}
		
		return (String)oXAIXMLRequestQueue.removeLast();
	}
	
	public void close()
	{
		LDAPImportAdapterUtil.closeJNDIInitialDirContext(oInitialDirContext, oServerUtil);
	}

	

}
