/*
 * Names four tool lifecycle states: inactive, active, deprecated, retired.
 */
package com.cydato.mcp.sdk.model;

public enum ToolLifecycle {
    INACTIVE,
    ACTIVE,
    DEPRECATED,
    RETIRED
}
