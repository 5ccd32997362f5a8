/*
 * Reports whether the license grants an entitlement, and caches the parsed set for five minutes
 * under one fixed key. isEntitled reads through the cache. On a miss or after expiry, the cache
 * calls loadEntitlements, which asks PEClient for the license strings. It keeps each
 * EntitlementType whose constant name appears exactly among those strings.
 */
package com.veltenor.ai.infraassistant;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veltenor.ai.pe.PEClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Entitlements {
    private final PEClient peClient;
    private final LoadingCache<String, Set<EntitlementType>> entitlementCache;
    private static final String CACHE_KEY = "entitlements";

    public Entitlements(PEClient peClient) {
        this.peClient = peClient;
        this.entitlementCache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(5))
                .build(key -> loadEntitlements());
    }

    private Set<EntitlementType> loadEntitlements() {
        List<String> licenseEntitlements;

        try {
            licenseEntitlements = peClient.getLicenseEntitlements();
        } catch (Exception e) {
            log.error("Failed to load entitlements", e);
            // A failed lookup yields an empty set, so every check answers false until that cached
            // empty result expires five minutes later.
            return EnumSet.noneOf(EntitlementType.class);
        }
        return Arrays.stream(EntitlementType.values())
                .filter(type -> licenseEntitlements.contains(type.name()))
                .peek(type -> log.info("{} entitlement detected and enabled", type.name()))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(EntitlementType.class)));
    }

    public boolean isEntitled(EntitlementType type) {
        return entitlementCache.get(CACHE_KEY).contains(type);
    }
}
