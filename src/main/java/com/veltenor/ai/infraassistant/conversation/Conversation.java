/*
 * A conversation as handed to callers: its id, title, timestamps and messages, mapped from
 * ConversationEntity.
 */
package com.veltenor.ai.infraassistant.conversation;

import com.veltenor.ai.infraassistant.message.Message;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record Conversation(UUID id, String title, Instant createdAt, Instant updatedAt, List<Message> messages) {
}
