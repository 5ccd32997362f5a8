package com.veltenor.ai.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * MCP server transport over Server-Sent Events, served as a servlet.
 * <p>
 * A client opens a session with GET {mcpEndpoint}/sse. The first event on that stream is
 * "endpoint", naming the URL the client posts its JSON-RPC messages to:
 * {mcpEndpoint}/message?sessionId=&lt;id&gt;. The session's answers and notifications go back on
 * the SSE stream as "message" events.
 * <p>
 * The X-Authentication header of each posted message is put into the MCP transport context under
 * "PE_TOKEN", where the tools read it.
 */
@Slf4j
@WebServlet(asyncSupported = true)
public class McpTransportProvider extends HttpServlet implements McpServerTransportProvider {
    private static final String SSE_PATH = "/sse";
    private static final String MESSAGE_PATH = "/message";
    private static final String AUTH_HEADER = "X-Authentication";
    private static final String TOKEN_KEY = "PE_TOKEN";

    private final ObjectMapper objectMapper;
    private final String mcpEndpoint;
    /**
     * Open sessions by session id. A session leaves the map when its stream ends.
     */
    private final Map<String, McpServerSession> sessions = new ConcurrentHashMap<>();
    private volatile McpServerSession.Factory sessionFactory;

    /**
     * Create a transport provider
     * @param objectMapper The mapper for JSON-RPC messages
     * @param mcpEndpoint The path the servlet is served under, e.g. /mcp
     */
    @Builder
    private McpTransportProvider(ObjectMapper objectMapper, String mcpEndpoint) {
        this.objectMapper = objectMapper;
        this.mcpEndpoint = mcpEndpoint;
    }

    @Override
    public void setSessionFactory(McpServerSession.Factory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Send a notification to every open session. A session that fails to take it is logged and
     * skipped.
     */
    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        return Flux.fromIterable(sessions.values())
                .flatMap(session -> session.sendNotification(method, params)
                        .doOnError(e -> log.error("Failed to notify MCP session {}", session.getId(), e))
                        .onErrorComplete())
                .then();
    }

    /**
     * Close every open session
     */
    @Override
    public Mono<Void> closeGracefully() {
        return Flux.fromIterable(sessions.values())
                .flatMap(McpServerSession::closeGracefully)
                .then();
    }

    /**
     * GET {mcpEndpoint}/sse opens a session and keeps its event stream open.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!path(req).endsWith(SSE_PATH)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        resp.setContentType("text/event-stream");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Connection", "keep-alive");

        AsyncContext asyncContext = req.startAsync();
        // The stream stays open until the client goes away or the session is closed.
        asyncContext.setTimeout(0);

        SseTransport transport = new SseTransport(asyncContext, resp.getOutputStream());
        McpServerSession session = sessionFactory.create(transport);
        transport.sessionId = session.getId();
        sessions.put(session.getId(), session);
        asyncContext.addListener(transport);
        log.debug("MCP session {} opened", session.getId());

        transport.sendEvent("endpoint", mcpEndpoint + MESSAGE_PATH + "?sessionId=" + session.getId());
    }

    /**
     * POST {mcpEndpoint}/message?sessionId=&lt;id&gt; hands one JSON-RPC message to the session.
     * The answer goes out on the session's event stream, so this returns as soon as the message
     * is accepted.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!path(req).endsWith(MESSAGE_PATH)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String sessionId = req.getParameter("sessionId");
        if (sessionId == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "sessionId is required");
            return;
        }
        McpServerSession session = sessions.get(sessionId);
        if (session == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Session not found: " + sessionId);
            return;
        }

        McpSchema.JSONRPCMessage message;
        try {
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            message = McpSchema.deserializeJsonRpcMessage(objectMapper, body);
        } catch (IOException | IllegalArgumentException e) {
            log.debug("Invalid MCP message for session {}", sessionId, e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid message format");
            return;
        }

        String token = req.getHeader(AUTH_HEADER);
        McpTransportContext transportContext = token != null
                ? McpTransportContext.create(Map.of(TOKEN_KEY, token))
                : McpTransportContext.EMPTY;

        // Tool handlers block (PE calls, job polling), so the message is handled off the request
        // thread.
        session.handle(message)
                .contextWrite(ctx -> ctx.put(McpTransportContext.KEY, transportContext))
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(null, e -> log.error("Error handling MCP message for session {}", sessionId, e));

        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
    }

    /**
     * The path below the servlet mapping, or the whole request URI when there is none
     */
    private static String path(HttpServletRequest req) {
        return req.getPathInfo() != null ? req.getPathInfo() : req.getRequestURI();
    }

    /**
     * The transport of one session: its SSE stream. It also listens to the stream's async
     * context, so the session is dropped when the stream ends.
     */
    private class SseTransport implements McpServerTransport, AsyncListener {
        private final AsyncContext asyncContext;
        private final ServletOutputStream outputStream;
        private volatile String sessionId;
        private boolean closed;

        SseTransport(AsyncContext asyncContext, ServletOutputStream outputStream) {
            this.asyncContext = asyncContext;
            this.outputStream = outputStream;
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
            return Mono.fromCallable(() -> {
                sendEvent("message", objectMapper.writeValueAsString(message));
                return null;
            });
        }

        @Override
        public <T> T unmarshalFrom(Object data, TypeReference<T> typeRef) {
            return objectMapper.convertValue(data, typeRef);
        }

        @Override
        public Mono<Void> closeGracefully() {
            return Mono.fromRunnable(this::close);
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            sessions.remove(sessionId);
            asyncContext.complete();
            log.debug("MCP session {} closed", sessionId);
        }

        /**
         * Write one event and flush it. Writes are serialized, since answers to several messages
         * can come at once.
         */
        synchronized void sendEvent(String event, String data) throws IOException {
            if (closed) {
                throw new IOException("Session " + sessionId + " is closed");
            }
            try {
                outputStream.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            } catch (IOException e) {
                // The client has gone; the session goes with it.
                close();
                throw e;
            }
        }

        @Override
        public void onComplete(AsyncEvent event) {
            sessions.remove(sessionId);
        }

        @Override
        public void onTimeout(AsyncEvent event) {
            close();
        }

        @Override
        public void onError(AsyncEvent event) {
            close();
        }

        @Override
        public void onStartAsync(AsyncEvent event) {
        }
    }
}
