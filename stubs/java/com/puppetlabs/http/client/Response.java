// Replacement for the maker's HTTP client library, which is not used here: only the members that
// ServiceConfig and PEClient call, doing real HTTP through java.net.http.
package com.puppetlabs.http.client;

import java.io.InputStream;

/**
 * A response's status and body. The caller closes the body.
 */
public class Response {
    private final Integer status;
    private final InputStream body;

    public Response(Integer status, InputStream body) {
        this.status = status;
        this.body = body;
    }

    public Integer getStatus() {
        return status;
    }

    public InputStream getBody() {
        return body;
    }
}
