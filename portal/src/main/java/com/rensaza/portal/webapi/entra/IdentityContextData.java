package com.rensaza.portal.webapi.entra;

import com.microsoft.aad.msal4j.IAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's sign-in state: the state and nonce of a sign-in under way, then the signed-in account,
 * its ID token claims, access token and token cache.
 */
public class IdentityContextData {

    private String state = null;
    private String nonce = null;
    private Map<String, Object> idTokenClaims = new HashMap<>();
    private String accessToken = null;
    private IAccount account = null;
    private String tokenCache = null;

    public void setStateAndNonce(String state, String nonce) {
        this.state = state;
        this.nonce = nonce;
    }

    public String getState() {
        return state;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Records the signed-in account; the state and nonce are spent.
     */
    public void setSignedIn(IAccount account, Map<String, Object> idTokenClaims, String accessToken, String tokenCache) {
        this.state = null;
        this.nonce = null;
        this.account = account;
        this.idTokenClaims = idTokenClaims;
        setTokens(accessToken, tokenCache);
    }

    public void setTokens(String accessToken, String tokenCache) {
        this.accessToken = accessToken;
        this.tokenCache = tokenCache;
    }

    public boolean isAuthenticated() {
        return account != null;
    }

    public String getUsername() {
        return account != null ? account.username() : null;
    }

    public Map<String, Object> getIdTokenClaims() {
        return idTokenClaims;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public IAccount getAccount() {
        return account;
    }

    public String getTokenCache() {
        return tokenCache;
    }
}
