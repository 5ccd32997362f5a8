package com.veltenor.ai.streaming;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

/**
 * Represents the JSON data portion of an SSE event.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SseData(
        String connectionId,
        String conversationId,
        String messageId,
        String content
) {
    /**
     * Creates SseData from UUID fields.
     *
     * @param connectionId   The connection ID (required)
     * @param conversationId The conversation ID (required)
     * @param messageId      The message ID (optional, may be null)
     * @param content        The response content
     * @return A new SseData instance
     */
    public static SseData of(UUID connectionId, UUID conversationId, UUID messageId, String content) {
        return new SseData(
                connectionId.toString(),
                conversationId.toString(),
                messageId != null ? messageId.toString() : null,
                content
        );
    }
}
