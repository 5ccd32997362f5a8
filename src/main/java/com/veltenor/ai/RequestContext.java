package com.veltenor.ai;

import com.veltenor.ai.streaming.Publisher;

import java.util.UUID;

/**
 * What a request carries through the service and its tools. The tools receive it as their memory
 * id; publisher and messageId are set only while an answer is streamed.
 */
public record RequestContext(UUID subjectId, String token, UUID conversationId, Publisher publisher, UUID messageId) {
}
