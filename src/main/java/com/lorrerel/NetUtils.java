package com.lorrerel;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class NetUtils {
  /** Opens a connection to the URL, through the proxy when one is given. */
  public static URLConnection openConnectionMaybeProxy(URL url, Proxy proxy) throws IOException {
    // A null proxy uses the default connection settings.
    return proxy == null ? url.openConnection() : url.openConnection(proxy);
  }
}
