-- Stand-in for the platform's OLAP server (kd.bos.olap.dataSources.OlapConnection): cubes kept in the database (H2, MSSQLServer mode)
CREATE TABLE IF NOT EXISTS t_olap_cube (fnumber VARCHAR(255) NOT NULL, fdatabase VARCHAR(255) NOT NULL, PRIMARY KEY (fdatabase, fnumber));
CREATE TABLE IF NOT EXISTS t_olap_dimension (fdatabase VARCHAR(255) NOT NULL, fcube VARCHAR(255) NOT NULL, fnumber VARCHAR(255) NOT NULL, fseq INT, PRIMARY KEY (fdatabase, fcube, fnumber));
CREATE TABLE IF NOT EXISTS t_olap_member (fdatabase VARCHAR(255) NOT NULL, fcube VARCHAR(255) NOT NULL, fdimension VARCHAR(255) NOT NULL, fnumber VARCHAR(255) NOT NULL, fparent VARCHAR(255), fseq INT, PRIMARY KEY (fdatabase, fcube, fdimension, fnumber));
CREATE TABLE IF NOT EXISTS t_olap_cell (fdatabase VARCHAR(255) NOT NULL, fcube VARCHAR(255) NOT NULL, fkey VARCHAR(4000) NOT NULL, fmeasure VARCHAR(255) NOT NULL, fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fdatabase, fcube, fkey, fmeasure));
