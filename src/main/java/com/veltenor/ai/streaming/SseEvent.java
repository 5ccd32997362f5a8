package com.veltenor.ai.streaming;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class SseEvent {
    private final String eventType;
    private final UUID connectionId;
    private final UUID conversationId;
    private final UUID messageId;
    private final String data;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Formats the event as SSE-compatible bytes.
     * Data is JSON-encoded in a structured format containing all event fields.
     *
     * @return Formatted SSE bytes with JSON data
     */
    public byte[] toSseFormat() {
        StringBuilder sb = new StringBuilder();

        sb.append("event: ").append(eventType).append("\n");

        SseData sseData = SseData.of(connectionId, conversationId, messageId, data);
        try {
            String json = objectMapper.writeValueAsString(sseData);
            // SSE spec allows multi-line data fields if each line starts with "data: "
            for (String line : json.split("\n")) {
                sb.append("data: ").append(line).append("\n");
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize SSE event to JSON", e);
        }

        sb.append("\n");

        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
