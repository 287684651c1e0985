-- Control rows of the batch input samples (services BatchAccountCSV, BatchAccountSEQ and
-- BatchAccountDB of the shipped registry, whose connection XAIDB runs this script on every new
-- connection) and the database source of BatchAccountDB. Runs 1204 and 1205 show a record with a
-- required field missing and a file that does not exist. MERGE, so running again keeps one row each.
CREATE TABLE IF NOT EXISTS BATCH_ACCT (ACCT_ID CHAR(4) PRIMARY KEY, STATUS CHAR(2), NAME VARCHAR2(30));
CREATE TABLE IF NOT EXISTS BATCH_PHONE (ACCT_ID CHAR(4), PHONE_NBR VARCHAR2(12), PRIMARY KEY (ACCT_ID, PHONE_NBR));
MERGE INTO BATCH_ACCT KEY (ACCT_ID) VALUES ('2001', 'A', 'Eve Hart'), ('2002', 'A', 'Fay Kim'),
  ('2003', 'I', 'Gus Lim'), ('2004', 'A', 'Hal Ng');
MERGE INTO BATCH_PHONE KEY (ACCT_ID, PHONE_NBR) VALUES ('2001', '555-1001'), ('2001', '555-1002'),
  ('2004', '555-4001');
MERGE INTO CI_XML_STG_CTL (XML_STG_CTL_ID, XML_STG_FILE_NAME, XML_INTFC_NAME) KEY (XML_STG_CTL_ID) VALUES
  (1201, 'src/main/webapp/WEB-INF/xai/samples/accounts.csv', 'BatchAccountCSV'),
  (1202, 'src/main/webapp/WEB-INF/xai/samples/accounts.txt?enc=?ISO-8859-1', 'BatchAccountSEQ'),
  (1203, ' ', 'BatchAccountDB'),
  (1204, 'src/main/webapp/WEB-INF/xai/samples/accounts-missing.csv', 'BatchAccountCSV'),
  (1205, 'src/main/webapp/WEB-INF/xai/samples/no-such-file.csv', 'BatchAccountCSV');
MERGE INTO CI_XML_STGCTL_P KEY (XML_STG_CTL_ID, XML_STG_CTL_PARM) VALUES (1203, 'status', ' '),
  (1203, 'fromAccountId', '2001');
