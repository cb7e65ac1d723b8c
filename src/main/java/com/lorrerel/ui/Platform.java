package com.lorrerel.ui;

public abstract class Platform {
}
