/*
 * Immutable settings for building one chat model: key, provider, name, endpoint, timeout,
 * telemetry switches, completion storage, Azure version and metrics registry.
 * InfraAssistant.createChatModel reads these values, and both listeners read the telemetry flags,
 * model name, provider and registry.
 */
package com.veltenor.ai;

import com.codahale.metrics.MetricRegistry;
import com.openai.azure.AzureOpenAIServiceVersion;
import com.veltenor.ai.persist.SensitiveString;
import com.veltenor.ai.settings.AiProvider;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The settings of one model, taken from ServiceConfig when it is asked for.
 */
@Getter
@AllArgsConstructor
public class ModelConfig {
    private final SensitiveString apiKey;
    private final AiProvider aiProvider;
    private final String modelName;
    private final String baseUrl;
    private final Duration timeout;
    private final boolean includeGenAiTelemetry;
    private final boolean includeOpenInferenceTelemetry;
    private final boolean storeCompletions;
    private final AzureOpenAIServiceVersion azureApiVersion;
    private final MetricRegistry metricsRegistry;
}
