-- Stand-in for the platform's OLAP server (kd.bos.olap.dataSources.OlapConnection): cubes kept in the database (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_olap_cube (fnumber VARCHAR(255) PRIMARY KEY, fdatabase VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_olap_dimension (fcube VARCHAR(255) NOT NULL, fnumber VARCHAR(255) NOT NULL, fseq INT, PRIMARY KEY (fcube, fnumber));
CREATE TABLE IF NOT EXISTS t_olap_member (fcube VARCHAR(255) NOT NULL, fdimension VARCHAR(255) NOT NULL, fnumber VARCHAR(255) NOT NULL, fparent VARCHAR(255), fseq INT, PRIMARY KEY (fcube, fdimension, fnumber));
CREATE TABLE IF NOT EXISTS t_olap_cell (fcube VARCHAR(255) NOT NULL, fkey VARCHAR(4000) NOT NULL, fmeasure VARCHAR(255) NOT NULL, fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fcube, fkey, fmeasure));
