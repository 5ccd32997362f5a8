/*
 * Broadcasts one typed event to whoever listens on a conversation.
 */
package com.veltenor.ai.streaming;

import java.util.UUID;

public interface Publisher {
    void publishEvent(UUID conversationId, SseEventType eventType, UUID messageId, String data);
}
