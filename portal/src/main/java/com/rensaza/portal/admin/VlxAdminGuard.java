/*
 * Servlet filter that lets a request through when it targets one of three exempt pages, or when it
 * carries a RENSAZA_FILTER cookie whose value was registered through add within the last 24 hours.
 * Every other request is redirected. The id cache belongs to the filter instance. The filter
 * stores itself in the request attribute "VlxAdminGuard" so that the pages it passes can reach
 * add.
 */
package com.rensaza.portal.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VlxAdminGuard implements Filter  
{
	
	
	/**
	 * Maps each registered id to the Date it was added. Every access synchronizes on the map
	 * itself.
	 */
	private  HashMap scache=new HashMap();
    
	/**
	 * Adding an existing id refreshes its timestamp. Pruning runs only here, so get can still find
	 * entries older than 24 hours until the next add.
	 */
	public void add(final String id)
	{
		synchronized(scache)
		{
			scache.put(id,new Date());
		}
		clear();
	}
	
	/**
	 * Checks presence only, not age.
	 */
	public boolean get(final String id)
	{
		synchronized(scache)
		{
			return scache.get(id)!=null;
		}
	}
	
	public void clear()
	{
		synchronized(scache)
		{
			final Calendar date = Calendar.getInstance();
	        final long timeInMillis = date.getTimeInMillis();
	        // 86400000 ms is 24 × 60 × 60 × 1000. An entry added 25 hours ago lies before the
	        // cutoff and is removed; one added 23 hours ago is kept.
	        final Date before24Hours = new Date(timeInMillis - 86400000L);
	        // Keys are collected first and removed afterwards, because removing through the map
	        // while iterating its keySet would throw ConcurrentModificationException.
	        final ArrayList al=new ArrayList();
			for (Object key:scache.keySet())
			{
				final Date d=(Date)scache.get(key);
				if (before24Hours.after(d))
				{
					al.add(key);
				}
			}
			for (final Object rkey:al)
			{
				scache.remove(rkey);
			}
		}
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException
	{
       
		final HttpServletRequest request=(HttpServletRequest)req;
		final HttpServletResponse response=(HttpServletResponse)res;
		// URIs are compared exactly, with the context path included. For context "/app", the
		// landing page is "/app/vlx.check.html"; getRequestURI excludes the query string.
		if ((isLandingPage(request) || isForbiddenPage(request) || isGuardPage(request)) || hasCookie(request))
	    {
			request.setAttribute("VlxAdminGuard", this);
	        chain.doFilter(req, res);
	    }
		else
		{
		  // isAllowed returns true, so every request that reaches this branch is sent to the
		  // landing page.
		  if (!isAllowed(request))
		  {
			 response.sendRedirect(getForbiddenPage(request));
		  }
		  else
		  {
			 response.sendRedirect(getLandingPage(request));
		  }
		}
	}
	
	private boolean isAllowed(final HttpServletRequest request)
	{
		return true;
	}
	
	private String getForbiddenPage(final HttpServletRequest request)
	{
		return  request.getContextPath() + "/vlx.forbidden.html";
	}
	
	private String getLandingPage(final HttpServletRequest request)
	{
		return  request.getContextPath() + "/vlx.check.html";
	}
	
	private String getGuardPage(final HttpServletRequest request)
	{
		return  request.getContextPath() + "/vlx.guard.jsp";
	}
	
	private boolean isLandingPage(final HttpServletRequest request)
	{
		return request.getRequestURI().equals(getLandingPage(request));
	}
	
	private boolean isForbiddenPage(final HttpServletRequest request)
	{
		return request.getRequestURI().equals(getForbiddenPage(request));
	}
	
	private boolean isGuardPage(final HttpServletRequest request)
	{
		return request.getRequestURI().equals(getGuardPage(request));
	}
	

	/**
	 * Only the first cookie named RENSAZA_FILTER is checked; later ones with the same name are
	 * ignored.
	 */
	private boolean hasCookie(final HttpServletRequest request)
	{
	    final Cookie[] cookies=request.getCookies();
		if (cookies!=null)
		{
			for (final Cookie ck:cookies)
			{
			    if ("RENSAZA_FILTER".equals(ck.getName()))
			    {
			    	return checkCookie(ck);
			    }
			}
	    }
	    return false;
	}

	private boolean checkCookie(final Cookie ck)
	{
		return get(ck.getValue());
	}
	
	

}
