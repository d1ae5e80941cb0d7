/*
 * Adapts one servlet request and response for the sign-in calls. The identity context lives in the
 * HTTP session under msalAuth, parameters come from the request, redirects go out through the
 * response, and the redirect uri comes from Config.
 */
package com.rensaza.portal.webapi.entra;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Keeps the identity context in the HTTP session.
 */
public class IdentityContextAdapterServlet implements IdentityContextAdapter {

    static final String SESSION_PARAM = "msalAuth";
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final HttpSession session;

    public IdentityContextAdapterServlet(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        // getSession creates a session when there is none, so building an adapter always gives the
        // user one.
        this.session = request.getSession();
    }

    @Override
    public void setContext(IdentityContextData context) {
        session.setAttribute(SESSION_PARAM, context);
    }

    /**
     * The session's context; a session without one gets a new, signed-out one.
     */
    @Override
    public IdentityContextData getContext() {
        // The cast expects only IdentityContextData under this attribute name.
        IdentityContextData context = (IdentityContextData) session.getAttribute(SESSION_PARAM);
        if (context == null) {
            context = new IdentityContextData();
            // The new context is stored at once, so changes made to this same object are seen
            // through the session.
            setContext(context);
        }
        return context;
    }

    @Override
    public void redirectUser(String url) throws IOException {
        response.sendRedirect(url);
    }

    @Override
    public String getParameter(String key) {
        return request.getParameter(key);
    }

    @Override
    public String getRedirectUri() {
        return Config.REDIRECT_URI;
    }
}
