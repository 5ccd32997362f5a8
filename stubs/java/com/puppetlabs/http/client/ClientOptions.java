// Replacement for the maker's HTTP client library, which is not used here: only the members that
// ServiceConfig and PEClient call, doing real HTTP through java.net.http.
package com.puppetlabs.http.client;

/**
 * Options of a SyncHttpClient. Nothing is configurable yet; the client uses its defaults.
 */
public class ClientOptions {
}
