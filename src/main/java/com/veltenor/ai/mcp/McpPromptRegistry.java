/*
 * Builds the single write_netconf_task prompt and registers it on an MCP async server. When a
 * client requests the prompt, the handler reads a markdown template from the classpath,
 * substitutes the caller's arguments into its placeholders, and returns the filled text as one
 * user message. The template is read again on every request and nothing is cached.
 */
package com.veltenor.ai.mcp;

import io.modelcontextprotocol.server.McpAsyncServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

/**
 * Registry for MCP prompts
 */
@Slf4j
public class McpPromptRegistry {
    
    /**
     * Register all MCP prompts with the server
     */
    public void registerPrompts(McpAsyncServer server) {
        // block() waits until the server has accepted the prompt, so the prompt is registered by
        // the time registerPrompts returns.
        server.addPrompt(getWriteNetconfTaskPrompt()).block();
        
        // The count in this message is fixed text and does not track the prompts actually added.
        log.info("Registered 1 MCP prompt");
    }
    
    /**
     * Prompt for writing NETCONF tasks
     */
    private McpServerFeatures.AsyncPromptSpecification getWriteNetconfTaskPrompt() {
        // The boolean on each argument marks it as required: task_objective is required and
        // target_devices is optional, although the handler supplies a default for both.
        McpSchema.Prompt prompt = new McpSchema.Prompt(
            "write_netconf_task",
            "Template for writing Puppet Bolt tasks using the puppetlabs-edgeops module for NETCONF-enabled devices",
            List.of(
                new McpSchema.PromptArgument(
                    "task_objective",
                    "What the NETCONF task should accomplish (e.g., 'configure interface', 'setup BGP', 'configure VLANs', 'get operational data')",
                    true
                ),
                new McpSchema.PromptArgument(
                    "target_devices",
                    "Optional: Specific target devices to query for YANG model support (e.g., 'switch1.example.com')",
                    false
                )
            )
        );
        
        return new McpServerFeatures.AsyncPromptSpecification(
            prompt,
            (exchange, request) -> {
                // Arguments arrive as a plain map keyed by the argument names declared above.
                Map<String, Object> arguments = request.arguments();
                // Clients may omit arguments entirely. An empty map lets the defaults
                // below apply.
                arguments = (arguments != null) ? arguments : new HashMap<>();
                // Example: with {"task_objective": "setup BGP"}, the template gets "setup BGP" for
                // its objective and the OpenConfig default text for its devices.
                String generatedPrompt = generateWriteNetconfTaskPrompt(arguments);
                
                // The filled template is wrapped in a single USER-role text message under a fixed
                // description.
                return Mono.just(new McpSchema.GetPromptResult(
                    "Generated prompt for write_netconf_task",
                    List.of(new McpSchema.PromptMessage(
                        McpSchema.Role.USER,
                        new McpSchema.TextContent(generatedPrompt))
                    )
                ));
            }
        );
    }
    
    /**
     * Generate the write_netconf_task prompt with the provided arguments
     */
    private String generateWriteNetconfTaskPrompt(Map<String, Object> arguments) {
        // Load prompt template from resources
        String promptTemplate = loadPromptTemplate("write-netconf-task.md");
        
        // Extract arguments
        String taskObjective = Objects.requireNonNullElse((String) arguments.get("task_objective"), "perform NETCONF operation");
        // The defaults apply when a key is absent from the map or its value is null.
        String targetDevices = Objects.requireNonNullElse((String) arguments.get("target_devices"), "Not specified - use OpenConfig models as default");
        
        // Substitute variables
        promptTemplate = promptTemplate.replace("{{task_objective}}", taskObjective);
        // String.replace is literal, not regex, and replaces every occurrence; a placeholder
        // missing from the template leaves the text unchanged.
        promptTemplate = promptTemplate.replace("{{target_devices}}", targetDevices);
        
        return promptTemplate;
    }
    
    /**
     * Load a prompt template from resources
     */
    private String loadPromptTemplate(String filename) {
        // The leading slash resolves the name from the classpath root under /mcp/prompts/, and
        // try-with-resources closes the stream on both paths.
        try (InputStream inputStream = getClass().getResourceAsStream("/mcp/prompts/" + filename)) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On a read failure, the error message itself becomes the template, so the client
            // receives it with no placeholders substituted.
            return "Error loading prompt template: " + e.getMessage();
        }
    }
}
