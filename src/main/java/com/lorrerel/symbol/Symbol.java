package com.lorrerel.symbol;

public class Symbol {
}
