/*
 * Boots the service from a properties file. main loads the file and calls start, which turns the
 * settings into a ServiceConfig and an EntityManagerFactory, builds AiService, builds the
 * streaming and MCP servers from it, and starts Jetty. The returned Main keeps every part that
 * stop must release. main registers stop as a shutdown hook, then blocks on the Jetty thread.
 * start is public and returns the running instance, so it can be used without main; getPort then
 * reports the port that was actually bound.
 */
package com.veltenor.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.infraassistant.conversation.ConversationService;
import com.veltenor.ai.mcp.McpServer;
import com.veltenor.ai.persist.EncryptionKey;
import com.veltenor.ai.persist.SensitiveString;
import com.veltenor.ai.settings.AiProvider;
import com.veltenor.ai.streaming.StreamingServer;
import com.veltenor.ai.pe.PEClient;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceConfiguration;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the service: reads the settings file, builds the services and serves the streaming API
 * and the MCP endpoint on Jetty. Run as {@code java -jar <artifact> <settings file>}.
 */
@Slf4j
public class Main {
    private final Server server;
    private final StreamingServer streamingServer;
    private final McpServer mcpServer;
    private final EntityManagerFactory emf;
    @Getter
    private final AiService aiService;

    private Main(Server server, StreamingServer streamingServer, McpServer mcpServer, EntityManagerFactory emf,
                 AiService aiService) {
        this.server = server;
        this.streamingServer = streamingServer;
        this.mcpServer = mcpServer;
        this.emf = emf;
        this.aiService = aiService;
    }

    /**
     * Exits with status 2 unless there is exactly one argument. The file is read in the usual
     * key=value properties format, with the UTF-8 decoding of Files.newBufferedReader.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar <artifact> <settings file>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(reader);
        }
        Main main = start(settings);
        // The hook runs stop when the JVM shuts down, for example on SIGTERM. After that, join
        // returns and main ends.
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
        log.info("Listening on port {}", main.getPort());
        main.server.join();
    }

    public static Main start(Properties settings) throws Exception {
        ServiceConfig config = serviceConfig(settings);
        EntityManagerFactory emf = entityManagerFactory(settings);
        AiService aiService = new AiService(config, emf);
        StreamingServer streamingServer = new StreamingServer(aiService);
        // The endpoint is read once, so McpServer and the servlet mapping always see the same
        // path.
        String mcpEndpoint = settings.getProperty("mcpEndpoint", "/mcp");
        McpServer mcpServer = new McpServer(mcpEndpoint, aiService.getPeClient(), aiService.getEntitlements());
        // Defaults are port 8080 and path /infra-assistant. A non-numeric port throws
        // NumberFormatException. Port 0 lets Jetty pick a free port, which getPort then reports.
        Server server = serve(Integer.parseInt(settings.getProperty("port", "8080")),
                settings.getProperty("streamingPath", "/infra-assistant"), streamingServer,
                mcpEndpoint, mcpServer, aiService.getPeClient());
        return new Main(server, streamingServer, mcpServer, emf, aiService);
    }

    public int getPort() {
        // Server(int) creates exactly one ServerConnector, so index 0 is that connector.
        // getLocalPort gives the bound port, which is the real one when 0 was requested.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * The streaming and MCP servers are shut down first, then Jetty, then the database. A failure
     * while stopping Jetty is only logged, so emf.close still runs.
     */
    public void stop() {
        streamingServer.shutdown();
        mcpServer.shutdown();
        try {
            server.stop();
        } catch (Exception e) {
            log.error("Error stopping the web server", e);
        }
        emf.close();
    }

    /**
     * Builds the ServiceConfig from the settings whose keys are its setters' names. Absent keys keep
     * the defaults.
     */
    public static ServiceConfig serviceConfig(Properties settings) {
        // encryptionKey bypasses set, so an absent key passes null to EncryptionKey. aiProvider
        // must match an AiProvider constant name exactly, or valueOf throws
        // IllegalArgumentException. timeout and pdbTimeoutSeconds must parse as integers.
        // storeCompletions is false for any value except a case-insensitive "true".
        ServiceConfig config = new ServiceConfig(new EncryptionKey(settings.getProperty("encryptionKey")));
        set(settings, "apiKey", value -> config.setApiKey(new SensitiveString(value)));
        set(settings, "llmUrl", config::setLlmUrl);
        set(settings, "aiProvider", value -> config.setAiProvider(AiProvider.valueOf(value)));
        set(settings, "timeout", value -> config.setTimeout(Integer.parseInt(value)));
        set(settings, "classifierUrl", config::setClassifierUrl);
        set(settings, "rbacUrl", config::setRbacUrl);
        set(settings, "serverUrl", config::setServerUrl);
        set(settings, "orchestratorUrl", config::setOrchestratorUrl);
        set(settings, "puppetDBUrl", config::setPuppetDBUrl);
        set(settings, "codeManagerUrl", config::setCodeManagerUrl);
        set(settings, "patchingUrl", config::setPatchingUrl);
        set(settings, "vrsUrl", config::setVrsUrl);
        set(settings, "licenseUrl", config::setLicenseUrl);
        set(settings, "forgeUrl", config::setForgeUrl);
        set(settings, "pdbTimeoutSeconds", value -> config.setPdbTimeoutSeconds(Integer.parseInt(value)));
        set(settings, "infraAssistantModelName", config::setInfraAssistantModelName);
        set(settings, "puppetDbAgentModelName", config::setPuppetDbAgentModelName);
        set(settings, "azureApiVersion", config::setAzureApiVersion);
        set(settings, "storeCompletions", value -> config.setStoreCompletions(Boolean.parseBoolean(value)));
        return config;
    }

    /**
     * Absent or blank values are skipped, so the ServiceConfig default stays in place. Other
     * values are trimmed first, so " 30 " sets 30.
     */
    private static void set(Properties settings, String key, Consumer<String> setter) {
        String value = settings.getProperty(key);
        if (value != null && !value.isBlank()) {
            setter.accept(value.trim());
        }
    }

    /**
     * The conversation store on the configured database. Hibernate creates or updates the schema
     * from the entities.
     */
    public static EntityManagerFactory entityManagerFactory(Properties settings) throws ClassNotFoundException {
        // JDBC settings missing from the file are passed as null. Hibernate's "update" mode adds
        // missing tables and columns at startup but does not drop any.
        PersistenceConfiguration unit = new PersistenceConfiguration("conversations")
                .property(PersistenceConfiguration.JDBC_URL, settings.getProperty("jdbcUrl"))
                .property(PersistenceConfiguration.JDBC_USER, settings.getProperty("jdbcUser"))
                .property(PersistenceConfiguration.JDBC_PASSWORD, settings.getProperty("jdbcPassword"))
                .property("hibernate.hbm2ddl.auto", "update");
        // Each entity class is loaded by name. A name that does not resolve aborts startup with
        // ClassNotFoundException.
        for (String entity : ConversationService.ENTITIES) {
            unit.managedClass(Class.forName(entity));
        }
        return unit.createEntityManagerFactory();
    }

    /**
     * Serves the streaming servlet under streamingPath, behind the filter that turns the
     * X-Authentication token into the "subject-id" and "auth-token" attributes, and the MCP servlet
     * under mcpEndpoint.
     */
    public static Server serve(int port, String streamingPath, StreamingServer streaming, String mcpEndpoint,
                               McpServer mcp, PEClient peClient) throws Exception {
        // Async support is enabled on both servlets and on the filter. Under the servlet rules, a
        // request can start async processing only if every filter in its chain allows it.
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder streamingHolder = new ServletHolder(streaming.getServlet());
        streamingHolder.setAsyncSupported(true);
        context.addServlet(streamingHolder, streamingPath + "/*");
        FilterHolder auth = new FilterHolder(authFilter(peClient));
        auth.setAsyncSupported(true);
        // The filter applies to REQUEST dispatches under the streaming path only. The MCP endpoint
        // gets no filter here.
        context.addFilter(auth, streamingPath + "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder mcpHolder = new ServletHolder(mcp.getServlet());
        mcpHolder.setAsyncSupported(true);
        context.addServlet(mcpHolder, mcpEndpoint + "/*");

        Server server = new Server(port);
        server.setHandler(context);
        // start binds the port before returning, so getPort works as soon as serve returns.
        server.start();
        return server;
    }

    /**
     * Asks RBAC for the token's user. A missing or refused token sets no attributes, and
     * StreamingServer answers 401.
     */
    private static Filter authFilter(PEClient peClient) {
        // Builds a RequestContext that holds only the token and asks RBAC for the current user.
        // The user's id is parsed as a UUID before either attribute is set, so a request gets both
        // attributes or neither.
        return (request, response, chain) -> {
            String token = ((HttpServletRequest) request).getHeader("X-Authentication");
            if (token != null) {
                try {
                    JsonNode user = peClient.getCurrentUser(new RequestContext(null, token, null, null, null));
                    request.setAttribute("subject-id", UUID.fromString(user.get("id").asText()));
                    request.setAttribute("auth-token", token);
                } catch (RuntimeException e) {
                    log.debug("Token refused by RBAC", e);
                }
            }
            // The chain always continues, with or without a token, so rejecting the request is
            // left to the servlet.
            chain.doFilter(request, response);
        };
    }
}
