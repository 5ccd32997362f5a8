/*
 * Bridges langchain4j model-listener callbacks to OpenTelemetry tracing. onRequest starts a client
 * span and stores it in the per-call attributes map. onResponse or onError fetches the span back,
 * adds what the response or error carries, and ends it. ModelConfig decides which attribute
 * families are written, and it supplies the model name when the request has none and the provider.
 */
package com.veltenor.ai;

import com.veltenor.ai.settings.AiProvider;

import dev.langchain4j.model.chat.listener.ChatModelErrorContext;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.TokenUsage;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import java.util.List;

/**
 * Traces each model call as one span, with the GenAI semantic-convention attributes and/or the
 * OpenInference ones as the model configuration asks. The span lives in the call's attributes map
 * from onRequest until onResponse or onError ends it.
 */
public class OtelChatModelListener implements ChatModelListener {
    /**
     * GlobalOpenTelemetry hands out a no-op tracer unless an SDK has been registered globally, so
     * without one the spans record nothing.
     */
    private static final Tracer TRACER = GlobalOpenTelemetry.getTracer("OtelChatModelListener");
    /**
     * The key is namespaced by class name, so it cannot collide with the timer TkMetricsListener
     * stores in the same attributes map.
     */
    private static final String SPAN_ATTRIBUTE = OtelChatModelListener.class.getName() + ".span";

    private final ModelConfig config;

    public OtelChatModelListener(ModelConfig config) {
        this.config = config;
    }

    @Override
    public void onRequest(ChatModelRequestContext context) {
        ChatRequest request = context.chatRequest();
        // A request without its own model name falls back to the configured one, and the span is
        // named "chat " followed by that name.
        String model = request.modelName() != null ? request.modelName() : config.getModelName();
        // The span's parent is the current span, e.g. the one InfraAssistantService opens.
        Span span = TRACER.spanBuilder("chat " + model)
                .setSpanKind(SpanKind.CLIENT)
                .startSpan();

        if (config.isIncludeGenAiTelemetry()) {
            span.setAttribute("gen_ai.operation.name", "chat");
            // Only AZURE_OPEN_AI maps to "az.ai.openai"; every other provider is reported as
            // "openai".
            span.setAttribute("gen_ai.system", config.getAiProvider() == AiProvider.AZURE_OPEN_AI ? "az.ai.openai" : "openai");
            span.setAttribute("gen_ai.request.model", model);
            if (request.temperature() != null) {
                span.setAttribute("gen_ai.request.temperature", request.temperature());
            }
            if (request.topP() != null) {
                span.setAttribute("gen_ai.request.top_p", request.topP());
            }
            if (request.maxOutputTokens() != null) {
                // The Integer is widened to long, because span attributes take long for integral
                // numbers.
                span.setAttribute("gen_ai.request.max_tokens", request.maxOutputTokens().longValue());
            }
        }
        if (config.isIncludeOpenInferenceTelemetry()) {
            span.setAttribute("openinference.span.kind", "LLM");
            // llm.system is "openai" for every provider; only llm.provider tells Azure apart.
            span.setAttribute("llm.system", "openai");
            span.setAttribute("llm.provider", config.getAiProvider() == AiProvider.AZURE_OPEN_AI ? "azure" : "openai");
            span.setAttribute("llm.model_name", model);
        }
        // The span is stored even when both flags are off. In that case it carries only its name
        // and kind, but it is still ended later.
        context.attributes().put(SPAN_ATTRIBUTE, span);
    }

    @Override
    public void onResponse(ChatModelResponseContext context) {
        Span span = (Span) context.attributes().get(SPAN_ATTRIBUTE);
        // There is no span when onRequest did not run for this call, and then nothing is recorded.
        if (span == null) {
            return;
        }
        ChatResponse response = context.chatResponse();
        TokenUsage usage = response.tokenUsage();

        if (config.isIncludeGenAiTelemetry()) {
            if (response.id() != null) {
                span.setAttribute("gen_ai.response.id", response.id());
            }
            if (response.modelName() != null) {
                span.setAttribute("gen_ai.response.model", response.modelName());
            }
            if (response.finishReason() != null) {
                // The finish-reason enum name is lowercased, so STOP becomes "stop". It is
                // recorded as a one-element string array.
                span.setAttribute(AttributeKey.stringArrayKey("gen_ai.response.finish_reasons"),
                        List.of(response.finishReason().name().toLowerCase()));
            }
            if (usage != null) {
                setCount(span, "gen_ai.usage.input_tokens", usage.inputTokenCount());
                setCount(span, "gen_ai.usage.output_tokens", usage.outputTokenCount());
            }
        }
        // This block also records the total token count, which the GenAI block does not.
        if (config.isIncludeOpenInferenceTelemetry() && usage != null) {
            setCount(span, "llm.token_count.prompt", usage.inputTokenCount());
            setCount(span, "llm.token_count.completion", usage.outputTokenCount());
            setCount(span, "llm.token_count.total", usage.totalTokenCount());
        }
        span.end();
    }

    @Override
    public void onError(ChatModelErrorContext context) {
        Span span = (Span) context.attributes().get(SPAN_ATTRIBUTE);
        if (span == null) {
            return;
        }
        Throwable error = context.error();
        if (config.isIncludeGenAiTelemetry()) {
            // error.type depends on the GenAI flag, but the exception event and the ERROR status
            // are recorded whatever the flags are.
            span.setAttribute("error.type", error.getClass().getName());
        }
        span.recordException(error);
        // String.valueOf turns a null message into "null" instead of throwing.
        span.setStatus(StatusCode.ERROR, String.valueOf(error.getMessage()));
        span.end();
    }

    /**
     * Counts that are null are skipped; the others are widened to long.
     */
    private static void setCount(Span span, String key, Integer count) {
        if (count != null) {
            span.setAttribute(key, count.longValue());
        }
    }
}
