package com.veltenor.ai.infraassistant;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veltenor.ai.ConversationLockedException;
import com.veltenor.ai.InfraAssistant;
import com.veltenor.ai.ModelConfig;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.infraassistant.conversation.Conversation;
import com.veltenor.ai.infraassistant.conversation.ConversationService;
import com.veltenor.ai.infraassistant.conversation.ConversationSummary;
import com.veltenor.ai.infraassistant.conversation.MessageEntity;
import com.veltenor.ai.infraassistant.message.Message;
import com.veltenor.ai.streaming.SseEventType;

import dev.langchain4j.service.Result;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.tool.ToolExecution;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InfraAssistantService {
    private final InfraAssistant assistant;
    private final ConversationService conversationService;
    private final LoadingCache<UUID, ReentrantLock> lockCache;
    private final ServiceConfig config;
    private static final Tracer TRACER = GlobalOpenTelemetry.getTracer("InfraAssistantService");
    private static final String TITLE_PREFIX = "```title";
    private static final int TITLE_MAX_LENGTH = 75; // Max buffered chars to search for a complete title block
    private record TitleExtractionResult(String title, int blockStartPosition, int blockEndPosition) {}

    public InfraAssistantService(ConversationService conversationService,
                                 ServiceConfig config,
                                 InfraAssistantTools tools) {
        this.config = config;
        this.conversationService = conversationService;
        ModelConfig infraAssistantModelConfig = config.getInfraAssistantModelConfig();
        this.assistant = new InfraAssistant(infraAssistantModelConfig, config, tools, conversationService);

        // There is one lock per conversation id, created on first use. A lock is dropped only once
        // nothing holds it, so a held lock is never replaced by a new one.
        this.lockCache = Caffeine.newBuilder()
                .weakValues()
                .build(uuid -> new ReentrantLock());
    }

    public Conversation createConversationOnly(RequestContext context) {
        return conversationService.createConversation(context.subjectId());
    }

    public Conversation createConversation(RequestContext context, String message) {
        // Create a conversation for the authenticated user
        Conversation conversation = conversationService.createConversation(context.subjectId());

        // Request context bound to the newly created conversation
        RequestContext newContext = new RequestContext(context.subjectId(), context.token(), conversation.id(), context.publisher(), null);
        // If the first message fails, the new conversation is deleted so no empty conversation is
        // left. A cleanup failure is only logged, so the original exception still propagates.
        try {
            sendMessage(newContext, message);
        } catch (Exception e) {
            log.error("Error sending message to LLM, cleaning up conversation {}", conversation.id(), e);
            try {
                conversationService.deleteConversation(newContext);
            } catch (Exception ex) {
                log.error("Failed to delete conversation during cleanup", ex);
            }
            throw e;
        }


        // The conversation is read again after sending rather than returning the object created
        // before the message was added.
        return conversationService.getConversation(
                context.subjectId(),
                conversation.id()
        );
    }

    public Conversation getConversation(RequestContext context) {
        return conversationService.getConversation(
                context.subjectId(),
                context.conversationId()
        );
    }

    public List<ConversationSummary> listConversationSummaries(RequestContext context, int limit, int offset,
                                                               String orderBy, String order) {
        log.debug("Listing conversations with limit={}, offset={}, orderBy={}, order={}", limit, offset, orderBy, order);
        return conversationService.listConversationSummaries(
                context.subjectId(), limit, offset, orderBy, order);
    }

    public int countConversations(RequestContext context) {
        return conversationService.countConversations(context.subjectId());
    }

    public Message sendMessage(RequestContext context, String message) {
        Lock lock = lockCache.get(context.conversationId());
        // tryLock does not wait, so a second request for the same conversation fails with
        // ConversationLockedException while one is in progress.
        boolean acquired = lock.tryLock();

        if (!acquired) {
            throw new ConversationLockedException(context.conversationId(), config.getTimeout());
        }
        try {
            log.debug("Sending message to conversation {}: {}", context.conversationId(), message);

            // Capture current span to parent the LLM span
            Span currentSpan = Span.current();
            Span llmSpan = TRACER.spanBuilder("sendMessage")
                    .setParent(Context.current().with(currentSpan))
                    .startSpan();

            try (Scope scope = llmSpan.makeCurrent()) {
                // Add conversation context to spans and Baggage
                llmSpan.setAttribute("conversation.id", context.conversationId().toString());

                // Add to Baggage for propagation to all downstream spans
                BaggageBuilder baggageBuilder = Baggage.builder();
                baggageBuilder.put("conversation.id", context.conversationId().toString());
                Baggage baggage = baggageBuilder.build();

                // This stores the user message and an assistant placeholder before the model call.
                // The placeholder's parent is that user message.
                MessageEntity assistantMessage = conversationService.prepareForAssistantResponse(context, message, assistant);

                // Make baggage current during LLM call so all spans inherit it
                try (Scope baggageScope = baggage.makeCurrent()) {
                    Result response;
                    try {
                        response = assistant.chat(context, message);
                    } catch (Exception e) {
                        // On failure both messages created above are removed, the placeholder
                        // first and then its parent, so a failed call leaves neither in the
                        // conversation.
                        log.error("Error processing message, cleaning up messages", e);
                        // Clean up the assistant message and its parent user message
                        conversationService.deleteMessage(context, assistantMessage.getId());
                        conversationService.deleteMessage(context, assistantMessage.getParentMessage().getId());
                        throw e;
                    }
                    return conversationService.finalizeAssistantMessage(context, assistantMessage.getId(), response, assistant);
                }
            } finally {
                llmSpan.end();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates the user and assistant messages for a streaming response.
     *
     * @param context RequestContext with conversationId, subjectId, and token
     * @param message The user's message
     * @return The created assistant message entity
     */
    public MessageEntity createStreamingMessage(RequestContext context, String message) {
        return conversationService.prepareForAssistantResponse(context, message, assistant);
    }

    /**
     * Sends a message to the infrastructure assistant and streams the response via SSE.
     * Messages must be pre-created using {@link #createStreamingMessage} before calling this.
     *
     * @param context RequestContext with conversationId, messageId, subjectId, token, and publisher
     * @param message The user's message
     * @param assistantMessage The pre-created assistant message entity from createStreamingMessage
     */
    public void sendMessageStreaming(RequestContext context, String message, MessageEntity assistantMessage) {
        // This is checked before the lock is taken, so a missing publisher never holds the
        // conversation.
        if (context.publisher() == null) {
            throw new IllegalArgumentException("Publisher must be provided for streaming responses");
        }

        Lock lock = lockCache.get(context.conversationId());
        boolean acquired = lock.tryLock();

        if (!acquired) {
            throw new ConversationLockedException(context.conversationId(), config.getTimeout());
        }
        try {
            log.debug("Sending message to conversation {} with streaming: {}", context.conversationId(), message);

            // Create a span for the streaming operation
            Span currentSpan = Span.current();
            Span llmSpan = TRACER.spanBuilder("sendMessageStreaming")
                    .setParent(Context.current().with(currentSpan))
                    .startSpan();

            try (Scope scope = llmSpan.makeCurrent()) {
                // Add conversation context to spans and Baggage
                llmSpan.setAttribute("conversation.id", context.conversationId().toString());

                // Add to Baggage for propagation to all downstream spans
                BaggageBuilder baggageBuilder = Baggage.builder();
                baggageBuilder.put("conversation.id", context.conversationId().toString());
                // The context copy built below carries the assistant message id, which tools read
                // to tag their TOOL_START and TOOL_END events.
                Baggage baggage = baggageBuilder.build();

                // Create request context with assistant message ID set
                RequestContext contextWithMessageId = new RequestContext(
                        context.subjectId(),
                        context.token(),
                        context.conversationId(),
                        context.publisher(),
                        assistantMessage.getId()
                );

                // Make baggage current during LLM call so all spans inherit it
                try (Scope baggageScope = baggage.makeCurrent()) {
                    // Get streaming response from assistant
                    // Note: The publisher in the request context is used by tools
                    // to publish tool lifecycle events via SSE
                    TokenStream tokenStream = assistant.streamingChat(contextWithMessageId, message);

                    // Collect the complete response while streaming markdown text
                    CompletableFuture<Void> future = new CompletableFuture<>();
                    StringBuilder fullResponse = new StringBuilder();
                    List<ToolExecution> toolExecutions = new ArrayList<>();
                    // This is set at most once, when a title block is found. Otherwise it stays
                    // null and the user message is used as the title.
                    AtomicReference<String> extractedTitle = new AtomicReference<>();
                    
                    // Whether we're still looking for a leading ```title block
                    AtomicReference<Boolean> searchingForTitle = new AtomicReference<>(true);

                    // The callbacks complete the future and the join below waits for it, so the
                    // lock and span stay held until the stream finishes or fails. A failure
                    // surfaces from join as a CompletionException.
                    tokenStream
                            .onPartialResponse(partialResponse -> {
                                // Buffer the chunk for full response (always needed)
                                fullResponse.append(partialResponse);
                                
                                // If we're still searching for a title, try to extract it
                                if (searchingForTitle.get()) {
                                    // While searching, chunks are only buffered, and
                                    // searchForTitle decides when the buffer is published.
                                    searchForTitle(fullResponse, contextWithMessageId, assistantMessage, extractedTitle, searchingForTitle);
                                } else {
                                    // Title already extracted (or not found), publish the chunk directly
                                    publishToStream(contextWithMessageId, assistantMessage, partialResponse);
                                }
                            })
                            .onToolExecuted(toolExecution -> {
                                // Collect tool executions for later persistence
                                toolExecutions.add(toolExecution);
                            })
                            .onCompleteResponse(response -> {
                                // Finalize the streaming message
                                try {
                                    // Text still held by the title search is published now, so a
                                    // short answer without a title block reaches the stream too.
                                    if (searchingForTitle.get() && !fullResponse.isEmpty()) {
                                        searchingForTitle.set(false);
                                        publishToStream(contextWithMessageId, assistantMessage, fullResponse.toString());
                                    }
                                    // Use extracted title or fallback to truncated user message
                                    String title = extractedTitle.get();
                                    // An empty extracted title is not null, so it is kept and this
                                    // fallback is skipped. Messages over 50 characters become
                                    // their first 47 plus "...", for example a 60-character
                                    // message gives 47 + 3 = 50.
                                    if (title == null) {
                                        // Fallback: use user's message as title
                                        title = message.length() > 50
                                                ? message.substring(0, 47) + "..."
                                                : message;
                                    }

                                    conversationService.finalizeStreamingAssistantMessage(
                                            contextWithMessageId,
                                            assistantMessage.getId(),
                                            fullResponse.toString(),
                                            response.tokenUsage(),
                                            toolExecutions,
                                            title,
                                            assistant
                                    );

                                    future.complete(null);
                                } catch (Exception e) {
                                    log.error("Error finalizing streaming message", e);
                                    future.completeExceptionally(e);
                                }
                            })
                            .onError(error -> {
                                // Both pre-created messages are deleted before the future fails,
                                // as in the non-streaming path. The future fails even when a
                                // deletion does, so the join below never waits forever.
                                log.error("Error during streaming", error);
                                // Clean up messages on error
                                try {
                                    conversationService.deleteMessage(contextWithMessageId, assistantMessage.getId());
                                    conversationService.deleteMessage(contextWithMessageId, assistantMessage.getParentMessage().getId());
                                } catch (Exception e) {
                                    log.error("Failed to delete messages during cleanup", e);
                                }
                                future.completeExceptionally(error);
                            })
                            .start();

                    // Wait for completion
                    future.join();
                }
            } catch (Exception e) {
                // The error is logged and rethrown here, and the finally blocks still end the span
                // and release the lock.
                log.error("Error in sendMessageStreaming", e);
                throw e;
            } finally {
                llmSpan.end();
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean deleteConversation(RequestContext context) {
        return conversationService.deleteConversation(context);
    }
    /**
     * Deletes conversations that have been inactive beyond the given cutoff.
     *
     * @param inactiveCutoff Inactivity cutoff after which conversations should be deleted
     * @return Number of conversations deleted
     */
    public int deleteInactiveConversations(int inactiveCutoff) {
        return conversationService.deleteInactiveConversations(inactiveCutoff);
    }
    /**
     * Deletes inactive tool calls.
     */
    public int deleteInactiveToolCalls() {

        return conversationService.deleteInactiveToolCalls();
    }

    /**
     * Attempts to extract a title from a markdown code block formatted with ```title.
     * The block should have the format:
     * <pre>
     * ```title
     * Title Text Here
     * ```
     * </pre>
     *
     * @param text The markdown text to search for a title block
     * @return Optional containing the extracted title and block positions, or empty if not found
     */
    private static Optional<TitleExtractionResult> extractTitleFromMarkdown(String text) {
        // For "```title\nFoo\n```\nBody" the prefix is at 0, the newline at 8 and the closing
        // fence at 13, giving title "Foo" and end position 16. The prefix may occur anywhere in
        // the text, not only at its start.
        int startIndex = text.indexOf(TITLE_PREFIX);

        if (startIndex == -1) {
            return Optional.empty();
        }

        // Find the end of the first line (after "```title")
        int firstNewline = text.indexOf("\n", startIndex);
        if (firstNewline == -1) {
            return Optional.empty();
        }

        // Find the closing "```"
        int closingIndex = text.indexOf("```", firstNewline);
        // The closing search starts after the first line, so the opening fence's backticks are
        // never taken as the close.
        if (closingIndex == -1) {
            return Optional.empty();
        }

        // Extract the title text between the lines
        String title = text.substring(firstNewline + 1, closingIndex).trim();

        // Return the title and the end position of the block
        return Optional.of(new TitleExtractionResult(title, startIndex, closingIndex + 3));
    }

    /**
     * Searches the fullResponse buffer for a ```title block.
     * If found, extracts the title, removes it from the buffer, and stops searching.
     * If the prefix no longer matches or max length exceeded, flushes the buffer to the stream.
     *
     * @param fullResponse The StringBuilder containing the full response buffer
     * @param context RequestContext for publishing
     * @param message MessageEntity for publishing
     * @param extractedTitle AtomicReference to store the extracted title
     * @param searchingForTitle AtomicReference tracking if we're still searching
     */
    private void searchForTitle(StringBuilder fullResponse,
                                RequestContext context,
                                MessageEntity message,
                                AtomicReference<String> extractedTitle,
                                AtomicReference<Boolean> searchingForTitle) {
        // The buffer is the full response so far. On success it is rewritten without the title
        // block, so the block is neither published nor persisted.
        String content = fullResponse.toString();

        // Check if buffer still matches the start of the title prefix
        if (content.length() <= TITLE_PREFIX.length()) {
            // Up to 8 characters, the buffer is kept only while it is a prefix of "```title". For
            // example, "```ti" keeps waiting, while "Hi" is published at once and searching stops.
            if (!TITLE_PREFIX.startsWith(content)) {
                // No longer potentially a title, stop searching and flush
                searchingForTitle.set(false);
                publishToStream(context, message, content);
            }
            return;
        }

        // Buffer exceeds max title length without finding closing, stop searching and flush
        if (content.length() > TITLE_MAX_LENGTH) {
            // A title block must close within the first 75 characters. Past that, the whole buffer
            // is published as one event, title block included.
            searchingForTitle.set(false);
            publishToStream(context, message, content);
            return;
        }

        // Try to extract title from full response buffer
        Optional<TitleExtractionResult> result = extractTitleFromMarkdown(content);

        // Beyond 8 characters the start is not rechecked against the prefix, so text without a
        // title is held here until it exceeds 75 characters, a title block appears anywhere in
        // it, or the stream completes.
        if (result.isEmpty()) {
            // No complete title block found yet, continue buffering
            return;
        }

        TitleExtractionResult titleResult = result.get();
        extractedTitle.set(titleResult.title());
        searchingForTitle.set(false);

        // Remove the title block from the buffer and publish remaining content, with any text
        // that came before the block
        String remainingContent = (fullResponse.substring(0, titleResult.blockStartPosition())
                + fullResponse.substring(titleResult.blockEndPosition())).stripLeading();
        // Replace fullResponse content with remaining content
        fullResponse.setLength(0);
        // Leading whitespace is dropped, so "\nBody" after the closing fence becomes "Body" in both
        // the buffer and the stream.
        fullResponse.append(remainingContent);

        // If nothing follows the block yet, nothing is published, and later chunks go straight to
        // the stream.
        if (!remainingContent.isEmpty()) {
            publishToStream(context, message, remainingContent);
        }
    }

    /**
     * Publishes content to the SSE stream.
     *
     * @param context RequestContext for publishing
     * @param message MessageEntity for publishing
     * @param content The content to publish
     */
    private void publishToStream(RequestContext context, MessageEntity message, String content) {
        // Each call sends one PARTIAL_MARKDOWN event tagged with the assistant message id.
        context.publisher().publishEvent(
                context.conversationId(),
                SseEventType.PARTIAL_MARKDOWN,
                message.getId(),
                content
        );
    }
}
