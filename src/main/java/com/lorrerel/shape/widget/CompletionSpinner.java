package com.lorrerel.shape.widget;

public class CompletionSpinner {
}
