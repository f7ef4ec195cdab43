-- The platform's id sequence (kd.bos.db.DB.genGlobalLongIds) and the tables of the module's common utilities (H2, MSSQLServer mode)
CREATE SEQUENCE IF NOT EXISTS kd_global_id START WITH 1000000000000000000;
CREATE TABLE IF NOT EXISTS t_eb_updaterecord (fid BIGINT PRIMARY KEY, fkey VARCHAR(255), flog CLOB, ferrorinfo CLOB, fsuccess VARCHAR(1), fcreatetime TIMESTAMP);
