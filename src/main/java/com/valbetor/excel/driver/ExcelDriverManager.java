/*
 * Eager singleton whose getPOIDriver returns a new POIExcelDriver on every call.
 */
package com.valbetor.excel.driver;

public class ExcelDriverManager {

	private static ExcelDriverManager instance = new ExcelDriverManager();

	public static ExcelDriverManager getInstance() {
		return instance;
	}

	public ExcelDriver getPOIDriver() {
		return new POIExcelDriver();
	}

}
