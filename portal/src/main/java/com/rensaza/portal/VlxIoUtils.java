package com.rensaza.portal;

import java.io.Closeable;
import java.io.IOException;

public class VlxIoUtils
{

	/**
	 * Closes the stream, if there is one, and ignores a failure to close it.
	 */
	public static void closeStream(final Closeable stream)
	{
		if (stream!=null)
		{
			try
			{
				stream.close();
			}
			catch (final IOException e)
			{
			}
		}
	}
}
