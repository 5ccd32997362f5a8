/*
 * Builds one instance's services in dependency order: a single PEClient is shared by Entitlements
 * and InfraAssistantTools, and the conversation store wraps the given EntityManagerFactory. The
 * assistant service exists only when an API key is configured.
 */
package com.veltenor.ai;

import com.puppetlabs.http.client.SyncHttpClient;
import com.veltenor.ai.infraassistant.Entitlements;
import com.veltenor.ai.infraassistant.InfraAssistantService;
import com.veltenor.ai.infraassistant.InfraAssistantTools;
import com.veltenor.ai.infraassistant.conversation.ConversationService;
import com.veltenor.ai.pe.PEClient;

import jakarta.persistence.EntityManagerFactory;

import lombok.Getter;

/**
 * Holds the wired services of one running instance.
 */
@Getter
public class AiService {
    private final PEClient peClient;
    private final Entitlements entitlements;
    private final ConversationService conversationService;
    private final InfraAssistantTools infraAssistantTools;
    /**
     * Null while no API key is configured; StreamingServer then answers 503.
     */
    private final InfraAssistantService infraAssistantService;

    public AiService(ServiceConfig config, EntityManagerFactory emf) {
        // This one PEClient is also handed out through getPeClient to Main, which uses it for the
        // MCP server and the authentication filter.
        this.peClient = new PEClient(config, new SyncHttpClient(config.getHttpClientOptions()));
        this.entitlements = new Entitlements(peClient);
        this.conversationService = new ConversationService(emf);
        this.infraAssistantTools = new InfraAssistantTools(config, peClient, entitlements);
        this.infraAssistantService = config.getApiKey() == null
                ? null
                : new InfraAssistantService(conversationService, config, infraAssistantTools);
    }
}
