package com.veltenor.ai.infraassistant.message;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * What a client is shown of a message. sender is USER or ASSISTANT.
 */
public record Message(UUID id, String sender, List<MessageContent> contents, Instant startTimestamp,
                      Instant stopTimestamp) {
}
