package com.rensaza.portal.webapi.entra;

import java.io.IOException;

/*
 * This interface defines the methods that must be implemented by a class that adapts an identity
 * context in a specific environment. This allows a single property to be used for storing
 * application-specific information for a user. The information is provided by the getContext()
 * and setContext methods of the adapter implementation.
 *
 * For each environment (Servlet, Portlet, Struts, etc.) an implementation of this class needs
 * to be created to provide application specific access to the identity context.
 *
 */
public interface IdentityContextAdapter {

    /**
     * Sets the identity context for the specific implementation.
     * @param context the identity context data as appropriate for the implementation.
     */
    public abstract void setContext(IdentityContextData context);

    /**
     *  Gets the identity context for the specific implementation.
     */
    public abstract IdentityContextData getContext();

    /**
     * Redirects the implementation to the specified URL
     * @param url that the browser should be sent to.
     * @throws IOException
     */
    public abstract void redirectUser(String url) throws IOException;

    /**
     * Gets the parameter from the implementation with the specified key.
     * @param key used to get the parameter.
     * @return the parameter as a string.
     */
    public abstract String getParameter(String key);

    /**
     * Gets the callback URL for the implementation. This is where the identity provider will prompt the client back to.
     * @return the callback URL as a string.
     */
    public abstract String getRedirectUri();
}
