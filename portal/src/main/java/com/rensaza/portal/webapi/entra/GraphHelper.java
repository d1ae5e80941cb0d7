package com.rensaza.portal.webapi.entra;

import com.microsoft.graph.requests.GraphServiceClient;

import java.util.concurrent.CompletableFuture;

import okhttp3.Request;

/**
 * Graph calls as the signed-in user.
 */
public class GraphHelper {

    /**
     * A Graph client at Config.GRAPH_ROOT that sends the user's access token with each request.
     */
    public static GraphServiceClient<Request> getGraphClient(IdentityContextAdapter adapter) {
        String accessToken = adapter.getContext().getAccessToken();
        GraphServiceClient<Request> client = GraphServiceClient.builder()
                .authenticationProvider(requestUrl -> CompletableFuture.completedFuture(accessToken))
                .buildClient();
        client.setServiceRoot(Config.GRAPH_ROOT);
        return client;
    }
}
