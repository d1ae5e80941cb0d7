/*
 * Forwards portal web API requests from servlets to a backend over a `Native` connection and
 * writes the backend's JSON reply back to the client. handleCall picks a route by path prefix.
 * Application-start paths get identifiers added to their body before forwarding, file paths are
 * only converted and logged, and all other paths are forwarded unchanged. doJsonResponse then sets
 * or expires session cookies for selected URIs. Every backend exchange goes through doSocketCall,
 * which takes a number from a shared counter and makes up to three attempts; a cache keyed by
 * session cookie and cleared every five minutes serves getUsername and getPortalCookie.
 */
package com.rensaza.portal.webapi;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.rensaza.socket.Native;
import com.rensaza.socket.UDSException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VlxWebApiCalls {

	/**
	 * Cookie name that clearCookies expires together with the session cookie; handleClientstart
	 * requires it to be present.
	 */
	private static final String VLX_CLIENT_PASS = "VLX_CLIENT_PASS";
	public static final String VLXOWNER="vlxowner";
	/**
	 * Used as a cookie name, as a request header name, as a key in backend replies and as the key
	 * for user data lookups.
	 */
	public static final String VLXPORTALSESSIONCOOKIE="vlxportalsessioncookie";
	/**
	 * Only used to name the charset in the content type of the client-start download.
	 */
	private static final Charset SGD_FILE_ENCODING = StandardCharsets.UTF_8;

	/**
	 * Name of both a request-body key and a query parameter that carry a Base64-encoded
	 * application name, which mapId2Name decodes.
	 */
	private static final String VLXAPPLICATIONID = "vlxapplicationid";
	private static final String VLXCLIENTSTARTID = "vlxclientstartid";

	/**
	 * doExtJsonRequest must test this prefix first: the plain start path is a prefix of it, so
	 * testing the other one first would send HTML5 starts down the plain start route.
	 */
	private static final String V1_PORTAL_APPLICATION_STARTHTML5 = "/v1/portal/application/starthtml5";
	private static final String V1_PORTAL_APPLICATION_START = "/v1/portal/application/start";
	private static final String V1_PORTAL_TUS = "/v1/portal/files";

	/**
	 * Returned by doSocketCall after the third attempt still gives no reply; because it is JSON,
	 * parseResponse and clients can read it like a normal reply.
	 */
	static private final String REPLY_ERROR = "{ \"returnCode\": \"502\", \"returnCodeText\": \"CONERR\", \"returnText\": \"connection error\" }";

	
	
	//cache for user data
	static private Hashtable<String, Object> userDataCache = new Hashtable<String, Object>();
	/**
	 * Together with the cache above, this records when the whole cache was last cleared; it is
	 * read and updated only while holding userDataCacheLock.
	 */
	private static long userDataCacheLastPurge = System.currentTimeMillis();
	private static Object userDataCacheLock = new Object();

	/**
	 * Guards count so that each public doSocketCall gets its own increasing request number.
	 */
	private static Object countLock = new Object();
	private static long count = 0L;

	
	private static final Logger logger = Logger.getLogger(VlxWebApiCalls.class.getName());

	private static boolean needsJsonResponce(String path) {
		return
				path.startsWith(V1_PORTAL_APPLICATION_STARTHTML5) ||
				path.startsWith(V1_PORTAL_APPLICATION_START);
	}

	/**
	 * Expects request.getPathInfo() to be non-null. File paths are tested before the start paths,
	 * and anything that matches neither goes to the generic forwarder.
	 */
	static void handleCall(HttpServletRequest request, HttpServletResponse response) 
			throws IOException 
	{
		String path = request.getPathInfo();
		if (needsTusResponce(path)) {
			doTusRequest(request, response);
		} else if (needsJsonResponce(path)) {
			doExtJsonRequest(request, response);
		} else {
			doJsonRequest(request, response);
		}
	}

	/**
	 * Converts the request to JSON, which reads a POST body, and logs it at fine level; no backend
	 * call is made and no response body is written.
	 */
	private static void doTusRequest(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		JsonObject jrequest = getJSONRequest(request);
		logger.fine(jrequest.toJson());
		
	}

	private static boolean needsTusResponce(String path) {
		return path.startsWith(V1_PORTAL_TUS);
	}

	private static void doJsonRequest(HttpServletRequest request, HttpServletResponse response) 
			throws IOException {
		JsonObject jrequest = getJSONRequest(request);
		doJsonResponse(request, response, jrequest);
	}

	/**
	 * A browser replaces a cookie only when name and path match, so the path is forced to "/" (the
	 * path handleCookies uses) and max age 0 expires it. Only cookies the client actually sent are
	 * expired.
	 */
	private static void clearCookies(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cookies = request.getCookies(); // Get all cookies from the request

		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(VLXPORTALSESSIONCOOKIE) ||
						cookie.getName().equals(VLX_CLIENT_PASS)) {
					cookie.setValue("");
					cookie.setPath("/");
					cookie.setMaxAge(0); // Expire the cookie immediately
					response.addCookie(cookie); // Add the modified cookie to the response
				}
			}
		}
	}

	/**
	 * The backend is called first so the reply can supply a new session cookie. The URIs compared
	 * are full request URIs, including the context path. Cookies are added before the body is
	 * written because headers cannot change once output is committed. Logout expires cookies
	 * whatever the reply says.
	 */
	private static void doJsonResponse(
			HttpServletRequest request,
			HttpServletResponse response, 
			JsonObject jrequest) throws IOException, UnsupportedEncodingException
	{
		String endpoint = (String) jrequest.get("uri");
		String reply = doSocketCall(jrequest);
		if ( "/rensaza/api/v1/portal/session/authenticate".equals(endpoint)) {
			handleCookies(response, reply);
		} else if ( "/rensaza/api/v1/portal/index".equals(endpoint)) {
			handleCookies(response, reply);
		} else if ( "/rensaza/api/v1/portal/end2end/create".equals(endpoint)) {
			handleCookies(response, reply);
		} else if ( "/rensaza/api/v1/portal/session/workspace".equals(endpoint)) {
			handleCookies(response, reply);
		} else if ( "/rensaza/api/v1/portal/resource/login".equals(endpoint)) {
			handleCookies(response, reply);
		} else if ( "/rensaza/api/v1/portal/session/reload".equals(endpoint)) {
			handleCookies(response, reply);
		} else if ( "/rensaza/api/v1/portal/session/logout".equals(endpoint)) {
			clearCookies(request, response);
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getOutputStream().write(reply.getBytes("UTF-8"));
	}

	/**
	 * Sets the cookie only when the reply parses and holds a session cookie string; otherwise the
	 * client's existing cookie is left alone. No max age is set, so the browser keeps it for the
	 * browser session only.
	 */
	private static void handleCookies(
			HttpServletResponse response,
			String reply) 
	{
		JsonObject responceData = parseResponse(reply);
		if (responceData != null) {
			String vlxportalsessioncookie = (String) responceData.get(VlxWebApiCalls.VLXPORTALSESSIONCOOKIE);
			if (vlxportalsessioncookie != null) {
				Cookie sessionCookie = new Cookie(VlxWebApiCalls.VLXPORTALSESSIONCOOKIE, vlxportalsessioncookie);
				sessionCookie.setPath("/");
				sessionCookie.setSecure(true);
				sessionCookie.setHttpOnly(true);
				response.addCookie(sessionCookie);
			}
		}
	}

	/**
	 * Example: if count is 41, this call gets 42 and stores "42" as vlxrequestcount, and the same
	 * number tags every retry and the log entry. The lock covers only the increment, so concurrent
	 * calls do not wait on socket I/O.
	 */
	public static String doSocketCall(JsonObject jrequest) {	    
	    long c = 0L;
	    synchronized(countLock) {
	    	count += 1;
	    	c = count;
	    }
	    jrequest.put("vlxrequestcount", Long.toString(c));
	    String reply = doSocketCall(jrequest, c, 1);
	    VlxWebApi.logCalls(c, jrequest, reply);
	    return reply;
	}

	/**
	 * Open, send, receive and close each have their own try block, so a failure is logged with its
	 * stage and later stages are skipped. Close is still tried whenever open returned an object.
	 * callno is written into the request as vlxcallnumber, so the backend can see which attempt
	 * this is.
	 */
	private static String doSocketCall(JsonObject jrequest, long c, int callno) {
		String reply = null;
		Native impl = null;
		jrequest.put("vlxcallnumber", Integer.toString(callno));
		String uri = (String)jrequest.get("uri");
		// Once set, this blocks every later send or receive in this attempt; it also controls
		// whether a null reply is logged as severe.
		boolean hasExeception = false;
		boolean hasSend = false;
		try {
			impl = doSocketCallOpen();
		} catch (UDSException e) {
			logger.info("UDSException open :"+uri+":"+c+":"+callno+":"+e.getMessage());
			hasExeception = true;
		} catch (Exception e) {
			logger.info("Native exception open :"+uri+":"+c+":"+callno+":"+e.getMessage());
			hasExeception = true;
		}
		try {
			if (impl != null && !hasExeception) {
				logger.finest("send... :"+uri+":"+c+":"+callno);
				impl.send(jrequest.toJson());
				hasSend = true;
			}
		} catch (UDSException e) {
			logger.info("UDSException send :"+uri+":"+c+":"+callno+":"+e.getMessage());
			hasExeception = true;
		} catch (Exception e) {
			logger.info("Native exception send :"+uri+":"+c+":"+callno+":"+e.getMessage());
			hasExeception = true;
		}
		//do not call receive if send step failed
		try {
			if (impl != null && !hasExeception && hasSend) {
				logger.finest("receiving... :"+uri+":"+c+":"+callno);
				reply = impl.receive();
				if (reply != null) {
					logger.finest("received "+reply.length()+" bytes");
				} else {
					logger.finest("received null reply.");
				}
			}
		} catch (UDSException e) {
			logger.info("UDSException receive :"+uri+":"+c+":"+callno+":"+e.getMessage());
			hasExeception = true;
		} catch (Exception e) {
			logger.info("Native exception receive :"+uri+":"+c+":"+callno+":"+e.getMessage());
			hasExeception = true;
		}
		// Runs even after a send or receive failure. Close errors are only logged and do not
		// change the reply.
		try {
			if (impl != null) {
				impl.close();
				impl = null;
			}
		} catch (UDSException e) {
			logger.info("UDSException close :"+uri+":"+c+":"+callno+":"+e.getMessage());
		} catch (Exception e) {
			logger.info("Native exception close :"+uri+":"+c+":"+callno+":"+e.getMessage());
		}
		logger.finest("final... :"+uri+":"+c+":"+callno+":"+hasSend+":"+hasExeception);
		if (reply != null) {
			logger.finest("reply... :"+uri+":"+c+":"+callno+":"+reply.length());
		} else {
			// A null reply with no exception is logged as severe because every step looked
			// successful; exception cases were already logged at the failing stage.
			if (!hasExeception) {
				logger.severe("NullException:"+uri+":"+c+":"+callno+":"+reply);
			}
			// Attempts 1 and 2 retry through recursion, each opening a new Native; attempt 3
			// returns REPLY_ERROR. That gives at most three connections per call.
			if (callno > 2) {
				reply = REPLY_ERROR;
			} else {
				reply = doSocketCall(jrequest, c, callno+1);
			}
		}
		return reply;
	}

	/**
	 * Exceptions from open propagate, and the caller logs them by stage and type.
	 */
	private static Native doSocketCallOpen() {
		Native impl = new Native();
		impl.open();
		return impl;
	}


	/**
	 * Reads the session cookie, falling back to a header with the same name. Returns null when
	 * neither exists, the owner lookup fails or the reply has no owner.
	 */
	public static String getUsername(HttpServletRequest request) {
		String vlxportalsessioncookie = VlxClientCertChallenge.getCookieValue(request, VlxWebApiCalls.VLXPORTALSESSIONCOOKIE);
		
		// No HTTP-Cookie, search for HTTP-Header...
		if (vlxportalsessioncookie == null) {
			vlxportalsessioncookie = request.getHeader(VlxWebApiCalls.VLXPORTALSESSIONCOOKIE);
		}
		
		if (vlxportalsessioncookie == null)
			return null;
		JsonObject jUserData = getUserData(vlxportalsessioncookie);
		if (jUserData != null) {
			return (String) jUserData.get(VlxWebApiCalls.VLXOWNER);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the cookie value found in the backend's owner reply, not the raw value the client
	 * sent.
	 */
	public static String getPortalCookie(HttpServletRequest request) {
		String vlxportalsessioncookie = VlxClientCertChallenge.getCookieValue(request, VlxWebApiCalls.VLXPORTALSESSIONCOOKIE);
		
		// No HTTP-Cookie, search for HTTP-Header...
		if (vlxportalsessioncookie == null) {
			vlxportalsessioncookie = request.getHeader(VlxWebApiCalls.VLXPORTALSESSIONCOOKIE);
		}
		
		if (vlxportalsessioncookie == null)
			return null;
		JsonObject jUserData = getUserData(vlxportalsessioncookie);
		if (jUserData != null) {
			return (String) jUserData.get(VlxWebApiCalls.VLXPORTALSESSIONCOOKIE);
		} else {
			return null;
		}
	}

	/**
	 * Only the thread that sees the five-minute mark (1000 * 60 * 5 = 300000 ms) inside the lock
	 * resets the timestamp and clears the cache. The whole cache is cleared at once, so a served
	 * entry is at most about five minutes old. Failed lookups are not cached and are tried again
	 * on the next request. Two threads that miss at the same time may both call the backend.
	 */
	private static JsonObject getUserData(String vlxportalsessioncookie) {
		long now = System.currentTimeMillis();
		boolean clearCache = false;
		
		synchronized (userDataCacheLock) {
			if (now - userDataCacheLastPurge > 1000 * 60 * 5) {
				clearCache = true;
				userDataCacheLastPurge = now;
			}
		}
		if (clearCache) {
			userDataCache.clear();
		}

		JsonObject jUserData = (JsonObject) userDataCache.get(vlxportalsessioncookie);
		if (jUserData == null) {
			JsonObject jCall = makeUserCall(vlxportalsessioncookie);
			jUserData = parseResponse(doSocketCall(jCall));
			if (jUserData != null) {
				userDataCache.put(vlxportalsessioncookie, jUserData);
			}
		}
		return jUserData;
	}

	static JsonObject makeUserCall(String vlxportalsessioncookie) {
		final String endpoint="/rensaza/api/v1/portal/user/owner";
		return makeWebApiCall(vlxportalsessioncookie, endpoint);
	}

	/**
	 * Builds a request as if it came from loopback "::1", with vlxwebapifront "true" and
	 * vlxgateway "false", for calls this class makes on its own behalf. It has method GET, an
	 * empty query and no body.
	 */
	private static JsonObject makeWebApiCall(
			String vlxportalsessioncookie,
			final String endpoint) 
	{
		long now = System.currentTimeMillis();
		JsonObject jrequest = new JsonObject();
		JsonObject jheader = makeWebApiHeader(vlxportalsessioncookie);
		jrequest.put("method", "GET");	
		jrequest.put("uri", endpoint);
		jrequest.put("vlxremoteip", "::1");
		jrequest.put("vlxgateway", "false");
		jrequest.put("vlxwebapifront", "true");
		jrequest.put("httpclientip", "::1");
		jrequest.put("query", "");
		jrequest.put("timestamp", ""+now);
		jrequest.put("header", jheader);
		return jrequest;
	}

	/**
	 * The session cookie is sent twice, under its own header key and in the cookie header; for
	 * example, the value abc gives "vlxportalsessioncookie=abc".
	 */
	private static JsonObject makeWebApiHeader(String vlxportalsessioncookie) {
		JsonObject jheader = new JsonObject();
		jheader.put(VlxWebApiCalls.VLXPORTALSESSIONCOOKIE, vlxportalsessioncookie);
		jheader.put("user-agent", "vlxwebapifront");
		jheader.put("content-type", "application/json");
		jheader.put("host", "localhost");
		jheader.put("cookie", VlxWebApiCalls.VLXPORTALSESSIONCOOKIE + "=" + vlxportalsessioncookie);
		return jheader;
	}
	
	/**
	 * Malformed JSON prints a stack trace and returns null; callers treat null as "no data".
	 */
	public static JsonObject parseResponse(String json) {
		try {
			return (JsonObject) Jsoner.deserialize(json);
		} catch (JsonException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The remote user comes from container authentication, then the "username" request attribute,
	 * and is left out when both are null. A body is parsed only for POST requests with a positive
	 * content-length. A body that is not a JSON object is dropped and the request is forwarded
	 * without "body".
	 */
	public static JsonObject getJSONRequest(HttpServletRequest request){
		long now = System.currentTimeMillis();
		JsonObject jrequest = new JsonObject();
		JsonObject jheader = getJSONHeader(request);
		String remoteUser = request.getRemoteUser();
	    if (remoteUser == null) {
	    	remoteUser = (String)request.getAttribute("username");
	    }
		if (remoteUser != null)
			jrequest.put("vlxremoteuser", remoteUser);
		if (request.getAttribute("AUTHENTICATEAUTHORITY") != null) {
			jrequest.put("vlxauthpath", request.getAttribute("AUTHENTICATEAUTHORITY"));
		}
		jrequest.put("method", request.getMethod());	
		jrequest.put("uri", request.getRequestURI());
		jrequest.put("vlxremoteip", VlxWebApiUtils.getRemoteIp(request));
		jrequest.put("vlxgateway", VlxWebApiUtils.isViaVlxGateway(request) ? "true" : "false");
		jrequest.put("vlxcookies", VlxWebApiUtils.getHttpCookieString(request));
		jrequest.put("httpclientip", request.getRemoteAddr());
		jrequest.put("query", request.getQueryString() != null ? request.getQueryString() : "");
		jrequest.put("timestamp", ""+now);
		jrequest.put("header", jheader);
		if (hasBody(request)) {
			try {
				JsonObject jbody = getJSONBody(request);
				jrequest.put("body", jbody);
			} catch (NoJsonException e) {
				e.printStackTrace();
			}
		}
		return jrequest;
	}

	/**
	 * A missing or non-numeric content-length makes parseLong throw NumberFormatException, which
	 * leaves size at 0, so such a POST is treated as having no body.
	 */
	private static boolean hasBody(HttpServletRequest request) {
		if ("POST".equals(request.getMethod())) {
			String headerValue = request.getHeader("content-length");
			long size = 0;
			try {
				size = Long.parseLong(headerValue);
			} catch (NumberFormatException e) {
			}
			return size > 0;
		} else {
			return false;
		}
	}

	/**
	 * Names are lowercased with Locale.ENGLISH so lookups such as "host" work whatever case the
	 * client used. For a repeated header only the value from getHeader is kept, and names that
	 * differ only in case overwrite each other.
	 */
	private static JsonObject getJSONHeader(HttpServletRequest request) {
		JsonObject jheader = new JsonObject();
		Enumeration<String> headerNames = request.getHeaderNames();
		while ( headerNames.hasMoreElements() ) {
		  String key = headerNames.nextElement();
		  String value = request.getHeader(key);
		  jheader.put(key.toLowerCase(Locale.ENGLISH), value);
		}
		return jheader;
	}

	/**
	 * A JSON array or scalar fails the cast and is reported as NoJsonException, the same as a
	 * syntax error. The finally block closes the reader and with it the request stream.
	 */
	@SuppressWarnings("all")
	private static JsonObject getJSONBody(HttpServletRequest request) throws NoJsonException {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
			return (JsonObject) Jsoner.deserialize(r);
		} catch (Exception e) {
			try {
				System.out.println("No json:"+e);
			} catch (Exception x) {
				//whatever happens here, we are ignoring it
			}
			throw new NoJsonException(e);
		} finally {
			if (r != null)
				try {
					r.close();
				} catch (IOException e) {
				}
		}
	}

	private static void doExtJsonRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getPathInfo().startsWith(V1_PORTAL_APPLICATION_STARTHTML5)) {
			doExtJsonRequestStartHtml5(request, response);
		} else if (request.getPathInfo().startsWith(V1_PORTAL_APPLICATION_START)) {
			doExtJsonRequestStart(request, response);
		}
	}
	
	
	private static void doExtJsonRequestStart(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException, IOException, UnsupportedEncodingException {
		JsonObject jrequest = getJSONRequestStart(request);
		doJsonResponse(request, response, jrequest);
	}

	/**
	 * appId is built from the decoded application name; "404" is used when the id is missing, is
	 * not valid Base64 or decodes to an empty string.
	 */
	private static JsonObject getJSONRequestStart(HttpServletRequest request) throws FileNotFoundException {
		JsonObject jrequest = getJSONRequest(request);
		
		JsonObject jbody = ensureBody(jrequest);
		String vlxwebtopobjectname = getWebtopObjectName(jbody);
		if (vlxwebtopobjectname != null && !"".equals(vlxwebtopobjectname)) {
			jbody.put("appId", VlxWebApiUtils.makeAppId(vlxwebtopobjectname));
		} else {
			//set 404 as appid when no application name is given
			jbody.put("appId","404");
		}
		return jrequest;
	}



	private static void doExtJsonRequestStartHtml5(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException, IOException, UnsupportedEncodingException {
		JsonObject jrequest = getJSONRequestStartHtml5(request);
		doJsonResponse(request, response, jrequest);
	}

	/**
	 * Same rule as getJSONRequestStart, plus cn, instanceName and target, where the last two both
	 * come from makeTarget(cn). The fallback cn still goes through makeTarget, so every field is
	 * filled in either case.
	 */
	private static JsonObject getJSONRequestStartHtml5(HttpServletRequest request) throws FileNotFoundException {
		JsonObject jrequest = getJSONRequest(request);
		
		JsonObject jbody = ensureBody(jrequest);
		String vlxwebtopobjectname = getWebtopObjectName(jbody);
		if (vlxwebtopobjectname != null && !"".equals(vlxwebtopobjectname)) {
			String cn = VlxWebApiUtils.makeCn(vlxwebtopobjectname);
			jbody.put("cn", cn);
			jbody.put("appId", VlxWebApiUtils.makeAppId(vlxwebtopobjectname));
			jbody.put("instanceName", VlxWebApiUtils.makeTarget(cn));
			jbody.put("target", VlxWebApiUtils.makeTarget(cn));
		} else {
			final String cn = "Application Not Found";
			jbody.put("cn", cn);
			//set 404 as appid when no application name is given
			jbody.put("appId","404");
			jbody.put("instanceName", VlxWebApiUtils.makeTarget(cn));
			jbody.put("target", VlxWebApiUtils.makeTarget(cn));
		}
		jbody.put("instanceUrl", getInstanceUrl(jrequest));
		return jrequest;
	}

	private static String getWebtopObjectName(JsonObject jbody) {
		String vlxapplicationid = (String) jbody.get(VLXAPPLICATIONID);
		return mapId2Name(vlxapplicationid);
	}

	/**
	 * Null input gives null, and so does any decode failure (see deBase64).
	 */
	private static String mapId2Name(String vlxapplicationid) {
		return
			vlxapplicationid != null ?
					deBase64(vlxapplicationid) :
					null;
	}


	/**
	 * Changes the request in place, so later puts on the returned body appear in the forwarded
	 * request.
	 */
	private static JsonObject ensureBody(JsonObject jrequest) {
		JsonObject jbody = (JsonObject) jrequest.get("body");
		if (jbody == null) {
			jbody = new JsonObject();
			jrequest.put("body", jbody);
		}
		return jbody;
	}

	/**
	 * Host comes from the lowercased "host" header that getJSONHeader copied; the scheme is always
	 * https and the path is fixed.
	 */
	private static String getInstanceUrl(JsonObject jrequest) {
		JsonObject jheader = (JsonObject) jrequest.get("header");
		String host = (String) jheader.get("host");
		return "https://"+host+"/v1/emulator/browser/ui/emulator.html";
	}

	/**
	 * Uses the standard Base64 alphabet; any decode or charset error returns null instead of
	 * throwing.
	 */
	private static String deBase64(String vlxapplicationid) {
		try {
			return new String(Base64.getDecoder().decode(vlxapplicationid), "utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepted only from loopback and not through the gateway. The secret header is found by
	 * scanning header names without regard to case, and a missing header leaves requestSecret
	 * null, so equals fails. The message is forwarded with an empty session cookie, and no
	 * response body is written.
	 */
	public static void handleTLogger(HttpServletRequest request, HttpServletResponse response) {
		if (isLocalhost(request)) {
			String requestSecret = null;
			
		    for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
		    	String key  = headerNames.nextElement();
				if ("Secretvlx".equalsIgnoreCase(key)) {
					requestSecret = request.getHeader(key);
					break;
				}
		    }
			if (VlxWebApi.logSecret.equals(requestSecret)) {
				String logmsg = request.getParameter("logmsg");
				if (logmsg != null) {
					JsonObject json = makeWebApiCall("", "/rensaza/api/v1/portal/tlogger");
					json.put("logmsg", logmsg);
					doSocketCall(json);
				}
			}

		}
	}

	/**
	 * Both conditions must hold: not forwarded by the gateway, and the direct peer address is
	 * loopback.
	 */
	private static boolean isLocalhost(HttpServletRequest request) {
		return !VlxWebApiUtils.isViaVlxGateway(request) && isLocalhost(request.getRemoteAddr());
	}

	/**
	 * Exact string match only, so other spellings of a loopback address do not count.
	 */
	private static boolean isLocalhost(String ra) {
		return "127.0.0.1".equals(ra) || "::1".equals(ra);
	}


	/**
	 * Local callers only. The body is written only when makeAppId returns non-null; a missing or
	 * undecodable id reaches makeAppId as null.
	 */
	public static void handleMapAppId(
			HttpServletRequest request,
			HttpServletResponse response
			) throws UnsupportedEncodingException, IOException
	{
		logger.finest("isLocalhost(request):"+isLocalhost(request));
		if (isLocalhost(request)) {
			String vlxappid = request.getParameter(VLXAPPLICATIONID);
			logger.finest("vlxappid:"+vlxappid);
			String appid = VlxWebApiUtils.makeAppId(mapId2Name(vlxappid));
			logger.finest("appid:"+appid);
			if ( appid != null) {
				response.setCharacterEncoding("UTF-8");
				response.getOutputStream().write(appid.getBytes("UTF-8"));
			}
		}
	}

	/**
	 * All of these are required: the pass cookie, the client cookie, and a client-start id
	 * containing "-" after its first character (indexOf > 0 rejects ids that start with "-"). The
	 * session cookie may be null. When the checks fail, nothing is set here. On success, no-cache
	 * headers are always sent. The code fragment is written as an inline download with a fixed
	 * file name, or an empty body is flushed when the reply has no fragment.
	 */
	public static void handleClientstart(
			HttpServletRequest request,
			HttpServletResponse response) throws UnsupportedEncodingException, IOException {
		String vlxcsid = request.getParameter(VLXCLIENTSTARTID);
		String vlxportalsessioncookie = VlxClientCertChallenge.getCookieValue(request, VlxWebApiCalls.VLXPORTALSESSIONCOOKIE);
		String vlxclientpass =  VlxClientCertChallenge.getCookieValue(request, VlxWebApiCalls.VLX_CLIENT_PASS);	
		String vlxttaclientid =  VlxClientCertChallenge.getCookieValue(request, "TTA_CLIENT_COOKIE");
		if (vlxclientpass != null && vlxttaclientid != null && vlxcsid != null && vlxcsid.indexOf("-") > 0) {
			JsonObject jCall = makeWebApiCall(vlxportalsessioncookie, "/rensaza/api/v1/portal/clientstart");
			jCall.put(VLXCLIENTSTARTID,vlxcsid);
			jCall.put("vlxclientpass",vlxclientpass);	
			jCall.put("vlxttaclientid", vlxttaclientid);
			JsonObject jResponse = parseResponse(doSocketCall(jCall));
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
			if (jResponse != null && jResponse.get("codefragment") != null) {
				response.setContentType("application/oracle-sgd-url;charset=" + SGD_FILE_ENCODING.toString());
				response.setHeader("Content-Disposition", "inline; filename=\"start-sgd-client.sgd\"");
				response.getWriter().write("");
				response.getWriter().write((String)jResponse.get("codefragment"));
				response.getWriter().flush();
			} else {
				response.getWriter().flush();
			}
		}
	}

}
