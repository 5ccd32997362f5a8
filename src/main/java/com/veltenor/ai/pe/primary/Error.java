package com.veltenor.ai.pe.primary;

/**
 * The error body of the PE services.
 */
public record Error(String kind, String msg) {
}
