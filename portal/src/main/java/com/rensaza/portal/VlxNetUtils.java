/*
 * Sends one JSON object over HTTP(S) and parses the JSON reply; both streams are closed and the
 * connection is disconnected whether the call succeeds or fails.
 */
package com.rensaza.portal;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VlxNetUtils
{

	/**
	 * Sends the JSON object to the url over HTTP(S) and returns the JSON object of the reply; a
	 * failed call throws an unchecked exception.
	 */
	public static JsonObject restCall(final String url, final String method, final JsonObject jcall)
	{
		HttpURLConnection con=null;
		try
		{
			// From here on, any failure becomes the IllegalStateException below: a bad url, an
			// error status, or a reply that is not a JSON object (through the failed cast).
			con=(HttpURLConnection)new URL(url).openConnection();
			con.setRequestMethod(method);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Accept", "application/json");
			con.setDoOutput(true);
			final OutputStream out=con.getOutputStream();
			try
			{
				// The body is written as UTF-8, the charset named in Content-Type.
				out.write(jcall.toJson().getBytes(StandardCharsets.UTF_8));
			}
			finally
			{
				VlxIoUtils.closeStream(out);
			}
			// Reading the reply is what fetches the status; a status of 400 or more makes this
			// call throw.
			final InputStream in=con.getInputStream();
			try
			{
				return (JsonObject)Jsoner.deserialize(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			finally
			{
				VlxIoUtils.closeStream(in);
			}
		}
		catch (final Exception e)
		{
			throw new IllegalStateException("restCall " + method + " " + url + " failed: " + e, e);
		}
		finally
		{
			if (con!=null)
			{
				con.disconnect();
			}
		}
	}
}
