-- OLAP data sources (entity epm_datasource) and the columns of the old cube manager table read by Olap2ShrekServiceImpl (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_epm_datasource (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fip VARCHAR(255), fport VARCHAR(20), fusername VARCHAR(255), fpassword VARCHAR(1000), fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP);
ALTER TABLE t_eb_cubemanager ADD COLUMN IF NOT EXISTS fcubeid BIGINT DEFAULT 0;
ALTER TABLE t_eb_cubemanager ADD COLUMN IF NOT EXISTS fpartition INT DEFAULT 1;
ALTER TABLE t_eb_cubemanager ADD COLUMN IF NOT EXISTS fkey VARCHAR(100);
