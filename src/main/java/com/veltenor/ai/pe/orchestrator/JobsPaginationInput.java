package com.veltenor.ai.pe.orchestrator;

import lombok.Getter;

/**
 * Paging and filters of the orchestrator's jobs list. A limit or offset of 0 leaves it to PEClient.
 */
public record JobsPaginationInput(int limit, int offset, OrderBy orderBy, Order order, JobType type, String task,
                                  String minFinishTimestamp, String maxFinishTimestamp) {
    @Getter
    public enum OrderBy {
        OWNER("owner"),
        TIMESTAMP("timestamp"),
        ENVIRONMENT("environment"),
        NAME("name"),
        STATE("state");

        private final String value;

        OrderBy(String value) {
            this.value = value;
        }
    }

    @Getter
    public enum JobType {
        DEPLOY("deploy"),
        TASK("task"),
        PLAN_TASK("plan_task");

        private final String value;

        JobType(String value) {
            this.value = value;
        }
    }
}
