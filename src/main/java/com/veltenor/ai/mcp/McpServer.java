package com.veltenor.ai.mcp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.infraassistant.Entitlements;
import com.veltenor.ai.pe.PEClient;

import io.modelcontextprotocol.server.McpAsyncServer;
import io.modelcontextprotocol.spec.McpSchema;

import javax.servlet.Servlet;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Main MCP Server implementation for Puppet Enterprise
 */
@Slf4j
public class McpServer {
    @Getter
    private final McpTransportProvider transportProvider;
    @Getter
    private final McpAsyncServer asyncServer;
    
    /**
     * Create a new MCP server
     * @param mcpEndpoint The endpoint for MCP communication
     * @param peClient The Puppet Enterprise client
     * @param entitlements The user entitlements
     */
    public McpServer(String mcpEndpoint, PEClient peClient, Entitlements entitlements) {
        // Create JSON object mapper for MCP
        ObjectMapper objectMapper = new ObjectMapper();
        // Incoming JSON may carry fields the MCP schema classes don't declare. With this off,
        // those fields are ignored instead of failing deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
        // Create the HTTP servlet transport provider
        this.transportProvider = McpTransportProvider.builder()
                .objectMapper(objectMapper)
                .mcpEndpoint(mcpEndpoint)
                .build();
        
        // Create the async MCP server
        this.asyncServer = io.modelcontextprotocol.server.McpServer.async(transportProvider)
                .serverInfo("puppet-enterprise-mcp", "1.0.0")
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .tools(true)
                        .resources(true, true)  // Enable resources with subscribe and listChanged
                        .prompts(true) // Enable prompts
                        .logging()
                        .build())
                .build();
        
        // Create tool registry
        McpToolRegistry registry = new McpToolRegistry(peClient, entitlements);
        
        // Create prompt registry
        McpPromptRegistry promptRegistry = new McpPromptRegistry();
        
        // Register all components
        registry.registerTools(asyncServer);
        // Both registries block until each addition completes. Every tool and prompt is therefore
        // in place before the constructor returns and the servlet is handed out.
        promptRegistry.registerPrompts(asyncServer);
        
        log.info("MCP Server initialized with endpoints: {}/message and {}/sse", mcpEndpoint, mcpEndpoint);
    }
    
    /**
     * Get the servlet to register with the web server
     * @return The servlet to register
     */
    public Servlet getServlet() {
        // The transport provider is the servlet itself, and the same instance is closed in
        // shutdown().
        return transportProvider;
    }
    
    /**
     * Shutdown the MCP server gracefully
     */
    public void shutdown() {
        try {
            log.info("Shutting down MCP server...");
            // block() waits for the graceful close to finish. Any exception is logged and
            // swallowed, so callers can carry on with further shutdown steps.
            transportProvider.closeGracefully().block();
            log.info("MCP server shutdown complete");
        } catch (Exception e) {
            log.error("Error during MCP server shutdown", e);
        }
    }
}
