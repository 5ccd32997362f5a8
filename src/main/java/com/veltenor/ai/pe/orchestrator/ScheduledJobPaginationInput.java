/*
 * Carries paging, sort field, direction and job type for scheduled jobs; each enum keeps its
 * lowercase string in value.
 */
package com.veltenor.ai.pe.orchestrator;

import lombok.Getter;

/**
 * Paging and filters of the orchestrator's scheduled jobs list.
 */
public record ScheduledJobPaginationInput(int limit, int offset, OrderBy orderBy, Order order, JobType type) {
    @Getter
    public enum OrderBy {
        NAME("name"),
        OWNER("owner"),
        TYPE("type"),
        NEXT_RUN_TIME("next_run_time");

        private final String value;

        OrderBy(String value) {
            this.value = value;
        }
    }

    @Getter
    public enum JobType {
        DEPLOY("deploy"),
        TASK("task"),
        /**
         * Scheduled jobs use plan here, where the jobs list's JobType has plan_task.
         */
        PLAN("plan");

        private final String value;

        JobType(String value) {
            this.value = value;
        }
    }
}
