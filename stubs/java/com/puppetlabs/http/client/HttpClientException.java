// Replacement for the maker's HTTP client library, which is not used here: only the members that
// ServiceConfig and PEClient call, doing real HTTP through java.net.http.
package com.puppetlabs.http.client;

/**
 * Thrown when a request cannot be made; the cause is the underlying exception.
 */
public class HttpClientException extends RuntimeException {
    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
