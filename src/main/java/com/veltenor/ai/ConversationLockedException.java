package com.veltenor.ai;

import java.time.Duration;
import java.util.UUID;

/**
 * Thrown when a message is sent to a conversation that is still answering another one.
 */
public class ConversationLockedException extends RuntimeException {
    public ConversationLockedException(UUID conversationId, Duration timeout) {
        super("Conversation " + conversationId + " is busy with another message; try again within " + timeout.toSeconds() + " seconds");
    }
}
