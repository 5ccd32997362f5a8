/*
 * Defines five MCP tools and registers them on an async server. The two edge tools are added only
 * when the EDGE entitlement is present: one discovers NETCONF schemas through a PE task, and the
 * other returns bundled edgeops docs. The three Puppet code-assist tools (language guide, entity
 * listing and entity docs) are added every time. Handlers that call PE read the caller's token
 * from the exchange's transport context under PE_TOKEN and wrap it in a RequestContext; the doc
 * tools read markdown from the classpath. The device tool submits a task, then
 * waitForJobAndGetResults polls the job once a second and reduces its events to per-node results.
 * Every handler returns its text, error text included, as one TextContent with the error flag
 * false.
 */
package com.veltenor.ai.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.infraassistant.EntitlementType;
import com.veltenor.ai.infraassistant.Entitlements;
import com.veltenor.ai.pe.PEClient;

import io.modelcontextprotocol.server.McpAsyncServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Registry for MCP tools that can be called by AI models
 */
@Slf4j
public class McpToolRegistry {
    /**
     * One client is shared by every PE-backed handler for as long as the registry lives.
     */
    private final PEClient peClient;
    /**
     * Entitlements are consulted only inside registerTools, so the set of tools is fixed at
     * registration time.
     */
    private final Entitlements entitlements;
    /**
     * One static mapper, used only to serialize results and error objects, is shared by all
     * handlers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Create a new MCP tool registry
     * 
     * @param peClient The Puppet Enterprise client
     * @param entitlements The user entitlements
     */
    public McpToolRegistry(PEClient peClient, Entitlements entitlements) {
        this.peClient = peClient;
        this.entitlements = entitlements;
    }

    /**
     * Register all available tools with the MCP server
     */
    public void registerTools(McpAsyncServer server) {
        // Register edge tools only if entitled
        if (entitlements.isEntitled(EntitlementType.EDGE)) {
            log.info("Registering Puppet Edge tools");
            // Each block() waits for that tool's registration to finish before the next one
            // starts, so registration is complete and ordered when registerTools returns.
            server.addTool(getDeviceInfoTool()).block();
            server.addTool(getModuleDocsTool()).block();
        }
        
        // Register code assist tools
        log.info("Registering code assist tools");
        // The code-assist tools are registered whether or not any entitlement is present.
        server.addTool(getPuppetGuideTool()).block();
        server.addTool(getListPuppetEntitiesTool()).block();
        server.addTool(getPuppetEntityDocsTool()).block();
    }

    /**
     * Tool for discovering NETCONF schemas from network devices
     */
    private McpServerFeatures.AsyncToolSpecification getDeviceInfoTool() {
        // The description guides the model through a list-then-fetch sequence; the handler tells
        // the two calls apart only by whether identifiers is non-empty.
        return McpServerFeatures.AsyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("get_device_info")
                        .description("Discovers NETCONF schemas from network devices. " +
                                "Use this tool in two steps: " +
                                "STEP 1: Call WITHOUT identifiers to list all available schemas and their identifiers. " +
                                "STEP 2: If the user wants specific schema content, call AGAIN WITH identifiers array containing " +
                                "the schema names WITHOUT version. " +
                                "Example workflow: First call returns schemas like 'ietf-interfaces@2014-05-08', " +
                                "then call again with identifiers=['ietf-interfaces'] (remove the @version) to get the full " +
                                "YANG schema content.")
                        .inputSchema("""
                                {
                                  "type": "object",
                                  "properties": {
                                    "targets": {
                                      "type": "array",
                                      "description": "List of target devices (node names) to discover NETCONF schemas from",
                                      "items": {
                                        "type": "string"
                                      }
                                    },
                                    "identifiers": {
                                      "type": "array",
                                      "description": "Optional array of schema identifiers to fetch specific schema content. Use the identifier WITHOUT version (e.g., 'ietf-interfaces' not 'ietf-interfaces@2014-05-08')",
                                      "items": {
                                        "type": "string"
                                      }
                                    }
                                  },
                                  "required": ["targets"]
                                }
                                """)
                        .build())
                // The handler polls PE for up to two minutes, so it runs on a scheduler meant for
                // blocking work rather than on the thread that delivered the request.
                .callHandler((exchange, request) -> Mono.defer(() -> {
                    // Because of Mono.defer, none of this work runs until subscription, which
                    // places it on the scheduler chosen below.
                    log.debug("GetDeviceInfo tool invoked with args: {}", request.arguments());
                    
                    Map<String, Object> args = request.arguments();
                    // targets is required by the input schema and is passed through unchanged as
                    // the task's nodes parameter; identifiers may be absent.
                    List<String> targets = (List<String>) args.get("targets");
                    List<String> identifiers = (List<String>) args.get("identifiers");
                    
                    String resultText;
                    try {
                        // Only the token is supplied to RequestContext; its other fields are left
                        // null.
                        String token = exchange.transportContext().get("PE_TOKEN").toString();
                        RequestContext context = new RequestContext(null, token, null, null, null);
                        
                        // Run netconf_discover task
                        Map<String, Object> taskArgs = new HashMap<>();
                        // When identifiers is absent or empty, taskArgs stays empty and the task
                        // runs with no action argument, which the description presents as the
                        // schema-listing step; otherwise action get_schemas asks for the named
                        // schemas' content.
                        if (identifiers != null && !identifiers.isEmpty()) {
                            taskArgs.put("action", "get_schemas");
                            taskArgs.put("identifiers", identifiers);
                        }
                        
                        // Build task parameters
                        Map<String, Object> taskParams = new HashMap<>();
                        // Targets travel in the task parameters under "nodes", separate from the
                        // task arguments built above.
                        taskParams.put("nodes", targets);
                        
                        // The task always runs in the production environment, whatever the caller
                        // asks for.
                        JsonNode result = peClient.runTask(
                                context,
                                "production",  // environment
                                "edgeops::netconf_discover",  // task name
                                taskArgs,
                                taskParams
                        );
                        
                        // Check if we got a job ID
                        if (result.has("job") && result.get("job").has("name")) {
                            // The job's name serves as its ID for the polling that follows; a
                            // response without job.name is echoed back as JSON instead.
                            String jobId = result.get("job").get("name").asText();
                            log.info("Task submitted with job ID: {}", jobId);
                            
                            // Wait for job to complete
                            resultText = waitForJobAndGetResults(context, jobId);
                        } else {
                            // Without a job ID there is nothing to poll, so the raw submission
                            // response is the whole answer.
                            resultText = "Task submitted successfully: " + MAPPER.writeValueAsString(result);
                        }
                    } catch (Exception e) {
                        // This catches failures from the token lookup, task submission or
                        // serialization; waitForJobAndGetResults catches its own errors and
                        // returns text.
                        log.error("Failed to run netconf_discover task", e);
                        resultText = "Error running task: " + e.getMessage();
                    }
                    
                    // Both success and error text reach the client through the same result, with
                    // the error flag false.
                    return Mono.just(new McpSchema.CallToolResult(
                            List.of(new McpSchema.TextContent(resultText)),
                            false));
                }).subscribeOn(Schedulers.boundedElastic()))
                .build();
    }
    
    /**
     * Wait for a job to complete and return the results
     */
    private String waitForJobAndGetResults(RequestContext context, String jobId) {
        // Polls the job once per second until it reaches a terminal state, then turns its events
        // into JSON text; every outcome, including timeout and errors, comes back as a string.
        try {
            // Poll for job completion (max 120 seconds)
            int maxAttempts = 120;
            // The sleep follows only non-terminal polls, so the worst case is 120 polls plus about
            // 120 seconds of sleeping, with the PE request time on top.
            int attempt = 0;
            
            while (attempt < maxAttempts) {
                JsonNode jobInfo = peClient.getJob(context, jobId);
                // Any state other than the two terminal ones, such as a job still running, leads
                // to another poll.
                String state = jobInfo.get("state").asText();
                
                // Finished and failed jobs are handled identically; the state is copied into the
                // output so the caller can tell them apart.
                if ("finished".equals(state) || "failed".equals(state)) {
                    // Get the job events
                    JsonNode eventsResponse = peClient.getJobEvents(context, jobId);
                    
                    // Extract node results from node_finished events
                    Map<String, Object> nodeResults = new HashMap<>();
                    
                    // A null events response, or one without items, leaves nodeResults empty and
                    // leads to the fallback below.
                    if (eventsResponse != null && eventsResponse.has("items")) {
                        for (JsonNode event : eventsResponse.get("items")) {
                            // Only node_finished events carry per-node output; every other event
                            // type is ignored.
                            if ("node_finished".equals(event.get("type").asText())) {
                                JsonNode details = event.get("details");
                                // An event without details.node or details.detail is skipped
                                // rather than failing the whole result.
                                if (details != null && details.has("node") && details.has("detail")) {
                                    String nodeName = details.get("node").asText();
                                    JsonNode detail = details.get("detail");
                                    
                                    // Extract the result part
                                    if (detail.has("result")) {
                                        // The result subtree is kept when present, otherwise the
                                        // whole detail; if a node appears twice, the later event
                                        // overwrites the earlier one in the map.
                                        nodeResults.put(nodeName, detail.get("result"));
                                    } else {
                                        nodeResults.put(nodeName, detail);
                                    }
                                }
                            }
                        }
                    }
                    
                    // Even with no per-node results, the client gets the job ID, state and raw
                    // events rather than an empty answer.
                    if (nodeResults.isEmpty()) {
                        // Fall back to showing the raw response
                        Map<String, Object> result = new HashMap<>();
                        result.put("job_id", jobId);
                        result.put("state", state);
                        result.put("warning", "No node_finished events found in job response");
                        result.put("raw_events", eventsResponse);
                        // HashMap gives no key order, so the pretty-printed keys may appear in any
                        // order.
                        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(result);
                    }
                    
                    // Format the results nicely
                    Map<String, Object> result = new HashMap<>();
                    // Example output: {"job_id": "123", "state": "finished", "node_results":
                    // {"sw1": {...}}}, with one entry per node_finished event.
                    result.put("job_id", jobId);
                    result.put("state", state);
                    result.put("node_results", nodeResults);
                    
                    return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(result);
                }
                
                // Wait a bit before next check
                Thread.sleep(1000);
                // The counter advances only after a sleep, so maxAttempts is both the poll limit
                // and roughly the wait in seconds reported below.
                attempt++;
            }
            
            // The job keeps running in PE; this only stops the wait and reports the job ID so the
            // caller can check it later.
            return "Job " + jobId + " is still running after " + maxAttempts + " seconds. " +
                   "Please check the job status manually.";
                   
        } catch (Exception e) {
            // An InterruptedException can come from the sleep; the flag is restored before the
            // error text is returned.
            if (e instanceof InterruptedException) {
                // Keep the interrupt for the caller, which asked the wait to stop
                Thread.currentThread().interrupt();
            }
            // Failures from getJob or getJobEvents and serialization errors end up here as well.
            log.error("Error waiting for job completion", e);
            return "Error getting job results: " + e.getMessage();
        }
    }
    
    /**
     * Tool for retrieving puppetlabs-edgeops module documentation
     */
    private McpServerFeatures.AsyncToolSpecification getModuleDocsTool() {
        // A static tool with no inputs that returns the bundled edgeops markdown as-is.
        return McpServerFeatures.AsyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("get_edgeops_docs")
                        .description("Retrieves comprehensive documentation for the puppetlabs-edgeops module, " +
                                "which provides NETCONF-based network device management capabilities for Puppet Bolt. " +
                                "This tool returns detailed information about available tasks, configuration examples, " +
                                "YANG schema handling, and best practices for automating edge network devices.")
                        // Input schema is empty for this tool as it requires no arguments
                        .inputSchema("""
                                {
                                  "type": "object",
                                  "properties": {}
                                }
                                """)
                        .build())
                .callHandler((exchange, request) -> {
                    log.debug("GetEdgeopsDocs tool invoked");
                    
                    // Load the documentation from resource
                    String resultText;
                    // The resource is read on every call from /mcp/tools/ on the classpath, and
                    // try-with-resources closes the stream.
                    try (InputStream inputStream = getClass().getResourceAsStream("/mcp/tools/edgeops_context.md")) {
                        resultText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        log.error("Failed to load edgeops documentation", e);
                        // A read failure is reported as the tool's text instead of failing the
                        // call.
                        resultText = "Error loading edgeops documentation: " + e.getMessage();
                    }
                    
                    return Mono.just(new McpSchema.CallToolResult(
                            List.of(new McpSchema.TextContent(resultText)),
                            false));
                })
                .build();
    }
    
    /**
     * Tool for retrieving Puppet language reference guide
     */
    private McpServerFeatures.AsyncToolSpecification getPuppetGuideTool() {
        // Same pattern as the edgeops docs tool: no inputs, and a markdown resource returned
        // verbatim.
        return McpServerFeatures.AsyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("get_puppet_guide")
                        .description("Retrieves comprehensive Puppet language reference documentation covering " +
                                "syntax, patterns, and best practices for writing Puppet code. Includes examples of " +
                                "classes, resources, conditionals, common patterns like package-file-service, " +
                                "and guidance on organizing Puppet manifests.")
                        .inputSchema("""
                                {
                                  "type": "object",
                                  "properties": {}
                                }
                                """)
                        .build())
                .callHandler((exchange, request) -> {
                    log.debug("GetPuppetGuide tool invoked");
                    
                    String resultText;
                    // The guide is re-read on every call; nothing is cached between calls.
                    try (InputStream inputStream = getClass().getResourceAsStream("/mcp/tools/puppet_language_guide.md")) {
                        resultText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        log.error("Failed to load Puppet language guide", e);
                        // A read failure becomes the tool's text, as in the other doc tool.
                        resultText = "Error loading Puppet language guide: " + e.getMessage();
                    }
                    
                    return Mono.just(new McpSchema.CallToolResult(
                            List.of(new McpSchema.TextContent(resultText)),
                            false));
                })
                .build();
    }
    
    
    /**
     * Tool for discovering available Puppet entities in an environment
     */
    private McpServerFeatures.AsyncToolSpecification getListPuppetEntitiesTool() {
        // Lists Puppet entities from PE for one environment, either for all modules or for a
        // single module.
        return McpServerFeatures.AsyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("list_puppet_entities")
                        .description("Discover all available Puppet entities in the environment. " +
                                "Returns all entities including core resource types (package, service), " +
                                "module classes (prometheus, prometheus::server), defined types (prometheus::scrape_job), " +
                                "and functions. Use this to explore what's available before writing code. " +
                                "Each entity includes name, type, module, and description. " +
                                "Optionally filter by module name.")
                        .inputSchema("""
                                {
                                  "type": "object",
                                  "properties": {
                                    "environment": {
                                      "type": "string",
                                      "description": "Puppet environment to query for entities (defaults to 'production')"
                                    },
                                    "module": {
                                      "type": "string",
                                      "description": "Optional module name to filter entities (e.g., 'profile', 'prometheus'). If not specified, returns all entities."
                                    }
                                  }
                                }
                                """)
                        .build())
                .callHandler((exchange, request) -> {
                    Map<String, Object> args = request.arguments();
                    // The environment falls back to production only when the key is missing from
                    // the arguments.
                    String environment = args.containsKey("environment") ? (String) args.get("environment") : "production";
                    // Without a module key, module stays null and the handler lists entities from
                    // every module.
                    String module = args.containsKey("module") ? (String) args.get("module") : null;
                    
                    log.debug("ListPuppetEntities tool invoked for environment: {}, module: {}", environment, module);
                    
                    String resultText;
                    try {                        
                        // Get token from transport context
                        String token = exchange.transportContext().get("PE_TOKEN").toString();
                        RequestContext context = new RequestContext(null, token, null, null, null);
                        
                        JsonNode entities;
                        // A blank or whitespace-only module counts as absent, so module "  " lists
                        // everything.
                        if (module != null && !module.trim().isEmpty()) {
                            // Get entities for specific module
                            entities = peClient.getPuppetDocumentationForModule(context, environment, module);
                        } else {
                            // Get all entities
                            entities = peClient.getPuppetDocumentation(context, environment);
                        }
                        
                        // Format the response as pretty-printed JSON
                        resultText = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(entities);
                    } catch (Exception e) {
                        // Token lookup, PE and serialization failures are all returned as text
                        // rather than failing the call.
                        log.error("Failed to retrieve Puppet entities", e);
                        resultText = "Error retrieving Puppet entities: " + e.getMessage();
                    }
                    
                    return Mono.just(new McpSchema.CallToolResult(
                            List.of(new McpSchema.TextContent(resultText)),
                            false));
                })
                .build();
    }
    
    /**
     * Tool for retrieving detailed documentation for a specific Puppet entity
     */
    private McpServerFeatures.AsyncToolSpecification getPuppetEntityDocsTool() {
        // Fetches one entity's documentation; the caller is expected to take entity_type and
        // module from list_puppet_entities output.
        return McpServerFeatures.AsyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("get_puppet_entity_docs")
                        .description("Get detailed documentation for a specific Puppet entity. " +
                                "Returns the complete documentation including parameters, properties, " +
                                "types, defaults, valid values, and usage examples. " +
                                "Use list_puppet_entities() first to discover available entities and " +
                                "get their entity_type and module, then use those values here to retrieve " +
                                "full documentation.")
                        .inputSchema("""
                                {
                                  "type": "object",
                                  "properties": {
                                    "entity_name": {
                                      "type": "string",
                                      "description": "Name of the entity (e.g., 'package', 'prometheus::server', 'adhoc::file_apply')"
                                    },
                                    "entity_type": {
                                      "type": "string",
                                      "description": "Type of the entity (e.g., 'puppet_classes', 'puppet_plans', 'resource_types', 'defined_types', 'puppet_functions')"
                                    },
                                    "module": {
                                      "type": "string",
                                      "description": "Module name where the entity is defined (e.g., 'profile', 'prometheus', 'stdlib')"
                                    },
                                    "environment": {
                                      "type": "string",
                                      "description": "Puppet environment to query (defaults to 'production')"
                                    }
                                  },
                                  "required": ["entity_name", "entity_type", "module"]
                                }
                                """)
                        .build())
                .callHandler((exchange, request) -> {
                    Map<String, Object> args = request.arguments();
                    String entityName = (String) args.get("entity_name");
                    String entityType = (String) args.get("entity_type");
                    String module = (String) args.get("module");
                    // The schema marks environment as optional, so it defaults to production like
                    // the listing tool.
                    String environment = args.containsKey("environment") ? (String) args.get("environment") : "production";
                    
                    log.debug("GetPuppetEntityDocs tool invoked with entity_name: {}, entity_type: {}, module: {}, environment: {}", 
                            entityName, entityType, module, environment);
                    
                    String resultText;
                    // The checks run in order: entity_name, then entity_type, then module. Only
                    // the first missing or blank value is reported, as {"error": "Invalid
                    // parameter", "message": "... is required and cannot be empty"}.
                    try {
                        // Validate required parameters
                        if (entityName == null || entityName.trim().isEmpty()) {
                            // Return an error response
                            ObjectNode errorResponse = MAPPER.createObjectNode();
                            errorResponse.put("error", "Invalid parameter");
                            errorResponse.put("message", "entity_name parameter is required and cannot be empty");
                            
                            String errorText = MAPPER.writerWithDefaultPrettyPrinter()
                                    .writeValueAsString(errorResponse);
                            
                            // Early returns skip the PE call entirely; the error flag is still
                            // false, so clients see the problem only in the JSON text.
                            return Mono.just(new McpSchema.CallToolResult(
                                    List.of(new McpSchema.TextContent(errorText)),
                                    false));
                        }
                        
                        // Whitespace-only values count as missing here, the same as for
                        // entity_name.
                        if (entityType == null || entityType.trim().isEmpty()) {
                            // Return an error response
                            ObjectNode errorResponse = MAPPER.createObjectNode();
                            errorResponse.put("error", "Invalid parameter");
                            errorResponse.put("message", "entity_type parameter is required and cannot be empty");
                            
                            String errorText = MAPPER.writerWithDefaultPrettyPrinter()
                                    .writeValueAsString(errorResponse);
                            
                            return Mono.just(new McpSchema.CallToolResult(
                                    List.of(new McpSchema.TextContent(errorText)),
                                    false));
                        }
                        
                        // The module is required because the PE lookup below is scoped to one
                        // module.
                        if (module == null || module.trim().isEmpty()) {
                            // Return an error response
                            ObjectNode errorResponse = MAPPER.createObjectNode();
                            errorResponse.put("error", "Invalid parameter");
                            errorResponse.put("message", "module parameter is required and cannot be empty");
                            
                            String errorText = MAPPER.writerWithDefaultPrettyPrinter()
                                    .writeValueAsString(errorResponse);
                            
                            return Mono.just(new McpSchema.CallToolResult(
                                    List.of(new McpSchema.TextContent(errorText)),
                                    false));
                        }
                        
                        // Get token from transport context
                        String token = exchange.transportContext().get("PE_TOKEN").toString();
                        // Validation happens before the token is read, so a bad request never
                        // touches the transport context.
                        RequestContext context = new RequestContext(null, token, null, null, null);
                        
                        // The argument order is environment, module, name, then type, which
                        // differs from the order the arguments were read above.
                        JsonNode entityDoc = peClient.getPuppetEntityDocumentation(context, environment, module, entityName, entityType);
                        
                        // Format the response as pretty-printed JSON
                        resultText = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(entityDoc);
                    } catch (Exception e) {
                        // Any exception from the token lookup, the PE call or serialization ends
                        // here as text.
                        log.error("Failed to retrieve Puppet entity documentation", e);
                        resultText = "Error retrieving entity documentation: " + e.getMessage();
                    }
                    
                    // The shared return for both the success path and the exception path.
                    return Mono.just(new McpSchema.CallToolResult(
                            List.of(new McpSchema.TextContent(resultText)),
                            false));
                })
                .build();
    }
}
