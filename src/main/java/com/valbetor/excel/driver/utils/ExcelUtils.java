/*
 * Converts between 1-based spreadsheet column numbers and letter names by recursion over base-26
 * digits that have no zero digit, so 1 is "A" and 27 is "AA". main converts 15000 to a name and
 * back to check that both directions agree.
 */
package com.valbetor.excel.driver.utils;

public class ExcelUtils {
	private static final char[] COLUMN_NAME_CHARS = new char[]{
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N',
		'O','P','Q','R','S','T','U','V','W','X','Y','Z'
	};
	
	public static String colIndexToName(int index){
		// The shift to 0-based keeps 26 as "Z". For example, 28 becomes 27; quotient 1 recurses to
		// "A", and 27%26 selects 'B', giving "AB".
		index = index - 1;
		int quotient = index / 26;
		if(quotient>0){
			return colIndexToName(quotient) + Character.valueOf(COLUMN_NAME_CHARS[index%26]).toString();
		}else{
			return Character.valueOf(COLUMN_NAME_CHARS[index%26]).toString();
		}
	}
	
	public static int colNameToIndex(String colName){
		int length = colName.length();
		if(length ==1 )
			return getColIndex(colName.charAt(0));
		// Leading letters are converted recursively and scaled by 26, so "AB" gives 1*26+2 = 28.
		return colNameToIndex(colName.substring(0, length-1))*26+getColIndex(colName.charAt(length-1));
	}
	
	/**
	 * 数值+1，确保不会为0 
	 */
	public static int getColIndex(char name){
		for (int i = 0; i < COLUMN_NAME_CHARS.length; i++) {
			if(COLUMN_NAME_CHARS[i] == name){
				return i+1;
			}
		}
		throw new RuntimeException("The column name does not exist");
	}
	
	public static void main(String[] args) {
		int index = 15000;
		System.out.println(index);
		String name = colIndexToName(index);
		System.out.println(name);
		int deIndex = colNameToIndex(name);
		System.out.println(deIndex);
	}
}
