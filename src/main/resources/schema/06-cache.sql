-- Versions of the member permissions of each dimension (view), bumped when its members change (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_eb_membpermver (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT, fviewid BIGINT DEFAULT 0, fversion BIGINT, fsource VARCHAR(255), fmodifytime TIMESTAMP);
