-- Tables of the ORM entities (resources entities/*.json) and of the jobs that read them (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_sec_usergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_sec_usergroupstaff (fid BIGINT PRIMARY KEY, fusergroupid BIGINT, fuserid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_controlruleaccount (fentryid BIGINT PRIMARY KEY, fid BIGINT, faccountid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_controlruleallot (fid BIGINT PRIMARY KEY, fcontrolrulemainid BIGINT, fallotedorgid BIGINT, fviewid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_approvaltype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fcreaterid BIGINT, fcreatedate TIMESTAMP, fmodifierid BIGINT, fmodifydate TIMESTAMP, fdescription VARCHAR(255), fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_approvaltype_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_approvaltypeentity (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fmodelid BIGINT, fbizmodelid BIGINT, faudittype VARCHAR(1), fstatus VARCHAR(1), fdesc VARCHAR(255), fcreaterid BIGINT, fcreatedate TIMESTAMP, fmodifierid BIGINT, fmodifydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_approvaltypeentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, ftemplateid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_approvaltypeentity_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_rulegraph (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fruleid BIGINT, fdependruleid BIGINT);
