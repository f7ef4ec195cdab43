-- Version copy and model transfer (H2, MSSQLServer mode)
-- 版本拷贝记录：每次拷贝一行，其状态（RUNNING/SUCCESS/FAIL）与进度
CREATE TABLE IF NOT EXISTS t_eb_versioncopylog (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fbusinessmodelid BIGINT, fsrcversion VARCHAR(100), ftargetversion VARCHAR(100), fparams CLOB, fstatus VARCHAR(20), fprogress INT DEFAULT 0, ftotal INT DEFAULT 0, fcopied INT DEFAULT 0, fdeleted INT DEFAULT 0, fmessage VARCHAR(2000), fcreatorid BIGINT DEFAULT 0, fstarttime TIMESTAMP, fendtime TIMESTAMP);
-- 用户在维度成员（如体系）上的角色：用户与角色
ALTER TABLE t_perm_userrole ADD COLUMN IF NOT EXISTS fuserid BIGINT;
ALTER TABLE t_perm_userrole ADD COLUMN IF NOT EXISTS froleid VARCHAR(36);
