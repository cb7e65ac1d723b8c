package com.lorrerel.symbol;

/**
 * The description of one symbol that a generator offers by itself.
 */
public class SymbolSpec {
}
