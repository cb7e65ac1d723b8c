package com.lorrerel.app;

public interface ProxyInfo {
}
