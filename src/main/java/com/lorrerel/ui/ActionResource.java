package com.lorrerel.ui;

public class ActionResource {
}
