/*
 * Drives the stored side of an assistant exchange and exposes conversation reads and deletes,
 * turning entities into DTOs through ConversationMapper. A turn starts with
 * prepareForAssistantResponse, which stores the user message and an empty assistant placeholder
 * and returns that placeholder. Once the model has answered, finalizeAssistantMessage or its
 * streaming counterpart fills the placeholder with contents, tool calls, token counts and stop
 * times, then updates the conversation's title and updatedAt. getCacheableMessages rebuilds recent
 * history as LangChain4j chat messages within a token budget. All storage goes through one
 * ConversationRepository built from the supplied EntityManagerFactory.
 */
package com.veltenor.ai.infraassistant.conversation;

import com.veltenor.ai.InfraAssistant;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.infraassistant.message.Message;
import com.veltenor.ai.settings.AiProviderSettingsEntity;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.openaiofficial.OpenAiOfficialTokenUsage;
import dev.langchain4j.model.output.TokenUsage;
import dev.langchain4j.service.Result;
import dev.langchain4j.service.tool.ToolExecution;

import jakarta.persistence.EntityManagerFactory;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ConversationService {
    /**
     * Fully qualified names of the five entity classes the conversation storage works with.
     */
    public static final List<String> ENTITIES = List.of(
            ConversationEntity.class.getName(),
            AiProviderSettingsEntity.class.getName(),
            MessageEntity.class.getName(),
            MessageContentEntity.class.getName(),
            MessageToolCallEntity.class.getName()
    );
    private final ConversationRepository conversationRepository;

    public ConversationService(EntityManagerFactory emf) {
        this.conversationRepository = new ConversationRepository(emf);
    }

    /**
     * Throws NotFoundException if no conversation with this id belongs to the subject. Messages
     * arrive already loaded through the fetch join in findById.
     */
    public Conversation getConversation(UUID subjectId, UUID conversationId) {
        ConversationEntity conversation = getConversationEntity(subjectId, conversationId);
        return ConversationMapper.INSTANCE.toDto(conversation);
    }

    /**
     * New conversations start with the title New Chat, which a later non-blank newTitle during
     * finalization can replace. The DTO is built from the instance that save returns.
     */
    public Conversation createConversation(UUID subjectId) {
        var convo = new ConversationEntity();
        convo.setSubjectId(subjectId);
        convo.setTitle("New Chat");
        convo = conversationRepository.save(convo);
        return ConversationMapper.INSTANCE.toDto(convo);
    }

    public List<ConversationSummary> listConversationSummaries(UUID subjectId, int limit, int offset, String sort, String order) {
        return conversationRepository.listConversationSummaries(subjectId, limit, offset, sort, order);
    }

    public int countConversations(UUID subjectId) {
        return (int) conversationRepository.count(subjectId);
    }

    /**
     * Stores the user's prompt and an empty assistant reply in two separate repository calls and
     * returns the assistant placeholder, whose id the caller later passes to a finalize method.
     * Both calls require the conversation to belong to ctx's subject, and if the second call
     * throws, the first has already run.
     */
    public MessageEntity prepareForAssistantResponse(RequestContext ctx, String message, InfraAssistant assistant) {
        MessageContentEntity contentEntity = new MessageContentEntity();
        contentEntity.setContent(message);
        contentEntity.setKind(MessageContentEntity.ContentKind.MARKDOWN);

        MessageEntity messageEntity = new MessageEntity();
        messageEntity.setSender(MessageEntity.MessageSender.USER);
        messageEntity.setStartTimestamp(Instant.now());
        // The prompt's input tokens are an estimate, since no model usage exists yet. getMessages
        // counts this value for USER messages when applying the token budget.
        messageEntity.setInputTokenCount(assistant.estimateTokens(message));
        messageEntity.setOutputTokenCount(0);    // This is output specific
        messageEntity.setCachedTokenCount(0);    // This is output specific
        messageEntity.setReasoningTokenCount(0); // This is output specific

        contentEntity.setMessage(messageEntity);
        messageEntity.addContent(contentEntity);
        var parentMessage = conversationRepository.addMessage(ctx.subjectId(), ctx.conversationId(), messageEntity);

        MessageEntity assistantMessage = new MessageEntity();
        assistantMessage.setSender(MessageEntity.MessageSender.ASSISTANT);
        assistantMessage.setStartTimestamp(Instant.now());
        assistantMessage.setInputTokenCount(0);
        assistantMessage.setOutputTokenCount(0);
        // The parent link lets finalization find the user message and give it the same stop time
        // as the reply.
        assistantMessage.setParentMessage(parentMessage);
        return conversationRepository.addMessage(ctx.subjectId(), ctx.conversationId(), assistantMessage);
    }

    /**
     * Fills the placeholder created by prepareForAssistantResponse from a completed, non-streaming
     * result and returns it as a DTO. Throws NotFoundException if the id is not a message of ctx's
     * conversation.
     */
    public Message finalizeAssistantMessage(RequestContext ctx, UUID assistantMessageId, Result<InfraAssistant.InfraAssistantResponse> message, InfraAssistant assistant) {

        MessageEntity assistantMessageEntity = conversationRepository.findMessage(ctx.conversationId(), assistantMessageId)
                .orElseThrow(() -> new NotFoundException("No message found with ID " + assistantMessageId.toString()));

        // Response contents are converted in two mapper steps: first to message DTO contents, then
        // to entities.
        var messageContents = ConversationMapper.INSTANCE.responseContentsToMessageContents(message.content().contents());
        var contentEntities = ConversationMapper.INSTANCE.toContentEntities(messageContents);

        // Link contents to the assistant message
        int estimatedInputTokens = 0;
        // Each content is linked on both sides, so the message and its contents agree on the
        // relationship before the merge.
        for (var contentEntity : contentEntities) {
            contentEntity.setMessage(assistantMessageEntity);
            assistantMessageEntity.addContent(contentEntity);
        }

        // Tool Calls
        var time = Date.from(Instant.now());
        // Each tool execution becomes a tool-call row that uses one shared time as both its start
        // and stop, and its string form is token-estimated. The stored input count is the sum of
        // those estimates, not the provider's reported input total, which is only logged. Example:
        // two executions estimated at 120 and 80 tokens store 200.
        for (var toolExec : message.toolExecutions()) {
            estimatedInputTokens += assistant.estimateTokens(toolExec.toString());
            ToolExecutionRequest request = toolExec.request();
            MessageToolCallEntity toolCallEntity = new MessageToolCallEntity();
            toolCallEntity.setName(request.name());
            toolCallEntity.setRequestId(request.id());
            toolCallEntity.setInput(request.arguments());
            toolCallEntity.setOutput(toolExec.result());
            toolCallEntity.setStartTimestamp(time);
            toolCallEntity.setStopTimestamp(time);
            toolCallEntity.setMessage(assistantMessageEntity);
            assistantMessageEntity.addToolCallMessage(toolCallEntity);
        }
        var tokenUsage = message.tokenUsage();
        log.debug("Estimated input tokens for tool calls at '{}', though total input tokens are '{}' for message: {}", estimatedInputTokens, tokenUsage.inputTokenCount(), assistantMessageId);
        assistantMessageEntity.setInputTokenCount(estimatedInputTokens);
        assistantMessageEntity.setOutputTokenCount(tokenUsage.outputTokenCount());
        // The exact class comparison means only OpenAiOfficialTokenUsage itself supplies cached
        // and reasoning counts; a subclass takes the else branch.
        if (tokenUsage.getClass() == OpenAiOfficialTokenUsage.class) {
            OpenAiOfficialTokenUsage openAiTokenUsage = (OpenAiOfficialTokenUsage) tokenUsage;
            assistantMessageEntity.setCachedTokenCount(openAiTokenUsage.inputTokensDetails().cachedTokens());
            assistantMessageEntity.setReasoningTokenCount(openAiTokenUsage.outputTokensDetails().reasoningTokens());
        } else {
            assistantMessageEntity.setCachedTokenCount(0);  // Other token usage types do not report these.
            assistantMessageEntity.setReasoningTokenCount(0);
        }

        // Save all changes for assistant messages.
        var now = Instant.now();
        assistantMessageEntity.setStopTimestamp(now);
        // The user message and the reply get the same stop time, and each is merged in its own
        // repository call.
        var userMessageEntity = assistantMessageEntity.getParentMessage();
        if (userMessageEntity != null) {
            userMessageEntity.setStopTimestamp(now);
            conversationRepository.updateMessage(userMessageEntity);
        }
        conversationRepository.updateMessage(assistantMessageEntity);

        // Update conversation last
        var conversation = getConversationEntity(ctx.subjectId(), ctx.conversationId());
        // Only a non-blank newTitle replaces the title; null, empty or whitespace keeps the
        // current one. updatedAt gets the same instant as the message stop times.
        if (StringUtils.isNotBlank(message.content().newTitle())) { // Update conversation title
            conversation.setTitle(message.content().newTitle());
        }
        conversation.setUpdatedAt(now);
        conversationRepository.save(conversation);

        // The returned DTO is mapped from the locally edited entity, not reloaded after the merge.
        return ConversationMapper.INSTANCE.toDto(assistantMessageEntity);
    }

    /**
     * Streaming counterpart of finalizeAssistantMessage. The streamed text becomes one markdown
     * content, and token usage, tool executions and title arrive as separate arguments. Nothing is
     * returned and no estimate is logged; the other steps follow the same order.
     */
    public void finalizeStreamingAssistantMessage(RequestContext ctx, UUID assistantMessageId,
                                                  String message,
                                                  TokenUsage tokenUsage,
                                                  List<ToolExecution> toolExecs,
                                                  String newTitle,
                                                  InfraAssistant assistant) {
        MessageEntity assistantMessageEntity = conversationRepository.findMessage(ctx.conversationId(), assistantMessageId)
                .orElseThrow(() -> new NotFoundException("No message found with ID " + assistantMessageId.toString()));

        var contentEntity = new MessageContentEntity();
        contentEntity.setContent(message);
        contentEntity.setKind(MessageContentEntity.ContentKind.MARKDOWN);
        contentEntity.setMessage(assistantMessageEntity);

        assistantMessageEntity.addContent(contentEntity);

        // Tool Calls
        int estimatedInputTokens = 0;
        Date time = Date.from(Instant.now());
        // As in the non-streaming path, the stored input count is the sum of estimates over the
        // tool-execution strings, and it is zero when toolExecs is empty.
        for (var toolExec : toolExecs) {
            estimatedInputTokens += assistant.estimateTokens(toolExec.toString());
            ToolExecutionRequest request = toolExec.request();

            MessageToolCallEntity toolCallEntity = new MessageToolCallEntity();
            toolCallEntity.setName(request.name());
            toolCallEntity.setRequestId(request.id());
            toolCallEntity.setInput(request.arguments());
            toolCallEntity.setOutput(toolExec.result());
            toolCallEntity.setStartTimestamp(time);
            toolCallEntity.setStopTimestamp(time);
            toolCallEntity.setMessage(assistantMessageEntity);

            assistantMessageEntity.addToolCallMessage(toolCallEntity);
        }
        assistantMessageEntity.setInputTokenCount(estimatedInputTokens);
        assistantMessageEntity.setOutputTokenCount(tokenUsage.outputTokenCount());
        // Exact class match again, so other usage types, including subclasses, store zero cached
        // and reasoning tokens.
        if (tokenUsage.getClass() == OpenAiOfficialTokenUsage.class) {
            OpenAiOfficialTokenUsage openAiTokenUsage = (OpenAiOfficialTokenUsage) tokenUsage;
            assistantMessageEntity.setCachedTokenCount(openAiTokenUsage.inputTokensDetails().cachedTokens());
            assistantMessageEntity.setReasoningTokenCount(openAiTokenUsage.outputTokensDetails().reasoningTokens());
        } else {
            assistantMessageEntity.setCachedTokenCount(0);  // Other token usage types do not report these.
            assistantMessageEntity.setReasoningTokenCount(0);
        }

        // Save all changes for assistant messages.
        var now = Instant.now();
        assistantMessageEntity.setStopTimestamp(now);
        var userMessageEntity = assistantMessageEntity.getParentMessage();
        if (userMessageEntity != null) {
            userMessageEntity.setStopTimestamp(now);
            conversationRepository.updateMessage(userMessageEntity);
        }
        conversationRepository.updateMessage(assistantMessageEntity);

        // Update conversation last
        var conversation = getConversationEntity(ctx.subjectId(), ctx.conversationId());
        // A blank or null newTitle leaves the title unchanged.
        if (StringUtils.isNotBlank(newTitle)) { // Update conversation title
            conversation.setTitle(newTitle);
        }
        conversation.setUpdatedAt(now);
        conversationRepository.save(conversation);
    }

    /**
     * Loads the newest messages that fit under tokenLimit through getMessages and turns them,
     * oldest first, into UserMessage or AiMessage objects. Each message's text is its contents
     * joined by newlines, and tool calls are not carried into the AiMessage.
     */
    public List<ChatMessage> getCacheableMessages(RequestContext ctx, int tokenLimit) {
        var messages = conversationRepository.getMessages(ctx.conversationId(), tokenLimit);
        List<ChatMessage> chatMessages = messages.stream()
                .map(m -> m.getSender() == MessageEntity.MessageSender.USER ?
                        new UserMessage(messageContentsToString(m.getContents())) :
                        new AiMessage(messageContentsToString(m.getContents())))
                .toList();

        // A trailing empty AI message is dropped together with the message before it.
        if (chatMessages.size() > 1 && chatMessages.getLast() instanceof AiMessage lastMessage &&
                !lastMessage.hasToolExecutionRequests() && (lastMessage.text() == null || lastMessage.text().isEmpty())) {
            // Example: [User A, Ai B, User C, Ai empty] becomes [User A, Ai B]. A placeholder with
            // no contents yet joins to an empty string, so a new prompt and its unfilled
            // placeholder, if they are the last two, are the pair removed. A single-message list
            // is kept as is, and subList returns a view of the mapped list.
            chatMessages = chatMessages.subList(0, chatMessages.size() - 2);
        }
        return chatMessages;
    }

    /**
     * Passes both the subject and the conversation id to the repository and returns its boolean
     * result.
     */
    public boolean deleteConversation(RequestContext ctx) {
        return conversationRepository.deleteById(ctx.subjectId(), ctx.conversationId());
    }

    /**
     * Returns true when a row was removed. A message id that is not under ctx's conversation
     * removes nothing and returns false.
     */
    public boolean deleteMessage(RequestContext ctx, UUID messageId) {
        return conversationRepository.deleteMessage(ctx.conversationId(), messageId);
    }

    /**
     * Rejects days of zero or less with IllegalArgumentException and returns the number of
     * conversations deleted.
     */
    public int deleteInactiveConversations(int days) {
        return conversationRepository.deleteInactiveConversations(days);
    }

    /**
     * Removes tool calls from all but the 20 newest messages of every conversation and returns the
     * number of rows removed.
     */
    public int deleteInactiveToolCalls() {
        return conversationRepository.deleteInactiveToolCalls();
    }

    /**
     * An empty content list gives an empty string, which getCacheableMessages treats as an empty
     * reply.
     */
    private String messageContentsToString(List<MessageContentEntity> contentEntities) {
        return contentEntities.stream()
                .map(MessageContentEntity::getContent)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Subject-scoped load with messages fetched; if nothing is found, it throws NotFoundException
     * naming the conversation id.
     */
    private ConversationEntity getConversationEntity(UUID subjectId, UUID conversationId) {
        return conversationRepository.findById(subjectId, conversationId).orElseThrow(() ->
                new NotFoundException("No Conversation found with ID " + conversationId.toString()));
    }
}
