/*
 * Checks that BOHelper builds index-to-name and name-to-index maps from @ColIndex annotations,
 * both on enum constants and on static String fields, where the map holds the field's value.
 */
package com.valbetor.excel.driver;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class BOHelperTest {
	enum Column {
		@ColIndex(0) NAME, @ColIndex(2) DATE, OTHER
	}

	static class Fields {
		@ColIndex(1)
		static final String CODE = "code";
		static final String SKIPPED = "skipped";
	}

	@Test
	public void mapsAnnotatedFieldsToColumns() {
		assertEquals(Column.DATE, BOHelper.createIndexMap(Column.class).get(2));
		Map<Column, Integer> names = BOHelper.createNameMap(Column.class);
		// OTHER carries no @ColIndex, so only NAME and DATE are mapped.
		assertEquals(2, names.size());
		assertEquals(Integer.valueOf(0), names.get(Column.NAME));
		// SKIPPED has no annotation and is left out, so each map holds one entry.
		assertEquals("{1=code}", BOHelper.createIndexMap(Fields.class).toString());
		assertEquals("{code=1}", BOHelper.createNameMap(Fields.class).toString());
	}
}
