/*
 * Flattens a Forge module JSON body into one record. Text fields go through text, which turns a
 * missing or JSON-null node into Java null. Nested structures are kept as raw JsonNode.
 */
package com.veltenor.ai.pe.primary;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The current release of a Forge module, with the fields the release tool reports.
 */
public record ModuleRelease(String module, String version, String license, String source, JsonNode dependencies,
                            JsonNode operatingSystemSupport, JsonNode requirements, String description,
                            JsonNode tags, Boolean supported, JsonNode tasks, JsonNode plans, String createdAt,
                            String updatedAt, String deletedAt) {

    /**
     * Reads the current_release of a Forge module body. Missing fields stay null.
     */
    public static ModuleRelease from(JsonNode module) {
        // path never returns null, so a body without current_release or metadata gives missing
        // nodes and all-null text fields instead of an exception.
        JsonNode release = module.path("current_release");
        JsonNode metadata = release.path("metadata");
        // The summary is used only when description is absent, not when it is null. The release's
        // own tags win over the metadata's. supported stays null unless it is a JSON boolean. The
        // get calls return null for absent fields.
        return new ModuleRelease(
                text(module.path("slug")),
                text(release.path("version")),
                text(metadata.path("license")),
                text(metadata.path("source")),
                metadata.get("dependencies"),
                metadata.get("operatingsystem_support"),
                metadata.get("requirements"),
                text(metadata.path("description").isMissingNode() ? metadata.path("summary") : metadata.path("description")),
                release.has("tags") ? release.get("tags") : metadata.get("tags"),
                release.path("supported").isBoolean() ? release.get("supported").asBoolean() : null,
                release.get("tasks"),
                release.get("plans"),
                text(release.path("created_at")),
                text(release.path("updated_at")),
                text(release.path("deleted_at")));
    }

    private static String text(JsonNode node) {
        return node.isMissingNode() || node.isNull() ? null : node.asText();
    }
}
