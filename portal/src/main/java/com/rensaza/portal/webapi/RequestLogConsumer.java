/*
 * Background loop that drains VlxWebApi.reqentrypipe one entry at a time and writes each entry's
 * request JSON and reply into a pair of files under requestlogdir. When the queue is empty it
 * sleeps for one second. It stops once the thread is interrupted.
 */
package com.rensaza.portal.webapi;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class RequestLogConsumer implements Runnable
{
	@Override
	public void run() 
	{
		while(!Thread.currentThread().isInterrupted())
		{
			 ReqEntry re=null;
			 // One timestamp is shared by both file names so the pair matches. For example, c=7
			 // and now=1000 give req.7.1000.json and resp.7.1000.json.
			 long now=System.currentTimeMillis();
             synchronized(VlxWebApi.requestlogLock)
             {
    			 // The lock is held only for the dequeue; file writes happen outside it.
    			 if (VlxWebApi.reqentrypipe.size()>0)
                 {
    				 re=VlxWebApi.reqentrypipe.get(0);
    				 VlxWebApi.reqentrypipe.remove(0);
                 }
             }
			 if (re!=null)
			 {
				String fileName=VlxWebApi.requestlogdir+"/req."+re.c+"."+now+".json";
				writefile(fileName,re.jrequest.toJson());
				fileName=VlxWebApi.requestlogdir+"/resp."+re.c+"."+now+".json";
				writefile(fileName,re.reply);
			 }
			 else
			 {
				 try 
				 {
					Thread.sleep(1000);
				 } 
				 catch (InterruptedException e) 
				 {
					// Restoring the interrupt flag makes the loop condition end the thread.
					Thread.currentThread().interrupt();
				 }
			 }
		}
	}
	
	
	/**
	 * Overwrites any existing file. Write errors are ignored, so the entry is lost without notice.
	 */
	private void writefile(final String fileName,final String str)
	{
		  BufferedWriter writer = null;
		  try 
		  {
			writer = new BufferedWriter(new FileWriter(fileName));
			writer.write(str);
		  } 
		  catch (IOException e) 
		  {
		  } 
		  finally 
		  {
		    try 
		    {
		      if (writer != null) writer.close();
		    }
		    catch (IOException e)
		    {
		    }
		  }
	}

}
