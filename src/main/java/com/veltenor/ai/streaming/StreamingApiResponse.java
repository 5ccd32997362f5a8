/*
 * JSON reply body: a status word, the conversation_id key and message text.
 */
package com.veltenor.ai.streaming;

import java.util.UUID;

public record StreamingApiResponse(String status, UUID conversation_id, String message) {
}
