package com.cydato.common.namespace;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The namespaces that are currently active. The default namespace always is.
 */
public class NamespaceRegistry {

  private final Set<String> active = ConcurrentHashMap.newKeySet();

  public NamespaceRegistry() {
    active.add(NamespaceContext.DEFAULT);
  }

  public void activate(String namespace) {
    active.add(namespace);
  }

  public boolean isActive(String namespace) {
    return active.contains(namespace);
  }
}
