package com.veltenor.ai.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.Main;
import com.veltenor.ai.TestSupport;
import com.veltenor.ai.infraassistant.EntitlementType;
import com.veltenor.ai.infraassistant.Entitlements;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.streaming.StreamingServer;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The MCP server as a client sees it: the SDK's SSE client against the served McpServer, with
 * the PE stand-in behind it.
 */
class McpServerTest {
    /** A user's token at the PE stand-in. */
    private static final String TOKEN = "admin-token";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Main main;
    private static McpSyncClient client;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 in the test settings makes `Main` bind a free port, read back through
        // `getPort()`.
        main = Main.start(TestSupport.settings());
        client = connect(main.getPort(), TOKEN);
    }

    @AfterAll
    static void stop() {
        client.closeGracefully();
        main.stop();
    }

    /** An initialized client of the server on port, sending token as X-Authentication. */
    private static McpSyncClient connect(int port, String token) {
        // Every request, including the SSE connection, carries the token, so the server acts for
        // that user.
        McpSyncClient mcp = McpClient.sync(HttpClientSseClientTransport.builder("http://127.0.0.1:" + port)
                        .sseEndpoint("/mcp/sse")
                        .customizeRequest(b -> b.header("X-Authentication", token))
                        .build())
                .requestTimeout(Duration.ofSeconds(30))
                .build();
        // `initialize` must succeed before tools or prompts can be used; the reported server name
        // confirms the right endpoint.
        McpSchema.InitializeResult init = mcp.initialize();
        assertEquals("puppet-enterprise-mcp", init.serverInfo().name());
        return mcp;
    }

    private static Set<String> toolNames(McpSyncClient mcp) {
        return mcp.listTools().tools().stream().map(McpSchema.Tool::name).collect(Collectors.toSet());
    }

    private static String callText(McpSyncClient mcp, String tool, Map<String, Object> arguments) {
        McpSchema.CallToolResult result = mcp.callTool(new McpSchema.CallToolRequest(tool, arguments));
        // `isError` may be absent; `Boolean.TRUE.equals` treats null as success.
        assertFalse(Boolean.TRUE.equals(result.isError()));
        // Assumes the first content item is text.
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    private static JsonNode callJson(McpSyncClient mcp, String tool, Map<String, Object> arguments) throws Exception {
        return MAPPER.readTree(callText(mcp, tool, arguments));
    }

    private static Set<String> names(JsonNode entities) {
        // A sorted set, so entity names compare regardless of order and duplicates collapse.
        Set<String> names = new TreeSet<>();
        entities.forEach(e -> names.add(e.path("name").asText()));
        return names;
    }

    private static String resource(String path) throws Exception {
        // Reads a classpath resource as UTF-8 text to compare with a tool's output.
        try (InputStream in = McpServerTest.class.getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void withoutEdgeOnlyTheCodeAssistToolsAreListed() throws Exception {
        // Without the `EDGE` entitlement, only these three tools are registered.
        assertEquals(Set.of("get_puppet_guide", "list_puppet_entities", "get_puppet_entity_docs"), toolNames(client));
        assertEquals(resource("/mcp/tools/puppet_language_guide.md"), callText(client, "get_puppet_guide", Map.of()));
    }

    @Test
    void listPuppetEntitiesReadsTheEnvironmentsDocumentationWithTheCallersToken() throws Exception {
        JsonNode all = callJson(client, "list_puppet_entities", Map.of());
        // With no arguments, the listing uses the production environment.
        assertEquals("production", all.path("environment").asText());
        assertEquals(Set.of("profile::webserver", "profile::firewall", "stdlib::ensure", "file_line"),
                names(all.path("entities")));

        JsonNode stdlib = callJson(client, "list_puppet_entities", Map.of("module", "stdlib"));
        assertEquals(Set.of("stdlib::ensure", "file_line"), names(stdlib.path("entities")));

        JsonNode development = callJson(client, "list_puppet_entities", Map.of("environment", "development"));
        assertEquals(Set.of("profile::base"), names(development.path("entities")));

        // The token of each posted message reaches PE: one it doesn't know is refused there.
        McpSyncClient stranger = connect(main.getPort(), "unknown-token");
        String refused = callText(stranger, "list_puppet_entities", Map.of());
        stranger.closeGracefully();
        // PE's refusal comes back as text with an error prefix, not as an MCP error, since
        // `callText` asserts the call succeeded.
        assertTrue(refused.startsWith("Error retrieving Puppet entities:"), refused);
    }

    @Test
    void getPuppetEntityDocsReturnsTheEntityAndChecksItsArguments() throws Exception {
        JsonNode doc = callJson(client, "get_puppet_entity_docs",
                Map.of("entity_name", "profile::webserver", "entity_type", "puppet_classes", "module", "profile"));
        assertEquals("profile::webserver", doc.path("name").asText());
        assertEquals("port", doc.path("parameters").path(0).path("name").asText());

        // A whitespace-only name counts as empty and is answered with a JSON error object rather
        // than a failed call.
        JsonNode blank = callJson(client, "get_puppet_entity_docs",
                Map.of("entity_name", "  ", "entity_type", "puppet_classes", "module", "profile"));
        assertEquals("Invalid parameter", blank.path("error").asText());
        assertEquals("entity_name parameter is required and cannot be empty", blank.path("message").asText());

        JsonNode noModule = callJson(client, "get_puppet_entity_docs",
                Map.of("entity_name", "file_line", "entity_type", "resource_types"));
        assertEquals("module parameter is required and cannot be empty", noModule.path("message").asText());

        // A class absent from the module's documentation gives an error text instead of JSON.
        String missing = callText(client, "get_puppet_entity_docs",
                Map.of("entity_name", "profile::nothing", "entity_type", "puppet_classes", "module", "profile"));
        assertTrue(missing.startsWith("Error retrieving entity documentation:"), missing);
    }

    @Test
    void writeNetconfTaskPromptFillsInItsArgumentsOrTheirDefaults() {
        String filled = promptText(Map.of("task_objective", "configure VLAN 20 on access ports",
                "target_devices", "router01.example.com"));
        assertTrue(filled.contains("configure VLAN 20 on access ports"), filled);
        assertTrue(filled.contains("router01.example.com"), filled);
        // No `{{` placeholder is left, whether arguments are given or the defaults fill them.
        assertFalse(filled.contains("{{"), filled);

        String defaults = promptText(Map.of());
        assertTrue(defaults.contains("perform NETCONF operation"), defaults);
        assertTrue(defaults.contains("Not specified - use OpenConfig models as default"), defaults);
        assertFalse(defaults.contains("{{"), defaults);
    }

    private static String promptText(Map<String, Object> arguments) {
        // The prompt is read as its first message, which must come from the user role.
        McpSchema.GetPromptResult result = client.getPrompt(new McpSchema.GetPromptRequest("write_netconf_task", arguments));
        assertEquals(McpSchema.Role.USER, result.messages().get(0).role());
        return ((McpSchema.TextContent) result.messages().get(0).content()).text();
    }

    /** A server whose Entitlements grant EDGE, so the edge tools are registered. */
    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class WithEdge {
        private McpServer edgeMcp;
        private StreamingServer streaming;
        private Server server;
        private McpSyncClient edge;

        @BeforeAll
        void serve() throws Exception {
            PEClient peClient = main.getAiService().getPeClient();
            // Grants `EDGE` and nothing else, overriding whatever PE would report.
            Entitlements entitlements = new Entitlements(peClient) {
                @Override
                public boolean isEntitled(EntitlementType type) {
                    return type == EntitlementType.EDGE;
                }
            };
            edgeMcp = new McpServer("/mcp", peClient, entitlements);
            streaming = new StreamingServer(main.getAiService());
            // A separate Jetty server on a free port, serving both the streaming endpoint and the
            // edge-enabled MCP server.
            server = Main.serve(0, "/infra-assistant", streaming, "/mcp", edgeMcp, peClient);
            // The bound port is read from the server's first connector.
            edge = connect(((ServerConnector) server.getConnectors()[0]).getLocalPort(), TOKEN);
        }

        @AfterAll
        void stopServer() throws Exception {
            edge.closeGracefully();
            edgeMcp.shutdown();
            streaming.shutdown();
            server.stop();
        }

        @Test
        void edgeToolsAreListedAndTheDocsAreTheModulesResource() throws Exception {
            // With `EDGE`, the two edge tools are added to the three code-assist tools.
            assertEquals(Set.of("get_device_info", "get_edgeops_docs", "get_puppet_guide", "list_puppet_entities",
                    "get_puppet_entity_docs"), toolNames(edge));
            assertEquals(resource("/mcp/tools/edgeops_context.md"), callText(edge, "get_edgeops_docs", Map.of()));
        }

        @Test
        void getDeviceInfoRunsNetconfDiscoverAndReturnsEachNodesResult() throws Exception {
            // Without identifiers, the job lists each schema's identifier but no content.
            JsonNode listed = callJson(edge, "get_device_info", Map.of("targets", List.of("router01.example.com")));
            assertEquals("finished", listed.path("state").asText());
            JsonNode schemas = listed.path("node_results").path("router01.example.com").path("schemas");
            assertEquals(List.of("ietf-interfaces", "ietf-system"),
                    schemas.findValuesAsText("identifier"));
            assertTrue(schemas.findValues("content").isEmpty());

            // Naming an identifier fetches only that schema, with its YANG text as content.
            JsonNode fetched = callJson(edge, "get_device_info",
                    Map.of("targets", List.of("router01.example.com"), "identifiers", List.of("ietf-system")));
            JsonNode system = fetched.path("node_results").path("router01.example.com").path("schemas");
            assertEquals(1, system.size());
            assertTrue(system.path(0).path("content").asText().contains("leaf hostname"));

            // A node the orchestrator can't reach has no node_finished event: the raw events come back.
            JsonNode unreached = callJson(edge, "get_device_info", Map.of("targets", List.of("switch9.example.com")));
            assertEquals("failed", unreached.path("state").asText());
            assertEquals("No node_finished events found in job response", unreached.path("warning").asText());
            // The first raw event is the node's failure.
            assertEquals("node_failed", unreached.path("raw_events").path("items").path(0).path("type").asText());
        }
    }
}
