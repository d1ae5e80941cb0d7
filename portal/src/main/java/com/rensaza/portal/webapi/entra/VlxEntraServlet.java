/*
 * Routes browser requests for Entra sign-in. GET paths under /auth/ go to the callback, sign-in,
 * sign-out and error pages, plus status, token and Graph pages that exist only in development
 * mode. Every other GET, and every POST, goes through handleRequest, which forwards signed-in
 * users on two API paths and sends everyone else to the login page. Each handler wraps the request
 * and response in a new IdentityContextAdapterServlet and hands it to AuthHelper or GraphHelper.
 * Auth failures all end in doAuthException, which redirects to the error details page.
 */
package com.rensaza.portal.webapi.entra;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation to impelement authentication in Rensaza API
 */
public class VlxEntraServlet extends HttpServlet {

    static final Logger logger = Logger.getLogger(VlxEntraServlet.class.getName());
    /**
     * Login page used as the redirect target for every request that handleRequest rejects.
     */
    private String redirectTo = "/ui4/login";

    @Override
    public void init() throws ServletException {
        super.init();
        logger.info("Initialize VlxEntraServlet servlet");
    }

    /**
     * True only when Config.DEVEL parses as "true", ignoring case. A null value or any other text
     * gives false, which hides the diagnostic pages and masks error messages.
     */
    private boolean isDevel() {
        return Config.DEVEL != null && Boolean.parseBoolean(Config.DEVEL);
    }

    /**
     * This is a prefix match, so "/v1/portal/index.html" also passes. A null path, meaning the
     * request has no extra path after the servlet mapping, is rejected.
     */
    private boolean isAlowedApiPath(String path) {
        return path != null && (path.startsWith("/v1/portal/index") || path.startsWith("/v1/portal/session/authenticate"));
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only requests of a signed-in user, whose name becomes the username attribute, and an
        // allowed path are forwarded to the API; all others go to the login page.
        IdentityContextData context = new IdentityContextAdapterServlet(request, response).getContext();
        if (context.isAuthenticated()) {
            request.setAttribute("username", context.getUsername());
        }
        // The check reads the request attribute rather than the context, so a username attribute
        // already set on the request also counts as signed in.
        if (request.getAttribute("username") != null) {
            String path = request.getPathInfo();
            if (isAlowedApiPath(path)) {
                // Keeps the URI the client asked for, because after the forward the request's path
                // reflects the "/api" target instead.
                request.setAttribute("AUTHENTICATEAUTHORITY", request.getRequestURI());
                RequestDispatcher rd = request.getRequestDispatcher("/api" + path);
                rd.forward(request, response);
            } else {
                response.sendRedirect(redirectTo);
            }
        } else {
            response.sendRedirect(redirectTo);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handleRequest(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        // Read once per request, so the development-only branches below depend on Config.DEVEL at
        // call time.
        boolean isDevel = isDevel();
        // Set before dispatch so that whichever JSP ends up rendering can read the sign-in
        // endpoint.
        request.setAttribute("signInEndpoint", getSignInEndpoint(request));
        if ("/auth/redirect".equals(path)) {
            doGetAADRedirect(request, response);
        } else if ("/auth/sign_in".equals(path)) {
            doGetSignIn(request, response);
        } else if ("/auth/sign_out".equals(path)) {
            doGetSignOut(request, response);
        } else if (isDevel && ("/auth/".equals(path) || "/auth/index".equals(path) || "/auth/sign_in_status".equals(path))) {
            doGetSignInStatus(request, response);
        } else if (isDevel && "/auth/token_details".equals(path)) {
            doGetTokenDetails(request, response);
        } else if ("/auth/auth_error_details".equals(path)) {
            doGetAuthErrorDetails(request, response);
        } else if (isDevel && "/auth/call_graph".equals(path)) {
            doGetCallGraph(request, response);
        } else {
            handleRequest(request, response);
        }
    }

    /**
     * Outside development mode only the fixed text "AuthException" reaches the URL. String.valueOf
     * turns a null message into "null" instead of failing in the encoder. For example, the message
     * "bad state" becomes details=bad+state. encodeRedirectURL may add the session id to the URL.
     */
    private void doAuthException(HttpServletRequest req, HttpServletResponse resp, Exception ex) throws IOException {
        String message = isDevel() ? ex.getMessage() : "AuthException";

        logger.log(Level.WARNING, ex.getMessage());
        logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
        logger.log(Level.FINE, "redirecting to error page to display auth error to user.");
        resp.sendRedirect(resp.encodeRedirectURL(String.format(req.getContextPath() + "/entra/auth/auth_error_details?details=%s", URLEncoder.encode(String.valueOf(message), StandardCharsets.UTF_8))));
    }

    /**
     * The token is acquired silently first, so the Graph client built from the same adapter has a
     * current token. A null user is raised as a NullPointerException so that it takes the same
     * error redirect as auth and client failures.
     */
    protected void doGetCallGraph(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            IdentityContextAdapterServlet contextAdapter = new IdentityContextAdapterServlet(req, resp);

            AuthHelper.acquireTokenSilently(contextAdapter);

            User user = GraphHelper.getGraphClient(contextAdapter).me().buildRequest().get();
            if (user == null) {
                throw new NullPointerException("user returned by Graph SDK was null");
            }

            req.setAttribute("user", graphUserProperties(user));
            req.setAttribute("bodyContent", "/WEB-INF/entra/graph.jsp");
            RequestDispatcher view = req.getRequestDispatcher("/WEB-INF/entra/index.jsp");
            view.forward(req, resp);
        } catch (AuthException | ClientException | NullPointerException ex) {
            doAuthException(req, resp, ex);
        }
    }

    /**
     * The details parameter is passed to the 500.jsp view as it arrives in the URL.
     */
    private void doGetAuthErrorDetails(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String details = req.getParameter("details");
        req.setAttribute("details", details);
        req.setAttribute("bodyContent", "/WEB-INF/entra/500.jsp");
        RequestDispatcher view = req.getRequestDispatcher("/WEB-INF/entra/index.jsp");
        view.forward(req, resp);
    }

    /**
     * After AuthHelper processes the callback, development mode lands on the status page at
     * HOME_PAGE + "/auth/". Otherwise the user goes to the sign-in endpoint.
     */
    private void doGetAADRedirect(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.log(Level.FINE, "Request has come with params {0}", req.getQueryString());

        try {
            AuthHelper.processAADCallback(new IdentityContextAdapterServlet(req, resp));
            logger.log(Level.INFO, "redirecting to home page.");
            if (this.isDevel()) {
                resp.sendRedirect(Config.HOME_PAGE + "/auth/");
            } else {
                resp.sendRedirect(this.getSignInEndpoint(req));
            }
        } catch (AuthException | ClientException | NullPointerException ex) {
            doAuthException(req, resp, ex);
        }
    }

    /**
     * AuthHelper.signIn may already have redirected the browser, which sets a 3xx status. This
     * method redirects only while the status is still below 300, so it never makes a second
     * redirect. For example, a 302 to the identity provider skips the redirect here.
     */
    private void doGetSignIn(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            AuthHelper.signIn(new IdentityContextAdapterServlet(req, resp));
            int status = resp.getStatus();
            if (status < 300)
                resp.sendRedirect(this.getSignInEndpoint(req));
        } catch (AuthException | ClientException | NullPointerException ex) {
            doAuthException(req, resp, ex);
        }
    }

    public String getSignInEndpoint(HttpServletRequest req) {
        if (Config.SIGN_IN_ENDPOINT == null || !Config.SIGN_IN_ENDPOINT.startsWith("/")) {
            return Config.SIGN_IN_ENDPOINT;
        }
        int serverPort = req.getServerPort();
        String url = "";
        if (serverPort == 80 || serverPort == 443)
            url = String.format("%s://%s", req.getScheme(), req.getServerName());
        else
            url = String.format("%s://%s:%s", req.getScheme(), req.getServerName(), serverPort);
        return url + Config.SIGN_IN_ENDPOINT;
    }

    /**
     * Catches every exception, not only auth ones, so any failure during sign-out ends on the
     * error details page.
     */
    private void doGetSignOut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            AuthHelper.signOut(new IdentityContextAdapterServlet(req, resp));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to sign out");
            doAuthException(req, resp, ex);
        }
    }

    private void doGetSignInStatus(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.setAttribute("bodyContent", "/WEB-INF/entra/status.jsp");
        RequestDispatcher view = req.getRequestDispatcher("/WEB-INF/entra/index.jsp");
        view.forward(req, resp);
    }

    /**
     * Only the claims allowed by filterClaims reach the token view.
     */
    private void doGetTokenDetails(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        IdentityContextData context = new IdentityContextAdapterServlet(req, resp).getContext();
        HashMap<String, String> filteredClaims = filterClaims(context);

        req.setAttribute("claims", filteredClaims);
        req.setAttribute("bodyContent", "/WEB-INF/entra/token.jsp");
        RequestDispatcher view = req.getRequestDispatcher("/WEB-INF/entra/index.jsp");
        view.forward(req, resp);
    }

    /**
     * Keeps an ID-token claim only when its name is in the fixed list, and stores each value as
     * its toString() form. Any other claim is dropped.
     */
    private HashMap<String, String> filterClaims(IdentityContextData context) {
        String[] claimKeys = {"sub", "aud", "ver", "iss", "name", "oid",
                "preferred_username", "nonce", "tid", "roles", "groups",
                "_claim_names", "_claim_sources"};
        List<String> includeClaims = Arrays.asList(claimKeys);

        HashMap<String, String> filteredClaims = new HashMap();
        context.getIdTokenClaims().forEach((k,v) -> {
            if (includeClaims.contains(k)) {
                filteredClaims.put(k, v.toString());
            }
        });
        return filteredClaims;
    }

    /**
     * Maps labels to four Graph profile fields. A field that is unset goes into the map as a null
     * value.
     */
    private HashMap<String, String> graphUserProperties(User user) {
        HashMap<String, String> userProperties = new HashMap();
        userProperties.put("Display Name", user.displayName);
        userProperties.put("Phone Number", user.mobilePhone);
        userProperties.put("City", user.city);
        userProperties.put("Given Name", user.givenName);

       return userProperties;
    }

}
