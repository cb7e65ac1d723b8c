package com.lorrerel.app;

public class WindowMenuMaster {
}
