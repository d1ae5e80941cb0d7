/*
 * Runs the authorization-code sign-in with msal4j. signIn stores a fresh state and nonce in the
 * identity context and sends the user to the authority. processAADCallback checks the returned
 * state, redeems the code, and checks the ID token's nonce before recording the account, tokens
 * and serialized token cache. acquireTokenSilently restores that cache into a new client to renew
 * the access token, and signOut empties the context. Each call builds its own client from Config,
 * so the only state between calls is the context the adapter keeps.
 */
package com.rensaza.portal.webapi.entra;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.microsoft.aad.msal4j.AuthorizationCodeParameters;
import com.microsoft.aad.msal4j.AuthorizationRequestUrlParameters;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.Prompt;
import com.microsoft.aad.msal4j.ResponseMode;
import com.microsoft.aad.msal4j.SilentParameters;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Authorization-code sign-in with msal4j against Config.AUTHORITY.
 */
public class AuthHelper {

    static final Logger logger = Logger.getLogger(AuthHelper.class.getName());

    /**
     * No client is kept between calls, so a token cache passes from one call to the next only in
     * the serialized form stored in the context.
     */
    private static ConfidentialClientApplication getConfidentialClientInstance() throws Exception {
        // instance discovery is off, so msal4j asks only the configured authority
        return ConfidentialClientApplication
                .builder(Config.CLIENT_ID, ClientCredentialFactory.createFromSecret(Config.SECRET))
                .authority(Config.AUTHORITY)
                .instanceDiscovery(false)
                .build();
    }

    private static Set<String> scopes() {
        // Splits Config.SCOPES on single spaces into a mutable set; for example "User.Read
        // Mail.Read" gives two scopes. A scope listed twice makes Set.of throw
        // IllegalArgumentException.
        return new HashSet<>(Set.of(Config.SCOPES.split(" ")));
    }

    /**
     * Starts a sign-in: a new state and nonce are kept in the context and the user is sent to the
     * authority.
     */
    public static void signIn(IdentityContextAdapter adapter) throws AuthException {
        IdentityContextData context = adapter.getContext();
        String state = UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();
        // Saved before the redirect so that the callback can compare the state and nonce that come
        // back.
        context.setStateAndNonce(state, nonce);
        adapter.setContext(context);
        try {
            // Query response mode returns the answer as request parameters, which is where
            // processAADCallback reads state, error and code.
            AuthorizationRequestUrlParameters parameters = AuthorizationRequestUrlParameters
                    .builder(adapter.getRedirectUri(), scopes())
                    .responseMode(ResponseMode.QUERY)
                    .prompt(Prompt.SELECT_ACCOUNT)
                    .state(state)
                    .nonce(nonce)
                    .build();
            // Any failure in building the url or in redirecting is wrapped in AuthException.
            adapter.redirectUser(getConfidentialClientInstance().getAuthorizationRequestUrl(parameters).toString());
        } catch (Exception e) {
            throw new AuthException("sign-in failed: " + e.getMessage(), e);
        }
    }

    /**
     * Completes a sign-in from the authority's answer: the state must be the one kept, the code is
     * redeemed for tokens, and the ID token must carry the nonce kept.
     */
    public static void processAADCallback(IdentityContextAdapter adapter) throws AuthException {
        IdentityContextData context = adapter.getContext();
        String state = adapter.getParameter("state");
        // Checked before anything else, so an answer with a missing or foreign state is rejected
        // whatever it carries. A context with no sign-in under way has a null state and always
        // fails here.
        if (state == null || !state.equals(context.getState())) {
            throw new AuthException("state mismatch");
        }
        // The authority reports a refused or failed sign-in through error and error_description
        // instead of a code.
        if (adapter.getParameter("error") != null) {
            throw new AuthException(adapter.getParameter("error") + ": " + adapter.getParameter("error_description"));
        }
        String code = adapter.getParameter("code");
        if (code == null) {
            throw new AuthException("no authorization code");
        }
        IAuthenticationResult result;
        ConfidentialClientApplication app;
        try {
            app = getConfidentialClientInstance();
            AuthorizationCodeParameters parameters = AuthorizationCodeParameters
                    .builder(code, new URI(adapter.getRedirectUri()))
                    .scopes(scopes())
                    .build();
            // get() waits for the token request to finish; its failures, including those the
            // future wraps, become AuthException.
            result = app.acquireToken(parameters).get();
        } catch (Exception e) {
            throw new AuthException("token request failed: " + e.getMessage(), e);
        }
        JsonObject claims = claims(result.idToken());
        // A matching state means signIn set the nonce; an ID token without a nonce claim fails
        // this comparison.
        if (!context.getNonce().equals(claims.get("nonce"))) {
            throw new AuthException("nonce mismatch");
        }
        // setSignedIn also clears the state and nonce, so a repeated callback with the same answer
        // fails the state check.
        context.setSignedIn(result.account(), claims, result.accessToken(), app.tokenCache().serialize());
        adapter.setContext(context);
        logger.info("signed in: " + context.getUsername());
    }

    private static JsonObject claims(String idToken) throws AuthException {
        try {
            // For a token of the form header.payload.signature, this takes the middle part; the
            // URL decoder accepts it without padding. A token with fewer than two parts throws,
            // and the failure is wrapped.
            String payload = idToken.split("\\.")[1];
            return (JsonObject) Jsoner.deserialize(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AuthException("bad ID token: " + e.getMessage(), e);
        }
    }

    /**
     * Renews the signed-in user's access token from the token cache.
     */
    public static void acquireTokenSilently(IdentityContextAdapter adapter) throws AuthException {
        IdentityContextData context = adapter.getContext();
        // Only a signed-in context has an account, and the silent request needs that account to
        // find its entry in the cache.
        if (context.getAccount() == null) {
            throw new AuthException("not signed in");
        }
        try {
            ConfidentialClientApplication app = getConfidentialClientInstance();
            // The cache saved at sign-in is loaded into the new client, and the renewed cache then
            // replaces it in the context.
            app.tokenCache().deserialize(context.getTokenCache());
            IAuthenticationResult result = app.acquireTokenSilently(SilentParameters.builder(scopes(), context.getAccount()).build()).get();
            context.setTokens(result.accessToken(), app.tokenCache().serialize());
            adapter.setContext(context);
        } catch (Exception e) {
            throw new AuthException("silent token request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Signs the user out here and at the authority.
     */
    public static void signOut(IdentityContextAdapter adapter) throws Exception {
        // The empty context is stored before the redirect, so the user is signed out here even if
        // the redirect fails.
        adapter.setContext(new IdentityContextData());
        // Config.AUTHORITY must end in '/' for this logout url to be well formed.
        adapter.redirectUser(Config.AUTHORITY + "oauth2/v2.0/logout?post_logout_redirect_uri="
                + URLEncoder.encode(Config.POST_LOGOUT_REDIRECT_URI, StandardCharsets.UTF_8));
    }
}
