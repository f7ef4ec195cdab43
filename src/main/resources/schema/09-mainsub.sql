-- Main/sub-system adjust bills and the external adjust service
ALTER TABLE t_eb_model ADD COLUMN IF NOT EXISTS fparentmodel BIGINT DEFAULT 0;
ALTER TABLE t_eb_model ADD COLUMN IF NOT EXISTS freceiveversion BIGINT DEFAULT 0;
CREATE TABLE IF NOT EXISTS t_bas_attachment (fid BIGINT PRIMARY KEY, finterid VARCHAR(100), fname VARCHAR(255), furl VARCHAR(1000), fsize BIGINT DEFAULT 0, fcreatemen BIGINT DEFAULT 0, fmodifymen BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_adjustimpllog (fid BIGINT PRIMARY KEY, fdyn CLOB, fuserfield VARCHAR(100), fnewdimmemnumber VARCHAR(100), fnewdimmemname VARCHAR(255), fentrytityname VARCHAR(100), fbudgetmoney VARCHAR(100), fbudgetitem VARCHAR(100), frestoredata VARCHAR(20), fusetime TIMESTAMP, fparentnumber VARCHAR(100), fparentname VARCHAR(255), folddimmemberid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bcm_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
