/*
 * Holds the posted chat message body that doPost reads with Jackson.
 */
package com.veltenor.ai.streaming;

public record MessageRequest(String message) {
}
