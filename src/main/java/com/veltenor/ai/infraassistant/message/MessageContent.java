package com.veltenor.ai.infraassistant.message;

/**
 * One part of a message; kind is the name of a MessageContentEntity.ContentKind.
 */
public record MessageContent(String kind, String content) {
}
