package com.lorrerel.app.platform.mac;

public class MacOSXAdapter {
}
