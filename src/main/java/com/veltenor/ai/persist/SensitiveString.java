package com.veltenor.ai.persist;

/**
 * A secret such as the API key. toString does not show it.
 */
public record SensitiveString(String value) {
    @Override
    public String toString() {
        return "********";
    }
}
