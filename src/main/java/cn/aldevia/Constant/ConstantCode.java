/*
 * Collects numeric result codes (400 for error, 200 for success) and fixed string keys and values,
 * so other code can share them instead of repeating literals.
 */
package cn.aldevia.Constant;

public class ConstantCode {

	public static int CODE_ERROR = 400;
	
	public static int CODE_SUCCESS = 200;
	
	public static String JS_SUCCESS = "success";
	
	public static String JS_ERROR = "error";
	
	public static String JS_MSG = "msg";
	
	public static String JS_STATUS = "status";
	
	public static String JS_DEVCIEID = "devcieid";
	
	public static String JS_DATA = "data";
	
	public static String JS_NAME = "name";
	
	public static String JS_MAC = "mac";
	
}
