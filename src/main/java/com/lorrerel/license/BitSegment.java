package com.lorrerel.license;

public abstract class BitSegment<F> {
}
