/*
 * Lists the SSE event kinds; each constant carries the name written after "event:", e.g.
 * PARTIAL_TABLE is sent as partialTable.
 */
package com.veltenor.ai.streaming;

import lombok.Getter;

@Getter
public enum SseEventType {
    CONNECTED("connected"),
    RESPONSE_START("responseStart"),
    PARTIAL_MARKDOWN("partialMarkdown"),
    PARTIAL_TABLE("partialTable"),
    TOOL_START("toolStart"),
    TOOL_END("toolEnd"),
    RESPONSE_COMPLETE("responseComplete"),
    ERROR("error");

    private final String eventName;

    SseEventType(String eventName) {
        this.eventName = eventName;
    }
}
