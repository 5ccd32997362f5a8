/*
 * Contract for a client channel that sends named, ID-tagged events and can be closed.
 */
package com.veltenor.ai.streaming;

import java.io.IOException;
import java.util.UUID;

public interface Connection {
    void sendEvent(String eventName, UUID conversationId, UUID messageId, String jsonData) throws IOException;
    void close();
    UUID getConnectionId();
}
