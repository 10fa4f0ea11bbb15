/*
 * Exercises the POI-backed ExcelDriver end to end: each test builds a workbook in memory with
 * book, turns it into bytes and opens it with open to get a Handle, runs driver operations on that
 * handle, then checks results through the driver's own read methods or by saving and reparsing
 * with reload. Sheet, row and column arguments in these calls are zero-based, and a last row of -1
 * means reading to the sheet's end.
 */
package com.valbetor.excel.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valbetor.excel.driver.ExcelDriver.EWorkbook.ESheet.ERow.ECell;
import com.valbetor.excel.driver.ExcelDriver.Handle;
import com.valbetor.excel.driver.ExcelDriver.SearchFilter;
import com.valbetor.excel.driver.ExcelDriver.SearchResult;

public class POIExcelDriverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ExcelDriver driver = ExcelDriverManager.getInstance().getPOIDriver();

	// one sheet per array, named s0, s1...; a null row or value leaves it out
	private static HSSFWorkbook book(Object[][]... sheets) {
		HSSFWorkbook wb = new HSSFWorkbook();
		for (int s = 0; s < sheets.length; s++) {
			HSSFSheet sheet = wb.createSheet("s" + s);
			for (int r = 0; r < sheets[s].length; r++) {
				// A null row array creates no row at all, so later reads see a missing row rather
				// than an empty one.
				if (sheets[s][r] == null)
					continue;
				HSSFRow row = sheet.createRow(r);
				for (int c = 0; c < sheets[s][r].length; c++) {
					Object v = sheets[s][r][c];
					// Numbers become numeric cells through doubleValue; any other non-null value
					// is stored as its toString text.
					if (v instanceof Number)
						row.createCell(c).setCellValue(((Number) v).doubleValue());
					else if (v != null)
						row.createCell(c).setCellValue(v.toString());
				}
			}
		}
		return wb;
	}

	/**
	 * Writing the POI workbook to bytes and opening those means the driver parses its own copy of
	 * a real file image; this works for HSSF and XSSF books alike.
	 */
	private Handle open(Workbook wb) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		wb.write(os);
		return driver.open(new ByteArrayInputStream(os.toByteArray()));
	}

	/**
	 * Saves through driver.saveAs and reparses as HSSF, so it only suits .xls handles and shows
	 * what would land in a file.
	 */
	private HSSFWorkbook reload(Handle handle) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		driver.saveAs(handle, os);
		return new HSSFWorkbook(new ByteArrayInputStream(os.toByteArray()));
	}

	@Test
	public void openAndSaveFile() throws Exception {
		File file = tmp.newFile("out.xls");
		// Saving to a File and opening that File again must keep the cell text.
		driver.saveAs(open(book(new Object[][] { { "x" } })), file);
		assertEquals("x", driver.readCellValue(driver.open(file), 0, 0, 0));
	}

	@Test
	public void manageSheets() throws Exception {
		Handle handle = open(book(new Object[][] { { "a" } }, new Object[][] { { "b" } }));
		assertEquals(2, driver.getNumberOfSheets(handle));
		assertEquals(1, driver.getSheetIndex(handle, "s1"));
		driver.setSheetName(handle, 1, "renamed");
		assertEquals("renamed", driver.getSheetName(handle, 1));
		// The clone is appended, so its index is 2 after s0 and renamed.
		assertEquals(2, driver.cloneSheet(handle, 0, "copy"));
		assertEquals("a", driver.readCellValue(handle, 2, 0, 0));
		// Sheet 2 is made active before sheet 0 is removed; the reloaded book must have two sheets
		// with copy, now at index 1, still active.
		driver.setActiveSheet(handle, 2);
		driver.removeSheet(handle, 0);
		HSSFWorkbook wb = reload(handle);
		assertEquals(2, wb.getNumberOfSheets());
		assertEquals("copy", wb.getSheetName(wb.getActiveSheetIndex()));
	}

	/**
	 * Records each hit as sheet:row:column=text and returns goOn; the tests below show that false
	 * stops the rest of the current sheet only.
	 */
	private static SearchResult collect(final List<String> found, final boolean goOn) {
		return new SearchResult() {
			public boolean matched(ECell cell) {
				found.add(cell.sheetIndex + ":" + cell.rowIndex + ":" + cell.columnIndex + "="
						+ cell.stringValue);
				return goOn;
			}
		};
	}

	@Test
	public void search() throws Exception {
		Handle handle = open(book(new Object[][] { { "x1", "y" }, { null, 12 } },
				new Object[][] { { "x2" } }));
		List<String> found = new ArrayList<String>();
		// The regex over all sheets matches x1 and x2 but not y or 12.
		driver.search(handle, "x\\d", collect(found, true));
		// Limited to sheet 0; the numeric cell is reported with stringValue 12, not 12.0.
		driver.search(handle, 0, "\\d+", collect(found, true));
		SearchFilter isY = new SearchFilter() {
			public boolean accept(ECell cell) {
				return "y".equals(cell.stringValue);
			}
		};
		// The filter finds y once over all sheets and nothing on sheet 1, so the list holds four
		// hits in call order.
		driver.search(handle, isY, collect(found, true));
		driver.search(handle, 1, isY, collect(found, true));
		assertEquals("[0:0:0=x1, 1:0:0=x2, 0:1:1=12, 0:0:1=y]", found.toString());
	}

	@Test
	public void searchStopsSheetOnFalseAndNeedsAMatch() throws Exception {
		Handle handle = open(book(new Object[][] { { "x1", "x3" } }, new Object[][] { { "x2" } }));
		List<String> found = new ArrayList<String>();
		// With no match the callback is never called.
		driver.search(handle, "nothing", collect(found, true));
		assertTrue(found.isEmpty());
		// Returning false after x1 skips x3 on sheet 0, yet sheet 1 is still searched and gives
		// x2.
		driver.search(handle, "x\\d", collect(found, false));
		assertEquals("[0:0:0=x1, 1:0:0=x2]", found.toString());
	}

	@Test
	public void readCell() throws Exception {
		Handle handle = open(book(new Object[][] { null, { null, 1234567.5 } }));
		// The double 1234567.5 must come back as plain decimal text, while readCell exposes the
		// raw POI cell's number.
		assertEquals("1234567.5", driver.readCellValue(handle, 0, 1, 1));
		assertEquals(1234567.5, driver.readCell(handle, 0, 1, 1).getNumericCellValue(), 0);
		// The ECell passed in only carries a position; the returned one has stringValue filled in.
		assertEquals("1234567.5", driver.readECell(handle, new ECell(0, 1, 1, null)).stringValue);
	}

	@Test
	public void readECellOfEmptyPositionIsNull() throws Exception {
		Handle handle = open(book(new Object[][] { null, { "a" } }));
		// Row 0 was never created and row 1 has no cell in column 3; both give a null stringValue
		// instead of failing.
		assertNull(driver.readECell(handle, new ECell(0, 0, 0, null)).stringValue);
		assertNull(driver.readECell(handle, new ECell(0, 1, 3, null)).stringValue);
	}

	@Test
	public void writeCell() throws Exception {
		Handle handle = open(book(new Object[][] { { "old", "link" } }, new Object[][] {}));
		// The number 42 is stored as the string 42, as the reload check shows.
		driver.writeCellValue(handle, 0, 0, 0, 42);
		// A sheet name as link target becomes a document link to cell A1 of that sheet.
		driver.writeCellHyperlink(handle, 0, 0, 1, "s1");
		HSSFRow row = reload(handle).getSheetAt(0).getRow(0);
		assertEquals("42", row.getCell(0).getStringCellValue());
		assertEquals(HSSFHyperlink.LINK_DOCUMENT, row.getCell(1).getHyperlink().getType());
		assertEquals("s1!A1", row.getCell(1).getHyperlink().getAddress());

		// The same call on an .xlsx book is checked through readCell, because reload only parses
		// .xls.
		XSSFWorkbook xlsx = new XSSFWorkbook();
		xlsx.createSheet("s0").createRow(0).createCell(0);
		handle = open(xlsx);
		driver.writeCellHyperlink(handle, 0, 0, 0, "s0");
		assertEquals("s0!A1", driver.readCell(handle, 0, 0, 0).getHyperlink().getAddress());
	}

	@Test
	public void findRowByCellValue() throws Exception {
		Handle handle = open(book(new Object[][] { { "k" }, null, { "j", "k" }, { "k" } }));
		// With the last argument 1 the k in row 0 is not returned, and the k in column 1 of row 2
		// does not count, so row 3 is the hit.
		assertEquals(3, driver.findRowByCellValue(handle, 0, 0, "k", 1));
		// No matching cell gives -1.
		assertEquals(-1, driver.findRowByCellValue(handle, 0, 0, "z", 0));
	}

	@Test
	public void readTable() throws Exception {
		HSSFWorkbook wb = book(new Object[][] { { "x" }, null, { "id", 1234567.5, 41883 } });
		HSSFCellStyle dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));
		wb.getSheetAt(0).getRow(2).getCell(2).setCellStyle(dateStyle);
		Handle handle = open(wb);

		// Sheet 0, rows 0 to 2, columns 0 to 2: a short row is padded with null and a row that
		// does not exist stays null.
		Object[][] table = driver.readTable(handle, 0, 0, 2, 0, 2);
		assertArrayEquals(new Object[] { "x", null, null }, table[0]);
		assertNull(table[1]);
		assertEquals("1234567.5", table[2][1]);
		// 41883 under a date format comes back as a Date, while the unformatted number comes back
		// as text.
		assertTrue(table[2][2] instanceof Date);
		// The boolean overload here reads just row 2, column 1.
		assertArrayEquals(new Object[][] { { "1234567.5" } },
				driver.readTable(handle, true, 0, 2, 2, 1, 1));
	}

	@Test
	public void readTableFillsMergedRegionIntoCutRows() throws Exception {
		HSSFWorkbook wb = book(new Object[][] { { "h", "v" }, { "grp", "1" }, { "", "2" },
				{ "", "" } });
		// Column A rows 1 to 3 are merged, so rows 2 and 3 hold empty text there.
		wb.getSheetAt(0).addMergedRegion(new CellRangeAddress(1, 3, 0, 0));
		Handle handle = open(wb);
		Object[][] expected = { { "h", "v" }, { "grp", "1" }, { "grp", "2" } };
		// The merged value grp is filled into row 2, while the last row, blank in both columns, is
		// not returned.
		assertArrayEquals(expected, driver.readTable(handle, 0, 0, -1, 0, 1));
		// The boolean overload must give the same result here.
		assertArrayEquals(expected, driver.readTable(handle, true, 0, 0, -1, 0, 1));
	}

	/**
	 * Puts a y/n list validation on column 0 for the given rows so the writeTable tests can follow
	 * how validations move.
	 */
	private static void validate(HSSFSheet sheet, int firstRow, int lastRow) {
		DataValidationHelper dvh = sheet.getDataValidationHelper();
		sheet.addValidationData(dvh.createValidation(
				dvh.createExplicitListConstraint(new String[] { "y", "n" }),
				new CellRangeAddressList(firstRow, lastRow, 0, 0)));
	}

	@Test
	public void writeTable() throws Exception {
		HSSFWorkbook wb = book(new Object[][] { { "head" }, { "t", "t" }, { "below" } });
		HSSFCellStyle style = wb.createCellStyle();
		style.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
		wb.getSheetAt(0).getRow(1).getCell(1).setCellStyle(style);
		Handle handle = open(wb);

		Date date = new Date(0);
		// The range is row 1 only but two rows are written, so the row holding below is pushed
		// down to row 3, and the extra row takes its cell styles from the first range row, giving
		// the date cell the 0.00 style.
		driver.writeTable(handle, 0, 1, 1, 0, new Object[][] { { "a", 1 }, { "b", date } });
		// no first row, so the later row has no template cell to take a style from
		driver.writeTable(handle, 0, 5, 6, 0, new Object[][] { null, { "p", "q" } });
		HSSFSheet sheet = reload(handle).getSheetAt(0);
		// Numbers are written as text, while a Date stays a date value.
		assertEquals("1", sheet.getRow(1).getCell(1).getStringCellValue());
		assertEquals(date, sheet.getRow(2).getCell(1).getDateCellValue());
		assertEquals(style.getIndex(), sheet.getRow(2).getCell(1).getCellStyle().getIndex());
		assertEquals("below", sheet.getRow(3).getCell(0).getStringCellValue());
		assertEquals("q", sheet.getRow(6).getCell(1).getStringCellValue());
	}

	@Test
	public void writeTableMovesValidationsAndBlanksRangeRows() throws Exception {
		HSSFWorkbook wb = book(new Object[][] { { "a" }, { "b" }, { "c" }, { "d" } });
		validate(wb.getSheetAt(0), 1, 1);
		validate(wb.getSheetAt(0), 3, 3);
		Handle handle = open(wb);
		// Three data rows into the two-row range 0 to 1 insert one row, so the validation on row 1
		// grows to 1:2 and the one on row 3 moves to 4.
		driver.writeTable(handle, 0, 0, 1, 0, new Object[][] { { "x" }, { "y" }, { "z" } });
		// One data row into range 3 to 4 leaves row 4 blank rather than removing it, so that
		// validation stays at 4:4.
		driver.writeTable(handle, 0, 3, 4, 0, new Object[][] { { "w" } });
		HSSFSheet sheet = reload(handle).getSheetAt(0);
		assertEquals("[1:2, 4:4]", ranges(sheet));
		assertEquals("w", sheet.getRow(3).getCell(0).getStringCellValue());
		assertEquals(Cell.CELL_TYPE_BLANK, sheet.getRow(4).getCell(0).getCellType());
	}

	/**
	 * Lists first:last row of each validation's first region, in the sheet's own order.
	 */
	private static String ranges(HSSFSheet sheet) {
		List<String> list = new ArrayList<String>();
		for (int k = 0; k < sheet.getDataValidations().size(); k++) {
			CellRangeAddress cra = sheet.getDataValidations().get(k).getRegions()
					.getCellRangeAddress(0);
			list.add(cra.getFirstRow() + ":" + cra.getLastRow());
		}
		return list.toString();
	}

	/**
	 * Sorting the A1-style regions lets checks ignore the order regions are stored in.
	 */
	private static String merged(HSSFSheet sheet) {
		List<String> list = new ArrayList<String>();
		for (int k = 0; k < sheet.getNumMergedRegions(); k++) {
			list.add(sheet.getMergedRegion(k).formatAsString());
		}
		Collections.sort(list);
		return list.toString();
	}

	@Test
	public void mergeAdjacentCells() throws Exception {
		Handle handle = open(book(new Object[][] { { "a", "x" }, { "a", "x" }, { "b", "x" } }));
		// Over all rows of columns 0 and 1, equal neighbours merge: a,a gives A1:A2, three x give
		// B1:B3, and the lone b stays unmerged.
		driver.mergeAdjacentCellsByColIndecies(handle, 0, 0, -1, 0, 1);
		assertEquals("[A1:A2, B1:B3]", merged(reload(handle).getSheetAt(0)));
	}

	@Test
	public void mergeBreaksOnBlankAndReplacesOldMerges() throws Exception {
		HSSFWorkbook wb = book(new Object[][] { { "a" }, { "a" }, { "" }, { "" }, { "a" }, { "a" } });
		// This old A1:A3 merge must not survive the call.
		wb.getSheetAt(0).addMergedRegion(new CellRangeAddress(0, 2, 0, 0));
		Handle handle = open(wb);
		// The empty cells in rows 2 and 3 are not merged into a run, so the column splits into
		// A1:A2 and A5:A6.
		driver.mergeAdjacentCellsByColIndecies(handle, 0, 0, 5, 0);
		assertEquals("[A1:A2, A5:A6]", merged(reload(handle).getSheetAt(0)));
	}

	@Test
	public void readAndWriteMap() throws Exception {
		Handle handle = open(book(new Object[][] { { "名称", "x", "日期", 2014 } }));
		// Row 0, columns 0 to 3, alternates label and value; each label maps to the next cell, and
		// 2014 reads back without a decimal part.
		Map<String, Object> map = driver.readMap(handle, 0, 0, 0, 0, 3);
		assertEquals("{名称=x, 日期=2014}", new TreeMap<String, Object>(map).toString());
		map.put("名称", "y");
		// Each value goes into the cell right of its matching label.
		driver.writeMap(handle, 0, 0, 0, 0, 3, map);
		assertEquals("y", driver.readCellValue(handle, 0, 0, 1));
	}

	@Test
	public void mapSkipsLastColumnLabelAndNullValues() throws Exception {
		Handle handle = open(book(new Object[][] { { "a", "1", "b", "out" }, null, { "c", "2" } }));
		// Rows 0 to 2, columns 0 to 2: b sits in the last column and has no value cell, and row 1
		// is missing, leaving two entries.
		assertEquals(2, driver.readMap(handle, 0, 0, 2, 0, 2).size());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("a", null);
		map.put("b", "x");
		// A null value leaves a's cell at 1, and out in column 3 stays because b in the last
		// column gets no write.
		driver.writeMap(handle, 0, 0, 2, 0, 2, map);
		assertEquals("1", driver.readCellValue(handle, 0, 0, 1));
		assertEquals("out", driver.readCellValue(handle, 0, 0, 3));
	}
}
