/*
 * Holds the mutable settings for the AI service: provider, API key, endpoint, timeouts, downstream
 * service URLs, model names and the PE version, with defaults set by the constructor. The
 * hand-written setters check their input and throw IllegalArgumentException on empty strings or
 * non-positive numbers. The PE version comes lazily from a replaceable supplier, is reduced to its
 * leading X.Y.Z part, and is cached until a new supplier is installed. The two model-config
 * getters copy the shared settings into a fresh ModelConfig on each call and differ only in the
 * model name.
 */
package com.veltenor.ai;

import com.codahale.metrics.MetricRegistry;
import com.openai.azure.AzureOpenAIServiceVersion;
import com.openai.models.ChatModel;
import com.veltenor.ai.persist.EncryptionKey;
import com.veltenor.ai.persist.SensitiveString;
import com.veltenor.ai.settings.AiProvider;
import com.puppetlabs.http.client.ClientOptions;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * The class-level Lombok setter generates unchecked setters only for non-final fields that have no
 * hand-written setter, such as apiKey, llmUrl, aiProvider and metricsRegistry. It skips the final
 * encryptionKey and peVersion fields and defers to the methods below.
 */
@Setter
public class ServiceConfig {
    @Getter private SensitiveString apiKey;
    @Getter private final EncryptionKey encryptionKey;
    @Getter private String llmUrl;
    @Getter private AiProvider aiProvider;

    /**
     * Because setTimeout(int) exists, no Duration setter is generated, so the timeout can only be
     * set in whole seconds. The default is 60 seconds.
     */
    @Getter private Duration timeout;
    /**
     * HTTP client options.
     */
    @Getter private ClientOptions httpClientOptions;
    /** Metrics registry passed on to the model configurations. */
    @Getter private MetricRegistry metricsRegistry;

    @Getter private String classifierUrl;
    @Getter private String rbacUrl;
    @Getter private String serverUrl;
    @Getter private String orchestratorUrl;
    @Getter private String puppetDBUrl;
    @Getter private String codeManagerUrl;
    @Getter private String patchingUrl;
    @Getter private String vrsUrl;
    @Getter private String licenseUrl;
    @Getter private String forgeUrl;
    /**
     * Kept as a plain count of seconds rather than a Duration. The default is 120.
     */
    @Getter private int pdbTimeoutSeconds;

    /**
     * If both telemetry flags are false, StreamingChatModelFactory attaches no listeners to the
     * model.
     */
    @Getter @Setter private boolean includeGenAiTelemetry = true;
    @Getter @Setter private boolean includeOpenInferenceTelemetry = true;

    /** When true, requests that completions be stored. */
    @Setter private boolean storeCompletions = false;

    /**
     * Defaults to the client library's latest preview version. setAzureApiVersion replaces the
     * generated setter and parses a string through fromString.
     */
    @Getter private AzureOpenAIServiceVersion azureApiVersion;

    /** Supplies the PE version; the parsed value is cached until the supplier is replaced. */
    private volatile Supplier<String> peVersionSupplier;
    /**
     * A null value means no version has been parsed yet for the current supplier.
     */
    private final AtomicReference<String> peVersion = new AtomicReference<>();
    private static final Pattern PE_VERSION_PATTERN = Pattern.compile("^(\\d+\\.\\d+\\.\\d+)");

    @Getter @Setter private String infraAssistantModelName;
    @Getter @Setter private String puppetDbAgentModelName;

    /**
     * Fills in the defaults for the provider, endpoint, timeouts, Azure version and both model
     * names. The downstream service URLs stay null until set.
     */
    public ServiceConfig(EncryptionKey encryptionKey) {
        this.llmUrl = "https://api.openai.com/v1";
        this.aiProvider = AiProvider.OPENAI;
        this.encryptionKey = encryptionKey;
        this.timeout = Duration.ofSeconds(60);
        this.httpClientOptions = new ClientOptions();
        this.forgeUrl = "https://forgeapi.veltenor.com";
        this.pdbTimeoutSeconds = 120;
        this.azureApiVersion = AzureOpenAIServiceVersion.latestPreviewVersion();
        this.infraAssistantModelName = ChatModel.GPT_5_4_MINI.toString();
        this.puppetDbAgentModelName = ChatModel.GPT_5_4.toString();
    }

    public void setClassifierUrl(String url) {
        assertNonEmptyString("classifierUrl", url);
        this.classifierUrl = url;
    }

    public void setRbacUrl(String url) {
        assertNonEmptyString("rbacUrl", url);
        this.rbacUrl = url;
    }

    public void setPuppetDBUrl(String url) {
        assertNonEmptyString("puppetDBUrl", url);
        this.puppetDBUrl = url;
    }

    public void setOrchestratorUrl(String url) {
        assertNonEmptyString("orchestratorUrl", url);
        this.orchestratorUrl = url;
    }

    public void setServerUrl(String url) {
        assertNonEmptyString("serverUrl", url);
        this.serverUrl = url;
    }

    public void setCodeManagerUrl(String url) {
        assertNonEmptyString("codeManagerUrl", url);
        this.codeManagerUrl = url;
    }

    public void setPatchingUrl(String url) {
        assertNonEmptyString("patchingUrl", url);
        this.patchingUrl = url;
    }

    public void setVrsUrl(String url) {
        assertNonEmptyString("vrsUrl", url);
        this.vrsUrl = url;
    }

    public void setLicenseUrl(String url) {
        assertNonEmptyString("licenseUrl", url);
        this.licenseUrl = url;
    }

    public void setForgeUrl(String url) {
        assertNonEmptyString("forgeUrl", url);
        this.forgeUrl = url;
    }

    /**
     * Zero and negative values are rejected. For example, 30 becomes a 30-second Duration.
     */
    public void setTimeout(int timeoutSeconds) {
        assertPositiveNonZeroNumber("timeout", timeoutSeconds);
        this.timeout = Duration.ofSeconds(timeoutSeconds);
    }

    public void setPdbTimeoutSeconds(int pdbTimeoutSeconds) {
        assertPositiveNonZeroNumber("pdbTimeoutSeconds", pdbTimeoutSeconds);
        this.pdbTimeoutSeconds = pdbTimeoutSeconds;
    }

    public void setAzureApiVersion(String azureApiVersion) {
        assertNonEmptyString("azureApiVersion", azureApiVersion);
        this.azureApiVersion = AzureOpenAIServiceVersion.fromString(azureApiVersion);
    }

    /**
     * Wraps the fixed string in a supplier, so it goes through the same cache reset and parsing. A
     * value that is not X.Y.Z is therefore only reported later, when getPeVersion is called.
     */
    public void setPeVersion(String peVersion) {
        assertNonEmptyString("peVersion", peVersion);
        this.setPeVersionSupplier(() -> peVersion);
    }

    /**
     * Shares the instance lock with getPeVersion. Clearing the cache makes the next getPeVersion
     * call ask the new supplier.
     */
    public synchronized void setPeVersionSupplier(Supplier<String> peVersionSupplier) {
        if (peVersionSupplier == null) {
            throw new IllegalArgumentException("peVersionSupplier must not be null");
        }
        this.peVersionSupplier = peVersionSupplier;
        this.peVersion.set(null);
    }

    /**
     * Returns the cached version if present. Otherwise it calls the supplier, trims the result,
     * rejects null, blank or non-matching values with IllegalStateException, and caches the
     * leading X.Y.Z group. A failed attempt caches nothing, so the supplier is asked again on the
     * next call.
     */
    public synchronized String getPeVersion() {
        String cached = this.peVersion.get();
        if (cached != null) {
            return cached;
        }

        // Reads the volatile field once into a local so that the null check and the call use the
        // same supplier.
        Supplier<String> peVersionSupplier = this.peVersionSupplier;
        if (peVersionSupplier == null) {
            throw new IllegalStateException("peVersionSupplier has not been configured");
        }

        String supplied = peVersionSupplier.get();
        if (supplied == null) {
            throw new IllegalStateException("PE version supplier returned null");
        }

        // Trimming first lets values such as " 3.12.4\n" match the start-anchored pattern.
        String trimmed = supplied.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalStateException("PE version supplier returned a blank value");
        }

        Matcher matcher = PE_VERSION_PATTERN.matcher(trimmed);
        if (!matcher.find()) {
            throw new IllegalStateException(
                    "PE version supplier returned a value that does not match X.Y.Z format: " + trimmed
            );
        }
        String version = matcher.group(1);

        // Both this method and setPeVersionSupplier are synchronized, so the supplier cannot be
        // replaced, and the cache cleared, between reading it above and caching its version here.
        this.peVersion.compareAndSet(null, version);
        return this.peVersion.get();
    }

    /**
     * For an int, "greater than zero" and "at least 1" are the same bound, which matches the
     * message.
     */
    private void assertPositiveNonZeroNumber(String property, int number) {
        if (number <= 0) {
            throw new IllegalArgumentException(property + " must have a value greater than or equal to 1");
        }
    }

    /**
     * Rejects only null and the empty string. A whitespace-only value such as " " passes.
     */
    private void assertNonEmptyString(String property, String string) {
        if (null != string && !string.isEmpty()) {
            return;
        }

        throw new IllegalArgumentException(property + " must be set to a non-empty string");
    }

    /**
     * Builds a new ModelConfig from the field values read at call time. Setters called later do
     * not change configs that were already returned.
     */
    public ModelConfig getInfraAssistantModelConfig() {
        return new ModelConfig(this.apiKey, this.aiProvider, this.infraAssistantModelName, this.llmUrl, this.timeout,
                this.includeGenAiTelemetry, this.includeOpenInferenceTelemetry, this.storeCompletions,
                this.azureApiVersion, this.metricsRegistry);
    }

    /**
     * Same as getInfraAssistantModelConfig but uses puppetDbAgentModelName.
     */
    public ModelConfig getPuppetDbAgentModelConfig() {
        return new ModelConfig(this.apiKey, this.aiProvider, this.puppetDbAgentModelName, this.llmUrl, this.timeout,
                this.includeGenAiTelemetry, this.includeOpenInferenceTelemetry, this.storeCompletions,
                this.azureApiVersion, this.metricsRegistry);
    }
}
