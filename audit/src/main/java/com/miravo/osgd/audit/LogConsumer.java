package com.miravo.osgd.audit;

import com.sco.tta.server.log.JServerLogEvent;
import com.sco.tta.server.log.JServerLogMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;

/**
 * Takes events from the shared queue forever, writing each to the local file and posting it over
 * HTTP.
 */
public class LogConsumer extends HttpLogger implements Runnable {
  
  protected BlockingQueue queue = null;

  public LogConsumer(BlockingQueue queue) {
    this.queue = queue;
    try {      
      // A failed startup post is only logged.
      sendLogMsg("LogConsumer started");
    } catch (IOException | KeyManagementException | NoSuchAlgorithmException iue) {
      println(iue);
    }
  }
  /* (non-Javadoc)
 * @see java.lang.Runnable#run()
 */
  public void run() {
    
    while(true) {
      try {
        // Items must be JServerLogEvent with a JServerLogMessage. Any other type throws
        // ClassCastException, which is logged like a failed post.
        JServerLogEvent sle = (JServerLogEvent) queue.take();
        JServerLogMessage slm = (JServerLogMessage)sle.getMessage();
    
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
    
        slm.writeLogMessage(sle, null, pw);
        String logmsg = sw.toString();  
        println(logmsg);
        sendLogMsg(logmsg);
      
      } catch(InterruptedException | IOException | NoSuchAlgorithmException | KeyManagementException | RuntimeException e) {
        // Interrupts, failed posts and events that can't be handled are logged and the loop
        // continues, so neither stops the thread.
        println(e);
      }
    }
  }
  /* (non-Javadoc)
   * @see com.miravo.osgd.audit.HttpLogger#toString()
   */
  @Override
  public String toString() {
    return "LogConsumer [toString()=" + super.toString() + "]";
  }    
}
