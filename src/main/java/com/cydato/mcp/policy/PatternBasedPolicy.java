package com.cydato.mcp.policy;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates access based on ordered pattern-matching rules.
 *
 * <p>Rules are evaluated in order; the first rule whose patterns match the request
 * determines the outcome. If no rule matches, the default is <b>deny</b>. This aligns
 * with security best practices: explicit allow, implicit deny.
 *
 * <p>Supports glob-style matching where {@code *} matches zero or more characters.
 * In real-world scenarios you'll often see:
 * <ul>
 *   <li><b>Prefix wildcards</b>: {@code *.graph} matches names ending with .graph</li>
 *   <li><b>Infix wildcards</b>: {@code abc*.graph} matches names starting with abc and ending with .graph</li>
 *   <li><b>Global wildcard</b>: a single {@code *} matches anything</li>
 * </ul>
 * Notes:
 * <ul>
 *   <li>The wildcard can appear anywhere in the pattern, any number of times.</li>
 *   <li>There is <em>no</em> extended glob syntax (no {@code ?}, character classes, or brace expansion).</li>
 * </ul>
 *
 * <p>Example rule set:
 * <pre>
 * new PatternBasedPolicy(List.of(
 *     new PolicyRule("ops-center", List.of("*"), List.of("shutdown"), List.of("production")),
 *     new PolicyRule("*", List.of("source_*"), List.of(), List.of())));
 * </pre>
 */
public class PatternBasedPolicy implements AccessPolicy {

  private static final Logger log = LoggerFactory.getLogger(PatternBasedPolicy.class);

  /** A single policy rule with graph and tool patterns; read from config with kebab-case keys. */
  @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
  public record PolicyRule(
      String graphPattern,
      List<String> allowedToolPatterns,
      List<String> deniedToolPatterns,
      List<String> environments
  ) { }

  private final List<PolicyRule> rules;

  /**
   * Constructs a policy from an ordered list of rules.
   *
   * @param rules the ordered rule list (first match wins)
   */
  public PatternBasedPolicy(List<PolicyRule> rules) {
    this.rules = List.copyOf(rules);
  }

  @Override
  public PolicyDecision evaluate(AccessRequest request) {
    log.debug("Evaluating policy for graph='{}', tool='{}', env='{}'",
        request.graphId(), request.toolName(), request.environment());

    for (PolicyRule rule : rules) {
      if (!matchesGlob(rule.graphPattern(), request.graphId())) {
        continue;
      }

      log.trace("Rule with graphPattern='{}' matches graphId='{}'",
          rule.graphPattern(), request.graphId());

      if (rule.environments() != null
          && !rule.environments().isEmpty()
          && !rule.environments().contains(request.environment())) {
        log.debug("Rule graphPattern='{}' does not apply to environment '{}'",
            rule.graphPattern(), request.environment());
        continue;
      }

      if (rule.deniedToolPatterns() != null) {
        for (String deniedPattern : rule.deniedToolPatterns()) {
          if (matchesGlob(deniedPattern, request.toolName())) {
            String reason = String.format(
                "Tool '%s' is denied by pattern '%s' for graph '%s'",
                request.toolName(), deniedPattern, request.graphId());
            log.info("DENY: {}", reason);
            return PolicyDecision.deny(reason);
          }
        }
      }

      if (rule.allowedToolPatterns() != null) {
        for (String allowedPattern : rule.allowedToolPatterns()) {
          if (matchesGlob(allowedPattern, request.toolName())) {
            log.info("ALLOW: tool='{}' matched pattern='{}' for graph='{}'",
                request.toolName(), allowedPattern, request.graphId());
            return PolicyDecision.allow();
          }
        }
      }
    }

    String reason = String.format(
        "No matching rule found for graph='%s', tool='%s', env='%s'",
        request.graphId(), request.toolName(), request.environment());

    log.info("DENY (default): {}", reason);

    return PolicyDecision.deny(reason);
  }

  /**
   * Tests whether a glob pattern matches the given input.
   * Only {@code *} is treated as a wildcard; all other characters are matched literally.
   *
   * @param pattern the glob pattern
   * @param input   the string to test
   * @return true if the pattern matches
   */
  static boolean matchesGlob(String pattern, String input) {
    String regex = globToRegex(pattern);
    return Pattern.matches(regex, input);
  }

  /**
   * Converts a glob pattern to a regular expression.
   * Only {@code *} is treated as a wildcard; all other characters are matched literally.
   *
   * @param glob the glob pattern
   * @return the equivalent regex
   */
  static String globToRegex(String glob) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      switch (c) {
        case '*' -> regex.append(".*");
        case '.' -> regex.append("\\.");
        case '?' -> regex.append("\\?");
        case '+' -> regex.append("\\+");
        case '^' -> regex.append("\\^");
        case '$' -> regex.append("\\$");
        case '|' -> regex.append("\\|");
        case '\\' -> regex.append("\\\\");
        case '[' -> regex.append("\\[");
        case ']' -> regex.append("\\]");
        case '(' -> regex.append("\\(");
        case ')' -> regex.append("\\)");
        case '{' -> regex.append("\\{");
        case '}' -> regex.append("\\}");
        default -> regex.append(c);
      }
    }
    return regex.toString();
  }
}
