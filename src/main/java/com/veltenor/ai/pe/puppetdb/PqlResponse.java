/*
 * Pairs a PQL query with the JSON result it produced.
 */
package com.veltenor.ai.pe.puppetdb;

import com.fasterxml.jackson.databind.JsonNode;

public record PqlResponse(String pql, JsonNode result) {
}
