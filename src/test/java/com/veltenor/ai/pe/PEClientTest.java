/*
 * Checks the error path of PEClient by pointing it at failing services and comparing the exception
 * it throws. start() opens a loopback HttpServer on a free port. The server's handler takes the
 * reply status from the first path segment of each request and sends the matching body from
 * BODIES. failingWith() aims a client's classifier and PuppetDB URLs at that server, while standIn
 * keeps the settings from TestSupport unchanged. failures() feeds rows to the one parameterized
 * test, whose calls run only after start() has finished, and stop() shuts the server down once
 * every row is done.
 */
package com.veltenor.ai.pe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.puppetlabs.http.client.SyncHttpClient;
import com.sun.net.httpserver.HttpServer;
import com.veltenor.ai.Main;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.TestSupport;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.ServiceUnavailableException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * PEClient's error path: each status gives its exception, and a PE error body's msg its message.
 * The PE stand-in gives 400, 401, 403 and 404; a server in the test answers with the other
 * statuses and bodies (the first path segment of its URLs is the status).
 */
class PEClientTest {
    /**
     * Shared context whose only non-null constructor argument is "admin-token"; the 401 row passes
     * "revoked" in the same place instead.
     */
    private static final RequestContext ADMIN = new RequestContext(null, "admin-token", null, null, null);
    /**
     * Each status given to failingWith needs an entry here, or BODIES.get returns null and the
     * handler fails before sending any headers. The bodies differ in shape on purpose: PE-style
     * JSON with msg (500, 403), plain text (503) and JSON with no msg (409).
     */
    private static final Map<Integer, String> BODIES = Map.of(
            500, "{\"kind\": \"db-down\", \"msg\": \"The database is down\", \"details\": {}}",
            503, "Under maintenance",
            403, "{\"kind\": \"permission-denied\", \"msg\": \"Permission denied\"}",
            409, "{\"error\": \"conflict\"}");
    private static HttpServer failing;
    private static PEClient standIn;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds any free loopback port; failingWith reads the real port back through
        // getAddress().
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // A path such as "/503/v1/groups" splits into ["", "503", "v1", "groups"], so element
            // 1 is the status whatever path the client appends to the base URL.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().split("/")[1]);
            byte[] body = BODIES.get(status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        standIn = client(Main.serviceConfig(TestSupport.settings()));
    }

    @AfterAll
    static void stop() {
        failing.stop(0);
    }

    private static PEClient client(ServiceConfig config) {
        return new PEClient(config, new SyncHttpClient(config.getHttpClientOptions()));
    }

    /** A client whose classifier and PuppetDB are the test's server answering status. */
    private static PEClient failingWith(int status) {
        ServiceConfig config = Main.serviceConfig(TestSupport.settings());
        String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/" + status;
        config.setClassifierUrl(url);
        config.setPuppetDBUrl(url);
        return client(config);
    }

    /**
     * Each row holds the display name, the exact exception class, the exact message and a lazy
     * call. The two 403 rows expect different results: the license 403 becomes ForbiddenException,
     * while the PuppetDB 403 becomes a plain RuntimeException with a permission hint. In the 409
     * row the content is expected as {"error":"conflict"} without the space the server sent, so
     * the client re-serialises the parsed JSON rather than echoing the raw body.
     */
    static Object[][] failures() {
        return new Object[][] {
            {"400", BadRequestException.class, "Unknown or unsupported entity 'reports'",
                (Executable) () -> standIn.queryPDB("reports {}", ADMIN)},
            {"401", NotAuthorizedException.class, "Unknown, expired or revoked token",
                (Executable) () -> standIn.getRoles(new RequestContext(null, "revoked", null, null, null))},
            {"403", ForbiddenException.class, "No license is installed",
                (Executable) () -> standIn.getLicenseEntitlements()},
            {"404", NotFoundException.class, "No task nope::missing in environment production",
                (Executable) () -> standIn.getTask(ADMIN, "nope/missing", "production")},
            {"403 from PuppetDB", RuntimeException.class, "Forbidden error accessing PuppetDB: Permission denied. "
                + "Make sure the user has the \"nodes:view_data:*\" permission",
                (Executable) () -> failingWith(403).queryPDB("nodes {}", ADMIN)},
            {"500", InternalServerErrorException.class, "The database is down",
                (Executable) () -> failingWith(500).getGroups(ADMIN)},
            {"503 with a body that is not JSON", ServiceUnavailableException.class, "Under maintenance",
                (Executable) () -> failingWith(503).getGroups(ADMIN)},
            {"409 with JSON that is no error body", RuntimeException.class, "HTTP 409: Unexpected response format from "
                + "server. Status: 409, Content: {\"error\":\"conflict\"}",
                (Executable) () -> failingWith(409).getGroups(ADMIN)},
        };
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("failures")
    void errorStatusesBecomeTheirExceptionsWithThePeMessage(String status, Class<? extends RuntimeException> type,
                                                          String message, Executable call) {
        // assertThrows also accepts subclasses, so the next line pins the exact class; rows
        // expecting RuntimeException therefore reject any subclass.
        RuntimeException e = assertThrows(RuntimeException.class, call);
        assertEquals(type, e.getClass());
        assertEquals(message, e.getMessage());
    }
}
