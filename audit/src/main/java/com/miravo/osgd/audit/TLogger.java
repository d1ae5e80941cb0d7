package com.miravo.osgd.audit;

import com.sco.cid.event.EventAdaptor;
import com.sco.cid.log.LogEvent;
import com.sco.cid.log.LogListener;
import com.sco.tta.server.log.JServerLogEvent;
import com.sco.tta.server.log.JServerLogMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands events to a background LogConsumer thread so log() does not wait on HTTP.
 */
public class TLogger extends BaseLogger implements LogListener {

  /**
   * The queue is unbounded, so put() never waits for capacity.
   */
  private BlockingQueue queue = new LinkedBlockingQueue();

  public TLogger() {
    super("TLogger");

    println("started queue: " + queue);

    try {

      // If the consumer fails to start, the failure is only logged and log() still queues events.
      LogConsumer consumer = new LogConsumer(queue);
      println("started consumer: " + consumer);

      Thread consumerThread = new Thread(consumer);
      println("thread: " + consumerThread);

      consumerThread.start();
      println("thread: start");

    } catch (Exception e) {
      println("started consumer failed");
      println(e);
    }

  }


  /**
   * Adaptor tracking and flushLogs do nothing.
   */
  @Override
  public void attachAdaptor(EventAdaptor adaptor) {

  }

  @Override
  public void detachAdaptor(EventAdaptor adaptor) {

  }

  @Override
  public void detachAllAdaptors() {

  }

  @Override
  public void flushLogs() {

  }

  @Override
  public void log(LogEvent le) {
    le.getMessage();


    try {
      // If put is interrupted, the event is written to this logger's own file instead.
      queue.put(le);
    } catch(InterruptedException ie) {

      try {

        JServerLogEvent sle = (JServerLogEvent)le;      
        JServerLogMessage slm = (JServerLogMessage)sle.getMessage();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        slm.writeLogMessage(sle, null, pw);
        String logmsg = sw.toString();

        this.pw.println(ie);
        this.pw.println(logmsg);
        this.pw.flush();
      } catch(Exception e) {
        this.pw.println(e);
        this.pw.flush();
      }
    }
  }

}
