package com.lorrerel;

public class Disposer {
}
