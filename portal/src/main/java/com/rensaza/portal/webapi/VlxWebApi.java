/*
 * Servlet front end that reads two classpath property files at startup to set its flags, then
 * routes PUT, GET and POST requests by their path info to static handlers in VlxWebApiCalls,
 * falling back to the HttpServlet defaults for any path it does not match. The order inside init
 * matters: vlxwebapi.properties is read before the request-log thread is considered, because that
 * thread starts only when the requestlog flag loaded there is true. Each request is first traced
 * through the logger, and GET and POST may then sleep for a configured number of milliseconds.
 * logCalls lets other code queue ReqEntry records on a static list guarded by requestlogLock.
 */
package com.rensaza.portal.webapi;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VlxWebApi extends HttpServlet {
	
	static final Logger logger = Logger.getLogger(VlxWebApi.class.getName());
	/**
	 * Keeps its initial value unless tlogger.properties loads and has a "secret" key.
	 */
	static String logSecret = "";
	/**
	 * These static flags are shared by every instance and are only overwritten by initVlxWebApi
	 * when their property is present.
	 */
	static boolean allowIntern = false;
	static boolean requestcount = true;
	static boolean requestlog = false;
	static Object requestlogLock = new Object();
	// queue of ReqEntry objects, guarded by requestlogLock
	static List<ReqEntry> reqentrypipe = new LinkedList<>();
	/**
	 * Instance fields, unlike the statics above, so each servlet instance keeps its own values;
	 * dowait is in milliseconds.
	 */
	private boolean allowDebug = false;
	private int dowait = 0;
	static String requestlogdir = "/tmp";
	
	
	/**
	 * A null path info, as when the request hits the servlet mapping itself, gives false, so
	 * routing falls through to the default handlers.
	 */
	private boolean isApiPath(String path){
		return path != null && path.startsWith("/v1/");
	}
	/**
	 * Exact match only, so "/tlogger/" or "/tlogger/x" are not routed here.
	 */
	private boolean isTLogger(String path){
		return "/tlogger".equals(path);
	}
	private boolean isMapAppId(String path){
		return "/mapappid".equals(path);
	}
	private boolean isClientStart(String path){
		return "/clientstart".equals(path);
	}	

	@Override
	public void init() throws ServletException {
		logger.info("Initialize VlxWebApi servlet");
		initVlxWebApi();
		initTLogger();
		initRequestLogger();
	}

			
	/**
	 * Errors while creating or starting the thread are only logged, so init still completes and
	 * requests are still served.
	 */
	private void initRequestLogger() {
		if(requestlog) {
			try {
				logger.fine("start requestlog");
				RequestLogConsumer consumer = new RequestLogConsumer();
				Thread thread = new Thread(consumer);	
				logger.info("started RequestLogConsumer: " + consumer + "RequestLogConsumer thread: " + thread);
				thread.start();	
				logger.fine("RequestLogConsumer thread: runnig");
			}catch(Exception e) {
				logger.severe("started consumer failed:" + e);
			}
		}
		
	}
	private void initVlxWebApi() {
		try{
			logger.info("load vlxwebapi properties");
			Properties prop = new Properties();
	        // A missing resource gives a null stream, and Properties.load(null) throws
	        // NullPointerException, which the outer catch turns into "no properties loaded" with
	        // all defaults kept.
	        try (InputStream in = VlxWebApi.class.getClassLoader().getResourceAsStream("vlxwebapi.properties")) {
	        	prop.load(in);
	        }
	        logger.fine("loaded vlxwebapi properties");
	        logger.fine(prop.toString());
	        // Boolean.valueOf is true only for "true" in any letter case; any other text, such as
	        // "yes", sets the flag to false.
	        if(prop.getProperty("allowinternal")!=null){
	        	allowIntern = Boolean.valueOf(prop.getProperty("allowinternal"));
	        }
			if(prop.getProperty("debug")!=null){
	        	allowDebug = Boolean.valueOf(prop.getProperty("debug"));
	        }
			if(prop.getProperty("requestcount")!=null){
	        	requestcount = Boolean.valueOf(prop.getProperty("requestcount"));
	        }
			if(prop.getProperty("requestlog")!=null){
	        	requestlog = Boolean.valueOf(prop.getProperty("requestlog"));
	        }	
			if(prop.getProperty("requestlogdir")!=null){
				requestlogdir = prop.getProperty("requestlogdir");
	        }
			// A non-numeric value throws NumberFormatException; since this is the last property,
			// the flags read above stay applied, but the summary log line below is skipped.
			if(prop.getProperty("dowait")!=null){
	        	dowait = Integer.valueOf(prop.getProperty("dowait"));
	        }

	        logger.info("vlxwebapi properties: debug:" + allowDebug + ",allowinternal:" + allowIntern + ",requestcount:" + requestcount + ",requestlog:" + requestlog);
		}catch(Exception e){
			logger.info("no vlxwebapi properties loaded.");
			logger.fine(e.getMessage());
		}
	}
	

	private void initTLogger() {
		try{
			logger.info("load tlogger properties");
			Properties prop = new Properties();
	        try (InputStream in = VlxWebApi.class.getClassLoader().getResourceAsStream("tlogger.properties")) {
	        	prop.load(in);
	        }
	        logger.fine("loaded tlogger properties");
	        // Only the key names are logged, so the secret value is never written to the log.
	        logger.fine(prop.stringPropertyNames().toString());
	        if(prop.getProperty("secret")!=null){
	        	logSecret = prop.getProperty("secret");
	        }
		}catch(Exception e){
			logger.severe("load tlogger properties failed:" + e.getMessage());
		}
	}
	@Override
	public void destroy() {
		try {
			super.destroy();
		}catch(Exception e) {
			logger.severe(e.getMessage());
		}
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		super.doHead(request, response);
	}
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		super.doDelete(request, response);
	}
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logRequest(request);
		
		String path = request.getPathInfo();
		if(isApiPath(path)){
			VlxWebApiCalls.handleCall(request, response);
		}else{
			super.doPut(request, response);
		}
	}

	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		logRequest(request);
		
	    doWait();
		
		String path = request.getPathInfo();
		if(isApiPath(path)){
			VlxWebApiCalls.handleCall(request, response);
		}else if(isClientStart(path)){
			VlxWebApiCalls.handleClientstart(request, response);
		}else{
			super.doGet(request, response);
		}
	}

	/**
	 * For example, dowait=250 delays each GET or POST by 250 ms before routing; an interrupt ends
	 * the wait early and the request continues.
	 */
	private void doWait()  {
		if(dowait > 0) {
			try {
				Thread.sleep(dowait);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
		}		
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logRequest(request);
		
		doWait();
			
		String path = request.getPathInfo();
		if(isApiPath(path)){
			VlxWebApiCalls.handleCall(request, response);
		}else if(isTLogger(path)){
			VlxWebApiCalls.handleTLogger(request, response);
		}else if(isMapAppId(path)){
			VlxWebApiCalls.handleMapAppId(request, response);
		}else if(isClientStart(path)){
			VlxWebApiCalls.handleClientstart(request, response);
		}else{
			super.doPost(request, response);
		}
	}

	/**
	 * With debug on, the same trace is raised from fine to info so it shows at the default log
	 * level.
	 */
	private void logRequest(HttpServletRequest request) {
		String path = request.getPathInfo();
		if(allowDebug){
			logger.info("getPathInfo:" + request.getPathInfo());
			logger.info("getRequestURI:" + request.getRequestURI());
			logger.info("getRequestURL:" + request.getRequestURL().toString());
			logger.info("isApiPath(path):" + isApiPath(path));
			logger.info("isTLogger(path):" + isTLogger(path));
			logger.info("isMapAppId(path):" + isMapAppId(path));
			logger.info("isClientStart(path):" + isClientStart(path));
		
			logger.info("getQueryString():" + request.getQueryString());
		}else{
			logger.fine("getPathInfo:" + request.getPathInfo());
			logger.fine("getRequestURI:" + request.getRequestURI());
			logger.fine("getRequestURL:" + request.getRequestURL().toString());
			logger.fine("isApiPath(path):" + isApiPath(path));
			logger.fine("isTLogger(path):" + isTLogger(path));
			logger.fine("isMapAppId(path):" + isMapAppId(path));
			logger.fine("isClientStart(path):" + isClientStart(path));
		
			logger.fine("getQueryString():" + request.getQueryString());
		}
	}
	
	/**
	 * Does nothing unless requestlog is true, so no entries pile up when no consumer thread was
	 * started.
	 */
	public static void logCalls(long c, JsonObject jrequest, String reply) {
		if(requestlog) {
			ReqEntry re = new ReqEntry(c,jrequest,reply);
			// LinkedList is not thread-safe, so every add must hold requestlogLock while
			// concurrent requests call this method.
			synchronized(requestlogLock) {
				reqentrypipe.add(re);
			}
		}
	}
}
