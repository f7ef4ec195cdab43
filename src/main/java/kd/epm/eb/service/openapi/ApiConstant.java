/*
 * Holds the string keys, field names and one size limit shared by the open API code, all as static
 * constants with no state. Several key values, such as modelNumber, dimNumber, busModelNumber and
 * viewNumber, are spelled exactly like public fields of ApiObject.
 */
package kd.epm.eb.service.openapi;

public final class ApiConstant {
	
	//通用
	public static final String SUCCESS = "success";
	public static final String ERRORS = "errors";

	/**
	 * These keys match ApiObject's field names character for character, so renaming one side
	 * without the other breaks that match.
	 */
	public static final String MODEL_Number = "modelNumber";
	public static final String DIMENSION_NUMBER = "dimNumber";
	public static final String BUS_MODEL_NUMBER = "busModelNumber";
	public static final String DATASET_NUMBER = "datasetNumber";
	public static final String VIEW_NUMBER = "viewNumber";
	public static final String CURRENCY_NUMBER = "currencyNumber";
	
	/**
	 * 返回值
	 */
	public static final String DIMENSION = "dimension";
	public static final String DIMENSIONS = "dimensions";
	public static final String MEMBERS = "members";
	
	/**
	 * 保存取值
	 */
	public static final String SHREK_SAVE_DATA = "shrekSaveData" ;
	public static final String SHREK_SAVE_INCREMENT = "increment" ;
	public static final String SHREK_QUERY_DATA = "shrekQueryData" ;
	public static final String SHREK_DATA = "data" ;

	/**
	 * 成员属性一般前缀
	 */
	public static final String PROP = "prop." ;
	public static final String PROP_NAME = ".name" ;

	/**
	 * 成员字段默认值
	 */
	public static final String FIELD_ID = "id" ;
	public static final String FIELD_NAME = "name";
	public static final String FIELD_NUMBER = "number";
	public static final String FIELD_SIMPLE_NAME = "simplename" ;
	public static final String FIELD_AGG_TYPE = "aggoprt";
	public static final String FIELD_PARENT = "parent";
	public static final String FIELD_LONGNUMBER = "longnumber" ;
	public static final String FIELD_LEVEL = "level";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_CURRENCY= "currency";
	public static final String FIELD_IS_LEAF = "isleaf";
	public static final String FIELD_DATASET = "dataset" ;
	
	/**
	 * The underscore is only a digit separator, so the value is 50000.
	 */
	public static final int MAX_SIZE = 50_000 ;
	
	/**
	 * Each of these is one string of comma-separated field names, not an array; datasource.id is a
	 * dotted path rather than a plain field name.
	 */
	public static final String MODEL_FIELDS = "id,number,name,shownumber,version,reportType,datasource.id";
	public static final String DIMENSION_FIELDS = "id,name,number,shortnumber,dseq,fieldmapped,membermodel";
	public static final String VIEW_FIELDS = "id,number,name,source,usag";
}
