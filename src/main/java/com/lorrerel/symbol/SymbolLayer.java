package com.lorrerel.symbol;

public abstract class SymbolLayer {
}
