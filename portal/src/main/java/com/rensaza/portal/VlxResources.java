package com.rensaza.portal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VlxResources
{

	/**
	 * The settings of vlx.properties on the class path, VLXService among them; empty when the file
	 * is missing.
	 */
	public static Properties vlxProperties()
	{
		final Properties props=new Properties();
		final InputStream in=VlxResources.class.getClassLoader().getResourceAsStream("vlx.properties");
		try
		{
			if (in!=null)
			{
				props.load(in);
			}
		}
		catch (final IOException e)
		{
		}
		finally
		{
			VlxIoUtils.closeStream(in);
		}
		return props;
	}
}
