/*
 * Serves a chat conversation over Server-Sent Events through one servlet. A GET on a path shaped
 * /conversations/{id}/... opens a long-lived async response, which is registered as an
 * SseConnection in a concurrent map keyed by conversation ID. A POST to the same path shape stores
 * the user message, replies 202, and hands generation to a bounded thread pool. That task
 * publishes start and completion events through an SsePublisher sharing the map and puts the
 * publisher into the request context for the AI service. A client must open the stream before
 * posting, since a POST with no registered connection gets 404.
 */
package com.veltenor.ai.streaming;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.AiService;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.infraassistant.conversation.Conversation;
import com.veltenor.ai.infraassistant.conversation.MessageEntity;

import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * StreamingServer provides direct Servlet 3.0-compatible support for Server-Sent Events (SSE).
 */
@Slf4j
public class StreamingServer {
    @Getter
    private final Servlet servlet;

    /**
     * Creates a new StreamingServer instance with the provided AI service.
     *
     * @param service The AI service to process chat requests
     */
    public StreamingServer(AiService service) {
        // The servlet owns the thread pool and the open streams, so shutdown, through destroy, is
        // what stops the pool and closes the streams.
        this.servlet = new StreamingServlet(service);
        log.debug("Streaming Server initialized");
    }

    public void shutdown() {
        try {
            log.info("Shutting down streaming server...");

            if (servlet != null) {
                // destroy waits for the executor and then closes the open connections; any
                // exception from it is logged here, not rethrown.
                servlet.destroy();
            }

            log.info("Streaming server shutdown complete");
        } catch (Exception e) {
            log.error("Error during streaming server shutdown", e);
        }
    }

    /**
     * SSE servlet implementation.
     * Sticky sessions are required for this servlet: an SSE connection must be routed to the same instance that processed the POST messages.
     */
    @WebServlet(asyncSupported = true)
    private static class StreamingServlet extends HttpServlet {
        /**
         * These limits are per servlet instance and are checked only in registerConnection. With
         * 10 per conversation, an 11th GET for the same conversation gets 503.
         */
        private static final int MAX_CONNECTIONS_PER_CONVERSATION = 10;
        private static final int MAX_TOTAL_CONNECTIONS = 1000;
        /**
         * ThreadPoolExecutor adds threads beyond the 4 core ones only when the 100-slot queue is
         * full. So 4 tasks run while up to 100 wait. With 20 running and a full queue, AbortPolicy
         * makes submit throw RejectedExecutionException, which doPost turns into 503.
         */
        private static final int CORE_POOL_SIZE = 4;
        private static final int MAX_POOL_SIZE = 20;
        private static final int QUEUE_CAPACITY = 100;
        private static final long KEEP_ALIVE_SECONDS = 60;

        /**
         * One ObjectMapper serves both request parsing and JSON replies; Jackson mappers can be
         * shared across threads once configured.
         */
        private final ObjectMapper objectMapper = new ObjectMapper();
        private final ExecutorService executorService;
        /**
         * Shared with the publisher and the async listeners. The lists are CopyOnWriteArrayList,
         * so the publisher can iterate while other threads add or remove connections.
         */
        private final Map<UUID, List<SseConnection>> connectionsByConversationId = new ConcurrentHashMap<>();
        private final SsePublisher publisher = new SsePublisher(connectionsByConversationId);
        private final AiService aiService;

        /**
         * Creates a new StreamingServlet with the provided AI service.
         *
         * @param aiService The AI service to process chat requests
         */
        StreamingServlet(AiService aiService) {
            this.aiService = aiService;
            this.executorService = new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAX_POOL_SIZE,
                    KEEP_ALIVE_SECONDS,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(QUEUE_CAPACITY),
                    new ThreadPoolExecutor.AbortPolicy()
            );
        }

        /**
         * Opens the event stream. It checks the identity attributes, then the path ID, then
         * ownership, and only then switches to async mode and registers the connection. Errors
         * found before startAsync are sent as plain JSON replies.
         */
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // Identity comes from request attributes, which are set by server-side code, not taken
            // straight from client headers.
            UUID subjectId = (UUID) req.getAttribute("subject-id");
            // The ID is parsed before the auth check so that the 401 reply can still echo it.
            UUID conversationId = extractConversationId(req);

            if (subjectId == null || req.getAttribute("auth-token") == null) {
                sendApiResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, "error", conversationId, "Authentication required");
                return;
            }

            if (conversationId == null) {
                sendApiResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "error", null, "Conversation ID is required in path");
                return;
            }

            // Only the subject's own conversations can be streamed
            try {
                // Called only for its NotFoundException; the returned conversation is discarded,
                // and other exceptions propagate.
                aiService.getConversationService().getConversation(subjectId, conversationId);
            } catch (NotFoundException e) {
                sendApiResponse(resp, HttpServletResponse.SC_NOT_FOUND, "error", conversationId, e.getMessage());
                return;
            }

            log.debug("Establishing SSE connection for conversation [{}]", conversationId);

            setupSseResponse(resp);
            // Headers are set before startAsync so they are in place when the first event flushes
            // and commits the response.
            AsyncContext asyncContext = req.startAsync(req, resp);
            // A timeout of 0 disables the container's async timeout. The stream then stays open
            // until close(), destroy, or a container-reported error ends it.
            asyncContext.setTimeout(0);

            try {
                registerConnection(conversationId, asyncContext, resp);
            } catch (IOException e) {
                log.error("Failed to register SSE connection for conversation [{}]", conversationId, e);
                // The limit checks throw before the output stream is fetched, so the JSON 503 can
                // still be written. If the connected event fails instead, the connection is
                // already registered, and the complete() below fires its listener, which removes
                // that entry again.
                if (!resp.isCommitted()) {
                    sendApiResponse(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "error", conversationId, e.getMessage());
                }
                asyncContext.complete();
            }
        }

        /**
         * Two routes share this method. A path that yields no conversation ID, including one with
         * a malformed UUID, creates a conversation. Otherwise the body's message is stored and
         * queued, and the reply is 202 at once, with results arriving on the SSE stream.
         */
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
            UUID subjectId = (UUID) req.getAttribute("subject-id");
            String authToken = (String) req.getAttribute("auth-token");
            UUID conversationId = extractConversationId(req);

            if (subjectId == null || authToken == null) {
                sendApiResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, "error", conversationId, "Authentication required");
                return;
            }

            if (conversationId == null) {
                handleCreateConversation(resp, subjectId, authToken);
                return;
            }

            String message;
            try {
                // The whole body is read into memory as UTF-8. Read errors and bad JSON both give
                // 400, and so do unknown JSON keys, because a default ObjectMapper fails on them.
                String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                MessageRequest messageRequest = objectMapper.readValue(body, MessageRequest.class);
                message = messageRequest.message();
            } catch (IOException e) {
                log.error("Failed to parse message body for conversation [{}]", conversationId, e);
                sendApiResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "error", conversationId, "Failed to parse message body");
                return;
            }

            // An absent message field parses to null; both null and an empty string are rejected.
            if (message == null || message.isEmpty()) {
                sendApiResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "error", conversationId, "Message field is required");
                return;
            }

            log.debug("Sending message to conversation {}", conversationId);

            // This check runs before the message is stored, so a POST without an open stream
            // stores nothing. If the stream closes after this check, processing still runs and the
            // publisher drops its events.
            List<SseConnection> activeConnections = connectionsByConversationId.get(conversationId);

            if (activeConnections == null || activeConnections.isEmpty()) {
                sendApiResponse(resp, HttpServletResponse.SC_NOT_FOUND, "error", conversationId,
                        String.format("No active SSE connection for conversation: %s", conversationId));
                return;
            }

            // The publisher and message-ID slots stay null here; MessageProcessingTask fills them
            // when it rebuilds the context.
            RequestContext context = new RequestContext(subjectId, authToken, conversationId, null, null);
            MessageEntity assistantMessage;

            try {
                assistantMessage = aiService.getInfraAssistantService().createStreamingMessage(context, message);
            } catch (NullPointerException e) { // InfraAssistantService may be null when not configured
                // Only a null service becomes 503; a NullPointerException thrown inside a
                // configured service is rethrown.
                if (aiService.getInfraAssistantService() != null) {
                    throw e;
                }
                log.error("InfraAssistantService is null - service not configured for conversation [{}]", conversationId, e);
                sendApiResponse(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "error", conversationId, "Service is not configured");
                return;
            }

            try {
                // The assistant message is created on the request thread, so its ID exists before
                // the 202 is sent; only generation runs on the pool.
                executorService.submit(new MessageProcessingTask(context, message, assistantMessage));
                sendApiResponse(resp, HttpServletResponse.SC_ACCEPTED, "accepted", conversationId, "Message received and processing started");
            } catch (RejectedExecutionException e) {
                log.error("Failed to submit message processing task for conversation [{}]: executor rejected task", conversationId, e);
                sendApiResponse(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "error", conversationId, "Server unavailable: unable to process message");
            }
        }

        private record CreateConversationResponse(String id) {
        }

        /**
         * Creates a conversation and answers 201 with a body like {"id": "..."}. Any exception,
         * including a null service, is reported as 500 with its message.
         */
        private void handleCreateConversation(HttpServletResponse resp, UUID subjectId, String authToken) {
            try {
                RequestContext context = new RequestContext(subjectId, authToken, null, null, null);
                Conversation conversation = aiService.getInfraAssistantService().createConversationOnly(context);

                resp.setStatus(HttpServletResponse.SC_CREATED);
                resp.setContentType("application/json");

                CreateConversationResponse response = new CreateConversationResponse(conversation.id().toString());
                String json = objectMapper.writeValueAsString(response);
                resp.getWriter().write(json);
            } catch (Exception e) {
                log.error("Failed to create conversation", e);
                sendApiResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "error", null, "Failed to create conversation: " + e.getMessage());
            }
        }

        /**
         * Synchronized together with removeConnection so that count-then-add is atomic. Two
         * concurrent GETs cannot both pass the check at 999 and push the total to 1001.
         */
        private synchronized void registerConnection(UUID conversationId, AsyncContext asyncContext, HttpServletResponse resp) throws IOException {
            // Recounts every list on each call, so the cost grows with the number of open
            // connections, up to 1000.
            int totalConnectionsCount = connectionsByConversationId.values().stream().mapToInt(List::size).sum();
            if (totalConnectionsCount >= MAX_TOTAL_CONNECTIONS) {
                log.warn("Global connection limit reached: {} (max: {})", totalConnectionsCount, MAX_TOTAL_CONNECTIONS);
                throw new IOException("Server connection limit reached. Please try again later.");
            }

            List<SseConnection> existingConnections = connectionsByConversationId.get(conversationId);
            if (existingConnections != null && existingConnections.size() >= MAX_CONNECTIONS_PER_CONVERSATION) {
                log.warn("Connection limit reached for conversation [{}]: {} (max: {})",
                        conversationId, existingConnections.size(), MAX_CONNECTIONS_PER_CONVERSATION);
                throw new IOException(String.format("Too many connections for this conversation. Maximum is %d.", MAX_CONNECTIONS_PER_CONVERSATION));
            }

            UUID connectionId = UUID.randomUUID();
            // getOutputStream is fetched only after the limit checks. A rejected request can then
            // still use getWriter in sendApiResponse, since the servlet API allows only one of the
            // two per response.
            ServletOutputStream outputStream = resp.getOutputStream();
            SseConnection connection = new SseConnection(connectionId, asyncContext, outputStream);

            // Registration comes before the listener and the first event, so a completion during
            // sendEvent finds an entry to remove.
            connectionsByConversationId.computeIfAbsent(conversationId, k -> new CopyOnWriteArrayList<>()).add(connection);

            int currentTotal = connectionsByConversationId.values().stream().mapToInt(List::size).sum();
            log.debug("Registered connection [{}] for conversation [{}]. Active connections: {}", connectionId, conversationId, currentTotal);

            AsyncListener asyncListener = createAsyncListener(connectionId, conversationId);
            asyncContext.addListener(asyncListener);

            // The connected event has no message ID; SseData omits null fields, so its JSON has no
            // messageId key. A failure here propagates to doGet's 503 path.
            connection.sendEvent(SseEventType.CONNECTED.getEventName(), conversationId, null, "Connection established");
        }

        /**
         * Every callback removes by connection ID. Removal of an already-removed ID does nothing,
         * so completion, timeout and error on one stream can all fire without corrupting the map.
         */
        private AsyncListener createAsyncListener(UUID connectionId, UUID conversationId) {
            return new AsyncListener() {
                @Override
                public void onComplete(AsyncEvent event) {
                    removeConnection(connectionId, conversationId);
                    int currentTotal = connectionsByConversationId.values().stream().mapToInt(List::size).sum();
                    log.debug("SSE connection [{}] for conversation [{}] completed. Active connections: {}", connectionId, conversationId, currentTotal);
                }

                @Override
                public void onTimeout(AsyncEvent event) {
                    removeConnection(connectionId, conversationId);
                    int currentTotal = connectionsByConversationId.values().stream().mapToInt(List::size).sum();
                    log.debug("SSE connection [{}] for conversation [{}] timed out. Active connections: {}", connectionId, conversationId, currentTotal);
                }

                @Override
                public void onError(AsyncEvent event) {
                    removeConnection(connectionId, conversationId);
                    int currentTotal = connectionsByConversationId.values().stream().mapToInt(List::size).sum();
                    log.warn("SSE connection [{}] for conversation [{}] error: {}. Active connections: {}",
                            connectionId, conversationId, event.getThrowable().getMessage(), currentTotal);
                }

                @Override
                public void onStartAsync(AsyncEvent event) {
                    // No-op
                }
            };
        }

        /**
         * Writes a StreamingApiResponse as JSON through getWriter. It must not be used on a
         * response whose output stream has already been taken.
         */
        private void sendApiResponse(HttpServletResponse resp, int statusCode, String status, UUID conversationId, String message) {
            resp.setStatus(statusCode);
            resp.setContentType("application/json");
            try {
                StreamingApiResponse response = new StreamingApiResponse(status, conversationId, message);
                String json = objectMapper.writeValueAsString(response);
                resp.getWriter().write(json);
            } catch (IOException e) {
                log.error("Failed to send response: {}", message, e);
            }
        }

        /**
         * Expects path info of the form /conversations/{uuid}/<more>, with at least three
         * segments. "/conversations/3f2a…/messages" splits into [conversations, 3f2a…, messages]
         * and yields the UUID. "/conversations/3f2a…/" splits into only two parts, because split
         * drops trailing empty strings, and yields null, as does a bad UUID or another first
         * segment. The third segment is not checked.
         */
        private UUID extractConversationId(HttpServletRequest req) {
            String pathInfo = req.getPathInfo();
            if (pathInfo == null || pathInfo.isEmpty()) {
                return null;
            }

            if (pathInfo.startsWith("/")) {
                pathInfo = pathInfo.substring(1);
            }

            String[] parts = pathInfo.split("/");

            if (parts.length >= 3 && "conversations".equals(parts[0])) {
                try {
                    return UUID.fromString(parts[1]);
                } catch (IllegalArgumentException e) {
                    log.warn("Invalid UUID format in path: {}", parts[1]);
                    return null;
                }
            }

            return null;
        }

        /**
         * computeIfPresent removes the connection by ID and returns null once the list is empty,
         * which deletes the key. Empty lists don't pile up, and doPost treats absent and empty the
         * same.
         */
        private synchronized void removeConnection(UUID connectionId, UUID conversationId) {
            connectionsByConversationId.computeIfPresent(conversationId, (cid, connections) -> {
                connections.removeIf(conn -> conn.getConnectionId().equals(connectionId));
                return connections.isEmpty() ? null : connections;
            });
        }

        /**
         * Must run before startAsync and any write, so the SSE content type and no-cache header
         * are set before the response commits.
         */
        private void setupSseResponse(HttpServletResponse resp) {
            resp.setContentType("text/event-stream");
            resp.setCharacterEncoding("UTF-8");
            resp.setHeader("Cache-Control", "no-cache");
            resp.setHeader("Connection", "keep-alive");
        }

        /**
         * Waits up to 30 s for queued and running tasks, then interrupts them. Streams are closed
         * only after that, so finishing tasks can still publish to their clients.
         */
        @Override
        public void destroy() {
            int totalConnections = connectionsByConversationId.values().stream().mapToInt(List::size).sum();
            log.info("Destroying StreamingServlet, shutting down executor and closing {} active connections", totalConnections);

            executorService.shutdown();

            try {
                if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                    log.warn("Executor service did not terminate within 30 seconds, forcing shutdown");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                log.warn("Interrupted while waiting for executor service termination");
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }

            // close() completes each async context, and its listener may remove entries while this
            // loop runs; ConcurrentHashMap views and CopyOnWriteArrayList iterators tolerate that.
            for (List<SseConnection> connections : connectionsByConversationId.values()) {
                for (SseConnection connection : connections) {
                    try {
                        connection.close();
                        log.debug("Closed SSE connection [{}]", connection.getConnectionId());
                    } catch (Exception e) {
                        log.warn("Error closing connection [{}]: {}", connection.getConnectionId(), e.getMessage());
                    }
                }
            }
            // Clears whatever the listeners have not already removed.
            connectionsByConversationId.clear();

            super.destroy();
        }

        /**
         * Runs one generation on the pool. It publishes responseStart, calls the streaming
         * service, then publishes responseComplete, and any exception becomes a single error event
         * instead.
         */
        private class MessageProcessingTask implements Runnable {
            private final RequestContext baseContext;
            private final String message;
            private final MessageEntity assistantMessage;

            MessageProcessingTask(RequestContext baseContext, String message, MessageEntity assistantMessage) {
                this.baseContext = baseContext;
                this.message = message;
                this.assistantMessage = assistantMessage;
            }

            @Override
            public void run() {
                UUID conversationId = baseContext.conversationId();
                UUID messageId = assistantMessage.getId();

                try {
                    publisher.publishEvent(conversationId, SseEventType.RESPONSE_START, messageId, "Processing started");
                    // The context is rebuilt with the publisher and the assistant message ID so
                    // the service can reach the same conversation's streams for that message.
                    RequestContext context = new RequestContext(
                            baseContext.subjectId(),
                            baseContext.token(),
                            conversationId,
                            publisher,
                            messageId
                    );

                    aiService.getInfraAssistantService().sendMessageStreaming(context, message, assistantMessage);

                    publisher.publishEvent(conversationId, SseEventType.RESPONSE_COMPLETE, messageId, "Processing complete");
                } catch (Exception e) {
                    log.error("Error processing message for conversation [{}]", conversationId, e);
                    // The error event carries a null message ID, so it is not tied to the
                    // assistant message, and its text is e.getMessage(), which can be null.
                    publisher.publishEvent(conversationId, SseEventType.ERROR, null, e.getMessage());
                }
            }
        }
    }
}
