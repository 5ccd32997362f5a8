/*
 * Lists entitlements matched by exact constant name against license entitlement strings.
 */
package com.veltenor.ai.infraassistant;

public enum EntitlementType {
    PREMIUM_PATCHING,
    EDGE,
}
