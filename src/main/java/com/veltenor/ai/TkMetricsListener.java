/*
 * Times each model call with a Dropwizard Metrics timer. The timer starts in onRequest, is kept in
 * the call's attributes map, and is stopped in onResponse or onError, after which token usage or
 * one error is added. The model name in each metric comes from the configuration, not from the
 * request.
 */
package com.veltenor.ai;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import dev.langchain4j.model.chat.listener.ChatModelErrorContext;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.output.TokenUsage;

/**
 * Records model calls in the configured metrics registry, per model name: a timer of the calls
 * (llm.&lt;model&gt;.calls) and counters of input tokens, output tokens and errors. Without a
 * registry it records nothing.
 */
public class TkMetricsListener implements ChatModelListener {
    /**
     * The key is namespaced by class name, so it stays apart from the span OtelChatModelListener
     * stores in the same map.
     */
    private static final String TIMER_ATTRIBUTE = TkMetricsListener.class.getName() + ".timer";

    private final ModelConfig config;

    public TkMetricsListener(ModelConfig config) {
        this.config = config;
    }

    @Override
    public void onRequest(ChatModelRequestContext context) {
        MetricRegistry registry = config.getMetricsRegistry();
        if (registry != null) {
            // registry.timer returns the existing timer for the name or creates it. time() starts
            // a context that measures this call only.
            context.attributes().put(TIMER_ATTRIBUTE, registry.timer(name("calls")).time());
        }
    }

    @Override
    public void onResponse(ChatModelResponseContext context) {
        MetricRegistry registry = config.getMetricsRegistry();
        if (registry == null) {
            return;
        }
        // stop ignores a missing context, which happens when onRequest did not run for this call.
        stop(context.attributes().get(TIMER_ATTRIBUTE));
        TokenUsage usage = context.chatResponse().tokenUsage();
        if (usage != null) {
            if (usage.inputTokenCount() != null) {
                // The Integer count is unboxed and added to the long counter, and only when the
                // model reported it.
                registry.counter(name("input-tokens")).inc(usage.inputTokenCount());
            }
            if (usage.outputTokenCount() != null) {
                registry.counter(name("output-tokens")).inc(usage.outputTokenCount());
            }
        }
    }

    @Override
    public void onError(ChatModelErrorContext context) {
        MetricRegistry registry = config.getMetricsRegistry();
        if (registry == null) {
            return;
        }
        stop(context.attributes().get(TIMER_ATTRIBUTE));
        registry.counter(name("errors")).inc();
    }

    private String name(String metric) {
        // A model named "m" gives "llm.m.calls". MetricRegistry.name skips null or empty parts, so
        // a null model name gives "llm.calls".
        return MetricRegistry.name("llm", config.getModelName(), metric);
    }

    private static void stop(Object timerContext) {
        if (timerContext != null) {
            ((Timer.Context) timerContext).stop();
        }
    }
}
