/*
 * Builds langchain4j streaming chat models from a ModelConfig, using the official OpenAI client
 * builder for every provider. The public method validates the config and delegates with features
 * enabled. The builder step adds the Azure service version only for the Azure provider, and
 * attaches telemetry and metrics listeners when either telemetry flag is set.
 */
package com.veltenor.ai;

import com.veltenor.ai.settings.AiProvider;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.openaiofficial.OpenAiOfficialStreamingChatModel;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StreamingChatModelFactory {

    private StreamingChatModelFactory() {
        // Utility class
    }

    /**
     * Creates a streaming chat model from the given configuration.
     * 
     * @param config Model configuration
     * @return Configured StreamingChatModel instance
     */
    public static StreamingChatModel createStreamingModel(ModelConfig config) {
        return createStreamingModel(config, false);
    }

    /**
     * Fails fast with NullPointerException if the config, provider, API key or model name is
     * missing. Base URL and timeout are passed through unchecked.
     */
    private static StreamingChatModel createStreamingModel(ModelConfig config, boolean disableFeatures) {
        Objects.requireNonNull(config, "ModelConfig cannot be null");
        Objects.requireNonNull(config.getAiProvider(), "AI provider must be configured");
        Objects.requireNonNull(config.getApiKey(), "API key must be configured");
        Objects.requireNonNull(config.getModelName(), "Model name must be configured");

        log.debug("Creating streaming model {} for provider: {} (test: {})",
                config.getModelName(), config.getAiProvider(), disableFeatures);
        
        // There is no branch on provider here, so OpenAI and Azure both go through the same
        // builder.
        return createOpenAiStreamingModel(config, disableFeatures);
    }

    private static StreamingChatModel createOpenAiStreamingModel(ModelConfig config, boolean disableFeatures) {
        // The API key is unwrapped from its SensitiveString with value() only at the moment it is
        // handed to the builder.
        var builder = OpenAiOfficialStreamingChatModel.builder()
                .modelName(config.getModelName())
                .apiKey(config.getApiKey().value())
                .baseUrl(config.getBaseUrl())
                .timeout(config.getTimeout())
                .store(config.isStoreCompletions());

        // Azure needs an explicit service version. For other providers the field is left unset on
        // the builder.
        if (config.getAiProvider() == AiProvider.AZURE_OPEN_AI) {
            builder.azureOpenAIServiceVersion(config.getAzureApiVersion());
        }

        // Only the private overload can pass true, which leaves the model with no listeners at
        // all.
        if (!disableFeatures) {
            addFeatures(builder, config);
        }

        return builder.build();
    }

    private static void addFeatures(OpenAiOfficialStreamingChatModel.Builder builder, ModelConfig config) {
        // Both listeners are installed together whenever at least one telemetry flag is true, and
        // each receives the whole config.
        if (config.isIncludeGenAiTelemetry() || config.isIncludeOpenInferenceTelemetry()) {
            builder.listeners(
                List.of(
                    new OtelChatModelListener(config),
                    new TkMetricsListener(config)
                )
            );
        }
    }
}
