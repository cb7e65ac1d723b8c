package com.lorrerel.app.platform;

public abstract class ApplicationPlatform extends com.lorrerel.ui.Platform {
}
