package com.veltenor.ai.pe.orchestrator;

/**
 * Paging and filters of the orchestrator's plan jobs list. results filters on the plan's outcome.
 */
public record PlanJobPaginationInput(int limit, int offset, JobsPaginationInput.OrderBy orderBy, Order order,
                                     String results, String minFinishTimestamp, String maxFinishTimestamp) {
}
