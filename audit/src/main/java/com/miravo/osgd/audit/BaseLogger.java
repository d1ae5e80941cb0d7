package com.miravo.osgd.audit;

import com.sco.tta.server.config.ServerPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class BaseLogger {
    
  protected PrintWriter pw = null;
  protected String loggerName = null;
  protected String logDirectory = null;
  protected File logFile = null;
  
  /**
   * The log opens on construction. If no location can be opened, pw stays null and every later
   * write does nothing.
   */
  public BaseLogger(String name) {
    this.setName(name);
    this.setupLog();
    
    if(this.pw != null) {
      this.pw.println(name + " started! @ " + new Date());
      this.pw.println(logDirectory + " - " + logFile);
      this.pw.flush();
    }
  }
  /**
   * Opens the log file, falling back to java.io.tmpdir and then /tmp.
   */
  protected void setupLog() {
    this.logDirectory = this.logDirectory();
    // The file is named after the logger, e.g. "TLogger.log". An existing file of that name is
    // truncated on each start.
    this.logFile = new File(this.logDirectory, this.loggerName + ".log");
    
    try {
      this.pw = new PrintWriter(this.logFile, "UTF-8");
    } catch(FileNotFoundException | UnsupportedEncodingException e1) {
      // The policy directory is tried first, then java.io.tmpdir, then /tmp.
      this.logDirectory = System.getProperty("java.io.tmpdir");
      this.logFile = new File(this.logDirectory, this.loggerName + ".log");
      
      try {
        this.pw = new PrintWriter(this.logFile, "UTF-8");
      } catch(FileNotFoundException  | UnsupportedEncodingException e2) {
        this.logDirectory = "/tmp";
        this.logFile = new File(this.logDirectory, this.loggerName + ".log");
        
        try {
          this.pw = new PrintWriter(this.logFile, "UTF-8");
        } catch(FileNotFoundException  | UnsupportedEncodingException e3) {
          // A null writer turns logging off without raising an error.
          this.pw = null;
        }
      }
    }
    
  }

  protected void setName(String name) {
    // A null or blank name falls back to "unknown", so the file is never named ".log" alone.
    if(name == null || name.trim().equals("")) {
      this.loggerName = "unknown";
    } else {
      this.loggerName = name;
    }
  }

  protected String logDirectory() {
    return ServerPolicy.getServerPolicy().getLogDirectory();
  }
  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable {
    if(this.pw != null) {
      this.pw.println(this.loggerName + " stopped @ " + new Date());
      this.pw.flush();
    }
    super.finalize();
  }

  protected void println(String text) {
    // Each line is flushed at once so it reaches the file even on an abrupt exit. Null text is
    // dropped.
    if(this.pw !=null && text != null) {
      this.pw.println(text);
      this.pw.flush();
    }
  }

  protected void println(Exception e) {
    // Only the message is written, so an exception without a message writes nothing.
    this.println(e.getMessage());
  }  
  
}
