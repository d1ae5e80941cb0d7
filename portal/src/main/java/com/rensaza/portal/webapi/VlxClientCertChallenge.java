/*
 * Servlet that runs a challenge exchange for client-certificate authentication at /rensaza/ccc.
 * Requests carrying an error or from parameter are terminal. Any other request sends an
 * authenticatecc call, built from the request, over a socket. A reply with a non-empty "challenge"
 * is stored in an HttpOnly cookie and the browser is redirected back to /rensaza/ccc. The loop
 * repeats until a reply has no challenge (redirect with from=ccc) or fails (redirect with
 * error=...); both endings expire the challenge cookie.
 */
package com.rensaza.portal.webapi;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.rensaza.portal.VlxStringUtils;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VlxClientCertChallenge extends HttpServlet
{
	
	private static final String RENSAZA_CCC="/rensaza/ccc";
	
	private static final String VLXPORTALSESSIONCOOKIE="vlxportalsessioncookie";
	
	private static final String CHALLENGE_COOKIE = "OSGD_CHALLENGE_COOKIE";
	
	private static final Logger logger = Logger.getLogger(VlxClientCertChallenge.class.getName());
	
	/**
	 * Marks cookies Secure only when the request arrived over HTTPS.
	 */
	public boolean shouldCookieBeSecure(final HttpServletRequest request)
	{
		return request.isSecure();
	}
	
	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		if (isFirstRequest(request))
		{
			logger.fine("firstCall");
			JsonObject jresult=null;
			try
			{
			  final JsonObject jrequest=firstCall(request);
			  // Any exception while building or sending the call is logged and leaves jresult
			  // null, which isErrorResult treats as an error.
			  jresult=VlxWebApiCalls.parseResponse(VlxWebApiCalls.doSocketCall(jrequest));
			}
			catch (Exception e)
			{
			   logger.info(e.getMessage());
			}
			if (isErrorResult(jresult))
			{
			 handleRedirect(request,response, "error", "firstcall");
			}
			else
			{
			 if (needChallenge(jresult))
			 {
			    doFirstChallenge(request,response, getChallenge(jresult));
			 }
			 else
			 {
			    handleRedirect(request,response, "from", "ccc");
			 }
		    }
		}
		else
		{
		    // Outside the first-request case, a request is either terminal or carries both
		    // challenge cookies.
		    if (isChallengeRequest(request))
		    { 
		    	  logger.fine("handle Challenge");
		    	  JsonObject jresult=null;
				  try
				  {
				     final JsonObject jrequest=furtherCall(request);
				     jresult=VlxWebApiCalls.parseResponse(VlxWebApiCalls.doSocketCall(jrequest));
				  }
				  catch (Exception e)
				  {
			         logger.info(e.getMessage());
				  }
				  if (isErrorResult(jresult))
				  {
				    handleRedirect(request, response, "error", "challenge");
				  }
				  else
				  {
				    if (needChallenge(jresult))
				    {
				     doChallenge(request, response, getChallenge(jresult));
				    }
				    else
				    {
				       handleRedirect(request,response, "from", "ccc");
				    }
				  }
			}
			else
			{
			      if (!isTerminalRequest(request))
			      {
			           handleRedirect(request,response, "error", "noncall");
			      }
			}
		}
	}
	
	private boolean needChallenge(final JsonObject jresult)
	{
		// Only reached after isErrorResult returned false, so jresult is non-null here.
		return VlxStringUtils.notEmpyOrNull(getChallenge(jresult));
	}
	
	private String getChallenge(final JsonObject jresult)
	{
		return (String)jresult.get("challenge");
	}

	
	/**
	 * The target carries a terminal parameter, e.g. "/rensaza/ccc?error=firstcall", so the
	 * follow-up request ends the exchange. The path is absolute and not prefixed with the context
	 * path.
	 */
	private void handleRedirect(final HttpServletRequest request,final HttpServletResponse response,
			                      final String pname,final String pvalue) throws IOException
	{
	    clearCookies(request,response);
        response.sendRedirect(RENSAZA_CCC + "?" + pname + "=" + pvalue);
	}

	private void clearCookies(final HttpServletRequest request,final HttpServletResponse response)
	{
		final Cookie[] cookies=request.getCookies();
		if (cookies!=null)
		{
		    for (final Cookie cookie: cookies)
		    {
		        // The cookie is re-sent with max age 0 and path "/", matching the path used in
		        // doCookie; a browser deletes a cookie only when the path matches.
		        if (cookie.getName().equals(CHALLENGE_COOKIE))
		      	{
		               cookie.setValue("");
		               cookie.setPath("/");
		               cookie.setMaxAge(0);
		               response.addCookie(cookie);
		        }
		    }
	    }
			                      
	}
	
	private boolean isErrorResult(final JsonObject jresult)
	{
		// Success requires returnCode to be the string "0"; a numeric 0 is not equal to it and
		// counts as an error.
		return jresult==null||(!"0".equals(jresult.get("returnCode")));
	}
	
	private void doFirstChallenge(final HttpServletRequest request,final HttpServletResponse response,
			                      final String challenge) throws IOException
	{
		doChallenge(request,response, challenge);
	}
	
	private void doChallenge(final HttpServletRequest request,final HttpServletResponse response,
			                 final String challenge) throws IOException
	{
	   // The cookie is set before the redirect so that the next request carries it; together with
	   // the session cookie, that request then counts as a challenge request.
	   doCookie(request,response, CHALLENGE_COOKIE, challenge);
	   response.sendRedirect(RENSAZA_CCC);
	}

	
    public static boolean cookieExists(final HttpServletRequest request, final String name)
    {
         return getCookieValue(request,name)!=null;
    }

    public static String getCookieValue(final HttpServletRequest request, final String name)
    {
           String value=null;
           final Cookie c=getCookie(request,name);
           if (c!=null)
           {
                 value=c.getValue();
           }
	       return value;
    }

    /**
     * Returns the first cookie with a matching name, or null when none exists or the request has
     * no cookies.
     */
    public static Cookie getCookie(final HttpServletRequest request, final String name)
    {
		  Cookie cookie=null;
	      final Cookie[] cookies=request.getCookies();
		  if (cookies!=null)
		  {
		      for (final Cookie c:cookies)
		      {
		         if  (c.getName().equals(name))
		         {
			        cookie=c;
			        break;
		         }
		      }
	      }
		  if (cookie==null)
	      {
	            logger.finest("Cookie " + name + " not found");
	      }
	      else
	      {
	            logger.finest("Cookie " + name + " found");
	      }
		  return cookie;
    }

    private void doCookie(final HttpServletRequest request,final HttpServletResponse response, 
    		             final String name, final String value)
    {
          final Cookie challengeCookie=new Cookie(name, value);
          challengeCookie.setPath("/");
          challengeCookie.setSecure(shouldCookieBeSecure(request));
          challengeCookie.setHttpOnly(true);
          response.addCookie(challengeCookie); 
    }
	
	private JsonObject firstCall(final HttpServletRequest request)
	{
		final String vlxportalsessioncookie=getCookieValue(request,VLXPORTALSESSIONCOOKIE);
		return makeJson(request, vlxportalsessioncookie);
	}
	
    private JsonObject furtherCall(final HttpServletRequest request)
	{
		final String vlxportalsessioncookie=getCookieValue(request, VLXPORTALSESSIONCOOKIE);
		return makeJson(request,vlxportalsessioncookie);
	}
	
	/**
	 * Overrides the uri and several headers on the object returned by getJSONRequest, which must
	 * contain a "header" JsonObject. The session cookie value is null when the cookie is absent.
	 */
	private JsonObject makeJson(final HttpServletRequest request,final String vlxportalsessioncookie)
	{
		final JsonObject jrequest=VlxWebApiCalls.getJSONRequest(request);
		jrequest.put("uri","/rensaza/api/v1/portal/session/authenticatecc");
		final JsonObject jheader=(JsonObject)jrequest.get("header");
		jheader.put("vlxportalsessioncookie", vlxportalsessioncookie);
		jheader.put("user-agent","vlxwebapifront");
		jheader.put("content-type","application/json");
		jheader.put("host","localhost");
		return jrequest;
	}
	
	private boolean hasChallengeCookies(final HttpServletRequest request)
	{
		// Both cookies must be present; a challenge cookie alone makes the request a first request
		// again.
		return (cookieExists(request,CHALLENGE_COOKIE)&&
									cookieExists(request,VLXPORTALSESSIONCOOKIE));
	}
	
	private boolean isTerminalRequest(final HttpServletRequest request)
	{
		return VlxStringUtils.notEmpyOrNull(request.getParameter("error"))||
			   VlxStringUtils.notEmpyOrNull(request.getParameter("from"));
	}
	
	private boolean isFirstRequest(final HttpServletRequest request)
	{
		return (!isTerminalRequest(request))&&(!hasChallengeCookies(request));
	}
	
	private boolean isChallengeRequest(final HttpServletRequest request)
	{
		return  (!isTerminalRequest(request))&&hasChallengeCookies(request);
	}

	
	@Override
	public void init() throws ServletException
	{
        logger.info("Initialize VlxClientCertChallenge servlet");
    }
	
	/**
	 * GET and POST are handled identically.
	 */
	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
	    handleRequest(request, response);
    }

	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
	    handleRequest(request, response);
    }
}
