/*
 * A conversation's id, title and timestamps, without its messages.
 */
package com.veltenor.ai.infraassistant.conversation;

import java.time.Instant;
import java.util.UUID;

public record ConversationSummary(UUID id, String title, Instant createdAt, Instant updatedAt) {
}
