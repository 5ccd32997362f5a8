/*
 * Provider choices are stored by constant name, so renaming a constant breaks saved rows.
 */
package com.veltenor.ai.settings;

public enum AiProvider {
    OPENAI,
    AZURE_OPEN_AI,
}
