/*
 * Static, stateless helpers that normalize text before two strings are compared. They strip line
 * breaks, spaces or brackets and turn full-width punctuation into its half-width form. Most of
 * them return an empty string for null.
 */
package com.valbetor.excel.driver.utils;

import org.apache.commons.lang.StringUtils;

/**
 * 将 被比较的两个 字符串进行 标准化统一化
 * 
 */
public class StringUnify {
	
	/**
	 * 换行符去除,无文本时返回空
	 */
	public static String purgeRM(Object temp){
		if(temp == null)//判空
			return "";
		// "\r\n" is removed before "\n" so that a Windows line break leaves no stray carriage
		// return; a lone "\r" is kept.
		return temp.toString().replace("\r\n","").replace("\n", "");// 将换行符\r\n及\n替换为空
	}
	
	
	/**
	 *  去除空格、括号，逗号统一化(. , )
	 *  
	 */
	public static String unifyCommaNumber(String str) {
		if(str == null)//判空
			return "";
		
		str = StringUtils.trimToEmpty(str);// 去除首尾的空格
		// Unlike unifyContinuity, this method deletes brackets instead of converting them, so
		// "（12,3）" and "(12, 3)" both become "12,3".
		return str.replace(" ", "").replace("　", "")// 替换所有空格
		.replace("(", "").replace(")", "")// 替换所有圆括号
		.replace("（", "").replace("）", "")// 替换所有中文圆括号
		.replace("，", ",").replace("：", ":")// 替换所有逗号、冒号为半角
		.replace("。", ".").replace("．", ".");// 替换　.
	}

	/**
	 * 文本标点符号统一化，将全角标点符号统一为半角，去掉所有空格
	 * <p>
	 * 两个字符串之间进行比较或连续的文本处理
	 */
	public static String unifyContinuity(String str) {
		if(str == null)//判空
			return "";
		
		str = StringUtils.trimToEmpty(str);// 去除首尾的空格
		return str.replace(" ", "").replace("　", "")// 替换所有空格
		.replace("（", "(").replace("）", ")")// 替换所有圆括号为半角圆括号
		.replace("，", ",").replace("：", ":")// 替换所有逗号、冒号为半角
		.replace("。", ".").replace("．", ".");//替换　.
	}
	
	/**
	 *  单空格统一化
	 */
	public static String unifySpace(String str) {
		if(str == null)//判空
			return "";
		return str.replace("　", " ");// 替换所有中文空格为半角空格
	}
	
	public static String unifyColonSpace(String str) {
		if(str == null)//判空
			return "";
		return str.replace("　", " ").replace("：", ":");// 替换所有中文空格为半角空格 ，冒号为半角冒号
	}
	
	/**
	 *  去除空格、  统一为半角冒号 ，且冒号后加一个空格统一化
	 *  
	 */
	public static String formatColonSeparated(String str) {
		// Spaces are removed before the colon gets its trailing space, so "a ：b" and "a:b" both
		// become "a: b".
		return str.replace(" ", "").replace("　", "")// 替换所有空格
		.replace("：", ":").replace(":",": ");// 替换所有冒号为半角冒号，并在其后加一个空格
	}
	
	
	/**
	 *  字符串 去除 前后空格
	 */
	public static String unifyObjectToString(Object obj) {
		String str = obj == null ? "":obj.toString();
		return str.trim();
	}
	
	
	/**
	 * 字段类型下的类型长度统一化
	 */
	public static String unifyDataTypeStr(String type,String length){
		// For example, "VARCHAR" with "20" gives "VARCHAR(20)", and an empty length returns the
		// type alone.
		if(length.length()>0){
			return type+"("+length+")";
		}else{
			return type;
		}
	}
	/**
	 * 进行字符串型的数字的转换，无法转换时返回0
	 */
	public static int getInt(String intstr){
		try{
			// Text that Integer.valueOf rejects, such as "abc" or " 12" with a leading space,
			// yields 0.
			return Integer.valueOf(intstr);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
}
