package com.cydato.mcp.policy;

/**
 * Thrown when a policy backend (RBAC role provider, identity provider, etc.)
 * is temporarily unreachable or returns an error.
 *
 * <p>This exception enables callers to distinguish between <em>authorization denials</em>
 * ({@link PolicyDecision#deny}) and <em>infrastructure failures</em>. When a backend
 * outage occurs, the policy engine cannot safely evaluate the request, so it should
 * surface this error rather than silently denying access.
 *
 * <p>Calling systems can catch this exception to return specific error codes
 * (e.g., HTTP 503) or trigger circuit-breaker patterns.
 *
 * @see RoleProvider
 * @see CompositePolicy
 */
public class BackendUnavailableException extends RuntimeException {

  private final String backend;

  /**
   * @param backend a short label identifying the failing backend (e.g., "LDAP", "JDBC")
   * @param message a human-readable description of the failure
   * @param cause   the underlying exception
   */
  public BackendUnavailableException(String backend, String message, Throwable cause) {
    super(message, cause);
    this.backend = backend;
  }

  /**
   * @param backend a short label identifying the failing backend
   * @param message a human-readable description of the failure
   */
  public BackendUnavailableException(String backend, String message) {
    super(message);
    this.backend = backend;
  }

  /**
   * Returns the label identifying which backend was unavailable.
   *
   * @return the backend label, e.g., "LDAP"
   */
  public String backend() {
    return backend;
  }
}
