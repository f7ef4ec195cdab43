CREATE TABLE IF NOT EXISTS t_wf_task (fid BIGINT PRIMARY KEY, fbusinesskey VARCHAR(100), factivityid VARCHAR(100), fassigneeid BIGINT DEFAULT 0, fcountersign VARCHAR(1) DEFAULT '0', faudittype VARCHAR(50), fcreatetime TIMESTAMP);
ALTER TABLE t_eb_approvebill ADD COLUMN IF NOT EXISTS fmodelid BIGINT DEFAULT 0;
ALTER TABLE t_eb_approvebill ADD COLUMN IF NOT EXISTS fapproveinfo VARCHAR(2000);
ALTER TABLE t_eb_approvebillentry ADD COLUMN IF NOT EXISTS freportprocessid BIGINT DEFAULT 0;
CREATE TABLE IF NOT EXISTS t_eb_approveinforecord (fid BIGINT PRIMARY KEY, frelateid BIGINT DEFAULT 0, ftype VARCHAR(1), fsubmittime TIMESTAMP, fapproveinfo VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_eb_approvebillreject (fid BIGINT PRIMARY KEY, fapprovebillid BIGINT DEFAULT 0, fstatus VARCHAR(1), freportprocessid BIGINT DEFAULT 0, fcreaterid BIGINT DEFAULT 0, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_rejectopinion (fid BIGINT PRIMARY KEY, freportprocessid BIGINT DEFAULT 0, fmustreject VARCHAR(1), frejectopinion VARCHAR(2000), fcurnodeid VARCHAR(100), fnodeid VARCHAR(255), fisdeal VARCHAR(1) DEFAULT '0', fcreaterid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fisread VARCHAR(1) DEFAULT '0', fstatus VARCHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_eb_rejectopinion_tmp (fid BIGINT PRIMARY KEY, freportprocessid BIGINT DEFAULT 0, fmustreject VARCHAR(1), frejectopinion VARCHAR(2000), fcurnodeid VARCHAR(100), fnodeid VARCHAR(255), fcreaterid BIGINT DEFAULT 0, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_approvebillread (fid BIGINT PRIMARY KEY, fapprovebillid BIGINT DEFAULT 0, fuserid BIGINT DEFAULT 0, freadtime TIMESTAMP);
