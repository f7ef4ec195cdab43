-- Members: report processes of entities (a member with one is not deleted), the platform's organizations (names synced to entity members)
CREATE TABLE IF NOT EXISTS t_eb_reportprocess (fid BIGINT, fmodelid BIGINT DEFAULT 0, ftemplateid BIGINT DEFAULT 0, fentityid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, fversionid BIGINT DEFAULT 0, fdatatypeid BIGINT DEFAULT 0, fstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT, fnumber VARCHAR(100), fname VARCHAR(255), fisadministrative VARCHAR(1) DEFAULT '0', fisbusinessunit VARCHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_bd_costcenter (fid BIGINT, fnumber VARCHAR(100), fname VARCHAR(255));
