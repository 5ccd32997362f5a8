package com.veltenor.ai.pe;

/**
 * The PE services whose status PEClient.getServiceStatuses reads.
 */
public enum Service {
    puppetserver,
    puppetdb,
    classifier,
    orchestrator,
    patching,
    license,
}
