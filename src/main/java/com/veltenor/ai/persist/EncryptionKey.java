package com.veltenor.ai.persist;

/**
 * The key ServiceConfig is built with. Nothing reads it yet.
 */
public record EncryptionKey(String value) {
    @Override
    public String toString() {
        return "********";
    }
}
