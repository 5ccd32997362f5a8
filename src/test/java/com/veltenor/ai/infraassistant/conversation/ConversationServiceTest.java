/*
 * Tests `ConversationService` directly against the shared test database. Exchanges are stored the
 * way the streaming path stores them: `prepareForAssistantResponse` saves the question and an
 * empty reply, then `finalizeStreamingAssistantMessage` fills in the answer, tokens, tool calls
 * and an optional title. Listing, history trimming by token budget and the cleanup jobs are
 * checked by reading back through the service. Native SQL is used to backdate rows and to count
 * tool calls. Each test uses a random subject so rows left by other tests don't interfere.
 */
package com.veltenor.ai.infraassistant.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltenor.ai.InfraAssistant;
import com.veltenor.ai.Main;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.TestSupport;
import com.veltenor.ai.infraassistant.InfraAssistantTools;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.output.TokenUsage;
import dev.langchain4j.service.tool.ToolExecution;

import jakarta.persistence.EntityManager;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConversationServiceTest {
    private static ConversationService service;
    private static InfraAssistant assistant;

    @BeforeAll
    static void setUp() {
        // An `InfraAssistant` is built without a PE client or entitlements. It is passed to the
        // store calls and used for `estimateTokens`.
        service = new ConversationService(TestSupport.emf());
        ServiceConfig config = Main.serviceConfig(TestSupport.settings());
        assistant = new InfraAssistant(config.getInfraAssistantModelConfig(), config,
                new InfraAssistantTools(config, null, null), service);
    }

    private static RequestContext context(UUID subjectId, UUID conversationId) {
        return new RequestContext(subjectId, "token", conversationId, null, null);
    }

    /** One user message and its answer, as the streaming path stores them. */
    private static MessageEntity exchange(RequestContext ctx, String question, String answer, int outputTokens,
                                          List<ToolExecution> toolCalls) {
        MessageEntity reply = service.prepareForAssistantResponse(ctx, question, assistant);
        service.finalizeStreamingAssistantMessage(ctx, reply.getId(), answer, new TokenUsage(1, outputTokens),
                toolCalls, null, assistant);
        return reply;
    }

    /**
     * Runs one native statement with an `:id` parameter in its own committed transaction and
     * returns the number of rows affected.
     */
    private static int sql(String statement, UUID conversationId) {
        EntityManager em = TestSupport.emf().createEntityManager();
        try {
            em.getTransaction().begin();
            int rows = em.createNativeQuery(statement).setParameter("id", conversationId).executeUpdate();
            em.getTransaction().commit();
            return rows;
        } finally {
            em.close();
        }
    }

    /**
     * Retitling is done by finalizing an extra exchange with a title, which also adds two messages
     * to the conversation.
     */
    private static void retitle(RequestContext ctx, String title) {
        MessageEntity reply = service.prepareForAssistantResponse(ctx, "rename", assistant);
        service.finalizeStreamingAssistantMessage(ctx, reply.getId(), "done", new TokenUsage(1, 1), List.of(), title,
                assistant);
    }

    @Test
    void conversationsAreListedCountedAndReadPerSubject() throws InterruptedException {
        UUID subject = UUID.randomUUID();
        Conversation first = service.createConversation(subject);
        // The pauses give the three conversations distinct creation times, so ordering by
        // `created_at` is deterministic.
        Thread.sleep(5);
        Conversation second = service.createConversation(subject);
        Thread.sleep(5);
        Conversation third = service.createConversation(subject);
        // A conversation of another subject must not show up in the count or the lists.
        service.createConversation(UUID.randomUUID());
        assertEquals("New Chat", second.title());
        retitle(context(subject, third.id()), "Apple");
        retitle(context(subject, first.id()), "Zebra");

        // `listConversationSummaries` takes limit, offset, sort column and direction; the
        // direction is accepted in either case.
        assertEquals(3, service.countConversations(subject));
        assertEquals(List.of(first.id(), second.id(), third.id()),
                ids(service.listConversationSummaries(subject, 10, 0, "created_at", "asc")));
        assertEquals(List.of(third.id(), second.id(), first.id()),
                ids(service.listConversationSummaries(subject, 10, 0, "created_at", "DESC")));
        // Retitling third and then first updates them in that order, so by `updated_at` descending
        // the order is first, third, second. Offset 1 with limit 2 gives third, second.
        assertEquals(List.of(third.id(), second.id()),
                ids(service.listConversationSummaries(subject, 2, 1, "updated_at", "desc")));
        // Titles sort as Apple (third), New Chat (second), Zebra (first).
        assertEquals(List.of(third.id(), second.id()),
                ids(service.listConversationSummaries(subject, 2, 0, "title", "asc")));
        assertEquals(List.of(first.id()), ids(service.listConversationSummaries(subject, 1, 0, "title", "desc")));

        Conversation read = service.getConversation(subject, first.id());
        assertEquals("Zebra", read.title());
        assertEquals(List.of("USER", "ASSISTANT"), read.messages().stream().map(m -> m.sender()).toList());
        assertEquals("rename", read.messages().get(0).contents().get(0).content());
        // The same conversation read by another subject is not found.
        assertThrows(NotFoundException.class, () -> service.getConversation(UUID.randomUUID(), first.id()));
    }

    @Test
    void aStreamedAnswerIsStoredWithItsToolCallsAndTokens() {
        UUID subject = UUID.randomUUID();
        RequestContext ctx = context(subject, service.createConversation(subject).id());
        ToolExecution toolCall = ToolExecution.builder()
                .request(ToolExecutionRequest.builder().id("call-1").name("getRoles").arguments("{}").build())
                .result("[\"Operators\"]")
                .build();
        MessageEntity reply = service.prepareForAssistantResponse(ctx, "Which roles exist?", assistant);
        // The reply is linked to its question as parent, and it has no contents until it is
        // finalized.
        assertEquals("Which roles exist?", reply.getParentMessage().getContents().get(0).getContent());
        assertTrue(reply.getContents().isEmpty());

        service.finalizeStreamingAssistantMessage(ctx, reply.getId(), "Operators", new TokenUsage(10, 7),
                List.of(toolCall), "Roles", assistant);

        Conversation read = service.getConversation(subject, ctx.conversationId());
        assertEquals("Roles", read.title());
        assertEquals("Operators", read.messages().get(1).contents().get(0).content());
        // Finalizing sets a stop time on both the question and the answer.
        assertTrue(read.messages().get(0).stopTimestamp() != null && read.messages().get(1).stopTimestamp() != null);
        // Finalizing under a conversation id that doesn't hold the reply is rejected as not found.
        assertThrows(NotFoundException.class, () -> service.finalizeStreamingAssistantMessage(
                context(subject, UUID.randomUUID()), reply.getId(), "x", new TokenUsage(1, 1), List.of(), null, assistant));
    }

    @Test
    void cacheableMessagesKeepTheNewestRunUnderTheTokenLimit() {
        UUID subject = UUID.randomUUID();
        RequestContext ctx = context(subject, service.createConversation(subject).id());
        exchange(ctx, "old question", "long answer", 500, List.of());
        exchange(ctx, "new question", "short answer", 10, List.of());
        // The budget of the newest exchange is the answer's 10 output tokens plus the estimated
        // tokens of its question.
        int newest = 10 + assistant.estimateTokens("new question");

        // Messages are taken newest first, each only while the running total stays below the
        // limit. At `newest + 1` the last question and answer fit, but the old 500-token answer
        // doesn't.
        assertEquals(List.of(new UserMessage("new question"), new AiMessage("short answer")),
                service.getCacheableMessages(ctx, newest + 1));
        // At exactly `newest`, the answer (10) fits, but adding the question would reach the
        // limit.
        assertEquals(List.of(new AiMessage("short answer")), service.getCacheableMessages(ctx, newest));
        // A limit of 10 excludes even the 10-token answer, because the total must stay strictly
        // below the limit.
        assertEquals(List.of(), service.getCacheableMessages(ctx, 10));
        assertEquals(4, service.getCacheableMessages(ctx, 10_000).size());

        // The exchange being answered, still without contents, is left out with its question.
        service.prepareForAssistantResponse(ctx, "pending", assistant);
        List<ChatMessage> history = service.getCacheableMessages(ctx, 10_000);
        assertEquals(4, history.size());
        // The pending exchange is skipped whole, so the history still ends with the previous
        // answer.
        assertInstanceOf(AiMessage.class, history.getLast());
        assertEquals("short answer", ((AiMessage) history.getLast()).text());
    }

    @Test
    void deletingConversationsAndMessages() {
        UUID subject = UUID.randomUUID();
        RequestContext ctx = context(subject, service.createConversation(subject).id());
        MessageEntity reply = exchange(ctx, "question", "answer", 1, List.of());
        // Deleting a message under the wrong conversation id finds nothing and returns false.
        assertFalse(service.deleteMessage(context(subject, UUID.randomUUID()), reply.getId()));
        assertTrue(service.deleteMessage(ctx, reply.getId()));
        // Only the reply is removed; the user's question stays.
        assertEquals(1, service.getConversation(subject, ctx.conversationId()).messages().size());

        // Another subject can't delete the conversation.
        assertFalse(service.deleteConversation(context(UUID.randomUUID(), ctx.conversationId())));
        assertTrue(service.deleteConversation(ctx));
        assertEquals(0, service.countConversations(subject));
        assertThrows(NotFoundException.class, () -> service.getConversation(subject, ctx.conversationId()));
    }

    @Test
    void inactiveConversationsGoAndRecentOnesStay() {
        // A retention of zero or fewer days is rejected.
        assertThrows(IllegalArgumentException.class, () -> service.deleteInactiveConversations(0));
        assertThrows(IllegalArgumentException.class, () -> service.deleteInactiveConversations(-1));
        UUID subject = UUID.randomUUID();
        RequestContext old = context(subject, service.createConversation(subject).id());
        RequestContext recent = context(subject, service.createConversation(subject).id());
        exchange(old, "old", "answer", 1, List.of());
        exchange(recent, "recent", "answer", 1, List.of());
        // Moves every message of `old` back ten days, past the five-day limit used below.
        sql("UPDATE messages SET start_timestamp = now() - interval '10 days' WHERE conversation_id = :id",
                old.conversationId());

        // At least one conversation is removed; others in the shared database may qualify too.
        assertTrue(service.deleteInactiveConversations(5) >= 1);
        assertThrows(NotFoundException.class, () -> service.getConversation(subject, old.conversationId()));
        assertEquals(2, service.getConversation(subject, recent.conversationId()).messages().size());
        // The conversation's messages were removed with it, so the delete finds no rows.
        assertEquals(0, sql("DELETE FROM messages WHERE conversation_id = :id", old.conversationId()));
    }

    @Test
    void onlyToolCallsBeyondTheTwentyNewestMessagesGo() {
        UUID subject = UUID.randomUUID();
        RequestContext ctx = context(subject, service.createConversation(subject).id());
        ToolExecution call = ToolExecution.builder()
                .request(ToolExecutionRequest.builder().id("c").name("getUsers").arguments("{}").build())
                .result("[]")
                .build();
        // Eleven exchanges make 22 messages, each answer with one tool call.
        for (int i = 0; i < 11; i++) {
            exchange(ctx, "question " + i, "answer " + i, 1, List.of(call));
        }
        service.deleteInactiveToolCalls();

        List<Integer> toolCallsPerAnswer = service.getConversation(subject, ctx.conversationId()).messages().stream()
                .filter(m -> m.sender().equals("ASSISTANT"))
                .map(m -> countToolCalls(m.id()))
                .toList();
        // Answers come oldest first. Only the first answer falls outside the 20 newest messages,
        // so only its tool call is deleted.
        assertEquals(List.of(0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1), toolCallsPerAnswer);
    }

    private static int countToolCalls(UUID messageId) {
        EntityManager em = TestSupport.emf().createEntityManager();
        try {
            return ((Number) em.createNativeQuery("SELECT count(*) FROM message_tool_calls WHERE message_id = :id")
                    .setParameter("id", messageId).getSingleResult()).intValue();
        } finally {
            em.close();
        }
    }

    private static List<UUID> ids(List<ConversationSummary> summaries) {
        return summaries.stream().map(ConversationSummary::id).toList();
    }
}
