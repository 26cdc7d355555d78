package com.cydato.common.namespace;

/**
 * The namespace (tenant) the current thread works in. Code that runs outside
 * {@link #run(String, Runnable)} sees {@link #DEFAULT}.
 */
public final class NamespaceContext {

  public static final String DEFAULT = "default";

  private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

  private NamespaceContext() {}

  /**
   * Returns the namespace bound to the current thread, or {@code "default"} when none is.
   */
  public static String current() {
    String namespace = CURRENT.get();
    return namespace != null ? namespace : DEFAULT;
  }

  /**
   * Runs the task with the namespace bound to the current thread, restoring the previous binding
   * afterwards.
   */
  public static void run(String namespace, Runnable task) {
    String previous = CURRENT.get();
    CURRENT.set(namespace);
    try {
      task.run();
    } finally {
      CURRENT.set(previous);
    }
  }
}
