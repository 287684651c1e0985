-- Inbound services of the application database for the WSDL of XAIWSServlet/<Service>?wsdl
-- (run after the DDL; each statement may run again).
MERGE INTO CI_XAI_IN_SVC (XAI_IN_SVC_ID, XAI_IN_SVC_NAME, XAI_ADAPTER_ID, SCHEMA_NAME, SCHEMA_TYPE_FLG, ACTIVE_SW)
  KEY (XAI_IN_SVC_ID) VALUES ('ACCOUNT01', 'Account', 'CorDaptix', 'Account', 'F1BO', 'Y');
