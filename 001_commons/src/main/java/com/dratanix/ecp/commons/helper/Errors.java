/*
 * Defines the application's error codes as shared template exceptions, grouped by area, and the
 * helpers that turn them into thrown exceptions. The clone methods and throwEx build a new
 * BaseRuntimeException that copies a template's code, message and action, then attach either a
 * text cause or a Throwable. toMap and toJson flatten an exception into five string keys, and the
 * parse methods read the same keys back. valueOf maps any Throwable to one of these codes, so
 * callers can report foreign exceptions in the same shape.
 */
package com.dratanix.ecp.commons.helper;

import com.dratanix.ecp.commons.utils.JsonUtil;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Errors {
	//===============================网络工具类===============================//
	public static final BaseRuntimeException E222 = new BaseRuntimeException("222", "网络错误");
	public static final BaseRuntimeException E666 = new BaseRuntimeException("666", "SMTP邮件发送失败");
	public static final BaseRuntimeException E777 = new BaseRuntimeException("777", "重复请求");
	public static final BaseRuntimeException E999 = new BaseRuntimeException("999", "未知异常");

	//===============================解析类===============================//
	public static final BaseRuntimeException E100 = new BaseRuntimeException("100", "传入的参数不对");
	public static final BaseRuntimeException E101 = new BaseRuntimeException("101", "请求的JSON串为空");
	public static final BaseRuntimeException E102 = new BaseRuntimeException("102", "JSON字符串语法不正确");
	public static final BaseRuntimeException E103 = new BaseRuntimeException("103", "由JSON串解析出的MAP对象为空");
	public static final BaseRuntimeException E104 = new BaseRuntimeException("104", "非POST方式提交");
	public static final BaseRuntimeException E105 = new BaseRuntimeException("105", "输入的JSON字符串语法不正确");
	public static final BaseRuntimeException E106 = new BaseRuntimeException("106", "解析json-xml流为JSON对象出错");
	public static final BaseRuntimeException E107 = new BaseRuntimeException("107", "map为null或size为0");
	public static final BaseRuntimeException E108 = new BaseRuntimeException("108","content-type MIME unsupported");
	public static final BaseRuntimeException E109 = new BaseRuntimeException("109", "XML解析成MAP对象出错");
	//===============================网络编程==========================//
	public static final BaseRuntimeException E110 = new BaseRuntimeException("110", "HTTP 404 error, commando action not found!");
	public static final BaseRuntimeException E111 = new BaseRuntimeException("111", "鉴权不通过(access authorization failure)");
	public static final BaseRuntimeException E112 = new BaseRuntimeException("112", "HTTP 格式化输出异常(format exception)");
	public static final BaseRuntimeException E113 = new BaseRuntimeException("113", "HTTP 执行Preprocessor失败(commando call preprocessor exception)");
	public static final BaseRuntimeException E114 = new BaseRuntimeException("114", "操作超时(operation timeout)");
	public static final BaseRuntimeException E115 = new BaseRuntimeException("115", "数据加解密失败(encrypte failure)");
	public static final BaseRuntimeException E116 = new BaseRuntimeException("116", "数据解压缩失败(compress failure)");
	public static final BaseRuntimeException E117 = new BaseRuntimeException("117", "HTTP GET方法执行异常");
	public static final BaseRuntimeException E118 = new BaseRuntimeException("118", "HTTP POST方法执行异常");
	public static final BaseRuntimeException E119 = new BaseRuntimeException("119", "FTP 获取服务器上的文件列表异常");
	public static final BaseRuntimeException E120 = new BaseRuntimeException("120", "FTP 初始化连接服务器异常");
	public static final BaseRuntimeException E121 = new BaseRuntimeException("121", "FTP 关闭连接异常");

	//===============================数据库==========================//
	public static final BaseRuntimeException E301 = new BaseRuntimeException("301", "数据库执行超时");
	public static final BaseRuntimeException E302 = new BaseRuntimeException("302", "数据库执行DML(update) SQL语句异常");
	public static final BaseRuntimeException E303 = new BaseRuntimeException("303", "数据库执行QUERY(select) SQL语句异常");
	public static final BaseRuntimeException E304 = new BaseRuntimeException("304", "没有找到数据库");
	public static final BaseRuntimeException E305 = new BaseRuntimeException("305", "数据库执行事务控制(transaction)的SQL语句异常");
	public static final BaseRuntimeException E306 = new BaseRuntimeException("306", "数据库执行SQL语句, 影响行数(affacted)异常");
	public static final BaseRuntimeException E330 = new BaseRuntimeException("330", "目标数据源不可用");
	public static final BaseRuntimeException E331 = new BaseRuntimeException("331", "匹配数据库节点集群失败");
	public static final BaseRuntimeException E333 = new BaseRuntimeException("333", "数据库操作失败");

	//===============================缓存==========================//
	public static final BaseRuntimeException E401 = new BaseRuntimeException("401", "进程内缓存操作异常");
	public static final BaseRuntimeException E402 = new BaseRuntimeException("402", "分布式缓存操作异常");
	public static final BaseRuntimeException E403 = new BaseRuntimeException("403", "初始化缓存异常");
	
	
	//===============================消息队列===============================//
	public static final BaseRuntimeException E501 = new BaseRuntimeException("501", "初始化消息队列异常");
	public static final BaseRuntimeException E502 = new BaseRuntimeException("502", "创建RabbitMQ连接失败");
	
	//===============================参数校验==========================//
	public static final BaseRuntimeException E700 = new BaseRuntimeException("700", "缺少参数");
	public static final BaseRuntimeException E701 = new BaseRuntimeException("701", "required缺少参数");
	public static final BaseRuntimeException E702 = new BaseRuntimeException("702", "integer: 没有或者必须为整数 无参数");
	public static final BaseRuntimeException E703 = new BaseRuntimeException("703", "integerRange:整数范围必须在参数0和参数1之间; param0和param1必须能被转化成整数");
	public static final BaseRuntimeException E704 = new BaseRuntimeException("704", "date: 必须为日期格式, param0必须为yyyy-mm-dd");
	public static final BaseRuntimeException E705 = new BaseRuntimeException("705", "enum:必须是一系列枚举值中的一个（param0中用逗号分割出来的集合）");
	public static final BaseRuntimeException E706 = new BaseRuntimeException("706", "minLength: 最小长度, param0为最小长度数值");
	public static final BaseRuntimeException E707 = new BaseRuntimeException("707", "maxLength: 最大长度, param0为最大长度数值");
	public static final BaseRuntimeException E708 = new BaseRuntimeException("708", "mask: 允许自定义正则表达式来进行校验, param0为表达式字符串");
	public static final BaseRuntimeException E709 = new BaseRuntimeException("709", "double: 允许为空或者必须为double数 无参数");
	public static final BaseRuntimeException E710 = new BaseRuntimeException("710", "doubleRange:浮点范围必须在参数0和参数1之间; param0和param1必须能被转化成浮点数");

	
	
	
	//===============================反射==========================//
	public static final BaseRuntimeException E711 = new BaseRuntimeException("711", "参数类型不匹配");
	public static final BaseRuntimeException E712 = new BaseRuntimeException("712", "变量值不相等");
	public static final BaseRuntimeException E713 = new BaseRuntimeException("713", "格式化数据异常");
	public static final BaseRuntimeException E714 = new BaseRuntimeException("714", "java bean赋值异常");
	public static final BaseRuntimeException E715 = new BaseRuntimeException("715", "访问java bean属性异常");
	public static final BaseRuntimeException E716 = new BaseRuntimeException("716", "调用java bean方法异常");
	public static final BaseRuntimeException E717 = new BaseRuntimeException("717", "对象序列化异常");
	public static final BaseRuntimeException E718 = new BaseRuntimeException("718", "对象反序列化异常");
	public static final BaseRuntimeException E719 = new BaseRuntimeException("719", "未找到目标对象");
	/**
	 * Copies only code, message and action; errorCause and errorSn keep whatever the no-argument
	 * constructor gives them, so a serial number on the template does not carry over.
	 */
	public static BaseRuntimeException clone(final BaseRuntimeException type) {
		BaseRuntimeException newOne = new BaseRuntimeException();
		newOne.setErrorCode(type.getErrorCode());
		newOne.setErrorMsg(type.getErrorMsg());
		newOne.setErrorAction(type.getErrorAction());
		//在此处不继承错误原因描述
		//错误SN不由此复制
		return newOne;
	}
	
	//!!!!!该方法用于重新定义异常描述只对当前异常生效
	public static BaseRuntimeException clone(final BaseRuntimeException type, final String cause) {
		// Builds on the one-argument clone, then sets the text cause on the copy only.
		BaseRuntimeException newOne = clone(type);
		newOne.setErrorCause(cause);
		return newOne;
	}
	
	/**
	 * Copies the same three fields itself and hands the Throwable to setCause; the errorCause text
	 * is not set here.
	 */
	public static BaseRuntimeException clone(final BaseRuntimeException type, final Throwable cause) {
		BaseRuntimeException newOne = new BaseRuntimeException();
		newOne.setErrorCode(type.getErrorCode());
		newOne.setErrorMsg(type.getErrorMsg());
		newOne.setCause(cause);
		newOne.setErrorAction(type.getErrorAction());
		return newOne;
	}
	
	/**
	 * Reverses toMap using the same five keys; a key absent from the map gives null from get, so
	 * that field is set to null.
	 */
	public static BaseRuntimeException parse(Map<String, String> errorMap) {
		BaseRuntimeException ex = new BaseRuntimeException();
		ex.setErrorSn(errorMap.get("errorSn"));
		ex.setErrorCode(errorMap.get("errorCode"));
		ex.setErrorMsg(errorMap.get("errorMsg"));
		ex.setErrorCause(errorMap.get("errorCause"));
		ex.setErrorAction(errorMap.get("errorAction"));
		return ex;
	}
	
	/**
	 * Round-trips the output of toJson: the JSON is decoded by JsonUtil into a raw Map and read
	 * through the map-based parse.
	 */
	public static BaseRuntimeException parse(String json) {
		Map<String,String> errorMap = JsonUtil.toBean(json, Map.class);
		return parse(errorMap);
	}	
	
	/**
	 * Declared void but always throws, so the compiler still needs a return or throw after a call
	 * to it on any path that must produce a value.
	 */
	public static void throwEx(final BaseRuntimeException type) {
		throw clone(type);
	}
	
	/**
	 * The Throwable becomes the cause of the new exception, via the Throwable form of clone.
	 */
	public static void throwEx(final BaseRuntimeException type, final Throwable cause) {
		throw clone(type, cause);
	}
	
	public static String toJson(BaseRuntimeException ex) {
		return JsonUtil.toJson(toMap(ex));
	}
	
	/**
	 * A LinkedHashMap keeps insertion order, so the JSON lists errorCode, errorSn, errorMsg,
	 * errorCause, errorAction in that order; null fields are stored as null entries.
	 */
	public static Map<String, String> toMap(BaseRuntimeException ex) {
		Map<String, String> errorMap = new LinkedHashMap<String, String>();
		errorMap.put("errorCode", ex.getErrorCode());
		errorMap.put("errorSn", ex.getErrorSn());
		errorMap.put("errorMsg", ex.getErrorMsg());
		errorMap.put("errorCause", ex.getErrorCause());
		errorMap.put("errorAction", ex.getErrorAction());
		return errorMap;
	}
	
	/**
	 * Checks are tried in order and the first match wins. A BaseRuntimeException is returned as
	 * the same instance, keeping its serial number and cause. Anything else is wrapped with the
	 * Throwable as cause. For example, a NullPointerException becomes a new exception with code
	 * "700". A null argument fails every instanceof test and ends up as a copy of E999 with a null
	 * cause.
	 */
	public static BaseRuntimeException valueOf(Throwable ex) {
		BaseRuntimeException are = null;
		if(ex instanceof BaseRuntimeException) {
			are = (BaseRuntimeException)ex;
		} else if(ex instanceof NullPointerException) {
			are = Errors.clone(Errors.E700, ex);
		} else if(ex instanceof ClassCastException) {
			are = Errors.clone(Errors.E711, ex);
		} else if(ex instanceof SQLException) {
			are = Errors.clone(Errors.E333, ex);
		} else {
			are = Errors.clone(Errors.E999, ex);
		}
		return are;
	}
	
	/**
	 * Same as valueOf above, but the caller picks the wrapping code. For example, passing an
	 * IOException with E120 yields code "120" with the IOException as cause, while a
	 * BaseRuntimeException passes through unchanged.
	 */
	public static BaseRuntimeException valueOf(Throwable ex, BaseRuntimeException wrapType) {
		BaseRuntimeException are = null;
		if(ex instanceof BaseRuntimeException) {
			are = (BaseRuntimeException)ex;
		} else {
			are = Errors.clone(wrapType, ex);
		}
		return are;
	}
	
}
