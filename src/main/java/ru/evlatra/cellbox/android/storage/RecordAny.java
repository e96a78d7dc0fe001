/*
 * Holds one row of string cells and reads its name, value, path and type by column positions kept
 * in static fields, so a mapping set through the static setters applies to every row, including
 * ones already built.
 */
package ru.evlatra.cellbox.android.storage;

import java.util.ArrayList;

public class RecordAny
{
	private static int mapName = 0;
	private static int mapValue = 1;
	private static int mapPath = 2;
	private static int mapType = 3;
	private static boolean hasHeader = true;
	
	private ArrayList<String> fieldsAny = new ArrayList<String>();
	
	public static void mapName (int field)
	{
		mapName = field;
	}
	public static void mapValue (int field)
	{
		mapValue = field;
	}
	public static void mapPath (int field)
	{
		mapPath = field;
	}
	public static void mapType (int field)
	{
		mapType = field;
	}
	
	public static void hasHeader (boolean hasHeader)
	{
		RecordAny.hasHeader = hasHeader;
	}
	public void addFieldAny(String value)
	{
		fieldsAny.add(value);
	}
	
	public String getName()
	{
		// Cells keep the order of addFieldAny calls, so with the default mapping a row built from
		// "a","b" throws IndexOutOfBoundsException in getPath, whose position 2 is past the last
		// cell.
		return fieldsAny.get(mapName);
	}
	public String getValue()
	{
		return fieldsAny.get(mapValue);
	}
	public String getPath()
	{
		return fieldsAny.get(mapPath);
	}
	public String getType()
	{
		return fieldsAny.get(mapType);
	}
}
