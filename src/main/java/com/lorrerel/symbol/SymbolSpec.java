package com.lorrerel.symbol;

public class SymbolSpec {
}
