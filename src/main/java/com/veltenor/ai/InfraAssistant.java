package com.veltenor.ai;

import com.veltenor.ai.infraassistant.InfraAssistantTools;
import com.veltenor.ai.infraassistant.conversation.ConversationService;
import com.veltenor.ai.infraassistant.conversation.MessageContentEntity;
import com.veltenor.ai.settings.AiProvider;

import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.openaiofficial.OpenAiOfficialChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.Result;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.UserMessage;

import java.util.List;
import java.util.Set;

/**
 * The infrastructure assistant: a langchain4j AI service over the InfraAssistantTools, answering
 * either as a markdown stream or as one structured response.
 */
public class InfraAssistant {
    /** Prior messages of the conversation handed to the model stay under this many tokens. */
    private static final int HISTORY_TOKEN_LIMIT = 16_000;
    /** Room for the history (20 messages at most) and the tool calls of one request. */
    private static final int MAX_MEMORY_MESSAGES = 100;

    private static final String ROLE = """
            You are the infrastructure assistant of a PE installation. You answer questions \
            about its services, nodes, code, jobs, users, patching and vulnerabilities.
            Look things up with the tools rather than guessing. When a tool fails, say so and what it reported. \
            When the tools can't answer a question, say that you don't know.
            Keep answers short and to the point.
            """;

    private static final String STREAMING_SYSTEM_MESSAGE = ROLE + """
            Answer in Markdown. Begin every answer with a title block holding a short title (six words at most) \
            for the conversation so far, before anything else:
            ```title
            <short title>
            ```
            """;

    private static final String SYSTEM_MESSAGE = ROLE + """
            Give the answer as contents, a list of parts each with a kind and its content; a part of Markdown \
            text has the kind MARKDOWN. Set newTitle to a short title (six words at most) for the conversation \
            so far.
            """;

    /** One part of a structured answer. */
    public record ResponseContent(MessageContentEntity.ContentKind kind, String content) {
    }

    /** A structured answer: its parts and a title for the conversation. */
    public record InfraAssistantResponse(List<ResponseContent> contents, String newTitle) {
    }

    interface StreamingAssistant {
        TokenStream chat(@MemoryId RequestContext context, @UserMessage String message);
    }

    interface Assistant {
        Result<InfraAssistantResponse> chat(@MemoryId RequestContext context, @UserMessage String message);
    }

    private final StreamingChatModel streamingModel;
    private final ChatModel chatModel;
    private final InfraAssistantTools tools;
    private final ConversationService conversationService;

    public InfraAssistant(ModelConfig modelConfig, ServiceConfig config, InfraAssistantTools tools,
                          ConversationService conversationService) {
        this.streamingModel = StreamingChatModelFactory.createStreamingModel(modelConfig);
        this.chatModel = createChatModel(modelConfig);
        this.tools = tools;
        this.conversationService = conversationService;
    }

    /**
     * Streams a markdown answer that opens with a ```title block. The tools get the context as their
     * memory id, so they publish their events through its publisher.
     */
    public TokenStream streamingChat(RequestContext context, String message) {
        // The service is built for this request only, so its chat memory (the history and this
        // request's tool calls) is dropped with it.
        return AiServices.builder(StreamingAssistant.class)
                .streamingChatModel(streamingModel)
                .systemMessage(STREAMING_SYSTEM_MESSAGE)
                .tools(tools)
                .chatMemoryProvider(this::memoryOf)
                .build()
                .chat(context, message);
    }

    public Result<InfraAssistantResponse> chat(RequestContext context, String message) {
        return AiServices.builder(Assistant.class)
                .chatModel(chatModel)
                .systemMessage(SYSTEM_MESSAGE)
                .tools(tools)
                .chatMemoryProvider(this::memoryOf)
                .build()
                .chat(context, message);
    }

    /** About four characters a token, rounded up. */
    public int estimateTokens(String text) {
        return (text.length() + 3) / 4;
    }

    /**
     * A non-streaming model of the given configuration that answers in the JSON schema of the
     * service method's return type. Provider handling and listeners are those of
     * StreamingChatModelFactory.
     */
    public static ChatModel createChatModel(ModelConfig config) {
        var builder = OpenAiOfficialChatModel.builder()
                .modelName(config.getModelName())
                .apiKey(config.getApiKey().value())
                .baseUrl(config.getBaseUrl())
                .timeout(config.getTimeout())
                .store(config.isStoreCompletions())
                .supportedCapabilities(Set.of(Capability.RESPONSE_FORMAT_JSON_SCHEMA))
                .strictJsonSchema(true);

        if (config.getAiProvider() == AiProvider.AZURE_OPEN_AI) {
            builder.azureOpenAIServiceVersion(config.getAzureApiVersion());
        }

        if (config.isIncludeGenAiTelemetry() || config.isIncludeOpenInferenceTelemetry()) {
            builder.listeners(List.of(new OtelChatModelListener(config), new TkMetricsListener(config)));
        }
        return builder.build();
    }

    /** The memory of one request, starting from the conversation's earlier messages. */
    private ChatMemory memoryOf(Object memoryId) {
        ChatMemory memory = MessageWindowChatMemory.builder()
                .maxMessages(MAX_MEMORY_MESSAGES)
                // The system message is added after this history, and must still come first.
                .alwaysKeepSystemMessageFirst(true)
                .build();
        conversationService.getCacheableMessages((RequestContext) memoryId, HISTORY_TOKEN_LIMIT).forEach(memory::add);
        return memory;
    }
}
