/*
 * tus upload store that, when an upload finishes, posts the upload's id, length, filename,
 * username and metadata to the VLXService URL plus "/gate/tusloaded", then runs the base finish.
 * The REST reply is not inspected. An exception from the call propagates and skips super.finish.
 */
package com.rensaza.portal.upload;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.rensaza.portal.VlxNetUtils;
import com.rensaza.portal.VlxResources;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.tus.servlet.upload.FileInfo;
import org.tus.servlet.upload.Store;

public class VlxStore extends Store
{

	@Override
	public void finish(final String id) throws Exception
	{
		      final Properties vlxProps=VlxResources.vlxProperties();
	          // If the property is missing, string concatenation produces "null/gate/tusloaded".
	          final String VlxService=vlxProps.getProperty("VLXService");
	          final String vlxRestUrl=VlxService+"/gate/tusloaded";
	          final FileInfo fi=getFileInfo(id);
	          final JsonObject jcall=new JsonObject();
	          jcall.put("id", id);
	          jcall.put("entityLength", ""+fi.entityLength);
	          jcall.put("suggestedFilename", fi.suggestedFilename);
	          jcall.put("username", fi.username);
	          final JsonObject meta=new JsonObject();
	          // Each metadata entry is copied into meta and removed from fi.decodedMetadata, so
	          // the file info's map is empty afterwards.
	          for (Iterator it = fi.decodedMetadata.entrySet().iterator(); it.hasNext();)
	          {
	            Map.Entry pair = (Map.Entry)it.next();
	            meta.put((String)pair.getKey(), pair.getValue());
	            it.remove();
	          }
	          jcall.put("metadata", meta);
	          VlxNetUtils.restCall(vlxRestUrl, "POST", jcall);
	          super.finish(id);
	}
	

}
