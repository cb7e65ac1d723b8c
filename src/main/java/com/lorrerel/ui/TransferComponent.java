package com.lorrerel.ui;

import javax.swing.TransferHandler;

/**
 * A component that decides itself whether cut, copy, paste and delete apply to it.
 */
public interface TransferComponent {
  boolean canCut();

  boolean canCopy();

  boolean canPaste();

  /** Deletes the selection; modifiers are those of the event that asked for it. */
  void clear(int modifiers);

  /**
   * The handler that carries out cut, copy and paste for this component.
   */
  TransferHandler getTransferHandler();
}
