/*
 * Apache POI backs the ExcelDriver operations: `open` parses a stream or file with WorkbookFactory
 * into a POIHandle, and each method that takes a handle casts it back to POIHandle to reach the
 * workbook or one of its sheets. Reads go through Utils, which turns a cell into a string, Date,
 * Boolean or error value. Search wraps each visited cell in an ECell for a SearchFilter and a
 * SearchResult. `writeTable` can push rows down and then move data validation ranges through
 * reflection into the HSSF sheet internals. `saveAs` writes the in-memory workbook out, so no
 * change reaches a file until it is called.
 */
package com.valbetor.excel.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.model.InternalSheet;
import org.apache.poi.hssf.record.DVRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.aggregates.DataValidityTable;
import org.apache.poi.hssf.record.aggregates.RecordAggregate;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFErrorConstants;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * Keeps no fields; all workbook state lives in the handle passed to each call, so one driver
 * instance can serve many open workbooks.
 */
class POIExcelDriver implements ExcelDriver {
	public void setSheetName(Handle handle, int sheetIndex, final String sheetName) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		workbook.setSheetName(sheetIndex, sheetName);
	}

	public void setActiveSheet(Handle handle, int sheetIndex) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		workbook.setActiveSheet(sheetIndex);
	}

	/**
	 * Sheets are visited in index order. A false from `result.matched` ends only the current
	 * sheet's scan, and the loop goes on with the next sheet.
	 */
	public void search(Handle handle, final String regex, final SearchResult result) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		int sheets = workbook.getNumberOfSheets();
		for (int s = 0; s < sheets; s++) {
			this.search(handle, s, regex, result);
		}
	}

	public void search(Handle handle, final SearchFilter filter, final SearchResult result) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		int sheets = workbook.getNumberOfSheets();
		for (int s = 0; s < sheets; s++) {
			this.search(handle, s, filter, result);
		}
	}

	/**
	 * String.matches needs the whole text to match, so regex "ab" does not accept "abc". Cells
	 * whose value is null never match.
	 */
	public void search(Handle handle, int sheetIndex, final String regex,
			final SearchResult result) {

		this.search(handle, sheetIndex, new SearchFilter() {
			public boolean accept(EWorkbook.ESheet.ERow.ECell cell) {
				if (cell.stringValue != null && cell.stringValue.matches(regex)) {
					return true;
				}

				return false;
			}

		}, result);

	}

	/**
	 * Rows that do not exist are skipped. Inside a row, columns from 0 through getLastCellNum are
	 * visited, and a column with no cell reaches the filter as an ECell with a null value.
	 */
	public void search(Handle handle, int sheetIndex, final SearchFilter filter,
			final SearchResult result) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		Sheet sheet = workbook.getSheetAt(sheetIndex);

		if (sheet == null) {
			return;
		}

		int beginRow = sheet.getFirstRowNum();
		int lastRow = sheet.getLastRowNum();

		for (int r = beginRow; r <= lastRow; r++) {
			Row row = sheet.getRow(r);
			if (row != null) {
				int lastCell = row.getLastCellNum();
				for (int c = 0; c <= lastCell; c++) {
					Cell cell = row.getCell(c);
					String value = cell == null ? null : Utils.getCellStringValue(cell);

					EWorkbook.ESheet.ERow.ECell rcell = new EWorkbook.ESheet.ERow.ECell(
							sheetIndex, r, c, value);

					// A match is reported before the scan continues, and the result's return value
					// decides whether this sheet goes on.
					if (filter.accept(rcell)) {
						if (!result.matched(rcell)) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Removes merged regions that touch the row range in any given column, then merges runs of
	 * equal, non-empty vertical neighbours in each column. Passing -1 as endRow means the sheet's
	 * last row.
	 */
	public void mergeAdjacentCellsByColIndecies(Handle handle, int sheetIndex, int startRow,
			int endRow, int... colIndecies) {

		Workbook workbook = ((POIHandle) handle).getWorkbook();
		Sheet sheet = workbook.getSheetAt(sheetIndex);

		if (endRow == -1) {
			endRow = sheet.getLastRowNum();
		}

		// Walks indices downward because removeMergedRegion shifts later regions down by one, and
		// a forward walk would skip the region after each removal.
		for (int k = sheet.getNumMergedRegions() - 1; k >= 0; k--) {
			CellRangeAddress cra = sheet.getMergedRegion(k);

			int left = cra.getFirstColumn();
			int top = cra.getFirstRow();
			int right = cra.getLastColumn();
			int bottom = cra.getLastRow();

			// Only row overlap is tested here; column overlap is checked against each requested
			// column below.
			if (bottom < startRow || top > endRow) {
				continue;
			}

			for (int colIndex : colIndecies) {
				if (left <= colIndex && colIndex <= right) {
					// Breaks after removing so the same index is not removed again for a second
					// matching column.
					sheet.removeMergedRegion(k);
					break;
				}
			}
		}

		// `list` collects the current run of equal values and `lastValue` holds the run's value;
		// both are reset at each column's sentinel row.
		List<Object> list = new ArrayList<Object>();
		Object lastValue = null;
		for (int colIndex : colIndecies) {
			// The extra pass at endRow + 1 has a null value and flushes the column's final run
			// before the next column starts.
			for (int rowIndex = startRow; rowIndex <= endRow + 1; rowIndex++) {
				Object value = null;
				if (rowIndex <= endRow) {
					Row row = sheet.getRow(rowIndex);
					if (row == null) {
						value = null;
					} else {
						Cell cell = row.getCell(colIndex);
						value = Utils.getCellStringValue(cell);
					}

					// A missing row, missing cell or empty text ends the current run instead of
					// joining it.
					if (value == null || value.equals("")) {
						value = null;
					} else {
						if (lastValue == null) {
							lastValue = value;
							list.add(value);

							continue;
						} else {
							if (value.equals(lastValue)) {
								list.add(value);

								continue;
							}
						}
					}
				}

				// With startRow 2 and rows 2 to 4 holding "A", "A", "B", row 4 breaks the run of
				// two. firstRow is 4 - 2 = 2 and lastRow is 3, so rows 2 to 3 are merged and "B"
				// starts a new run.
				if (list.size() > 1) {
					int firstRow = rowIndex - list.size();
					int lastRow = rowIndex - 1;
					int firstCol = colIndex;
					int lastCol = colIndex;
					CellRangeAddress cra = new CellRangeAddress(firstRow, lastRow, firstCol,
							lastCol);

					sheet.addMergedRegion(cra);
				}

				list.clear();
				if (value == null) {
					lastValue = null;
				} else {
					lastValue = value;
					list.add(value);
				}
			}
		}
	}

	public EWorkbook.ESheet.ERow.ECell readECell(Handle handle, EWorkbook.ESheet.ERow.ECell cell) {
		// A missing row or cell gives a null value, as in search.
		String value = readCellValue(handle, cell.sheetIndex, cell.rowIndex, cell.columnIndex);
		return new EWorkbook.ESheet.ERow.ECell(cell.sheetIndex, cell.rowIndex, cell.columnIndex, value);
	}

	/**
	 * Returns null when the row is absent. An absent cell also yields null through Utils, and a
	 * formula cell yields its cached result as text.
	 */
	public String readCellValue(Handle handle, int sheetIndex, int rowIndex, int colIndex) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		Sheet sheet = workbook.getSheetAt(sheetIndex);
		Row row = sheet.getRow(rowIndex);

		if (row == null) {
			return null;
		}

		Cell cell = row.getCell(colIndex);
		return Utils.getCellStringValue(cell);
	}

	/**
	 * Returns the live POI cell, so changes to it edit the workbook. It is null when the row or
	 * cell does not exist.
	 */
	public Cell readCell(Handle handle, int sheetIndex, int rowIndex, int colIndex) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();

		Sheet sheet = workbook.getSheetAt(sheetIndex);
		Row row = sheet.getRow(rowIndex);

		if (row == null) {
			return null;
		}

		return row.getCell(colIndex);
	}

	/**
	 * The row and cell must already exist. The value is stored through toString as a string cell,
	 * so 5 is written as the text "5".
	 */
	public void writeCellValue(Handle handle, int sheetIndex, int rowIndex, int colIndex,
			Object value) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();

		Sheet sheet = workbook.getSheetAt(sheetIndex);
		Row row = sheet.getRow(rowIndex);
		Cell cell = row.getCell(colIndex);
		cell.setCellValue(value.toString());
	}

	/**
	 * Links to A1 of the named sheet as an in-document link. The row must exist, but a missing
	 * cell makes this return quietly.
	 */
	public void writeCellHyperlink(Handle handle, int sheetIndex, int rowIndex, int colIndex,
			String targetSheetName) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();

		Sheet sheet = workbook.getSheetAt(sheetIndex);
		Row row = sheet.getRow(rowIndex);
		Cell cell = row.getCell(colIndex);
		if (cell == null) {
			return;
		}

		Hyperlink hyperlink = workbook.getCreationHelper().createHyperlink(Hyperlink.LINK_DOCUMENT);
		hyperlink.setAddress(targetSheetName + "!A1");
		cell.setHyperlink(hyperlink);
	}

	public void removeSheet(Handle handle, int sheetIndex) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		workbook.removeSheetAt(sheetIndex);
	}

	/**
	 * The clone is appended by POI; its index is looked up from the returned sheet before the
	 * rename, and that index is returned.
	 */
	public int cloneSheet(Handle handle, int sheetIndex, String sheetName) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		Sheet sheet = workbook.cloneSheet(sheetIndex);
		int newSheetIndex = workbook.getSheetIndex(sheet);

		workbook.setSheetName(newSheetIndex, sheetName);

		return newSheetIndex;
	}

	public int getNumberOfSheets(Handle handle) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		return workbook.getNumberOfSheets();
	}

	public String getSheetName(Handle handle, int sheetIndex) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();

		return workbook.getSheetName(sheetIndex);
	}

	public int getSheetIndex(Handle handle, String sheetName) {
		Workbook workbook = ((POIHandle) handle).getWorkbook();

		return workbook.getSheetIndex(sheetName);
	}

	/**
	 * Compares the string form Utils produces, so a numeric 5.0 matches "5" and not "5.0". Returns
	 * -1 when no row from `start` to the last row matches.
	 */
	public int findRowByCellValue(Handle handle, int sheetIndex, int colIndex,
			String expectedCellValue, int start) {

		Sheet sheet = ((POIHandle) handle).getSheet(sheetIndex);
		for (int i = start; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				Cell cell = row.getCell(colIndex);

				String cellValue = Utils.getCellStringValue(cell);
				if (cellValue != null && cellValue.equals(expectedCellValue)) {
					return i;
				}
			}
		}

		return -1;
	}

	public Object[][] readTable(Handle handle, int sheetIndex, int startRow, int endRow,
			int startCol, int endCol) {

		return this.readTable(handle, false, sheetIndex, startRow, endRow, startCol, endCol);
	}

	/**
	 * rawCellText picks getCellStringValue, which gives cached formula results and dates as epoch
	 * millis, over getCellValue, which gives formula text, Date objects and display-formatted
	 * numbers. Passing -1 as endRow means the last row. Absent or all-blank rows become null
	 * entries.
	 */
	public Object[][] readTable(Handle handle, boolean rawCellText, int sheetIndex, int startRow,
			int endRow, int startCol, int endCol) {
		Sheet sheet = ((POIHandle) handle).getSheet(sheetIndex);

		if (endRow == -1) {
			endRow = sheet.getLastRowNum();
		}

		List<List<Object>> matrix = new ArrayList<List<Object>>();
		int matrixSize = 0;

		for (int i = startRow; i <= endRow; i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				matrix.add(null);
				continue;
			}

			List<Object> list = new ArrayList<Object>();

			boolean allCellNull = true;

			for (int j = startCol; j <= endCol; j++) {
				Cell cell = row.getCell(j);
				Object cellValue = rawCellText ? Utils.getCellStringValue(cell) : Utils
						.getCellValue(cell);
				// Whitespace-only text counts as empty, so "  " is stored as null.
				if (cellValue == null || this.isNull(cellValue)) {
					list.add(null);
					continue;
				}

				allCellNull = false;
				list.add(cellValue);
			}

			if (allCellNull) {
				matrix.add(null);
			} else {
				matrix.add(list);
				// matrixSize tracks the last non-null row, so trailing empty rows are left out.
				// Reading rows 0 to 3 where only row 3 is blank gives an array of length 3.
				matrixSize = matrix.size();
			}
		}

		Object[][] result = new Object[matrixSize][];
		for (int i = 0; i < result.length; i++) {
			List<Object> list = matrix.get(i);

			if (list == null) {
				result[i] = null;
			} else {
				Object[] array = result[i] = new Object[list.size()];
				for (int j = 0; j < list.size(); j++) {
					array[j] = list.get(j);
				}
			}
		}

		// fill the cells of merged regions with the value of their top-left cell
		for (int k = 0; k < sheet.getNumMergedRegions(); k++) {
			CellRangeAddress cra = sheet.getMergedRegion(k);

			int left = cra.getFirstColumn();
			int top = cra.getFirstRow();
			int right = cra.getLastColumn();
			int bottom = cra.getLastRow();

			Row topRow = sheet.getRow(top);
			Cell topLeftCell = topRow.getCell(left);

			Object cellValue = rawCellText ? Utils.getCellStringValue(topLeftCell) : Utils
					.getCellValue(topLeftCell);

			// Regions that do not overlap the requested rectangle are skipped.
			if (bottom < startRow || top > endRow || right < startCol || left > endCol) {
				continue;
			}

			// The loop bounds clamp the region to the requested rows. A region over rows 1 to 5
			// read with startRow 3 and endRow 4 fills only rows 3 and 4.
			for (int i = top > startRow ? top : startRow; i <= (bottom < endRow ? bottom : endRow); i++) {
				// rows cut from the end of the result are skipped like null rows
				Object array[] = i - startRow < result.length ? result[i - startRow] : null;

				if (array == null)
					continue;

				for (int j = left > startCol ? left : startCol; j <= (right < endCol ? right
						: endCol); j++) {
					// The top-left cell already holds its own value from the main pass.
					if (i == top && j == left) {
						continue;
					}

					// Column j lands at index j - startCol, which stays inside the row array
					// because every stored row has endCol - startCol + 1 entries.
					array[j - startCol] = cellValue;
				}
			}
		}

		return result;
	}

	/**
	 * Applies to any value's string form, so Boolean false is not blank but "" and "   " are.
	 */
	private boolean isNull(Object cellValue) {
		return StringUtils.isBlank(cellValue.toString());
	}

	/**
	 * Writes `table` from startRow over the rows startRow to endRow, where -1 means the last row.
	 * When the table is longer than that block, the rows below are first moved down by the
	 * difference. With rows 5 to 7 and a 5-row table, shiftSize is 2 and rows from 8 onward move
	 * down 2.
	 */
	public void writeTable(Handle handle, int sheetIndex, int startRow, int endRow, int startCol,
			Object[][] table) {
		Sheet sheet = ((POIHandle) handle).getSheet(sheetIndex);

		if (endRow == -1) {
			endRow = sheet.getLastRowNum();
		}

		Row templateRow = null;

		int shiftSize = table.length - (endRow - startRow + 1);
		final int shiftStart = endRow + 1;
		int shiftEnd = sheet.getLastRowNum();

		// Keeps the range non-empty when the block already reaches the sheet's last row.
		shiftEnd = shiftEnd > shiftStart ? shiftEnd : shiftStart;

		if (shiftSize > 0) {
			sheet.shiftRows(shiftStart, shiftEnd, shiftSize, true, true);

			// data validation ranges are not moved by shiftRows, so adjust them here
			Utils.visitDVRange(sheet, new CellRangeAddressVisitor() {
				public void visitRange(CellRangeAddress cra) {
					// Ranges ending on the block's last row are stretched over the inserted rows,
					// ranges wholly below move down, and ranges that cross shiftStart grow. A
					// validation on rows 5 to 7 with shiftStart 8 and shiftSize 2 becomes rows 5
					// to 9.
					if (cra.getLastRow() == shiftStart - 1) {
						cra.setLastRow(cra.getLastRow() + shiftSize);
					} else if (cra.getLastRow() >= shiftStart) {
						if (cra.getFirstRow() >= shiftStart) {
							cra.setFirstRow(cra.getFirstRow() + shiftSize);
							cra.setLastRow(cra.getLastRow() + shiftSize);
						} else {
							cra.setLastRow(cra.getLastRow() + shiftSize);
						}
					}
				}
			});
		}

		int rowIndex = startRow - 1;
		int maxDataLength = 0;

		// Covers the whole old block even when the table is shorter, so leftover rows are blanked.
		// With a 4-row block and a 2-row table of 3 values each, rows 3 and 4 get 3 blank cells.
		int tableLength = Math.max(table.length, endRow - startRow + 1);

		for (int i = 0; i < tableLength; i++) {
			rowIndex = startRow + i;
			Row row = null;
			// Rows past endRow were freed by the shift, so they are always created afresh rather
			// than looked up.
			if (rowIndex <= endRow) {
				row = sheet.getRow(rowIndex);
			}

			if (row == null) {
				row = sheet.createRow(rowIndex);
			}

			// The first written row acts as the style template for every later row.
			if (i == 0) {
				templateRow = row;
			}

			Object[] data = null;
			if (i < table.length) {
				data = table[i];
			}

			int length = 0;
			if (data == null) {
				// A null data row, or a row past the table's end, blanks as many columns as the
				// widest row seen so far.
				length = maxDataLength;
			} else {
				length = data.length;
			}

			maxDataLength = Math.max(maxDataLength, length);

			for (int j = 0; j < length; j++) {
				Object val = data == null ? null : data[j];

				int colIndex = j + startCol;

				Cell cell = row.getCell(colIndex);
				if (cell == null) {
					cell = row.createCell(colIndex);
				}

				// later rows take the style of the first row where it has a cell in that column
				if (i != 0) {
					Cell templateCell = templateRow.getCell(colIndex);
					if (templateCell != null) {
						CellStyle cellStyle = templateCell.getCellStyle();
						cell.setCellStyle(cellStyle);
					}
				}

				// Only Date keeps a typed value; numbers and every other object are written as
				// text.
				if (val == null) {
					cell.setCellType(Cell.CELL_TYPE_BLANK);
				} else if (val instanceof Date) {
					cell.setCellValue((Date) val);
				} else {
					cell.setCellValue(val.toString());
				}

			}

		}
	}

	/**
	 * The stream is closed even when writing fails.
	 */
	public void saveAs(Handle handle, File file) throws FileNotFoundException, IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			this.saveAs(handle, os);
		} finally {
			os.close();
		}
	}

	public void saveAs(Handle handle, OutputStream os) throws FileNotFoundException, IOException {
		Workbook workbook = ((POIHandle) handle).getWorkbook();
		workbook.write(os);
	}

	/**
	 * Reads label/value pairs in the rectangle: each label text becomes a key for the string value
	 * of the cell to its right. Labels whose right-hand cell is missing are left out.
	 */
	public Map<String, Object> readMap(Handle handle, int sheetIndex, int startRow, int endRow,
			int startCol, int endCol) {

		Sheet sheet = ((POIHandle) handle).getSheet(sheetIndex);

		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Cell> cellMap = Utils.getCellMap4val(sheet, startRow, endRow, startCol, endCol);

		for (Iterator<String> iter = cellMap.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();

			Cell cell = cellMap.get(key);
			if (cell == null) {
				continue;
			}

			String val = Utils.getCellStringValue(cell);

			map.put(key, val);
		}

		return map;
	}

	/**
	 * Only labels found in the sheet whose key maps to a non-null value are written, as text;
	 * extra map keys are ignored.
	 */
	public void writeMap(Handle handle, int sheetIndex, int startRow, int endRow, int startCol,
			int endCol, Map<String, Object> map) {

		Sheet sheet = ((POIHandle) handle).getSheet(sheetIndex);

		Map<String, Cell> cellMap = Utils.getCellMap4val(sheet, startRow, endRow, startCol, endCol);

		for (Iterator<String> iter = cellMap.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();

			Cell cell = cellMap.get(key);
			if (cell == null) {
				continue;
			}

			Object val = map.get(key);

			if (val == null) {
				continue;
			}

			cell.setCellValue(val.toString());
		}
	}

	/**
	 * The caller keeps ownership of the stream; it is not closed here.
	 */
	public Handle open(InputStream is) throws InvalidFormatException, IOException {
		Workbook workbook = this.getWorkbook(is);
		return new POIHandle(workbook);
	}

	/**
	 * The file stream is closed once the workbook is parsed, so the handle holds only the
	 * in-memory workbook.
	 */
	public Handle open(File file) throws InvalidFormatException, IOException {
		InputStream is = new FileInputStream(file);
		Workbook workbook;
		try {
			workbook = this.getWorkbook(is);
		} finally {
			is.close();
		}

		return new POIHandle(workbook, file);
	}

	private Workbook getWorkbook(InputStream is) throws IOException, InvalidFormatException {
		return WorkbookFactory.create(is);
	}

	/**
	 * Callers see only the Handle type. The enclosing driver can still use the private accessors,
	 * because Java lets an outer class reach its nested class's private members.
	 */
	private static class POIHandle implements Handle {
		private Workbook workbook;

		private POIHandle(Workbook workbook) {
			this(workbook, null);
		}

		public POIHandle(Workbook workbook, File file) {
			this.workbook = workbook;
		}

		private Workbook getWorkbook() {
			return this.workbook;
		}

		private Sheet getSheet(int sheetIndex) {
			return this.workbook.getSheetAt(sheetIndex);
		}
	}

	private static class Utils {

		// reaches the internal HSSF sheet through reflection to visit its data validation ranges
		public static void visitDVRange(Sheet sheet,
				final CellRangeAddressVisitor cellRangeAddressVisitor) {
			try {
				// getDeclaredField looks only at the sheet's exact runtime class. Any failure,
				// such as a sheet class without `_sheet`, is rethrown below as a RuntimeException.
				Field _sheet = sheet.getClass().getDeclaredField("_sheet");
				_sheet.setAccessible(true);

				InternalSheet internalSheet = (InternalSheet) (_sheet.get(sheet));

				DataValidityTable dvt = internalSheet.getOrCreateDataValidityTable();
				// Only DVRecord entries carry ranges, and every range of each one is passed to the
				// visitor.
				dvt.visitContainedRecords(new RecordAggregate.RecordVisitor() {

					public void visitRecord(Record r) {
						if (!(r instanceof DVRecord)) {
							return;
						}

						DVRecord dvr = (DVRecord) r;
						CellRangeAddressList cral = dvr.getCellRangeAddress();

						for (CellRangeAddress cra : cral.getCellRangeAddresses()) {
							cellRangeAddressVisitor.visitRange(cra);
						}
					}

				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// maps each non-blank cell text to the cell right of it
		public static Map<String, Cell> getCellMap4val(Sheet sheet, int startRow, int endRow,
				int startCol, int endCol) {

			Map<String, Cell> map = new HashMap<String, Cell>();

			for (int i = startRow; i <= endRow; i++) {
				Row row = sheet.getRow(i);
				if (row == null) {
					continue;
				}

				for (int j = startCol; j <= endCol; j++) {
					Cell cell = row.getCell(j);
					if (cell == null) {
						continue;
					}

					String key = Utils.getCellStringValue(cell);

					if (key == null) {
						continue;
					}

					key = key.trim();

					if (key.equals("")) {
						continue;
					}

					// Steps past the value cell so it is not read as a label. Cells "Name", "Bob",
					// "Age", "30" in columns 0 to 3 give Name→column 1 and Age→column 3. A label
					// in endCol has no value cell and is skipped.
					j++;

					if (j > endCol) {
						continue;
					}

					cell = row.getCell(j);

					// A later duplicate label replaces the earlier one. A missing value cell is
					// stored as null, which readMap and writeMap both skip.
					map.put(key, cell);
				}
			}

			return map;
		}

		/**
		 * Returns null only for a null cell. A date-formatted number comes back as its epoch
		 * millis in text.
		 */
		public static String getCellStringValue(Cell cell) {
			Object val = getCellUltimaValue(cell);

			if (val == null) {
				return null;
			}

			return String.valueOf(val);
		}

		/**
		 * A formula cell gives its cached result rather than the formula text, and a blank cell
		 * gives its string value.
		 */
		public static Object getCellUltimaValue(final Cell cell) {
			if (cell == null) {
				return null;
			}

			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return getNumericValue(cell);
			case Cell.CELL_TYPE_FORMULA:
				return getFormulaValue(cell);
			case Cell.CELL_TYPE_BLANK:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue();
			case Cell.CELL_TYPE_ERROR:
				return cell.getErrorCellValue();
			default:
				return cell.getStringCellValue();
			}
		}

		private static final Object getFormulaValue(final Cell cell) {
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_NUMERIC:
				// A numeric formula result is formatted like a plain number, without the date
				// check that numeric cells get.
				return getStringNumeric(cell.getNumericCellValue());
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue();
			case Cell.CELL_TYPE_ERROR:
				return HSSFErrorConstants.getText(cell.getErrorCellValue());

			default:// string result
				return cell.getStringCellValue();
			}
		}

		private static final Object getNumericValue(Cell cell) {
			// A date-formatted cell is returned as epoch milliseconds, a Long, rather than a Date.
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				double d = cell.getNumericCellValue();
				Date date = HSSFDateUtil.getJavaDate(d);
				return date.getTime();
			}

			return getStringNumeric(cell.getNumericCellValue());
		}

		/**
		 * Grouping is off and up to 16 fraction digits are kept, so 3.0 gives "3" and 1234567.5
		 * gives "1234567.5". The decimal mark comes from the default locale.
		 */
		private static final String getStringNumeric(Number num) {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);

			nf.setMaximumFractionDigits(16);

			return nf.format(num);
		}

		/**
		 * Unlike getCellUltimaValue, formula cells give their formula text, such as "SUM(A1:A3)".
		 * Numbers are shown through the cell's own display format, and dates come back as Date
		 * objects.
		 */
		public static Object getCellValue(Cell cell) {
			if (cell == null) {
				return null;
			}

			Object result = "";
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:// 0
				if (DateUtil.isCellDateFormatted(cell)) {
					result = cell.getDateCellValue();
				} else {
					result = new DataFormatter().formatCellValue(cell);
				}
				break;
			case Cell.CELL_TYPE_FORMULA: // 2
				result = cell.getCellFormula();
				break;
			case Cell.CELL_TYPE_BLANK:// 3
				result = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_BOOLEAN:// 4
				result = cell.getBooleanCellValue();
				break;
			case Cell.CELL_TYPE_ERROR:// 5
				result = cell.getErrorCellValue();
				break;
			default:
				result = cell.getStringCellValue();
				break;
			}

			return result;
		}
	}

	/**
	 * Receives each data validation range found by visitDVRange; writeTable uses it to move ranges
	 * after shifting rows.
	 */
	private static interface CellRangeAddressVisitor {

		void visitRange(CellRangeAddress cra);

	}
}
