-- Tables that several jobs read or write (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_eb_dataset (fid BIGINT, fmodel BIGINT, fnumber VARCHAR(100), fname VARCHAR(255), fbizmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_datasetdim (fid BIGINT, fentryid BIGINT, fseq INT, fdatasetdim BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_dimension (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, fshortnumber VARCHAR(50), fissysdimension VARCHAR(1), fmembermodel VARCHAR(100), fdseq INT);
CREATE TABLE IF NOT EXISTS t_eb_dimensionview (fid BIGINT, fmodelid BIGINT, fdimensionid BIGINT, fsource VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_model (fid BIGINT, freporttype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_structofaccount (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, fctview BIGINT, fctmemberid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofaudittrial (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofchangetype (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, fviewid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofcurrency (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofdatetype (fid BIGINT, fmasterid BIGINT, fparentid BIGINT, fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fdimensionid BIGINT, fmodelid BIGINT, fnumber VARCHAR(100), fstatus VARCHAR(1), fenable VARCHAR(1), flevel INT, fisleaf VARCHAR(1), faggoprt VARCHAR(1), fseq INT, fmembersource VARCHAR(1), flongnumber VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofdatetype_l (fpkid VARCHAR(36), fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_eb_structofdefined (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofent (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, fcurrencyid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structoficentity (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofmetric (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofversion (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, flongnumber VARCHAR(1000), fisleaf VARCHAR(1), fdimensionid BIGINT);
