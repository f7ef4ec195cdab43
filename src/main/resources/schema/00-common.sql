-- Tables of the module's common utilities (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_eb_updaterecord (fid BIGINT PRIMARY KEY, fkey VARCHAR(255), flog CLOB, ferrorinfo CLOB, fsuccess VARCHAR(1), fcreatetime TIMESTAMP);
