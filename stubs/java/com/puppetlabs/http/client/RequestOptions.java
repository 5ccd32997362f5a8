// Replacement for the maker's HTTP client library, which is not used here: only the members that
// ServiceConfig and PEClient call, doing real HTTP through java.net.http.
package com.puppetlabs.http.client;

import java.net.URI;
import java.util.Map;

/**
 * One request: its URI, headers and optional body.
 */
public class RequestOptions {
    private final URI uri;
    private Map<String, String> headers = Map.of();
    private String body;

    public RequestOptions(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestOptions setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getBody() {
        return body;
    }

    public RequestOptions setBody(String body) {
        this.body = body;
        return this;
    }
}
