-- Rows of the application database for running the LDAP import against directory.ldif. The
-- shipped registry's connection XAIDB runs this script after the DDL on every new connection,
-- so each statement may run again (MERGE ... KEY inserts or updates a row).

-- Run number 1 of the import, its messages under scheduler 101.
MERGE INTO CI_XML_STG_CTL (XML_STG_CTL_ID, XML_STG_FILE_NAME, XML_INTFC_NAME, SCHEDULER_ID, XML_STG_STATUS_FLG)
  KEY (XML_STG_CTL_ID) VALUES (1, 'LDAP', 'LDAPImport', 101, 'P ');
-- MJONES and the groups ADMINS and RETIRED exist already: they are updated, not added.
MERGE INTO SC_USER KEY (USER_ID) VALUES ('MJONES');
MERGE INTO SC_USER_GROUP KEY (USR_GRP_ID) VALUES ('ADMINS');
MERGE INTO SC_USER_GROUP KEY (USR_GRP_ID) VALUES ('RETIRED');
-- Memberships: MJONES in ADMINS stays; OLDUSER in ADMINS and MJONES in RETIRED are not in the
-- directory and are unlinked; GONE in ADMINS has expired and is left alone.
MERGE INTO SC_USR_GRP_USR KEY (USR_GRP_ID, USER_ID) VALUES ('ADMINS', 'MJONES', DATE '2100-10-03');
MERGE INTO SC_USR_GRP_USR KEY (USR_GRP_ID, USER_ID) VALUES ('ADMINS', 'OLDUSER', DATE '2100-10-03');
MERGE INTO SC_USR_GRP_USR KEY (USR_GRP_ID, USER_ID) VALUES ('RETIRED', 'MJONES', DATE '2100-10-03');
MERGE INTO SC_USR_GRP_USR KEY (USR_GRP_ID, USER_ID) VALUES ('ADMINS', 'GONE', DATE '2020-01-01');
