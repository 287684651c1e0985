-- Rows of the application database for the web-service authentication (run after the DDL;
-- each statement may run again): the user SYSUSER, and the authentication class id NOAUTH, which
-- names no class.
MERGE INTO SC_USER KEY (USER_ID) VALUES ('SYSUSER');
MERGE INTO CI_XAI_CLASS KEY (XAI_CLASS_ID) VALUES ('NOAUTH', 'com.norritec.xai.server.NoSuchAuthentication');
