/*
 * Exposes a tool the language model can call to run a PQL query through PEClient, returning the
 * query with its JSON result. runPqlQuery wraps the query in executeWithToolEvents. That method
 * brackets the query with TOOL_START and TOOL_END events on the request's publisher when one is
 * present, so the stream shows when the tool begins and ends.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.pe.puppetdb.PqlResponse;
import com.veltenor.ai.streaming.SseEventType;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolMemoryId;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PuppetDBTools {
    final PEClient peClient;

    public PuppetDBTools(PEClient peClient) {
        this.peClient = peClient;
    }

    @Tool("""
            Executes a valid Puppet Query Language (PQL) query against PuppetDB and returns the resulting data. \
            Use this after calling queryPuppetDb to get the result. Include the query in the response to the user.
            
            When calling this tool, you must provide:
            - startMessage: A short phrase summarizing what you're querying (e.g., "Executing PQL query for node facts", "Running PuppetDB query")
            - endMessage: A short phrase summarizing what the query returned
            """)
    public PqlResponse runPqlQuery(@ToolMemoryId RequestContext requestContext, @P("A raw PQL query string. Must not be wrapped in backticks. Must not contain newlines.") String pql, String startMessage, String endMessage) {
        log.debug("Executing runPqlQuery");
        return executeWithToolEvents(requestContext, startMessage, endMessage, () -> {
            // Execute PQL query
            try {
                log.trace("Executing PQL: {}", pql);
                JsonNode queryResult = peClient.queryPDB(pql, requestContext);
                log.debug("Result: {}", queryResult);
                return new PqlResponse(pql, queryResult);
            } catch (Exception e) {
                // Any query failure becomes a RuntimeException whose message carries the PQL and
                // PuppetDB's error message; the original exception is not attached as its cause.
                throw new RuntimeException("Error when trying to execute PQL. PQL to execute:\n `" + pql + "`.\n\n Error from PuppetDB: \n" + e.getMessage());
            }
        });
    }

    private <T> T executeWithToolEvents(RequestContext context, String startMessage, String endMessage, Supplier<T> supplier) {
        if (context.publisher() != null) {
            context.publisher().publishEvent(context.conversationId(), SseEventType.TOOL_START, context.messageId(), startMessage);
        }
        // TOOL_END is sent from finally, so it follows TOOL_START even when the supplier throws.
        // With no publisher neither event is sent, and the supplier still runs.
        try {
            return supplier.get();
        } finally {
            if (context.publisher() != null) {
                context.publisher().publishEvent(context.conversationId(), SseEventType.TOOL_END, context.messageId(), endMessage);
            }
        }
    }
}
