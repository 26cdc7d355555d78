package com.cydato.mcp.policy;

import java.util.List;

/**
 * Immutable context for an access decision.
 *
 * <p>Carries all the information a policy needs to decide whether a tool invocation
 * should be allowed or denied. Fields map to common policy dimensions:
 * <ul>
 *   <li><b>graphId</b> — the flow graph making the request (subject)</li>
 *   <li><b>toolName</b> — the MCP tool being invoked (resource)</li>
 *   <li><b>environment</b> — deployment environment (context)</li>
 *   <li><b>callerRoles</b> — roles granted to the caller (optional, populated by identity providers)</li>
 * </ul>
 */
public record AccessRequest(
    String graphId,
    String toolName,
    String environment,
    List<String> callerRoles
) { }
