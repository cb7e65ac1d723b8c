package com.lorrerel.app;

public class OpenRecentMenu {
}
