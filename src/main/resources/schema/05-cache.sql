-- Tables of the model cache and the jobs on it (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_eb_dimension_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofaccount_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofent_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofbperiod (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fmodelid BIGINT, fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofbperiod_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofversion_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofaudittrial_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofchangetype_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofmetric_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structoficentity_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofdefined_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimension1 BIGINT, fdimensionview1 BIGINT, fdimension2 BIGINT, fdimensionview2 BIGINT, faffectrange VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation_e (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fdimension BIGINT, fdimview BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_dimmemberrelation (fid BIGINT PRIMARY KEY, frelationid BIGINT, fcustomdimnumber1 VARCHAR(100), fcustomdimnumber2 VARCHAR(100), fcustomdim1 BIGINT, fcustomdim2 BIGINT, fentity BIGINT, faccount BIGINT, fyear BIGINT, fperiod BIGINT, fbudgetperiod BIGINT, fversion BIGINT, fcurrency BIGINT, fdatatype BIGINT, fchangetype BIGINT, faudittrail BIGINT, fmetric BIGINT, finternalcompany BIGINT, fscenario BIGINT, fprocess BIGINT, fdimension1 BIGINT, fdimension2 BIGINT, fdimension3 BIGINT, fdimension4 BIGINT, fdimension5 BIGINT, fdimension6 BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_decomposeadjust (fid BIGINT PRIMARY KEY, fhashcode BIGINT, fmd5 VARCHAR(64), fdimensionjson CLOB, fmodel BIGINT, fdataset BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_controldimdetail (fid BIGINT, fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_execschemeentity (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fnumber VARCHAR(100), fmodelid BIGINT, fbizmodelid BIGINT, ftype VARCHAR(1), fstatus VARCHAR(1), fdesc VARCHAR(255), fispreset VARCHAR(1), fmemberjson CLOB, fcreatedate TIMESTAMP, fmodifydate TIMESTAMP);
