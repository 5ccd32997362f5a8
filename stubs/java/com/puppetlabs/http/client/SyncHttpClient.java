// Replacement for the maker's HTTP client library, which is not used here: only the members that
// ServiceConfig and PEClient call, doing real HTTP through java.net.http.
package com.puppetlabs.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Blocking GET and POST. A header whose value is null is not sent.
 */
public class SyncHttpClient {
    private final HttpClient client;

    public SyncHttpClient(ClientOptions options) {
        this.client = HttpClient.newHttpClient();
    }

    public Response get(RequestOptions options) {
        return send(options, HttpRequest.BodyPublishers.noBody(), "GET");
    }

    public Response post(RequestOptions options) {
        HttpRequest.BodyPublisher body = options.getBody() == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(options.getBody());
        return send(options, body, "POST");
    }

    private Response send(RequestOptions options, HttpRequest.BodyPublisher body, String method) {
        HttpRequest.Builder request = HttpRequest.newBuilder(options.getUri()).method(method, body);
        options.getHeaders().forEach((name, value) -> {
            if (value != null) {
                request.header(name, value);
            }
        });
        try {
            HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            return new Response(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new HttpClientException("Request to " + options.getUri() + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HttpClientException("Request to " + options.getUri() + " was interrupted", e);
        }
    }
}
