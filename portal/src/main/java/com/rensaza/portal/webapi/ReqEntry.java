package com.rensaza.portal.webapi;

import com.github.cliftonlabs.json_simple.JsonObject;

/**
 * One relayed call for the request log: its count, the request and the reply.
 */
public class ReqEntry
{
	final long c;
	final JsonObject jrequest;
	final String reply;

	public ReqEntry(final long c, final JsonObject jrequest, final String reply)
	{
		this.c=c;
		this.jrequest=jrequest;
		this.reply=reply;
	}
}
