package com.lorrerel.license;

public class BitMask<F> {
}
