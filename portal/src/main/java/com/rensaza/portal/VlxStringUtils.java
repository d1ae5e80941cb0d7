/*
 * True only for a non-null string of at least one character; a string of spaces counts.
 */
package com.rensaza.portal;

public class VlxStringUtils
{

	public static boolean notEmpyOrNull(final String str)
	{
		return str!=null&&!str.isEmpty();
	}
}
