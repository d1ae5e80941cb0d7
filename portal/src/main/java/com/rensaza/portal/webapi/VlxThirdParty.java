/*
 * Lets a signed-in user reach a few portal API paths through this servlet; GET and POST go to the
 * same handler. Allowed paths are forwarded to the same path under /api, and other paths are
 * redirected to a login page. Requests the container has not authenticated get 403. The redirect
 * target can be replaced by the redirect-to init parameter, which init reads once.
 */
package com.rensaza.portal.webapi;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet forwarding allowed third party calls to the portal API.
 */
public class VlxThirdParty extends HttpServlet {

	/**
	 * Default login target, used unless redirect-to is set.
	 */
	private String redirectTo = "/ui4/login?from=basic&to=&detach=";
	
	static final Logger logger = Logger.getLogger(VlxThirdParty.class.getName());
       
    /**
     * @see HttpServlet#HttpServlet()
     */
    public VlxThirdParty() {
        super();
    }
    
    /**
     * These are prefix checks, so deeper paths such as /v1/portal/session/workspace/7 also pass; a
     * null path info fails.
     */
    private boolean isAlowedApiPath(String path) {
    	return
    			path != null && (path.startsWith("/v1/portal/index")
    			||
    			path.startsWith("/v1/portal/session/authenticate")
    			||
    			path.startsWith("/v1/portal/session/workspace"))
    			;
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The container sets a remote user only on an authenticated request; without one, nothing
		// is forwarded or redirected.
		if (request.getRemoteUser() != null) {
			String path = request.getPathInfo();
			if (isAlowedApiPath(path)) {
				// The incoming uri is stored before the forward, which changes the uri the request
				// reports to the target.
				request.setAttribute("AUTHENTICATEAUTHORITY", request.getRequestURI());
				// Example: path info /v1/portal/index is forwarded to /api/v1/portal/index in this
				// web app.
				RequestDispatcher rd = request.getRequestDispatcher("/api" + path);
				rd.forward(request, response);
			} else {
				response.sendRedirect(redirectTo);
			}
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	@Override
    public void init() throws ServletException {
        logger.info("Initialize VlxThirdParty servlet");
        try {
        	// A missing parameter keeps the default target.
        	String rdt = this.getInitParameter("redirect-to");
        	if (rdt != null) {
        		redirectTo = rdt;
        	}
        } catch (Exception e) {
            logger.severe(e.getMessage());
            throw new ServletException(e);
        }
        logger.info("VlxThirdParty servlet redirect to:"+redirectTo);
    }

    
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handleRequest(request, response);
	}

}
