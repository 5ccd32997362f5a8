/*
 * Maps one row of ai_provider_settings: a generated UUID id and the chosen provider.
 */
package com.veltenor.ai.settings;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The stored choice of AI provider. Nothing reads it yet.
 */
@Entity
@Table(name = "ai_provider_settings")
@Getter
@Setter
public class AiProviderSettingsEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * STRING keeps stored rows valid if the constants are reordered, but not if one is renamed.
     */
    @Enumerated(EnumType.STRING)
    private AiProvider provider;
}
