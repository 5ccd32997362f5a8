/*
 * Sort direction of orchestrator job lists; value holds its lowercase name.
 */
package com.veltenor.ai.pe.orchestrator;

import lombok.Getter;

@Getter
public enum Order {
    ASC("asc"),
    DESC("desc");

    private final String value;

    Order(String value) {
        this.value = value;
    }
}
