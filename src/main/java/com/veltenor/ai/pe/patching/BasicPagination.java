/*
 * Limit and offset for patching lists; either may be null.
 */
package com.veltenor.ai.pe.patching;

public record BasicPagination(Integer limit, Integer offset) {
}
