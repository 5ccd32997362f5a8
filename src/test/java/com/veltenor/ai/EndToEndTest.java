/*
 * Starts the full service once before all tests and stops it after them, so every test shares the
 * one instance held in main. The HTTP test acts as a client: it creates a conversation, opens its
 * event stream, posts a message, collects the streamed answer and compares it with what was
 * stored. The tool tests call InfraAssistantService directly through ask and check the stored
 * answer for a fragment of PE data. entitled is a second service over the same conversation store
 * that grants every entitlement.
 */
package com.veltenor.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.infraassistant.EntitlementType;
import com.veltenor.ai.infraassistant.Entitlements;
import com.veltenor.ai.infraassistant.InfraAssistantService;
import com.veltenor.ai.infraassistant.InfraAssistantTools;
import com.veltenor.ai.infraassistant.conversation.Conversation;
import com.veltenor.ai.infraassistant.conversation.ConversationService;
import com.veltenor.ai.infraassistant.message.Message;
import com.veltenor.ai.infraassistant.message.MessageContent;
import com.veltenor.ai.pe.PEClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The whole service as Main starts it, with the model and PE stand-ins behind it: the streaming
 * API over HTTP, then one chat per tool whose answer carries the PE data the tool fetched (the
 * model stand-in calls the tool a user message names and answers with its result).
 */
class EndToEndTest {
    /** The PE stand-in's admin user: its token and its id. */
    private static final String TOKEN = "admin-token";
    /**
     * Must be the id the server gives the TOKEN user, because the HTTP test reads its conversation
     * back under it; any other id would find nothing.
     */
    private static final UUID ADMIN = UUID.fromString("7b2c1d4e-5f60-4a71-8b92-a3b4c5d6e7f8");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set in start before any test runs and shared by all of them; stop shuts it down after the
     * last one.
     */
    private static Main main;
    private static InfraAssistantService entitled;

    @BeforeAll
    static void start() throws Exception {
        main = Main.start(TestSupport.settings());
        PEClient peClient = main.getAiService().getPeClient();
        ServiceConfig config = Main.serviceConfig(TestSupport.settings());
        // Overrides isEntitled so that every entitlement type is granted and gated tools run
        // instead of refusing.
        Entitlements all = new Entitlements(peClient) {
            @Override
            public boolean isEntitled(EntitlementType type) {
                return true;
            }
        };
        // Shares main's ConversationService so ask can read back what this service stored; only
        // the tools' entitlements differ.
        entitled = new InfraAssistantService(main.getAiService().getConversationService(), config,
                new InfraAssistantTools(config, peClient, all));
    }

    @AfterAll
    static void stop() {
        main.stop();
    }

    /**
     * A null token leaves the header out, which is how the refusal cases are sent.
     */
    private static HttpResponse<String> post(String url, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("X-Authentication", token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void conversationOverHttpStreamsTheAnswerAndStoresIt() throws Exception {
        String base = "http://127.0.0.1:" + main.getPort() + "/infra-assistant";
        assertEquals(401, post(base + "/", null, "").statusCode());
        // The same empty POST with the admin token creates a conversation and answers 201, with
        // the new id in the JSON body.
        HttpResponse<String> created = post(base + "/", TOKEN, "");
        assertEquals(201, created.statusCode());
        UUID id = UUID.fromString(MAPPER.readTree(created.body()).path("id").asText());

        // Only its owner can open the stream: no token is refused, another user's finds no conversation.
        URI streamUri = URI.create(base + "/conversations/" + id + "/stream");
        // ofInputStream returns as soon as the headers arrive, so the status can be checked
        // without waiting for a stream that stays open.
        assertEquals(401, HTTP.send(HttpRequest.newBuilder(streamUri).build(), HttpResponse.BodyHandlers.ofInputStream())
                .statusCode());
        assertEquals(404, HTTP.send(HttpRequest.newBuilder(streamUri).header("X-Authentication", "operator-token")
                .build(), HttpResponse.BodyHandlers.ofInputStream()).statusCode());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        HttpResponse<Stream<String>> stream = HTTP.send(HttpRequest.newBuilder(streamUri)
                .header("X-Authentication", TOKEN).build(), HttpResponse.BodyHandlers.ofLines());
        // The stream never ends on its own, so a virtual thread drains it into the queue and the
        // test polls with timeouts instead of blocking.
        Thread.ofVirtual().start(() -> stream.body().forEach(lines::add));
        assertEquals("event: connected", lines.poll(30, TimeUnit.SECONDS));
        // substring(6) drops the six-character "data: " prefix and leaves the JSON of the
        // connected event.
        assertEquals("Connection established", MAPPER.readTree(lines.take().substring(6)).path("content").asText());
        String messages = base + "/conversations/" + id + "/messages";
        // An empty message is refused with 400, and a message to an unknown conversation with 404.
        assertEquals(400, post(messages, TOKEN, "{\"message\": \"\"}").statusCode());
        assertEquals(404, post(base + "/conversations/" + UUID.randomUUID() + "/messages", TOKEN,
                "{\"message\": \"Hello\"}").statusCode());

        String answer = "All four nodes reported within the hour, and db01.example.com failed its last run.";
        // The fenced title block is expected to become the conversation title "Node report", and
        // only the text after it is expected to be streamed and stored as the answer.
        JsonNode message = MAPPER.createObjectNode().put("message", "```title\nNode report\n```\n" + answer);
        // 202 only accepts the message; the answer comes on the stream opened above.
        assertEquals(202, post(messages, TOKEN, message.toString()).statusCode());
        List<String> events = new ArrayList<>();
        StringBuilder streamed = new StringBuilder();
        // Loops until the responseComplete event line; a 30-second timeout yields null, which the
        // first assertion in the body turns into a failure.
        for (String line = lines.poll(30, TimeUnit.SECONDS); !"event: responseComplete".equals(line);
                line = lines.poll(30, TimeUnit.SECONDS)) {
            assertTrue(line != null, "no responseComplete event");
            // substring(7) drops "event: ". A data line counts toward the answer only when the
            // latest event was partialMarkdown, so the data of other events, such as
            // responseStart, is left out.
            if (line.startsWith("event: ")) {
                events.add(line.substring(7));
            } else if (line.startsWith("data: ") && events.getLast().equals("partialMarkdown")) {
                streamed.append(MAPPER.readTree(line.substring(6)).path("content").asText());
            }
        }
        assertTrue(events.contains("responseStart"), events.toString());
        // The partialMarkdown chunks, joined in arrival order, must equal the answer exactly, with
        // no title block.
        assertEquals(answer, streamed.toString());

        // Index 0 of the stored messages is the user's and index 1 is the reply, which must hold
        // the same text that was streamed.
        Conversation stored = main.getAiService().getConversationService().getConversation(ADMIN, id);
        assertEquals("Node report", stored.title());
        assertEquals(answer, text(stored.messages().get(1)));
    }

    /**
     * Joins the content of every part regardless of kind, so an answer split into several parts
     * still compares as one string.
     */
    private static String text(Message message) {
        return message.contents().stream().map(MessageContent::content).collect(Collectors.joining());
    }

    /** Streams the answer to message in a new conversation of a new subject and returns its stored text. */
    private static String ask(InfraAssistantService service, String message) {
        ConversationService conversations = main.getAiService().getConversationService();
        UUID subject = UUID.randomUUID();
        UUID conversation = conversations.createConversation(subject).id();
        // The four-argument callback does nothing, so whatever the service emits through it is
        // dropped; the answer is read back from storage instead.
        RequestContext context = new RequestContext(subject, TOKEN, conversation, (c, type, m, data) -> { }, null);
        // The stored reply is read right after this call, so the test relies on it being stored by
        // the time sendMessageStreaming returns.
        service.sendMessageStreaming(context, message, service.createStreamingMessage(context, message));
        return text(conversations.getConversation(subject, conversation).messages().get(1));
    }

    /**
     * Each row holds a message naming a tool with its JSON arguments, then a fragment that must
     * appear in the answer. ^ is the quote character so the single quotes in the nobody-nothing
     * row stay part of the expected text instead of quoting it.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', quoteCharacter = '^', textBlock = """
            getServiceStatus {"service": "puppetdb"}                                    | queue_depth
            getServiceMetrics {"service": "puppetserver"}                               | average-lock-wait-time
            getNodeGroups {}                                                             | Apache front ends
            getEnvironments {}                                                           | sync_succeeded
            getUsers {}                                                                  | olga@example.com
            getRoles {}                                                                  | Run tasks and view node data
            getCurrentUser {}                                                            | Administrator
            getModules {}                                                                | 12.0.3
            getDeployStatus {}                                                           | Could not resolve module puppetlabs-sslcert
            getLatestModuleVersionForList {"list": ["puppetlabs/apache"]}                   | Module=puppetlabs/apache, Latest version=12.3.1
            getLatestModuleVersionForList {"list": ["nobody-nothing"]}                   | Error 'Module nobody-nothing not found on the Forge' while processing forge response for module nobody-nothing
            getLatestModuleReleaseForList {"list": ["puppetlabs-stdlib"]}                | Standard library of resources for Puppet modules.
            getTasks {"environment": "production"}                                      | orchestrator/v1/tasks/edgeops/netconf_discover
            getTask {"taskId": "service/restart", "environment": "production"}          | restart.sh
            getPlans {"environment": "production"}                                      | orchestrator/v1/plans/patching/update
            getPlan {"planId": "profile/firewall", "environment": "production"}         | Applies firewall rules to targets
            getJobs {"input": {"limit": 5, "type": "DEPLOY"}}                            | puppet run after code deploy
            getJobEvents {"jobId": "42"}                                                 | dpkg lock held by another process
            getPlanJobs {"input": {"limit": 5, "results": "failure"}}                    | orchestrator/v1/plan_jobs/17
            getPlanJobEvents {"planJobId": "17"}                                         | reboot timed out on db01.example.com
            getScheduledJobs {"input": {"limit": 5, "type": "TASK"}}                     | service::restart
            """)
    void eachToolFamilyAnswersWithThePeData(String message, String expected) {
        // Uses main's own service; these tools are expected to answer without any extra
        // entitlement.
        String answer = ask(main.getAiService().getInfraAssistantService(), message);
        assertTrue(answer.contains(expected), answer);
    }

    /**
     * Each row runs twice: main's service must refuse with the Premium Patching message, and
     * entitled, which grants every entitlement, must return the data.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            getPatchGroups {"params": {"withUpdatesOnly": true}}                        | linux-weekly
            getPatchJobs {"pagination": {"limit": 10}}                                   | Weekly Linux patching
            getNodePatchSummary {"certname": "db01.example.com"}                         | 2025-06-01T02:55:00Z
            getVulnerabilities {}                                                        | OpenSSH regreSSHion
            getVulnerability {"vulnerabilityId": "9f1e2d3c-4b5a-4697-8877-665544332211"} | CVE-2024-6387
            getNodesAffectedByVulnerability {"vulnerabilityId": "1a2b3c4d-5e6f-4789-9abc-def012345678"} | libc6-2.35-0ubuntu3.8
            getVulnerabilitiesAffectingNode {"certname": "db01.example.com"}             | glibc iconv overflow
            """)
    void patchingAndVulnerabilityToolsNeedTheEntitlement(String message, String expected) {
        String refused = ask(main.getAiService().getInfraAssistantService(), message);
        assertTrue(refused.contains("Premium Patching is not enabled for this PE installation"), refused);
        String answer = ask(entitled, message);
        assertTrue(answer.contains(expected), answer);
    }
}
