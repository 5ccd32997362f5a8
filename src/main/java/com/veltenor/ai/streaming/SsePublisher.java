/*
 * Fans an event out to the SSE connections registered for a conversation, reading a map that the
 * servlet fills and prunes. Sends run one connection at a time in list order. A connection whose
 * send throws IOException is collected and closed after the loop, so the rest still receive the
 * event.
 */
package com.veltenor.ai.streaming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SsePublisher implements Publisher {
    private final Map<UUID, List<SseConnection>> connectionsByConversationId;

    public SsePublisher(Map<UUID, List<SseConnection>> connectionsByConversationId) {
        this.connectionsByConversationId = connectionsByConversationId;
    }

    @Override
    public void publishEvent(UUID conversationId, SseEventType eventType, UUID messageId, String data) {
        List<SseConnection> conversationConnections = connectionsByConversationId.get(conversationId);

        // A missing key or empty list means no client is listening; the event is dropped, not
        // queued.
        if (conversationConnections == null || conversationConnections.isEmpty()) {
            log.debug("No active connections found for conversation [{}], skipping event {}", conversationId, eventType);
            return;
        }

        // Closing is deferred until after the loop because close completes the async context, and
        // the servlet's listener then removes that connection from this same list.
        List<SseConnection> failedConnections = new ArrayList<>();
        for (SseConnection connection : conversationConnections) {
            try {
                connection.sendEvent(eventType.getEventName(), conversationId, messageId, data);
                log.debug("Event {} sent to connection [{}] for conversation [{}], message [{}]", eventType, connection.getConnectionId(), conversationId, messageId);
            } catch (IOException e) {
                log.debug("Failed to send event {} to connection [{}] for conversation [{}], closing connection", eventType, connection.getConnectionId(), conversationId, e);
                failedConnections.add(connection);
            }
        }

        failedConnections.forEach(SseConnection::close);
    }
}
