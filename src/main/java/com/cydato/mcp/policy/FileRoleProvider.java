package com.cydato.mcp.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RoleProvider} that loads role assignments from a JSON
 * configuration file.
 *
 * <p>The file must contain a {@code principals} section mapping principal IDs
 * to lists of roles. This is useful for local development, testing, and
 * environments where an external identity provider is not available.
 *
 * <h3>JSON format:</h3>
 * <pre>{@code
 * {
 *   "principals": {
 *     "user:alice": ["admin"],
 *     "user:bob": ["viewer", "operator"],
 *     "service:*": ["service"]
 *   }
 * }
 * }</pre>
 *
 * <p>Supports glob patterns in principal IDs (delegated to
 * {@link InMemoryRoleProvider}).
 */
public class FileRoleProvider implements RoleProvider {

  private static final Logger log = LoggerFactory.getLogger(FileRoleProvider.class);
  private static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final InMemoryRoleProvider delegate;

  /**
   * Loads role assignments from the given file path.
   *
   * @param path the path to a JSON file
   * @throws RuntimeException if the file cannot be read or parsed
   */
  public FileRoleProvider(Path path) {
    try (InputStream is = Files.newInputStream(path)) {
      this.delegate = parse(is);
      log.info("Loaded RBAC config from file: {}", path);
    } catch (IOException e) {
      throw new RuntimeException("Failed to load RBAC config from " + path, e);
    }
  }

  /**
   * Loads role assignments from a classpath resource.
   *
   * @param classpathResource the classpath path (e.g., "rbac.json")
   * @throws RuntimeException if the resource cannot be found or parsed
   */
  public FileRoleProvider(String classpathResource) {
    try (InputStream is = getClass().getClassLoader()
        .getResourceAsStream(classpathResource)) {
      if (is == null) {
        throw new RuntimeException("RBAC config resource not found: " + classpathResource);
      }
      this.delegate = parse(is);
      log.info("Loaded RBAC config from classpath: {}", classpathResource);
    } catch (IOException e) {
      throw new RuntimeException("Failed to load RBAC config from classpath: "
          + classpathResource, e);
    }
  }

  @Override
  public Set<String> resolveRoles(String principalId) {
    return delegate.resolveRoles(principalId);
  }

  private static InMemoryRoleProvider parse(InputStream is) throws IOException {
    RbacConfig config = mapper.readValue(is, RbacConfig.class);
    var builder = InMemoryRoleProvider.builder();
    if (config.principals != null) {
      for (var entry : config.principals.entrySet()) {
        builder.assign(entry.getKey(), entry.getValue().toArray(String[]::new));
      }
    }
    return builder.build();
  }

  /**
   * Intermediate DTO for deserializing the JSON config file.
   */
  static class RbacConfig {
    @JsonProperty("principals")
    Map<String, List<String>> principals = Map.of();
  }
}
