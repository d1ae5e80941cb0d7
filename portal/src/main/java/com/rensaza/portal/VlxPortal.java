/*
 * Caches, under one lock, the first REST reply whose "flag" is the string "true" and returns it to
 * every caller until resetPortal clears it. When a reply is cached, a log level named in that
 * reply is applied to the class logger. The static initializer loads a logging configuration from
 * a class resource before the logger is created.
 */
package com.rensaza.portal;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class VlxPortal {
	
	/**
	 * Stays null until a successful reply arrives. It is shared by all threads and read or written
	 * only while holding lock.
	 */
	private  static  JsonObject con = null;
	
	private  static  final Object lock=new Object();
	
	private static final Logger logger;

    static
    {
    	// The configuration is read first, so the logger obtained on the next line is created
    	// under it.
    	configureLogger();
        logger = Logger.getLogger(VlxPortal.class.getName());
    }
    
    private static void configureLogger() 
    {
       try
		{
    	   final String pathname="resources/logging.properties";
    	   InputStream config=null;
    	   try
 		   {
	    	   // The relative name resolves against this class's package. If the resource is
	    	   // absent, getResource returns null and the resulting exception is caught by the
	    	   // outer catch.
	    	   config=VlxPortal.class.getResource(pathname).openStream();
	           LogManager.getLogManager().readConfiguration(config);
 		   }
 		   catch (final IOException e)
 		   {
 		   }
 		   finally
 		   {
 			  VlxIoUtils.closeStream(config);
 		   }
		}
      catch (final Exception e) {
      }
     }    

	
	/**
	 * Once a reply is cached, url and token are ignored and no call is made. A reply without flag
	 * "true" is returned but not cached, so the next call tries again.
	 */
	public  static  JsonObject getPortal(final String url,final String token)
	{
		synchronized(lock)
	    {
		   if (con==null)
		   {
		      final JsonObject jcall=new JsonObject();
		      jcall.put("token", token);
		      final JsonObject res=VlxNetUtils.restCall(url, "POST", jcall);
			  if ("true".equals(res.get("flag")))
			  {
				  con=res;
				  try
				  {
				      // Level.parse accepts names such as "FINE" or integer values. A bad value or
				      // a non-string value throws, which is swallowed, so the level stays as it
				      // was while con remains set.
				      final String level = (String)con.get("VLX_LOG_LEVEL");
				      if (level!=null)
				      {
				          final Level loglevel = Level.parse(level);
				          if (!loglevel.equals(logger.getLevel()))
				          {
				        	  logger.setLevel(loglevel);
				        	  logger.config("loglevel:"+loglevel);
				          }
				       }
				  }
				  catch (final Exception ee)
				  {
				  }
			  }
			  return res;
		   }
		   return con;
	    }
	}
	
	public  static  JsonObject getPortal()
	{
		synchronized(lock)
	    {
		   return con;
	    }
	}
	
	public  static  void resetPortal()
	{
		synchronized(lock)
	    {
		     con=null;
	    }
	}
	
	public static final Logger getLogger()
	{
		return logger;
	}


}
