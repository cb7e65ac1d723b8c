package com.lorrerel.symbol;

public class BitmapSymbolGenerator extends SymbolGenerator {
}
