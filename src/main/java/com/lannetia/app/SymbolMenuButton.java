package com.lannetia.app;

import com.lorrerel.geom.Delta2i;
import com.lorrerel.symbol.Symbol;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button showing a symbol; pressing it opens a menu of the symbols to choose from: the standard
 * entries (inherit, none, add a symbol) and the document's custom symbols. Choosing an entry runs
 * the button's action with the menu item as source.
 */
public class SymbolMenuButton extends JButton {
	/**
	 * Icons are square, 24 pixels a side; the symbol inside is drawn at 24 * 0.8 = 19.2.
	 */
	private static final int ICON_SIZE = 24;

	private final JPopupMenu mMenu = new JPopupMenu();
	private final AbstractAction mActionListener;
	private final int mStandardCount;
	private Symbol mSymbol;

	/** A menu entry for one symbol. */
	public static class SymbolMenuItem extends JMenuItem {
		private final Symbol mSymbol;

		public SymbolMenuItem(Symbol symbol, AbstractAction listener) {
			super(labelFor(symbol), iconFor(symbol));
			mSymbol = symbol;
			addActionListener(listener);
		}

		public Symbol getSymbol() {
			return mSymbol;
		}
	}

	public SymbolMenuButton(Symbol symbol, boolean withInherit, boolean withAdd, AbstractAction listener) {
		mActionListener = listener;
		if (withInherit) {
			mMenu.add(new SymbolMenuItem(Symbol.INHERIT_SYMBOL, listener));
		}
		mMenu.add(new SymbolMenuItem(Symbol.NO_SYMBOL, listener));
		if (withAdd) {
			mMenu.add(new SymbolMenuItem(Symbol.ADD_SYMBOL, listener));
		}
		mMenu.addSeparator();
		// This is counted after the separator, so it includes the separator. With inherit and add
		// it is 4: three items plus the separator. pruneMenuItemsToStandard keeps exactly this
		// many components.
		mStandardCount = mMenu.getComponentCount();
		// The button's own click only opens the menu below it. The symbol action runs from the
		// menu items.
		addActionListener(event -> mMenu.show(this, 0, getHeight()));
		setSymbol(symbol);
	}

	public AbstractAction getActionListener() {
		return mActionListener;
	}

	public Symbol getSymbol() {
		return mSymbol;
	}

	public void setSymbol(Symbol symbol) {
		mSymbol = symbol;
		setIcon(iconFor(symbol));
		// Special symbols have no icon, so they show their label as text. Other symbols show only
		// the icon.
		setText(iconFor(symbol) == null ? labelFor(symbol) : null);
	}

	public void addMenuItemForSymbol(Symbol symbol, AbstractAction listener) {
		mMenu.add(new SymbolMenuItem(symbol, listener));
	}

	public void removeMenuItemForSymbol(Symbol symbol) {
		// getComponents returns an array, so removing inside the loop does not skip entries. Every
		// matching item is removed, and the separator is passed over.
		for (Component c : mMenu.getComponents()) {
			if (c instanceof SymbolMenuItem && ((SymbolMenuItem) c).getSymbol().equals(symbol)) {
				mMenu.remove(c);
			}
		}
	}

	/** Removes the custom symbols, keeping the standard entries. */
	public void pruneMenuItemsToStandard() {
		while (mMenu.getComponentCount() > mStandardCount) {
			// Removing at the same index each time shifts the next custom entry into it.
			mMenu.remove(mStandardCount);
		}
	}

	private static boolean isSpecial(Symbol symbol) {
		// null counts as special, so iconFor never calls createIcon on null.
		return symbol == null || symbol.equals(Symbol.NO_SYMBOL) || symbol.equals(Symbol.INHERIT_SYMBOL)
			|| symbol.equals(Symbol.MULTI_SYMBOL) || symbol.equals(Symbol.ADD_SYMBOL);
	}

	private static String labelFor(Symbol symbol) {
		// The label comes from the symbol's ID code, with null read as NO_SYMBOL. Non-special
		// symbols get no label.
		return isSpecial(symbol) ? FLRes.r.get("fl.symbol.menu." + Symbol.noSymbolFromNull(symbol).getSymbolIDCode()) : null;
	}

	private static Icon iconFor(Symbol symbol) {
		return isSpecial(symbol) ? null : symbol.createIcon(new Delta2i(ICON_SIZE, ICON_SIZE), ICON_SIZE * 0.8);
	}
}
