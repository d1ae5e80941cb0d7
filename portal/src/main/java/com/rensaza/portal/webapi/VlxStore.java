/*
 * tus upload store that, when an upload finishes, sends a POST call to
 * /rensaza/api/v1/portal/transit/upload/done through VlxWebApiCalls. The call carries the file
 * details and metadata and is identified by the session cookie found in the upload metadata. The
 * base finish runs afterwards. The reply is ignored, and an exception from the call skips
 * super.finish.
 */
package com.rensaza.portal.webapi;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.Iterator;
import java.util.Map;

import org.tus.servlet.upload.FileInfo;
import org.tus.servlet.upload.Store;

public class VlxStore extends Store
{

	@Override
	public void finish(final String id) throws Exception
	{
          final FileInfo fi=getFileInfo(id);
          final String vlxportalsessioncookie=fi.decodedMetadata.get("vlxportalsessioncookie");
          // Falls back to the fixed id "vlxwebapifront" when the upload metadata has no
          // vlxportalsessioncookie entry.
          final String reqid=vlxportalsessioncookie!=null?vlxportalsessioncookie:"vlxwebapifront";

          final JsonObject jcall=VlxWebApiCalls.makeUserCall(reqid);
          jcall.put("method", "POST");
          jcall.put("uri", "/rensaza/api/v1/portal/transit/upload/done");
		  final JsonObject jbody=new JsonObject();
		  jbody.put("id", id);
		  jbody.put("entityLength", ""+fi.entityLength);
		  jbody.put("suggestedFilename", fi.suggestedFilename);
		  jbody.put("username", fi.username);
		  final JsonObject meta=new JsonObject();
	      // Moves every metadata entry, the session cookie entry included, into meta, leaving
	      // fi.decodedMetadata empty.
	      for (Iterator it = fi.decodedMetadata.entrySet().iterator(); it.hasNext();)
	      {
	              Map.Entry pair = (Map.Entry)it.next();
	              meta.put((String)pair.getKey(), pair.getValue());
	              it.remove();
	      }
          jbody.put("metadata", meta);
          jcall.put("body", jbody);
		  VlxWebApiCalls.doSocketCall(jcall);
          super.finish(id);
	}
	

}
