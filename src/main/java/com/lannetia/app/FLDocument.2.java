package com.lannetia.app;
import com.lorrerel.VersionNotSupportedException;
import com.lorrerel.app.RDocument;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.Platform;
import com.lorrerel.xml.XML;
import com.lannetia.app.print.PrintPreferences;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.CanvasComponent;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.symbol.SymbolManager;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FLDocument
	extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID>
{
	private static DomainManager DOMAIN_MANAGER_TEMPLATE;
	private static SymbolManager SYMBOL_MANAGER_TEMPLATE;

	private DecisionGraph graph;
	private DomainManager domainManager;
	private SymbolManager symbolManager;

	private UUID documentUUID;
	private UUID instanceUUID;
	private String canvasMode = "graph";
	private UUID loadedDocumentUUID;
	private long fileLastModifiedTime;

	/**
	 * selectionBeforeLayout holds the selection from before the first layout of a series; it is
	 * filled only while null.
	 */
	private Set<EID> selection;
	private Set<EID> selectionBeforeLayout;
	boolean needsLayout;
	private boolean keepCopysetOnLayout;
	private boolean ownCopysetOnLayout;

	private Monkey monkey;

	private ResourceBundle bndl = FLRes.r.getBundle();

	private HashMap<String, HashMap<String, String>> inspectorSettings = new HashMap<>();

	private boolean displayLocked;

	private java.util.Vector<Runnable> deferredOpenRunables = new java.util.Vector<Runnable>();

	/**
	 * Keys are caller-chosen strings. Storing a key again replaces its value, and a missing key
	 * reads as null.
	 */
	private HashMap<String, Object> mCachedDisplayObjects = new HashMap<>();

	private Point2 graphScrollPos = Point2.ZERO;
	private double graphZoomFraction = 1.0;
	private Point2 chartScrollPos = Point2.ZERO;
	private double chartZoomFraction = 1.0;
	private boolean scrollPosOrZoomChanged = false;

	/**
	 * This is the color given to the template's default white entity class.
	 */
	public static final ColorRGB WHITE_ENTITY_CLASS_COLOR = new ColorRGB(1.0, 1.0, 1.0);

	// -1 until the first layout has run
	private int lastLayoutMode = -1;

	/**
	 * Builds the shared static templates: a colors domain, then effects-based, conflict
	 * resolution, prerequisite tree and evidence-based domains. Every entity class gets a fixed
	 * UUID literal, so each run produces the same identities. Changing a literal gives that class
	 * a different identity.
	 */
	private static void setupTemplateDomainAndSymbolManagers()
	{
		ResourceBundle bounle = FLRes.r.getBundle();
		DomainManager domainMgr = new DomainManager();
		SymbolManager symbolMgr = new SymbolManager();

		com.lannetia.logicgraph.entityclass.Domain d;
		com.lannetia.logicgraph.entityclass.EntityClass ec;

		d = new com.lannetia.logicgraph.entityclass.Domain(bounle.getString("com.lannetia.domain.colors"), true);

		ec = new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("3935e3d4-ea6e-43ee-aadf-9e2941c334a3"),
		    WHITE_ENTITY_CLASS_COLOR,
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    false,
		    null,
		    "com.lannetia.class.white"
		);
		// Only the white class carries the "default" tag.
		ec.setTag("default", null);
		d.add(ec, null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("76507a5c-504f-4d57-86b1-1dde5a48915e"),
		    new ColorRGB(0.918, 0.6, 0.565),
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    false,
		    null,
		    "com.lannetia.class.red"
		), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("e395104c-1e5c-4b25-98c3-6863f0ac973e"),
		    new ColorRGB(0.929, 0.76, 0.486),
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    false,
		    null,
		    "com.lannetia.class.orange"
		), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("c7aeb233-cc63-4dc6-9225-ff82d2f15dda"),
		    new ColorRGB(1, 1, 0.2),
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    false,
		    null,
		    "com.lannetia.class.yellow"
		), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("2f8dd09f-89ac-422e-b938-365e67bc2a0e"),
		    new ColorRGB(0.6, 0.851, 0.6),
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    false,
		    null,
		    "com.lannetia.class.green"
		), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("022c4f37-be85-44ef-9d76-74cae82a2831"),
		    new ColorRGB(0.525, 0.69, 0.953),
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    false,
		    null,
		    "com.lannetia.class.blue"
		), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("28c294e3-cf68-44c2-a3f8-379a0b9f755d"),
		    new ColorRGB(0.784, 0.627, 0.886),
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    false,
		    null,
		    "com.lannetia.class.violet"
		), null);

		domainMgr.add(d, null);

		d = new com.lannetia.logicgraph.entityclass.Domain(
		        bounle.getString("com.lannetia.domain.effects.based"), true);

		ec = new com.lannetia.logicgraph.entityclass.EntityClass
		(
		    UUID.fromString("449b3c66-cda0-34fd-8366-a6542df979ae"),
		    new ColorRGB(0.2, 1, 0.2),
		    com.lorrerel.symbol.Symbol.NO_SYMBOL,
		    1,
		    false,
		    true,
		    null,
		    "com.lannetia.class.goal"
		);
		// Only the goal class carries the "preview" tag.
		ec.setTag("preview", null);

		d.add(ec, null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("37700c38-6dfd-3458-a9f9-fb6eed52460f"), new ColorRGB(0.8, 1, 0.8), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.intermediate"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("61ddaec5-3461-313a-9f99-d8f1326c7c19"), new ColorRGB(0.6, 0.6, 1), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.precondition"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("848bf04e-8fc5-3f36-941d-7098c6629e1c"), new ColorRGB(1, 0.9, 0.5), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.action"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("e6af08b4-84d2-309e-9e85-a8bb89ff216d"), new ColorRGB(0.9, 0.5, 0.5), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.undesirable"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("0771e1fe-d6bc-3252-b9d4-6804c3c190ff"), new ColorRGB(0.5, 0.8, 0.5), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.desirable"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("ef3c7b50-8d98-498d-ba01-3359ebc4efda"), new ColorRGB(0.2, 1, 1), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.critical.success.factor"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("5e538512-78a0-48a5-99f4-5985b7672357"), new ColorRGB(1, 1, 0.2), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.necessary.condition"), null);

		domainMgr.add(d, null);

		d = new com.lannetia.logicgraph.entityclass.Domain(
		        bounle.getString("com.lannetia.conflict.resolution"), true);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("70f7a918-0d6c-42cc-b127-766549ed3e83"), new ColorRGB(1, 0.4, 0.8), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.want"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("66f893a7-bab9-4504-b441-b7f3f036890a"), new ColorRGB(1, 0.8, 0.2), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.need"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("b34dd706-6cf6-4bb2-9a12-3405def7975c"), new ColorRGB(0.2, 1, 0.2), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.common.objective"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("3ca89842-5d8f-4775-a3df-07e9e5ce95d1"), new ColorRGB(1, 0, 0), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.conflict"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("01038a79-10e8-4e27-8b39-fcf306de2cbd"), new ColorRGB(0.4, 0.4, 1), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.solution"), null);

		domainMgr.add(d, null);

		d = new com.lannetia.logicgraph.entityclass.Domain(
		        bounle.getString("com.lannetia.prerequisite.tree"), true);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("e278cb2e-c25e-4b66-b1c8-3a8be1540cc9"), new ColorRGB(0.4, 0.9, 0.5), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.objective"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("b864d1de-9444-4150-919a-bfcb5d5dc986"), new ColorRGB(0.9, 0.2, 0.2), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.overcome"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("89d3fa17-c73f-4e59-ad04-e8189a23b96d"), new ColorRGB(0.7, 0.7, 1), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.milestone"), null);

		domainMgr.add(d, null);

		d = new com.lannetia.logicgraph.entityclass.Domain(
		        bounle.getString("com.lannetia.domain.evidence.based"), true);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("ca516851-b9bd-36de-9ef3-1e9e2afdc698"), new ColorRGB(1, 0.5, 0.5), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.proposition"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("099c4d7a-182c-33ce-9331-756ccef02554"), new ColorRGB(1, 1, 0.5), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.indicator"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("8e8c5fb0-2959-354f-aa61-13502e33ec56"), new ColorRGB(0.5, 1, 0.5), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.event"), null);

		d.add(new com.lannetia.logicgraph.entityclass.EntityClass(
		        UUID.fromString("981ad858-2114-3917-9c66-347131681db2"), new ColorRGB(0.8, 0.8, 1), com.lorrerel.symbol.Symbol.NO_SYMBOL, 1, false, true, null, "com.lannetia.class.knowledge"), null);

		domainMgr.add(d, null);

		// The templates are published only after every domain has been added, so they are never
		// seen half-built from this method.
		DOMAIN_MANAGER_TEMPLATE = domainMgr;
		SYMBOL_MANAGER_TEMPLATE = symbolMgr;
	}

	// Merges the user's default domains file (if any) into the managers held in app_managers.
	private void addUserDefaultDomains(Object[] app_managers)
	{
		DomainManager dm = (DomainManager)app_managers[0];
		SymbolManager sm = (SymbolManager)app_managers[1];

		try
		{
			Document jdoc;
			Element da, du;

			String path = Platform.getPlatform().getSettingsDirectory() + java.io.File.separator + FLRes.r.get("fl.default.domains.file");

			File f = new File(path);
			// A missing file is not an error; the managers in app_managers are left unchanged.
			if (!f.exists())
				return; // silently fail if file isn't found

			jdoc = XML.parseDocument(f);
			da = jdoc.getDocumentElement();

			// A file without majorVersion gets Integer.MAX_VALUE and is rejected as too new; only
			// versions 2 through 5 get past these checks.
			Integer vers = XML.getAttribute(da, "majorVersion", Integer.MAX_VALUE);
			if (vers.intValue() > 5) throw new VersionNotSupportedException(bndl.getString("fl.error.file.format.too.new"));
			if (vers.intValue() < 2) throw new VersionNotSupportedException(bndl.getString("fl.error.file.format.too.old"));

			du = XML.childElement(da, "domains");
			if (du != null)
			{
				Element su = XML.childElement(da, "symbols");

				// The symbol manager is rebuilt before the domain manager because the loop below
				// resolves each class's symbol through sm. Both constructors receive the current
				// manager as their second argument.
				if (su != null)
					sm = new SymbolManager(su, sm);

				dm = new DomainManager(du, dm);

				Iterator<com.lannetia.logicgraph.entityclass.EntityClass> iter = dm.entityClassSet().iterator();
				while (iter.hasNext())
				{
					com.lannetia.logicgraph.entityclass.EntityClass ec = iter.next();
					com.lorrerel.symbol.Symbol sym = ec.getSymbol();
					if (sym != null)
					{
						// Only symbols that have no app data yet are filled in; app data that is
						// already set is left as it is.
						if (sym.getAppData() == null)
							sym.setAppData(sm.getElementForCode(sym.getSymbolIDCode()));
					}
				}
			}

			// Results are written back only after parsing succeeded. When the file has no domains
			// element, the same incoming managers are stored again, and any symbols element is
			// then ignored.
			app_managers[0] = dm;
			app_managers[1] = sm;
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the queued runnables on the calling thread in insertion order, then empties the queue.
	 * A runnable must not add to the queue while this runs, because Vector's iterator is fail-fast
	 * and would throw ConcurrentModificationException.
	 */
	public void invokeLaterDeferredRunnables()
	{
		for (Runnable r : this.deferredOpenRunables)
		{
			r.run();
		}
		this.deferredOpenRunables.clear();
	}

	public void setCanvasMode(String canvasMode)
	{
		this.canvasMode = canvasMode;
	}

	public String getCanvasMode()
	{
		return canvasMode;
	}

	public void putCachedDisplayObject(String key, Object value)
	{
		mCachedDisplayObjects.put(key, value);
	}

	public Object getCachedDisplayObject(String key)
	{
		return mCachedDisplayObjects.get(key);
	}

	public void clearCachedDisplayObject(String key)
	{
		mCachedDisplayObjects.remove(key);
	}

	private static LayoutEngine.Orientation getDefaultOrientation()
	{
		return Settings.sOrientationControl.getValue();
	}

	private static LayoutEngine.Bias getDefaultBias()
	{
		return Settings.sBiasControl.getValue();
	}

	private static double getDefaultGraphCompactness()
	{
		return Settings.sCompactnessControl.getValue().toValue();
	}

	/**
	 * Missing keys give empty strings, in left, middle, right order.
	 */
	private static String[] getDefaultHeaders()
	{
		Preferences prefs = FLApplication.myApp().getUserPreferenceNode();
		return new String[]{prefs.get("headerLeft", ""), prefs.get("headerMiddle", ""), prefs.get("headerRight", "")};
	}

	private static String[] getDefaultFooters()
	{
		Preferences prefs = FLApplication.myApp().getUserPreferenceNode();
		return new String[]{prefs.get("footerLeft", ""), prefs.get("footerMiddle", ""), prefs.get("footerRight", "")};
	}

	/**
	 * When nothing is stored, the halo is shown by default.
	 */
	private static boolean getDefaultPrintShowSelectionHalo()
	{
		return FLApplication.myApp().getUserPreferenceNode().getBoolean("showselhalo", true);
	}

	/**
	 * When nothing is stored, ink saving is off by default.
	 */
	private static boolean getDefaultPrintSaveInk()
	{
		return FLApplication.myApp().getUserPreferenceNode().getBoolean("saveInk", false);
	}

	/**
	 * Print preferences are built only when a paper orientation was stored. Name, size and margins
	 * may still be null.
	 */
	private static PrintPreferences getDefaultPrintPreferences()
	{
		Preferences prefs = FLApplication.myApp().getUserPreferenceNode();
		String orientation = prefs.get("paperOrientation", null);
		if (orientation != null)
		{
			return new PrintPreferences(null, prefs.get("paperName", null), prefs.get("paperSize", null), orientation, prefs.get("paperMargins", null));
		}
		return null;
	}

	public HashMap<String, HashMap<String, String>> getInspectorSettings()
	{
		return inspectorSettings;
	}

	public FLDocumentController myDocumentController()
	{
		return (FLDocumentController)documentController();
	}

	@Override
	public boolean isModified()
	{
		// A document counts as modified only when the application allows editing and the undo
		// system reports changes.
		return FLApplication.myApp().isEditable() && getUndoSystem().hasChanged();
	}

	/**
	 * The UUID is created on first request and the same value is returned from then on.
	 */
	public UUID getDocumentUUID()
	{
		if (documentUUID == null)
		{
			documentUUID = UUID.randomUUID();
		}
		return documentUUID;
	}

	public UUID getLoadedDocumentUUID()
	{
		return loadedDocumentUUID;
	}

	public void clearLoadedDocumentUUID()
	{
		loadedDocumentUUID = null;
	}

	/**
	 * This stays null until changeInstanceUUID is first called.
	 */
	public UUID getInstanceUUID()
	{
		return instanceUUID;
	}

	public void changeInstanceUUID()
	{
		instanceUUID = UUID.randomUUID();
	}

	public long getFileLastModifiedTime()
	{
		return fileLastModifiedTime;
	}

	public DecisionGraph graph()
	{
		return graph;
	}

	public Monkey monkey()
	{
		return monkey;
	}

	public CanvasComponent.DisplayTheme getDisplayTheme()
	{
		// The theme follows the application's dark-mode setting at the time of each call and is
		// not cached.
		return FLApplication.myApp().getDarkMode() ? CanvasComponent.sDarkModeTheme : CanvasComponent.sLightModeTheme;
	}

	/**
	 * Nothing happens until a controller with a window exists, so it is safe to call before the
	 * window opens.
	 */
	public void updateDisplayTheme()
	{
		FLDocumentController controller = myDocumentController();
		if (controller != null && controller.myWindow() != null)
		{
			CanvasComponent canvasComponent = getCanvasComponent();
			if (canvasComponent != null)
			{
				canvasComponent.updateTheme(getDisplayTheme());
				canvasComponent.repaintAll();
			}
		}
	}

	public CanvasComponent getCanvasComponent()
	{
		return myDocumentController() != null ? myDocumentController().getCanvasComponent() : null;
	}

	/**
	 * This needs a controller with a canvas component; getCanvasComponent returns null otherwise,
	 * and this call would then throw.
	 */
	public double getZoomFraction()
	{
		return getCanvasComponent().getZoomFraction();
	}

	public void setZoomFraction(double zoomFraction)
	{
		getCanvasComponent().setZoomFraction(zoomFraction);
	}

	/**
	 * View-state setters ignore the call when there is no controller, when the value is unchanged,
	 * or while a layout is pending. Otherwise they store the value and raise
	 * scrollPosOrZoomChanged, which nothing in this class lowers again.
	 */
	public void setGraphZoomFraction(double graphZoomFraction)
	{
		// Zoom values are compared exactly, so any tiny difference counts as a change.
		if (myDocumentController() != null && this.graphZoomFraction != graphZoomFraction)
		{
			if (myDocumentController().myWindow() != null
			        && myDocumentController().myWindow().getCanvasMode().equals("graph"))
			{
			}
			if (needsLayout)
			{
				return;
			}
			this.graphZoomFraction = graphZoomFraction;
			scrollPosOrZoomChanged = true;
		}
	}

	public void setGraphScrollPos(Point2 graphScrollPos)
	{
		// Scroll positions are compared with Point2.equals, and the new point object is stored as
		// passed.
		if (myDocumentController() != null && !this.graphScrollPos.equals(graphScrollPos))
		{
			if (myDocumentController().myWindow() != null
			        && myDocumentController().myWindow().getCanvasMode() != "graph")
			{
			}
			if (needsLayout)
			{
				return;
			}
			this.graphScrollPos = graphScrollPos;
			scrollPosOrZoomChanged = true;
		}
	}

	public void setChartZoomFraction(double chartZoomFraction)
	{
		if (myDocumentController() != null && this.chartZoomFraction != chartZoomFraction)
		{
			if (needsLayout)
			{
				return;
			}
			// Every accepted chart zoom change is logged with the old and new values and the
			// document title.
			FLApplication.myApp().log("FLDocument.setChartZoomFraction " + this.chartZoomFraction + " -> " + chartZoomFraction
			        + " for " + myDocumentController().getDocumentTitleWithNoExt());
			this.chartZoomFraction = chartZoomFraction;
			scrollPosOrZoomChanged = true;
		}
	}

	public void setChartScrollPos(Point2 chartScrollPos)
	{
		if (myDocumentController() != null && !this.chartScrollPos.equals(chartScrollPos))
		{
			if (myDocumentController().myWindow() != null
			        && myDocumentController().myWindow().getCanvasMode() != "chart")
			{
			}
			if (needsLayout)
			{
				return;
			}
			this.chartScrollPos = chartScrollPos;
			scrollPosOrZoomChanged = true;
		}
	}

	public double getGraphZoomFraction()
	{
		return graphZoomFraction;
	}

	public Point2 getGraphScrollPos()
	{
		return graphScrollPos;
	}

	public double getChartZoomFraction()
	{
		return chartZoomFraction;
	}

	public Point2 getChartScrollPos()
	{
		return chartScrollPos;
	}

	public boolean getScrollPosOrZoomChanged()
	{
		return scrollPosOrZoomChanged;
	}

	@Override
	public void fireDocumentNeedsData()
	{
		super.fireDocumentNeedsData();
	}

	@Override
	public FLDocument getDocument()
	{
		return this;
	}

	public DomainManager getDomainManager()
	{
		return domainManager;
	}

	public SymbolManager getSymbolManager()
	{
		return symbolManager;
	}

	public boolean isDisplayLocked()
	{
		return this.displayLocked;
	}

	public void setKeepCopysetOnLayout(boolean keepCopysetOnLayout)
	{
		this.keepCopysetOnLayout = keepCopysetOnLayout;
	}

	public void setOwnCopysetOnLayout(boolean ownCopysetOnLayout)
	{
		this.ownCopysetOnLayout = ownCopysetOnLayout;
	}

	// Remembers the selection as it was before the first of a series of layouts.
	public void prepareForLayout()
	{
		if (selectionBeforeLayout == null)
		{
			// The copy is taken so that later changes to the live selection do not alter the
			// snapshot.
			selectionBeforeLayout = new HashSet<>(selection);
		}
	}

	private void layout()
	{
		layout(0);
	}

	/**
	 * lastLayoutMode keeps its initial -1 until a layout has run.
	 */
	public boolean didLayoutOnce()
	{
		return lastLayoutMode != -1;
	}
}
