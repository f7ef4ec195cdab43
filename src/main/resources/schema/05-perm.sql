-- Member permissions and the jobs resting on them (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_eb_dataperm (fid BIGINT PRIMARY KEY, fusersid BIGINT, fmember BIGINT, fmodel BIGINT, fdimension BIGINT, fbusinessmodel BIGINT, fdatatype VARCHAR(50), fmodifydate TIMESTAMP, fmodifier BIGINT, fpermission INT);
CREATE TABLE IF NOT EXISTS t_eb_membpermrecord (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT, fuserid BIGINT, fbizctrlrangeid BIGINT, fpermgroup VARCHAR(1), fdimshortnums VARCHAR(255), fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_membpermrecorddetail (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fmemberid BIGINT, fpermval INT, fismember VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_eb_dimmaterule (fid BIGINT PRIMARY KEY, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_dimmateruleapp (fid BIGINT, fentryid BIGINT PRIMARY KEY);
