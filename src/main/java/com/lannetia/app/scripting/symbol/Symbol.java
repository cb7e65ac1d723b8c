package com.lannetia.app.scripting.symbol;

import com.lorrerel.symbol.SymbolGenerator;

/**
 * Script-facing name of a symbol: its generator and its ID within that generator. The document's
 * symbol manager turns it back into the symbol it draws.
 */
public class Symbol {
  private final SymbolGenerator generator;
  private final String symbolID;

  public Symbol(SymbolGenerator generator, String symbolID) {
    this.generator = generator;
    this.symbolID = symbolID;
  }

  public Symbol(com.lorrerel.symbol.Symbol symbol) {
    // Keeps only the generator and ID code, not a reference to the model symbol.
    this(symbol.getSymbolGenerator(), symbol.getSymbolIDCode());
  }

  public SymbolGenerator getSymbolGenerator() {
    return generator;
  }

  public String getSymbolID() {
    return symbolID;
  }
}
