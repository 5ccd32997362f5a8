package com.veltenor.ai.infraassistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.puppetlabs.http.client.SyncHttpClient;
import com.veltenor.ai.ConversationLockedException;
import com.veltenor.ai.Main;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.TestSupport;
import com.veltenor.ai.infraassistant.conversation.Conversation;
import com.veltenor.ai.infraassistant.conversation.ConversationService;
import com.veltenor.ai.infraassistant.conversation.MessageEntity;
import com.veltenor.ai.infraassistant.message.Message;
import com.veltenor.ai.infraassistant.message.MessageContent;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.streaming.Publisher;
import com.veltenor.ai.streaming.SseEventType;

import jakarta.persistence.EntityManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InfraAssistantServiceTest {
    /** A user's token at the PE stand-in. */
    private static final String TOKEN = "admin-token";
    /**
     * A registry shared by the service under test, so tests can read its `llm` timers and
     * counters.
     */
    private static final MetricRegistry METRICS = new MetricRegistry();
    private static ConversationService conversations;
    private static ServiceConfig config;
    private static InfraAssistantService service;

    /**
     * One published event; the conversation id is dropped because each test uses a single
     * conversation per collector.
     */
    private record Event(SseEventType type, UUID messageId, String data) {
    }

    /** Collects the published events. */
    private static final class Events implements Publisher {
        /**
         * A copy-on-write list, so adds from whatever thread publishes are visible to the test
         * thread's reads.
         */
        final List<Event> events = new CopyOnWriteArrayList<>();

        @Override
        public void publishEvent(UUID conversationId, SseEventType type, UUID messageId, String data) {
            events.add(new Event(type, messageId, data));
        }

        /**
         * Keeps publication order, since the filter runs over the list in insertion order.
         */
        List<Event> of(SseEventType type) {
            return events.stream().filter(e -> e.type() == type).toList();
        }
    }

    @BeforeAll
    static void setUp() {
        conversations = new ConversationService(TestSupport.emf());
        config = Main.serviceConfig(TestSupport.settings());
        config.setMetricsRegistry(METRICS);
        service = service(conversations, config);
    }

    /**
     * Builds the service stack with one `PEClient`, on a synchronous HTTP client, shared by both
     * the tools and `Entitlements`. The `config` passed in decides which model URL is called.
     */
    private static InfraAssistantService service(ConversationService conversations, ServiceConfig config) {
        PEClient peClient = new PEClient(config, new SyncHttpClient(config.getHttpClientOptions()));
        return new InfraAssistantService(conversations, config,
                new InfraAssistantTools(config, peClient, new Entitlements(peClient)));
    }

    /**
     * A fresh random subject owns each conversation, so counts and reads are scoped to this test.
     * `publisher` may be null when nothing is streamed.
     */
    private static RequestContext newConversation(Publisher publisher) {
        UUID subject = UUID.randomUUID();
        Conversation conversation = conversations.createConversation(subject);
        return new RequestContext(subject, TOKEN, conversation.id(), publisher, null);
    }

    /** Streams the answer to message; returns the id of the assistant message. */
    private static UUID stream(InfraAssistantService service, RequestContext ctx, String message) {
        // The reply entity exists before streaming starts, and its id is the one carried by every
        // published event.
        MessageEntity reply = service.createStreamingMessage(ctx, message);
        service.sendMessageStreaming(ctx, message, reply);
        return reply.getId();
    }

    /**
     * Joins the message's contents in order; a message with no contents gives "".
     */
    private static String text(Message message) {
        return message.contents().stream().map(MessageContent::content).reduce("", String::concat);
    }

    /**
     * Picks the last `ASSISTANT` message by reducing to the later element. Throws if the
     * conversation has no answer.
     */
    private static Message reply(Conversation conversation) {
        return conversation.messages().stream().filter(m -> m.sender().equals("ASSISTANT")).reduce((a, b) -> b)
                .orElseThrow();
    }

    @Test
    void streamedAnswerLosesItsTitleBlockWhichTitlesTheConversation() {
        Events events = new Events();
        RequestContext ctx = newConversation(events);
        String body = "All three nodes are healthy and have reported in the last half hour.";

        UUID replyId = stream(service, ctx, "```title\nNode health\n```\n" + body);

        // The title block never reaches the client: the joined partial text is exactly the body.
        assertEquals(body, events.of(SseEventType.PARTIAL_MARKDOWN).stream().map(Event::data)
                .reduce("", String::concat));
        assertTrue(events.events.stream().allMatch(e -> replyId.equals(e.messageId())));
        Conversation conversation = service.getConversation(ctx);
        assertEquals("Node health", conversation.title());
        // One user message and one assistant message, with the title block removed from the stored
        // answer too.
        assertEquals(2, conversation.messages().size());
        assertEquals(body, text(reply(conversation)));
    }

    @Test
    void streamedAnswerWithoutTitleBlockIsTitledByTheUserMessage() {
        Events events = new Events();
        RequestContext shortOne = newConversation(events);
        stream(service, shortOne, "Which nodes failed?");
        // A short answer is still held by the title search when the stream completes.
        assertEquals(List.of("Which nodes failed?"),
                events.of(SseEventType.PARTIAL_MARKDOWN).stream().map(Event::data).toList());
        Conversation conversation = service.getConversation(shortOne);
        assertEquals("Which nodes failed?", conversation.title());
        assertEquals("Which nodes failed?", text(reply(conversation)));

        // With no title block, the user message becomes the title and is cut to 47 characters plus
        // "...". This 71-character question gives "Which nodes failed their last Puppet run in
        // the...".
        RequestContext longOne = newConversation(new Events());
        String message = "Which nodes failed their last Puppet run in the production environment?";
        stream(service, longOne, message);
        assertEquals(message.substring(0, 47) + "...", service.getConversation(longOne).title());
    }

    @Test
    void sentMessagesAreStoredWithTheAnswerAndItsNewTitle() {
        // The timer counts one entry for each model call made for this model name.
        String calls = MetricRegistry.name("llm", config.getInfraAssistantModelName(), "calls");
        long before = METRICS.timer(calls).getCount();
        UUID subject = UUID.randomUUID();
        String first = "How many nodes report to the primary server in the production environment today?";

        // No conversation id: the conversation is created and its first message answered in one
        // call.
        Conversation created = service.createConversation(new RequestContext(subject, TOKEN, null, null, null),
                first);

        // The model stand-in puts the user's text in every string of the structured answer.
        assertEquals(first, created.title());
        assertEquals(2, created.messages().size());
        assertEquals(List.of(new MessageContent("MARKDOWN", first)), reply(created).contents());

        RequestContext ctx = new RequestContext(subject, TOKEN, created.id(), null, null);
        Message answer = service.sendMessage(ctx, "And in staging?");
        assertEquals(List.of(new MessageContent("MARKDOWN", "And in staging?")), answer.contents());
        Conversation conversation = service.getConversation(ctx);
        assertEquals("And in staging?", conversation.title());
        assertEquals(4, conversation.messages().size());
        // Two model calls in total, one for `createConversation` and one for `sendMessage`, each
        // adding one timer entry.
        assertEquals(before + 2, METRICS.timer(calls).getCount());
        assertTrue(METRICS.counter(MetricRegistry.name("llm", config.getInfraAssistantModelName(), "input-tokens"))
                .getCount() > 0);
    }

    @Test
    void secondMessageWhileOneIsAnsweredIsRefused() throws Exception {
        CountDownLatch publishing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This publisher blocks the streaming thread at its first event until `release` opens,
        // holding the first answer mid-stream.
        RequestContext ctx = newConversation((conversationId, type, messageId, data) -> {
            publishing.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CompletableFuture<UUID> first = CompletableFuture.supplyAsync(
                () -> stream(service, ctx, "```title\nBusy\n```\nStill answering the first question."));
        // Once the first event is published, the first message is known to be in progress.
        assertTrue(publishing.await(30, TimeUnit.SECONDS));

        // The latch is released in `finally`, so the blocked stream finishes even if the assertion
        // fails.
        try {
            assertThrows(ConversationLockedException.class, () -> service.sendMessage(ctx, "Another question"));
        } finally {
            release.countDown();
        }
        first.get(30, TimeUnit.SECONDS);
        // Only the first exchange is stored; the refused message left nothing behind.
        assertEquals(2, service.getConversation(ctx).messages().size());
    }

    @Test
    void failedModelCallLeavesNoMessagesBehind() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket right away yields a port with no listener, so the
        // model call is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The settings are a copy, so changing `llmUrl` affects only the broken config.
        Properties settings = TestSupport.settings();
        settings.setProperty("llmUrl", "http://127.0.0.1:" + closedPort + "/v1");
        ServiceConfig broken = Main.serviceConfig(settings);
        MetricRegistry metrics = new MetricRegistry();
        broken.setMetricsRegistry(metrics);
        InfraAssistantService failing = service(conversations, broken);

        RequestContext sent = newConversation(null);
        assertThrows(RuntimeException.class, () -> failing.sendMessage(sent, "Hello"));
        // A failed non-streaming call removes the user message it had stored.
        assertEquals(List.of(), failing.getConversation(sent).messages());

        RequestContext streamed = newConversation(new Events());
        assertThrows(RuntimeException.class, () -> stream(failing, streamed, "Hello"));
        assertEquals(List.of(), failing.getConversation(streamed).messages());

        UUID subject = UUID.randomUUID();
        assertThrows(RuntimeException.class,
                () -> failing.createConversation(new RequestContext(subject, TOKEN, null, null, null), "Hello"));
        // A failed `createConversation` leaves no conversation for the subject.
        assertEquals(0, failing.countConversations(new RequestContext(subject, TOKEN, null, null, null)));
        assertTrue(metrics.counter(MetricRegistry.name("llm", broken.getInfraAssistantModelName(), "errors"))
                .getCount() > 0);

        // When the cleanup fails too, the stream's failure still ends the call.
        ConversationService unavailable = new ConversationService(TestSupport.emf()) {
            @Override
            public boolean deleteMessage(RequestContext ctx, UUID messageId) {
                throw new IllegalStateException("Database unavailable");
            }
        };
        InfraAssistantService cleanupFails = service(unavailable, broken);
        RequestContext kept = newConversation(new Events());
        // The preemptive timeout turns a hang in the failing stream into a test failure after 60
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> assertThrows(RuntimeException.class, () -> stream(cleanupFails, kept, "Hello")));
        // Because deletion failed, the user message and the empty reply both remain.
        assertEquals(2, cleanupFails.getConversation(kept).messages().size());
    }

    @Test
    void toolCallRunsAgainstPeAndIsStoredBetweenItsEvents() {
        Events events = new Events();
        RequestContext ctx = newConversation(events);
        // The outer model calls queryPuppetDB, whose sub-agent's model calls runPqlQuery.
        String question = "runPqlQuery {\\\"pql\\\": \\\"nodes[certname] {}\\\", "
                + "\\\"startMessage\\\": \\\"Running PQL\\\", \\\"endMessage\\\": \\\"Ran PQL\\\"}";
        String message = "queryPuppetDB {\"question\": \"" + question + "\", "
                + "\"startMessage\": \"Asking PuppetDB\", \"endMessage\": \"Asked PuppetDB\"}";

        UUID replyId = stream(service, ctx, message);

        List<Event> tools = events.events.stream().filter(e -> e.type() != SseEventType.PARTIAL_MARKDOWN).toList();
        // Tool events nest: the outer tool's start and end enclose the inner call's. All four
        // carry the reply's id.
        assertEquals(List.of(new Event(SseEventType.TOOL_START, replyId, "Asking PuppetDB"),
                new Event(SseEventType.TOOL_START, replyId, "Running PQL"),
                new Event(SseEventType.TOOL_END, replyId, "Ran PQL"),
                new Event(SseEventType.TOOL_END, replyId, "Asked PuppetDB")), tools);
        // Only the outer `queryPuppetDB` call is stored for the conversation; the sub-agent's
        // `runPqlQuery` has no row.
        List<Object[]> calls = toolCalls(ctx.conversationId());
        assertEquals(1, calls.size());
        assertEquals("queryPuppetDB", calls.get(0)[0]);
        String output = (String) calls.get(0)[1];
        assertTrue(output.contains("db01.example.com"), output);
        assertTrue(text(reply(service.getConversation(ctx))).contains("db01.example.com"));
    }

    /**
     * Reads tool calls straight from the tables as rows of name and output for every message of
     * the conversation. The entity manager is closed whatever happens.
     */
    @SuppressWarnings("unchecked")
    private static List<Object[]> toolCalls(UUID conversationId) {
        EntityManager em = TestSupport.emf().createEntityManager();
        try {
            return em.createNativeQuery("SELECT t.name, t.output FROM message_tool_calls t "
                    + "JOIN messages m ON t.message_id = m.id WHERE m.conversation_id = :id")
                    .setParameter("id", conversationId).getResultList();
        } finally {
            em.close();
        }
    }
}
