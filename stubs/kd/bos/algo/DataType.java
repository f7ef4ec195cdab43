/* Stand-in for the Cosmic platform (kd.bos): the type of a data set field. */
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, BooleanType, DateType, TimestampType, DoubleType, AnyType;

    static DataType ofSql(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
                return StringType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return BigDecimalType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DATE:
                return DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DoubleType;
            default:
                return AnyType;
        }
    }
}
