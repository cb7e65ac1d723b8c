package com.lorrerel.symbol;

public class PaintableSymbolLayers {
}
