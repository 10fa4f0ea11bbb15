/*
 * Describes the workbook operations a driver offers. Every call addresses its workbook through an
 * opaque Handle, which one of the open overloads creates. A caller therefore opens first, passes
 * that handle to reads, writes, searches and sheet edits, and ends with saveAs. The nested
 * EWorkbook classes form a plain value model of sheets, rows and cells with their coordinates.
 */
package com.valbetor.excel.driver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;

public interface ExcelDriver {
	/**
	 * Empty marker type: implementations decide what state sits behind a handle.
	 */
	public static interface Handle {
	};

	/**
	 * Callback invoked for cells a search selects.
	 */
	public static interface SearchResult {
		boolean matched(EWorkbook.ESheet.ERow.ECell cell);
	}

	/**
	 * Predicate letting a caller decide which cells a search matches, instead of a search string.
	 */
	public static interface SearchFilter {
		boolean accept(EWorkbook.ESheet.ERow.ECell cell);
	}

	public static class EWorkbook {
		public final List<ESheet> sheets = new ArrayList<ESheet>();

		public static class ESheet {
			public final int sheetIndex;
			public final String sheetName;
			public final List<ERow> rows = new ArrayList<ERow>();

			public ESheet(int sheetIndex, String sheetName) {
				this.sheetIndex = sheetIndex;
				this.sheetName = sheetName;
			}

			/**
			 * The constructor is private, so only code inside ExcelDriver's own body can create
			 * rows.
			 */
			public static class ERow {
				public final int rowIndex;
				public final List<ECell> cells = new ArrayList<ECell>();
				private ERow(int rowIndex) {
					this.rowIndex = rowIndex;
				}

				/**
				 * A cell records its sheet, row and column alongside its text, so the same object
				 * can be passed back to readECell as a pointer.
				 */
				public static class ECell {
					public ECell(int sheetIndex, int rowIndex, int columnIndex,
							String stringValue) {
						this.stringValue = stringValue;
						this.sheetIndex = sheetIndex;
						this.rowIndex = rowIndex;
						this.columnIndex = columnIndex;
					}

					public final String stringValue;
					public final int sheetIndex;
					public final int rowIndex;
					public final int columnIndex;
				}
			}
		}
	};

	int getNumberOfSheets(Handle handle);

	int getSheetIndex(Handle handle, String sheetName);

	String getSheetName(Handle handle, int sheetIndex);

	void setSheetName(Handle handle, int sheetIndex, String sheetName);
	
	void setActiveSheet(Handle handle, int sheetIndex);

	int cloneSheet(Handle handle, int sheetIndex, String newSheetName);

	void removeSheet(Handle handle, int sheetIndex);

	void search(Handle handle, String search_str, SearchResult result);

	void search(Handle handle, SearchFilter searchFilter, SearchResult result);

	void search(Handle handle, int sheetIndex, String search_str, SearchResult result);

	void search(Handle handle, int sheetIndex, SearchFilter searchFilter, SearchResult result);

	/**
	 * Column indexes come last as varargs; rowNumber and rowLimits precede sheetIndex here, unlike
	 * the sheet-first order of writeTable.
	 */
	void mergeAdjacentCellsByColIndecies(Handle handle, int rowNumber, int sheetIndex, int rowLimits, int... columnIndecies);

	EWorkbook.ESheet.ERow.ECell readECell(Handle handle, EWorkbook.ESheet.ERow.ECell cellPointer);

	/**
	 * The argument order is row, sheet, column, not sheet first. Swapping the first two compiles
	 * silently because both are ints.
	 */
	String readCellValue(Handle handle, int rowIndex, int sheetIndex, int columnIndex);

	Cell readCell(Handle handle, int rowIndex, int sheetIndex, int columnIndex);

	/**
	 * Same as the overload below, plus a flag that takes the choice of whether an empty cell ends
	 * the read.
	 */
	Object[][] readTable(Handle handle, boolean stopOnEmptyCell, int startRow, int sheetIndex, int startColoumn, int rowLimits, int colLimits);

	void writeCellValue(Handle handle, int rowIndex, int sheetIndex, int columnIndex, Object cellValue);

	int findRowByCellValue(Handle handle, int rowIndex, int sheetIndex, String cellValue, int columnIndex);

	Object[][] readTable(Handle handle, int startRow, int sheetIndex, int startColoumn, int rowLimits, int colLimits);

	void writeTable(Handle handle, int startRow, int sheetIndex, int startColoumn, int rowLimits, Object[][] table);

	void saveAs(Handle handle, File file) throws FileNotFoundException, IOException;

	Map<String, Object> readMap(Handle handle, int startRow, int sheetIndex, int startColoumn, int rowLimits, int colLimits);

	void writeMap(Handle handle, int startRow, int sheetIndex, int startColoumn, int rowLimits, int colLimits, Map<String, Object> map);

	/**
	 * Both open overloads can fail with POI's InvalidFormatException when the content is not a
	 * recognised workbook format.
	 */
	Handle open(InputStream inputStream) throws InvalidFormatException, IOException;

	Handle open(File file) throws InvalidFormatException, IOException;

	void saveAs(Handle handle, OutputStream outputStream) throws FileNotFoundException, IOException;

	void writeCellHyperlink(Handle handle, int rowIndex, int sheetIndex,
			int columnIndex, String address);

}
