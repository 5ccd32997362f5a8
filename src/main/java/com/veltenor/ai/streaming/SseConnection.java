/*
 * Wraps one servlet async response as an SSE channel: sendEvent builds an SseEvent, writes its
 * bytes and flushes, and close completes the async context. One lock serialises writes against
 * each other and against close, so frames sent from several threads cannot interleave on the
 * stream. Once the channel is closed, each later send fails with IOException.
 */
package com.veltenor.ai.streaming;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.AsyncContext;
import javax.servlet.ServletOutputStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SseConnection implements Connection {
    @Getter
    private final UUID connectionId;
    private final AsyncContext asyncContext;
    private final ServletOutputStream outputStream;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile so that the unlocked first check in sendEvent sees a close made on another thread
     * without taking the lock.
     */
    private volatile boolean closed = false;

    public SseConnection(UUID connectionId, AsyncContext asyncContext, ServletOutputStream outputStream) {
        this.connectionId = connectionId;
        this.asyncContext = asyncContext;
        this.outputStream = outputStream;
    }

    @Override
    public void sendEvent(String eventName, UUID conversationId, UUID messageId, String data) throws IOException {
        if (closed) {
            log.debug("Attempted to send event to closed connection: {}", connectionId);
            throw new IOException("Connection closed");
        }
        
        lock.lock();
        try {
            // Checked again under the lock because close may have run between the first check and
            // acquiring the lock; this keeps anything from being written after the async context
            // is completed.
            if (closed) {
                log.debug("Connection {} was closed during send attempt", connectionId);
                throw new IOException("Connection closed");
            }
            
            SseEvent event = SseEvent.builder()
                    .eventType(eventName)
                    .connectionId(connectionId)
                    .conversationId(conversationId)
                    .messageId(messageId)
                    .data(data)
                    .build();

            outputStream.write(event.toSseFormat());
            // Flushing per event makes the client receive each frame at once instead of when the
            // buffer fills.
            outputStream.flush();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // A second close, for example from the publisher and later from destroy, returns here,
            // so complete() runs only once.
            if (closed) {
                return;
            }
            
            closed = true;
            asyncContext.complete();
        } finally {
            lock.unlock();
        }
    }
}
