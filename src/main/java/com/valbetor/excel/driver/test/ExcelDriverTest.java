/*
 * A manual harness for the spreadsheet driver obtained from ExcelDriverManager. Each static method
 * opens a workbook from a relative path with driver.open and gets a Handle. Every later call on
 * that workbook (search, read, write, merge, clone, saveAs) receives that same handle. Methods
 * that write end by saving to test.xls in the working directory, while methods that read only
 * print to standard output. Results are checked by eye rather than by assertions, and main runs
 * only one of the methods.
 */
package com.valbetor.excel.driver.test;

import com.valbetor.excel.driver.ExcelDriver;
import com.valbetor.excel.driver.ExcelDriver.EWorkbook.ESheet.ERow.ECell;
import com.valbetor.excel.driver.ExcelDriver.Handle;
import com.valbetor.excel.driver.ExcelDriver.SearchResult;
import com.valbetor.excel.driver.ExcelDriverManager;
import com.valbetor.excel.driver.utils.ExcelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ExcelDriverTest {
	/**
	 * Only the search-then-read round trip runs; change this call to exercise any other method.
	 */
	public static void main(String[] args) throws InvalidFormatException, IOException {
		testSearchNgetValue();
	}

	public static void testSearchNgetValue() throws InvalidFormatException, FileNotFoundException, IOException{
		// Declared final because the anonymous SearchResult below captures it. The list carries
		// cell positions found in the first workbook over to the reads on the second workbook.
		final List<ECell> cells = new ArrayList<ECell>();
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/YB 201409.xls");
		Handle handle = driver.open(new FileInputStream(file));
		// The pattern ".*" is passed to search, and the callback prints and stores each cell it is
		// handed.
		driver.search(handle, ".*", new SearchResult() {
			public boolean matched(ECell cell) {
				System.out.println("------------------------------------------------------------------------------");
				// Sheet and row are printed 1-based by adding one. The column is also shifted by
				// one because colIndexToName expects 1-based input, so columnIndex 0 prints as
				// "A".
				System.out.println(cell.sheetIndex+1);
				System.out.println(cell.rowIndex+1);
				System.out.println(ExcelUtils.colIndexToName(cell.columnIndex+1));
				System.out.println(cell.stringValue);
				System.out.println("#######################################");
				// The callback returns true for every cell; the list is the only state that
				// outlives the search.
				cells.add(cell);
				return true;
			}
		});
		
		// The handle is reassigned to a second workbook, and the first handle is not used after
		// this point.
		file = new File("efiles/股份制银行月报_数据.xls");
		handle = driver.open(new FileInputStream(file));
		for (ECell cell : cells) {
			// Each stored ECell is the address readECell looks up in the second workbook, so the
			// first workbook acts as a template of positions. The output pairs the template text
			// with the value found there, followed by the raw 0-based indices.
			ECell value = driver.readECell(handle, cell);
			System.out.println(cell.stringValue);
			System.out.println(value.stringValue);
			System.out.println(value.sheetIndex);
			System.out.println(value.rowIndex);
			System.out.println(value.columnIndex);
		}
	}
	
	public static void testSearch() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/股份制银行月报_模板.xls");
		Handle handle = driver.open(new FileInputStream(file));
		// The regex matches cell text that starts with '[' and ends with ']', such as "[name]",
		// because the escaped brackets are literal. Positions are printed 0-based here.
		driver.search(handle, "^\\[.*\\]$", new SearchResult() {
			public boolean matched(ECell cell) {
				System.out.println(cell.stringValue);
				System.out.println(cell.sheetIndex);
				System.out.println(cell.rowIndex);
				System.out.println(cell.columnIndex);
				return true;
			}
		});
	}
	
	public static void testMergeAdjacentCellsByColIndex() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		// Three rows of four values in which neighbouring rows repeat values ("a" over "a", "d"
		// over "d", "v" down the last column), giving the merge call adjacent equal cells.
		Object[][] table = new Object[][]{
				{"a","c","x","v"},
				{"a","d","y","v"},
				{"b","d","z","v"}
		};
		driver.writeTable(handle, 1, 11, 20, 1, table);
		// Runs after writeTable on the same handle with the same leading arguments, so it acts on
		// the values just written; 2 and 4 are the column arguments.
		driver.mergeAdjacentCellsByColIndecies(handle, 1, 11, 20, 1, 2, 4);
		
		driver.saveAs(handle, new File("test.xls"));
	}
	
	public static void testIndexToName(){
		// colIndexToName is 1-based: 19 gives "S", 39 gives "AM" and 59 gives "BG".
		String colName = ExcelUtils.colIndexToName(19);
		System.out.println(colName);
		colName = ExcelUtils.colIndexToName(39);
		System.out.println(colName);
		colName = ExcelUtils.colIndexToName(59);
		System.out.println(colName);
	}
	
	public static void test_bug_002() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		// Only the number of rows returned is printed.
		Object[][] table = driver.readTable(handle, 1, 24, 26, 1, 5);
		System.out.println(table.length);
	}
	
	public static void test_bug_001() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("ETLMapping标准模板V1.1_bug_001.xls");
		Handle handle = driver.open(new FileInputStream(file));
		// Eight identical rows of three values give writeTable a multi-row block; the saved
		// test.xls is then inspected by hand.
		Object[][] table = new Object[][]{
				{"a","b","c"},
				{"a","b","c"},
				{"a","b","c"},
				{"a","b","c"},
				{"a","b","c"},
				{"a","b","c"},
				{"a","b","c"},
				{"a","b","c"}
		};
		driver.writeTable(handle, 3, 11, 14, 1, table);
		driver.saveAs(handle, new File("test.xls"));
	}
	
	public static void test_lastMovedIndex_out_of_order() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("代码标准化_财务_lastMovedIndex_out_of_order.xls");
		Handle handle = driver.open(new FileInputStream(file));
		Object[][] table = new Object[][]{{"a","b","c"}};
		// Uses the same leading arguments, including -1, as the readTable call in testReadTable,
		// but writes one row.
		driver.writeTable(handle, 0, 2, -1, 0, table);
		driver.saveAs(handle, new File("test.xls"));
	}
	
	public static void testCloneSheet() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		// The int returned by cloneSheet is printed before the workbook is saved.
		int sheetIndex = driver.cloneSheet(handle, 0, "newsheet");
		System.out.println(sheetIndex);
		driver.saveAs(handle, new File("test.xls"));
	}
	
	public static void testGetSheetName() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		System.out.println(driver.getSheetName(handle, 2));
	}
	
	public static void testGetNumberOfSheets() throws InvalidFormatException, FileNotFoundException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		System.out.println(driver.getNumberOfSheets(handle));
	}
	
	public static void testWriteMap() throws InvalidFormatException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		
		// Each value is a placeholder letter, except one key that maps to "xx" so its cell stands
		// out in the saved file.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("分析人", "a");
		map.put("周期频度", "b");
		map.put("表英文名", "c");
		map.put("JOB名称", "d");
		map.put("表中文名", "e");
		map.put("所属包名称", "f");
		map.put("ETL抽取策略", "g");
		map.put("装数文件", "h");
		map.put("备注", "i");
		map.put("抽取过滤条件", "j");
		map.put("主题", "xx");
		map.put("存储过程名称", "k");
		map.put("主键", "l");
		map.put("外键", "m");
		map.put("增量字段", "n");
		
		// Uses the same numeric arguments as readMap in testReadMap, so the write and the read
		// cover the same region.
		driver.writeMap(handle, 1, 3, 7, 1, 8, map);
		driver.saveAs(handle,new File("test.xls"));
	}
	
	public static void testReadMap() throws InvalidFormatException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		
		Map<String, Object> map = driver.readMap(handle, 1, 3, 7, 1, 8);
		
		Iterator<String> iter = map.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			Object val = map.get(key);
			System.out.println(key+" = "+val);
		}
	}
	
	public static void testFindRowByCellValue() throws InvalidFormatException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		
		int rowIndex = driver.findRowByCellValue(handle, 0, 0, "序号", 0);
		
		System.out.println(rowIndex);
	}
	
	public static void testWriteTable() throws InvalidFormatException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		
		Object[][] table = new Object[][]{{"a","b","c","d"}};
		// Uses the same arguments as the writeTable call in testMergeAdjacentCellsByColIndex but
		// without the merge, so the two outputs can be compared.
		driver.writeTable(handle, 1, 11, 20, 1, table);
		
		driver.saveAs(handle, new File("test.xls"));
	}
	
	public static void testReadTable() throws InvalidFormatException, IOException{
		ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();
		
		File file = new File("efiles/源系统调研模板V1.0.xls");
		Handle handle = driver.open(new FileInputStream(file));
		
		Object[][] table = driver.readTable(handle, 0, 2, -1, 0, 25);
		
		for (int i = 0; i < table.length; i++) {
			Object[] row = table[i];
			// A row of the returned table is checked for null before its length is read, so a null
			// row prints "null" instead of throwing.
			if(row == null){
				System.out.println("null");
			}else{
				for (int j = 0; j < row.length; j++) {
					System.out.print(row[j]+" | ");
				}
				System.out.println();
			}
			
		}
	}
}
