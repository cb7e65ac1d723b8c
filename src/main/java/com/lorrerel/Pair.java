package com.lorrerel;

public class Pair<A, B> {
}
