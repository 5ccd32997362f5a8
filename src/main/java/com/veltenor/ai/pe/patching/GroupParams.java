/*
 * Each field is boxed, so any of them may be null; the enums keep their lowercase strings in field
 * and direction, not in value.
 */
package com.veltenor.ai.pe.patching;

import lombok.Getter;

/**
 * Sorting, paging and the updates filter of the patch groups list.
 */
public record GroupParams(OrderBy orderBy, Order order, Integer limit, Integer offset, Boolean withUpdatesOnly) {
    @Getter
    public enum OrderBy {
        NAME("name"),
        NODE_COUNT("node_count");

        private final String field;

        OrderBy(String field) {
            this.field = field;
        }
    }

    @Getter
    public enum Order {
        ASC("asc"),
        DESC("desc");

        private final String direction;

        Order(String direction) {
            this.direction = direction;
        }
    }
}
