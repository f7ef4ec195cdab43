-- Report variables (rptvar/ReportVarUpgradeServiceImpl): old dimension groups, their new entity, judge conditions, report templates
CREATE TABLE IF NOT EXISTS t_eb_dimcombination (fid BIGINT, fnumber VARCHAR(100), fname VARCHAR(255), fmodelid BIGINT, fbizscopeid BIGINT, fbizmodelid BIGINT, famountunit VARCHAR(10), fcombinationjson CLOB, fmetrictype VARCHAR(10), fcreaterid BIGINT, fmodifierid BIGINT, fcreatedate TIMESTAMP, fmodifydate TIMESTAMP, fappobject VARCHAR(10), fdescription VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_eb_dimcombinationentity (fid BIGINT, fnumber VARCHAR(100), fmodelid BIGINT, fbizmodelid BIGINT, fdatasetid BIGINT, fsuitobject VARCHAR(10), faccountid BIGINT, fmetricid BIGINT, funit VARCHAR(10), fcreaterid BIGINT, fcreatedate TIMESTAMP, fmodifierid BIGINT, fmodifydate TIMESTAMP, frefparamdimnums VARCHAR(2000), fmetricdatatype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_dimcombinationentity_l (fpkid VARCHAR(36), fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fdescription VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_eb_dimcomb_mementry (fid BIGINT, fentryid BIGINT, fseq INT, fdimensionid BIGINT, fdimmembertype VARCHAR(10), fmemberclasstype VARCHAR(100), fmemberid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_judgecondition (fid BIGINT, fmodelid BIGINT, fbizmodelid BIGINT, frefparamdimnums VARCHAR(2000), freffunctiondimnums VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_eb_judgeconditionentry (fid BIGINT, fsourceid BIGINT, fcompareid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_analyserpttemplate (fid BIGINT, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_analysevarsel (frpttempid BIGINT, fvarid BIGINT, fvartype VARCHAR(10));
