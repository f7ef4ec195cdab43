-- Tables of the upgrade jobs (H2, MSSQLServer mode)
-- 业务单据结构与控制注册
-- 维度成员
CREATE TABLE IF NOT EXISTS t_bd_currency (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
-- 合并(bcm)的共享成员与模板目录
CREATE TABLE IF NOT EXISTS t_eb_dimsharemember (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), flongnumber VARCHAR(255), fparentid BIGINT, fseq INT, fstoragetype VARCHAR(1), flevel INT, fisleaf VARCHAR(1), fdimensionid BIGINT, fmodelid BIGINT, fmembersource VARCHAR(1), fenable VARCHAR(1), fstatus VARCHAR(1), fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fcreatorid BIGINT, fmemberid BIGINT, fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_templatecatalog (fid BIGINT PRIMARY KEY, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, flevel INT, fenable VARCHAR(1), fstatus VARCHAR(1), fcreatorid BIGINT, fmodelorg BIGINT, fmodelid BIGINT, fisleaf VARCHAR(1), flongnumber VARCHAR(255), fmasterid BIGINT, fnumber VARCHAR(100), fname VARCHAR(255), fparentid BIGINT, fsequence INT);
CREATE TABLE IF NOT EXISTS t_bcm_templatecatalog_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), ffullname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_templatecatalog (fid BIGINT PRIMARY KEY, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, flevel INT, fenable VARCHAR(1), fstatus VARCHAR(1), fcreatorid BIGINT, fmodelorg BIGINT, fmodelid BIGINT, fisleaf VARCHAR(1), flongnumber VARCHAR(255), fmasterid BIGINT, fnumber VARCHAR(100), fname VARCHAR(255), fparentid BIGINT, fsequence INT);
CREATE TABLE IF NOT EXISTS t_eb_templatecatalog_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), ffullname VARCHAR(255));
-- 预算任务与权限
CREATE TABLE IF NOT EXISTS t_eb_taskprosupervisor (fid BIGINT, fsupervisorid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_userrole (fid VARCHAR(36) PRIMARY KEY, forgid BIGINT, fdimtype VARCHAR(50));
