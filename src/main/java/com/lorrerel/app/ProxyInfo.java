package com.lorrerel.app;

import org.jetbrains.annotations.Nullable;

/**
 * The proxy the program reaches the network through.
 */
public interface ProxyInfo {
  /** The proxy's host, or null for none. */
  @Nullable
  String getProxyServer();

  /** The proxy's port, 0 when there is no proxy. */
  int getProxyPort();
}
