package com.cydato.mcp.policy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RoleProvider} that resolves roles from a relational database
 * using JDBC.
 *
 * <p>The provider executes a configurable SQL query with a single
 * parameter ({@code ?}) that is bound to the principal ID. The query
 * must return a single column containing role names as strings.
 *
 * <h3>Default schema expectation:</h3>
 * <pre>{@code
 * CREATE TABLE principal_roles (
 *     principal_id VARCHAR(255) NOT NULL,
 *     role_name    VARCHAR(255) NOT NULL
 * );
 * }</pre>
 *
 * <p>The default query is:
 * <pre>{@code
 * SELECT role_name FROM principal_roles WHERE principal_id = ?
 * }</pre>
 *
 * <h3>Custom schema:</h3>
 * <pre>{@code
 * JdbcRoleProvider provider = JdbcRoleProvider.builder()
 *     .dataSource(hikariDataSource)
 *     .query("SELECT role_name FROM rbac_assignments WHERE user_id = ?")
 *     .build();
 * }</pre>
 */
public class JdbcRoleProvider implements RoleProvider {

  private static final Logger log = LoggerFactory.getLogger(JdbcRoleProvider.class);

  /** Default SQL query for role resolution. */
  public static final String DEFAULT_QUERY =
      "SELECT role_name FROM principal_roles WHERE principal_id = ?";

  private final DataSource dataSource;
  private final String query;

  private JdbcRoleProvider(Builder builder) {
    this.dataSource = Objects.requireNonNull(builder.dataSource, "dataSource is required");
    this.query = builder.query;
  }

  @Override
  public Set<String> resolveRoles(String principalId) {
    log.debug("Resolving roles for principal '{}' via JDBC", principalId);

    Set<String> roles = new LinkedHashSet<>();
    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(query)) {
      stmt.setString(1, principalId);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          String role = rs.getString(1);
          if (role != null && !role.isBlank()) {
            roles.add(role.strip());
          }
        }
      }
    } catch (SQLException e) {
      log.error("JDBC role resolution failed for principal '{}': {}",
          principalId, e.getMessage());
      throw new BackendUnavailableException("JDBC",
          "JDBC role resolution failed for principal '" + principalId + "': " + e.getMessage(), e);
    }

    log.debug("Resolved {} role(s) for principal '{}': {}", roles.size(), principalId, roles);
    return Collections.unmodifiableSet(roles);
  }

  /**
   * Creates a new builder for constructing a JdbcRoleProvider.
   *
   * @return a new builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for constructing a JdbcRoleProvider.
   */
  public static class Builder {
    private DataSource dataSource;
    private String query = DEFAULT_QUERY;

    /**
     * Sets the data source for database connections.
     *
     * @param dataSource the connection pool data source
     * @return this builder
     */
    public Builder dataSource(DataSource dataSource) {
      this.dataSource = dataSource;
      return this;
    }

    /**
     * Sets the SQL query for role resolution. Must include one {@code ?}
     * placeholder for the principal ID and return a single column of role names.
     *
     * @param query the SQL query
     * @return this builder
     */
    public Builder query(String query) {
      this.query = query;
      return this;
    }

    /**
     * Builds the JdbcRoleProvider.
     *
     * @return the configured instance
     */
    public JdbcRoleProvider build() {
      return new JdbcRoleProvider(this);
    }
  }
}
