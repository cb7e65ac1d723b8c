package com.lannetia.symbol;

import com.lorrerel.graphics.Paintable;
import com.lorrerel.symbol.BitmapSymbolGenerator;
import com.lorrerel.symbol.SVGSymbolGenerator;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.symbol.SymbolGenerator;
import com.lorrerel.symbol.editor.AbstractImageEditor;
import com.lorrerel.symbol.editor.ImageEditorFactory;
import com.lorrerel.ui.ImageViewer;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RCursor;
import com.lorrerel.ui.filedialog.RFileDialog;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLDocumentFragmentOutput;
import com.lannetia.app.SymbolMenuButton;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class SymbolManager implements XMLDocumentFragmentOutput
{
	public static final String SYMBOLS_TAG = "symbols";
	private static final String SYMBOL_TAG = "symbol";
	
	private HashMap<String, Element> mDefinitions;
	/**
	 * Maps each active id code to the class name of the generator that made it; isCustomID tests
	 * only this map.
	 */
	private HashMap<String, String> mCodeToGeneratorMap;
	
	private static Vector<SymbolGenerator> mGenerators;
	/**
	 * Both shared generators get the same editor factory, so any image editing they open goes
	 * through ImageViewerWrapper. Their order in mGenerators sets which generator is tried first
	 * on import.
	 */
	static
	{
		mGenerators = new Vector<SymbolGenerator>();
		ImageEditorFactory imageEditorFactory = new MyImageEditorFactory();
		
		SVGSymbolGenerator svgSymbolGenerator = SVGSymbolGenerator.getInstance();
		svgSymbolGenerator.setImageEditorFactory(imageEditorFactory);
		mGenerators.add(svgSymbolGenerator);
		
		BitmapSymbolGenerator bitmapSymbolGenerator = BitmapSymbolGenerator.getInstance();
		bitmapSymbolGenerator.setImageEditorFactory(imageEditorFactory);
		mGenerators.add(bitmapSymbolGenerator);
	}
	/**
	 * Hold the generator name and Symbol of each disabled code, so enableSymbol can restore the
	 * entry.
	 */
	private HashMap <String, String> mDisabledCodeToGeneratorMap;
	private HashMap <String, Symbol> mDisabledSymbols;
	private File currentDirectory;

	/*
	Custom symbols structure:
		
		<symbol idCode='com.my.domain.symbol1'>...</symbol>
		<symbol idCode='com.my.domain.symbol2'>...</symbol>
			...
		<symbol idCode='com.my.domain.symbolN'>...</symbol>
	*/
	
	public SymbolManager()
	{
		mDefinitions = new HashMap<String, Element>();
		mCodeToGeneratorMap = new HashMap<String, String>();
		mDisabledCodeToGeneratorMap = new HashMap <String, String>();
		mDisabledSymbols = new HashMap <String, Symbol>();
	}
	
	public SymbolManager(SymbolManager other)
	{	
		// HashMap.clone is shallow, so the XML elements and Symbols are shared with the other
		// manager, while adding or removing keys stays independent; currentDirectory starts null.
		mDefinitions = (HashMap<String, Element>)other.mDefinitions.clone();
		mCodeToGeneratorMap = (HashMap<String, String>)other.mCodeToGeneratorMap.clone();
		mDisabledCodeToGeneratorMap = (HashMap <String, String>)other.mDisabledCodeToGeneratorMap.clone();
		mDisabledSymbols = (HashMap <String, Symbol>)other.mDisabledSymbols.clone();		
	}
	
	public SymbolManager(Element element, SymbolManager symbolManager)
	{
		this(symbolManager);
		
		// Entries read from the element are put after the copied ones, so a code present in both
		// takes the element's definition and generator. A child whose attribute read throws is
		// skipped, and the rest are still read.
		for (Element childElement : XML.childElements(element, SYMBOL_TAG))
		{
			try
			{
				String code = XML.getAttribute(childElement, "idCode");
				mDefinitions.put(code, childElement);
				mCodeToGeneratorMap.put(code, XML.getAttribute(childElement, "generator"));	
			}
			catch (Exception e)
		{	
			}
		}
	}	   

	public boolean isCustomID(String idCode)
	{
		return mCodeToGeneratorMap.containsKey(idCode);
	}
	
	public Element getElementForCode(String idCode)
	{
		return mDefinitions.get(idCode);
	}

	public Set<Symbol> getCustomSymbolsSet()
	{
		Set<Symbol> result = new HashSet<Symbol>();
		
		// A code whose stored generator name matches no registered generator's class name is left
		// out of the result.
		for (String code : mDefinitions.keySet())
		{
			String generatorName = mCodeToGeneratorMap.get(code);
			for (SymbolGenerator generator : mGenerators)
			{
				if (generator.getClass().getName().equals(generatorName))
				{
					Symbol symbol = new Symbol(generator, code);
					symbol.setAppData(mDefinitions.get(code));
					result.add(symbol);
					break;
				}
			}
		}

		return result;
	}
	
	public void appendCustomSymbolsToSymbolsMenuButton(SymbolMenuButton smb, AbstractAction a)
	{
		for (Symbol symbol : getCustomSymbolsSet())
			smb.addMenuItemForSymbol(symbol, a);		
	}
	
	public Symbol createSymbol(SymbolGenerator whichGenerator, String idCode)
	{
		if (whichGenerator == null)
		{
			// A null generator maps to INHERIT_SYMBOL when the code matches its id code and to
			// NO_SYMBOL for any other code.
			if (Symbol.INHERIT_SYMBOL.getSymbolIDCode().equals(idCode))
				return Symbol.INHERIT_SYMBOL;
			else
				return Symbol.NO_SYMBOL;
		}
		
		for (SymbolGenerator generator : mGenerators)
		{
			if (generator == whichGenerator)
			{			
				Symbol symbol = new Symbol(generator, idCode);
				// For a registered generator the stored definition becomes the symbol's app data;
				// HashMap.get gives null if the code has no definition.
				symbol.setAppData(mDefinitions.get(idCode));
				return symbol;
			}
		}
		
		// A generator not in mGenerators still yields a symbol, but without any stored app data.
		return new Symbol(whichGenerator, idCode);			
	}
		
	public Symbol importSymbol(Element element)
	{
		Symbol symbol = null;
		try
		{
			String idCode = XML.getAttribute(element, "idCode");
			// An already-defined code is not replaced; the method then returns null, as it does
			// when no generator matches or an attribute read throws.
			if (mDefinitions.get(idCode) == null)
			{
				String generatorName = XML.getAttribute(element, "generator");
				for (SymbolGenerator generator : mGenerators)
				{
					if (generator.getClass().getName().equals(generatorName))
					{
						symbol = new Symbol(generator, idCode);
						if (symbol != null)
						{
							symbol.setAppData(element);
							mDefinitions.put(idCode, element);
							mCodeToGeneratorMap.put(idCode, generatorName);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return symbol;
	}


	public Symbol importSymbol (File file, Rectangle clipBox)
	{
		if (file != null)
		{
			try
					{
				// Remembered so the next file-picker import opens in this file's folder.
				currentDirectory = file.getParentFile();
				String fileName = file.getAbsolutePath();
				
				Symbol symbol;
				for (SymbolGenerator generator : mGenerators)
				{
					// The first generator that returns non-null handles the file; its app data
					// must be an Element, because it is stored as the definition.
					symbol = generator.createSymbol(fileName, clipBox);
					if (symbol != null)
					{
						mDefinitions.put(symbol.getSymbolIDCode(), (Element)symbol.getAppData());
						mCodeToGeneratorMap.put(symbol.getSymbolIDCode(), generator.getClass().getName());
						return symbol;
					}
				}
					}
			catch (Exception e)
			{
			}
		}
		
		return null;
	}

	public Symbol importSymbolFromObject (Object obj, Rectangle clipBox)
	{
		if (obj != null)
		{
			try
			{
				Symbol symbol;
				for (SymbolGenerator generator : mGenerators)
				{
					symbol = generator.createSymbolFromObject(obj, clipBox);
					if (symbol != null)
					{
						mDefinitions.put(symbol.getSymbolIDCode(), (Element)symbol.getAppData());
						mCodeToGeneratorMap.put(symbol.getSymbolIDCode(), generator.getClass().getName());
						return symbol;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return null;
	}
	
	public Symbol importSymbol(Window parent)
	{
		Symbol symbol = null;

		// The parent must be a JFrame or a JDialog; any other Window fails the JDialog cast.
		JRootPane rootPane = (parent instanceof JFrame) ? ((JFrame)parent).getRootPane() : ((JDialog)parent).getRootPane();
		RFileDialog rfd = Platform.getPlatform().getFileOpener(rootPane, (currentDirectory != null ? currentDirectory.getAbsolutePath() : null));
		boolean waitSet = false;
		
		try
		{
			rfd.askForLoadFile(rootPane);
			File file = rfd.getSelectedFile();
			// A cancelled picker returns null before the wait cursor is set, which is why the
			// finally block checks waitSet.
			if (file == null)
				return null;

			RCursor.setWait(rootPane);
			waitSet = true;
			
			currentDirectory = file.getParentFile();
			String fileName = file.getAbsolutePath();
			
			for (SymbolGenerator generator : mGenerators)
			{
				symbol = generator.createSymbol(fileName, parent);
				if (symbol != null)
				{
					mDefinitions.put(symbol.getSymbolIDCode(), (Element)symbol.getAppData());
					mCodeToGeneratorMap.put(symbol.getSymbolIDCode(), generator.getClass().getName());
					break;
				}
			}
		}
		finally
		{
			if (waitSet)
				RCursor.cancelWait(rootPane);
		}
		return symbol;
	}

	public void enableSymbol(Symbol symbol)
	{
		String symbolIDCode = symbol.getSymbolIDCode();
		if (mDisabledSymbols.containsKey(symbolIDCode))
		{
			// Applies only to codes currently disabled: the generator name moves back to the
			// active map, and the definition is taken from the passed symbol's app data.
			mCodeToGeneratorMap.put(symbolIDCode, mDisabledCodeToGeneratorMap.remove(symbolIDCode));
			mDefinitions.put(symbolIDCode, (Element)symbol.getAppData());
			mDisabledSymbols.remove(symbolIDCode);
		}
	}

	public void disableSymbol(Symbol symbol)
	{
		String symbolIDCode = symbol.getSymbolIDCode();
		// Disabling an already disabled code does nothing, so a second call cannot overwrite the
		// saved generator name with null.
		if (! mDisabledSymbols.containsKey(symbolIDCode))
		{
			mDisabledSymbols.put(symbolIDCode, symbol);
			mDisabledCodeToGeneratorMap.put(symbolIDCode, mCodeToGeneratorMap.remove(symbolIDCode));
			mDefinitions.remove(symbolIDCode);			
		}
	}
	public DocumentFragment toDocumentFragment(Document document, boolean withNamespace)
	{
		return toDocumentFragment(document, withNamespace, null);
	}
	
	public DocumentFragment toDocumentFragment(Document document, boolean withNamespace, Set<String> usedSymbols)
	{
		DocumentFragment result = document.createDocumentFragment();
		
		boolean output = false;
		Element symbolsElement = XML.newElement(document, SYMBOLS_TAG);
		for (String idCode : mDefinitions.keySet())
		{
			// A null usedSymbols writes every active definition; otherwise only codes in the set
			// are written.
			if ((usedSymbols == null) || usedSymbols.contains(idCode))
			{
				// Deep-imports each stored element into the target document so it can be appended
				// there.
				symbolsElement.appendChild(XML.importNode(mDefinitions.get(idCode), document, true));
				output = true;
			}
		}
		// When nothing was selected, the fragment is returned empty rather than holding an empty
		// symbols element.
		if (output)
			result.appendChild(symbolsElement);

		return result;
	}

	/**
	 * Opens the image viewer dialog as soon as it is constructed; getClipBox then reports the clip
	 * box chosen in that viewer.
	 */
	private static class ImageViewerWrapper implements  AbstractImageEditor
	{
		ImageViewer	viewer;

		public ImageViewerWrapper(Object parent, Paintable view)
		{
			viewer = ImageViewer.createAndShowDialog(parent, view,
					ImageViewer.makeImageViewerSettings(true, true, true, true, true),
					true);
		}

		@Override
		public Rectangle getClipBox() {
			return viewer.getClipBox();
		}
	}

	private static class MyImageEditorFactory implements ImageEditorFactory
	{
		@Override
		public AbstractImageEditor createAndShowDialog(Object parent, Paintable view) {
			
			return new ImageViewerWrapper(parent, view);
		}
	}
}
