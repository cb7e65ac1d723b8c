package com.lannetia.app;
import com.lorrerel.RKey;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.RDocument;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.notification.TimeCoalescingNotificationObserver;
import com.lorrerel.symbol.Symbol;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.print.PrintPreferences;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.UserDefinedAttrsShape;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.symbol.SymbolManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import javax.swing.JPopupMenu;
import javax.swing.undo.UndoableEdit;

/**
 * Each document gets its own domain and symbol managers built from static templates, and owns its
 * selection and coalescing observers, which are registered on the shared default notification
 * center.
 */
public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	
	public static final String SELECTION_CHANGED = "SELECTION_CHANGED";
	public static final String SELECTION_STABILIZED = "SELECTION_STABILIZED";
	public static final String WILL_LAYOUT = "WILL_LAYOUT";
	public static final String DID_LAYOUT = "DID_LAYOUT";
	public static final String NOTE_CHANGED = "NOTE_CHANGED";
	public static final String TITLE_CHANGED = "TITLE_CHANGED";
	public static final String SYMBOL_CHANGED = "SYMBOL_CHANGED";
	public static final String CUSTOM_SYMBOLS_CHANGED = "CUSTOM_SYMBOLS_CHANGED";
	public static final String NEED_LAYOUT = "NEED_LAYOUT";
	public static final String DO_LAYOUT = "DO_LAYOUT";
	public static final String CLASS_CHANGED = "CLASS_CHANGED";
	public static final String ENTITY_CLASS_CHANGED = "ENTITY_CLASS_CHANGED";
	public static final String CONFIDENCE_CHANGED = "CONFIDENCE_CHANGED";
	public static final String EDGE_WEIGHT_CHANGED = "EDGE_WEIGHT_CHANGED";
	public static final String EDGE_ANNOTATION_CHANGED = "EDGE_ANNOTATION_CHANGED";
	public static final String OPERATOR_CHANGED = "OPERATOR_CHANGED";
	public static final String HEADERS_FOOTERS_CHANGED = "HEADERS_FOOTERS_CHANGED";
	public static final String ELEMENTS_CHANGED = "ELEMENTS_CHANGED";
	public static final String COLOR_CHANGED = "COLOR_CHANGED";
	public static final String HOIST_CHANGED = "HOIST_CHANGED";
	public static final String PROJECT_MANAGEMENT_CHANGED = "PROJECT_MANAGEMENT_CHANGED";
	public static final String GROUPS_CHANGED = "GROUPS_CHANGED";
	public static final String ENTITY_ID_CHANGED = "ENTITY_ID_CHANGED";
	public static final String DOCUMENT_INFO_CHANGED = "DOCUMENT_INFO_CHANGED";
	public static final String USER_DEFINED_ATTRIBUTE_CHANGED = "USER_DEFINED_ATTRIBUTE_CHANGED";
	public static final String NOTE_DEFAULT_FONT_CHANGED = "NOTE_DEFAULT_FONT_CHANGED";
	public static final String CHART_COLUMNS_CHANGED = "CHART_COLUMNS_CHANGED";

	public static final String GRAPH_MODE = "graph";
	public static final String CHART_MODE = "chart";

	/**
	 * These are bit flags for projectManagementShown and can be combined with |.
	 */
	public static final int SHOW_DATES = 1;
	public static final int SHOW_EFFORT = 2;
	public static final int SHOW_DURATION = 4;
	public static final int SHOW_RESOURCES = 8;
	/**
	 * SHOW_DATES|SHOW_RESOURCES = 1|8 = 9, so dates and resources are shown while effort and
	 * duration are hidden.
	 */
	public static final int DEFAULT_PM_SHOWN = SHOW_DATES|SHOW_RESOURCES;

	/**
	 * This is the coalescing delay passed to the SELECTION_CHANGED observer in setup.
	 */
	private static final double SELECTION_STABILZATION_TIME = 0.1;
	private static final double SELECTION_STABLIZATION_TIME_MULTISELECT = 0.5;
	/**
	 * This is the coalescing delay passed to the NEED_LAYOUT observer in setup.
	 */
	static final double NEED_LAYOUT_SETTLE_TIME = 0.2;

	private static DomainManager DOMAIN_MANAGER_TEMPLATE;
	private static SymbolManager SYMBOL_MANAGER_TEMPLATE;

	private DecisionGraph graph;
	private boolean confidenceVisible;
	private boolean edgeWeightsVisible;
	private boolean noteNumbersVisible;
	private boolean edgeAnnotationsVisible;
	private boolean addEntityAsSuccessor;
	private boolean entityIDVisible;
	private boolean userDefinedAttributesVisible;
	private boolean projectManagementVisible;
	private boolean criticalPathVisible;
	private LayoutEngine.Orientation orientation;
	private LayoutEngine.Bias bias;
	private DomainManager domainManager;
	
	private boolean annotationToBrowse;
	
	private PrintPreferences mPrintPrefs;
	private String[] footers;
	private String[] headers;
	private boolean printShowSelectionHalo;
	private boolean printSaveInk;

	private String author="", title="", keywords="", comments="";

	public double graphCompactness = 1;

	private SymbolManager symbolManager;
	/**
	 * The starting value equals MIN_ENTITY_TITLE_WIDTH.
	 */
	private double entityTitleWidth = 1.0;
	private int projectManagementShown = DEFAULT_PM_SHOWN;
	private GraphFontSpec entityTitleFont = EntityShape.getDefaultTitleFont();
	private GraphFontSpec entityClassFont = EntityShape.getDefaultClassFont();
	private GraphFontSpec groupTitleFont = GroupShape.getDefaultTitleFont();
	private GraphFontSpec defaultNoteFont = AnnotationShape.getDefaultNoteFont();
	private GraphFontSpec projectManagementFont = EntityShape.getDefaultDateFont();
	private GraphFontSpec userDefinedAttrsFont = UserDefinedAttrsShape.getDefaultUDAFont();
	private EID hoistKey;
	private UUID documentUUID;
	private UUID instanceUUID;

	private int chartTitleColumnWidth = 104;
	private int chartClassColumnWidth = 90;
	private int chartResourceColumnWidth = 60;
	/**
	 * A new document opens in graph mode rather than chart mode.
	 */
	private String canvasMode = GRAPH_MODE;
	private boolean chartClassVisible = true;
	private boolean chartStartDateVisible = true;
	private boolean chartEndDateVisible = true;
	private boolean chartEffortVisible = true;
	private boolean chartCompletionVisible = true;
	private boolean chartResourceVisible = true;

	private UUID loadedDocumentUUID;
	
	private long fileLastModifiedTime;
	
	private HashMap<String, Integer> udaLabelData;
	
	/**
	 * selection is the only mutable set that immutableSelection views. The other sets are separate
	 * fields.
	 */
	private Set<EID> selection, immutableSelection, selectionBeforeLayout, selectionAfterLayout, incrementalAdded, incrementalRemoved;
	private SelectionModifier selectionModifier;
	
	boolean needsLayout, layoutShouldAnimate;
	private boolean layoutIncremental;
	Vector<UndoableEdit> pendingUndoableEdits;
	
	private boolean hoistingInProgress, multiSelectInProgress, renderWithFindShading, keepCopysetOnLayout, ownCopysetOnLayout;
	private RKey connectTargetKey;

	private Monkey monkey;

	private EID overlayEID;
	private String overlayAttributeName;
	private TimeCoalescingNotificationObserver selectionChangedObserver;
	private NotificationObserver selectionStabilizedObserver;
	private TimeCoalescingNotificationObserver needLayoutObserver;
	private NotificationObserver doLayoutObserver;

	private ResourceBundle bndl = FLRes.r.getBundle();
	private EntityClass defaultEntityClass;
	private EntityClass defaultPreviewEntityClass;
	
	private String exportPath;
	private String domainPath;
	
	private HashMap<String, HashMap<String, String>> inspectorSettings = new HashMap<>();
	private ExtendedXMLExportSettings extendedXMLExportSettings;

	private boolean selectionNeedsValidation;

	private boolean displayLocked;
	private boolean deferredUpdate;
	private boolean deferredOperate;
	private boolean hasDeferredOperate;
	private boolean inScriptedOperate;

	private Vector<Runnable> deferredOpenRunables = new Vector<>();

	private boolean connectViaEntityIDAsSuccessor = true;

	private HashMap<String, Object> mCachedDisplayObjects = new HashMap<>();
	
	private Point2 graphScrollPos = Point2.ZERO;
	private double graphZoomFraction = 1.0;
	private Point2 chartScrollPos = Point2.ZERO;
	private double chartZoomFraction = 1.0;
	private boolean scrollPosOrZoomChanged = false;
	public static final ColorRGB WHITE_ENTITY_CLASS_COLOR = new ColorRGB(1.0, 1.0, 1.0);

	private static FLEditionManager mEdition = FLEditionManager.getInstance();
	private int lastLayoutMode = -1;
	private boolean _ignoreStopRenderWithFindShading;
	StopRenderWithFindShading _stopRenderWithFindShading = new StopRenderWithFindShading();
	private JPopupMenu groupMenu;
	private NotificationObserver groupMenuObserver;

	public static final int HEADER_FOOTER_LEFT = 0;
	public static final int HEADER_FOOTER_MIDDLE = 1;
	public static final int HEADER_FOOTER_RIGHT = 2;
	/**
	 * These bound entityTitleWidth to the range 1.0 to 6.0.
	 */
	public static final double MIN_ENTITY_TITLE_WIDTH = 1.0;
	public static final double MAX_ENTITY_TITLE_WIDTH = 6.0;
	
	private JPopupMenu edgeMenu;
	private NotificationObserver edgeMenuObserver;
	private JPopupMenu backEdgeMenu;
	private JPopupMenu junctorMenu;
	private NotificationObserver junctorMenuObserver;
	private JPopupMenu entityMenu;
	private NotificationObserver entityMenuObserver;

	private static final int MAJOR_VERSION = 5;
	private static final int MINOR_VERSION = 0;
	private static final int MIN_MAJOR_VERSION = 2;
	private static final int OLD_MAJOR_VERSION = 2;
	public static final String MAJOR_VERSION_ATTR = "majorVersion";
	public static final String MINOR_VERSION_ATTR = "minorVersion";
	private static final String DOCUMENT_TAG = "lanneTia";
	private static final String GRAPH_TYPE = "decisionGraph";
	private static final String DOCUMENT_UUID_ATTR = "uuid";
	private static final String INSTANCE_UUID_ATTR = "instance";
	private static final String SHADOW_TIMESTAMP_ATTR = "shadowTimestamp";
	private static final String SHADOW_PATH = "shadowPath";
	private static final String DISPLAY_SETTINGS_TAG = "displaySettings";
	private static final String CONFIDENCE_VISIBLE_ATTR = "confidenceVisible";
	private static final String EDGE_WEIGHTS_VISIBLE_ATTR = "edgeWeightsVisible";
	private static final String EDGE_NOTES_VISIBLE_ATTR = "edgeNotesVisible";
	private static final String NOTE_NUMBERS_VISIBLE_ATTR = "noteNumbersVisible";
	private static final String PROJECT_MANAGEMENT_VISIBLE_ATTR = "projectManagementVisible";
	private static final String USER_DEFINED_ATTRS_VISIBLE_ATTR = "userDefinedAttrsVisible";
	private static final String ENTITY_ID_VISIBLE_ATTR = "entityIdVisible";
	private static final String CRITICAL_PATH_VISIBLE_ATTR = "criticalPathVisible";
	private static final String ADD_ENTITY_AS_SUCCESSOR_ATTR = "addEntityAsSuccessor";
	private static final String ANNOTATIONS_BROWSE_ATTR = "annotationToBrowse";
	private static final String ORIENTATION_ATTR = "orientation";
	private static final String BIAS_ATTR = "bias";
	private static final String COMPACTNESS_ATTR = "compactness";
	private static final String PROJECT_MANAGEMENT_SHOWN_ATTR = "projMgmtShown";
	private static final String ENTITY_TITLE_FONT_ATTR_PREFIX = "entityTitleFont";
	private static final String ENTITY_CLASS_FONT_ATTR_PREFIX = "entityClassFont";
	private static final String PROJECT_MANAGEMENT_FONT_ATTR_PREFIX = "projMgmtFont";
	private static final String ENTITY_TITLE_WIDTH_ATTR = "entityTitleWidth";
	private static final String GROUP_TITLE_FONT_ATTR_PREFIX = "groupTitleFont";
	private static final String ANNOTATION_FONT_ATTR_PREFIX = "annotationFont";
	private static final String UDA_FONT_ATTR_PREFIX = "udaFont";
	private static final String CHART_SETTINGS_TAG = "chartSettings";
	private static final String TITLE_WIDTH_ATTR = "titleWidth";
	private static final String CLASS_WIDTH_ATTR = "classWidth";
	private static final String RESOURCE_WIDTH_ATTR = "resourceWidth";
	private static final String CLASS_VISIBLE_ATTR = "classVisible";
	private static final String START_DATE_VISIBLE_ATTR = "startDateVisible";
	private static final String FINISH_DATE_VISIBLE_ATTR = "finishDateVisible";
	private static final String EFFORT_VISIBLE_ATTR = "effortVisible";
	private static final String COMPLETION_VISIBLE_ATTR = "completionVisible";
	private static final String RESOURCE_VISIBLE_ATTR = "resourceVisible";
	private static final String PRINT_SETTINGS_TAG = "printSettings";
	public static final String HEADER_LEFT_ATTR = "headerLeft";
	public static final String HEADER_MIDDLE_ATTR = "headerMiddle";
	public static final String HEADER_RIGHT_ATTR = "headerRight";
	public static final String FOOTER_LEFT_ATTR = "footerLeft";
	public static final String FOOTER_MIDDLE_ATTR = "footerMiddle";
	public static final String FOOTER_RIGHT_ATTR = "footerRight";
	public static final String PAPER_NAME_ATTR = "paperName";
	public static final String PAPER_SIZE_ATTR = "paperSize";
	public static final String PAPER_ORIENTATION_ATTR = "paperOrientation";
	public static final String PAPER_MARGINS_ATTR = "paperMargins";
	public static final String SHOW_SELECTION_HALO = "showselhalo";
	public static final String SAVE_INK = "saveInk";
	private static final String DOCUMENT_INFO_TAG = "documentInfo";
	private static final String AUTHOR_ATTR = "author";
	private static final String TITLE_ATTR = "title";
	private static final String KEYWORDS_ATTR = "keywords";
	private static final String COMMENTS_ATTR = "comments";
	private static final String CANVAS_SETTINGS_TAG = "canvasSettings";
	private static final String ZOOM_ATTR = "zoom";
	private static final String HORIZ_SCROLL_ATTR = "horizScroll";
	private static final String VERT_SCROLL_ATTR = "vertScroll";
	private static final String CHART_ZOOM_ATTR = "chartZoom";
	private static final String CHART_HORIZ_SCROLL_ATTR = "chartHorizScroll";
	private static final String CHART_VERT_SCROLL_ATTR = "chartVertScroll";
	private static final String CANVAS_MODE_ATTR = "canvasMode";
	private static final String INSPECTOR_SETTINGS_TAG = "inspectorSettings";
	private static final String INSPECTOR_TAG = "inspector";
	private static final String VISIBILITY_ATTR = "visibility";
	private static final String WIDTH_ATTR = "width";
	private static final String HEIGHT_ATTR = "height";
	private static final String LABEL_SETTINGS_TAG = "labelSettings";
	private static final String LABEL_TAG = "label";
	private static final String NAME_ATTR = "name";
	private static final String USAGE_ATTR = "usage";
	private static final String EXTENDED_DOCUMENT_INFO_TAG = "extendedDocumentInfo";
	private static final String SCREENWIDTH_ATTR = "screenWidth";
	private static final String SCREENHEIGHT_ATTR = "screenHeight";
	private static final String HOISTKEY_ATTR = "hoistKey";
	public static final String REGEN_DOCUMENT_UUID = "regenDocumentUUID";
	public static final String LAST_MODIFIED = "lastModified";
	public static final String INCLUDE_PATH = "includePath";

	private HashMap<String, Object> mCodecOptions = new HashMap<>();
	private NotificationObserver finalLayoutObserver;
	private static final String DOMAINS_DEFAULTS_TAG = "domainsDefaults";

	// Drops resources and non-custom symbols from copied attributes
	private LogicGraph.AttributeFilter duplicateFilter = new LogicGraph.AttributeFilter() {
		@Override
		public Object filterAttribute(LogicGraph graph, String s, Object o) {
			// Returning null drops the attribute from the copy.
			if (s.equals("resource")) {
				return null;
			}
			if (s.equals("symbol")) {
				// Any value stored under "symbol" must be a Symbol, or this cast throws
				// ClassCastException.
				String symbolIDCode = ((Symbol) o).getSymbolIDCode();
				// A symbol survives duplication only if this document's own symbol manager reports
				// its ID code as custom.
				if (!FLDocument.this.getSymbolManager().isCustomID(symbolIDCode)) {
					return null;
				}
			}
			return o;
		}
	};

	static {
		// The templates are built once when the class loads, before any constructor copies from
		// them.
		setupTemplateDomainAndSymbolManagers();
	}

	public FLDocument(DocumentController<FLDocument, FLDocumentController, FLDocumentWindow, EID> controller) {
		super(controller);
		
		// The two managers travel through this array so that addUserDefaultDomains can act on
		// them. setup receives whatever the array holds after that call, so read the slots back
		// only after it returns.
		Object[] os = new Object[2];
		os[0] = new DomainManager(DOMAIN_MANAGER_TEMPLATE);
		os[1] = new SymbolManager(SYMBOL_MANAGER_TEMPLATE);
		addUserDefaultDomains(os);
		
		this.setup(new DecisionGraph(), (DomainManager)os[0], (SymbolManager)os[1]);

		// Every construction gets a fresh random instance UUID, even for the same file opened
		// twice. documentUUID is left null here.
		this.instanceUUID = UUID.randomUUID();
		
		this.orientation = getDefaultOrientation();
		this.bias = getDefaultBias();
		this.graphCompactness = getDefaultGraphCompactness();
		this.headers = getDefaultHeaders();
		this.footers = getDefaultFooters();
		this.printShowSelectionHalo = getDefaultPrintShowSelectionHalo();
		this.printSaveInk = getDefaultPrintSaveInk();
		this.mPrintPrefs = getDefaultPrintPreferences();
		
		this.selectionModifier = new SelectionModifier(this);
	}

	/**
	 * Observer registration here is order-sensitive. SELECTION_CHANGED is coalesced into
	 * SELECTION_STABILIZED, and NEED_LAYOUT is coalesced into DO_LAYOUT. Each pair is only wired
	 * once both of its observers are registered with this document as the sender.
	 */
	private void setup(DecisionGraph graph, DomainManager domainManager, SymbolManager symbolManager) {
		this.graph = graph;
		this.domainManager = domainManager;
		this.domainManager.setDocument(this);
		this.defaultEntityClass = domainManager.entityClassForTag("default");
		this.defaultPreviewEntityClass = domainManager.entityClassForTag("preview");

		this.symbolManager = symbolManager;

		// immutableSelection is a read-only view of this exact set. Replacing selection without
		// rebuilding the view would leave readers looking at the old set.
		selection = new HashSet<>();
		immutableSelection = Collections.unmodifiableSet(selection);

		monkey = new Monkey(this);
		
		// Called from the constructor, this flag still holds its default of false, so no "entity"
		// type ID is added during construction.
		if (this.entityIDVisible) {
			graph.addTypeIDIfNeeded("entity", null);
		}

		NotificationCenter center = NotificationCenter.defaultCenter();

		// Any previous observer is removed before it is replaced, so a repeated setup leaves one
		// registration per notification rather than two. In the constructor these fields are still
		// null and nothing is removed.
		if (selectionChangedObserver != null) {
			center.removeObserver(selectionChangedObserver, null, null);
		}
		// A burst of SELECTION_CHANGED posts from this document becomes a single
		// SELECTION_STABILIZED post. That post happens once SELECTION_STABILZATION_TIME has passed
		// without a further change.
		selectionChangedObserver = new TimeCoalescingNotificationObserver(SELECTION_STABILIZED, this, null, SELECTION_STABILZATION_TIME);
		center.addObserver(selectionChangedObserver, SELECTION_CHANGED, this, false);
		
		if (selectionStabilizedObserver != null) {
			center.removeObserver(selectionStabilizedObserver, null, null);
		}
		// The document can exist without a controller or window. In that case the stabilized
		// selection is dropped rather than delivered.
		selectionStabilizedObserver = notification -> {
				FLDocumentController documentController = myDocumentController();
				if (documentController != null) {
					FLDocumentWindow window = documentController.myWindow();
					if (window != null) {
						window.selectionChanged();
					}
				}
		};
		center.addObserver(selectionStabilizedObserver, SELECTION_STABILIZED, this, false);
		
		if (needLayoutObserver != null) {
			center.removeObserver(needLayoutObserver, null, null);
		}
		// Repeated NEED_LAYOUT requests within NEED_LAYOUT_SETTLE_TIME collapse into one
		// DO_LAYOUT. This keeps a series of edits from triggering one layout each.
		needLayoutObserver = new TimeCoalescingNotificationObserver(DO_LAYOUT, this, null, NEED_LAYOUT_SETTLE_TIME);
		center.addObserver(needLayoutObserver, NEED_LAYOUT, this, false);
		
		if (doLayoutObserver != null) {
			center.removeObserver(doLayoutObserver, null, null);
		}
		// Layout runs only while a controller is attached. A DO_LAYOUT arriving before or after
		// that is ignored, and layoutIfNeeded decides whether any work is due.
		doLayoutObserver = notification -> {
				if (myDocumentController() != null) {
					layoutIfNeeded();
				}
		};
		center.addObserver(doLayoutObserver, DO_LAYOUT, this, false);
	}
	
	/**
	 * Each field is nulled after removal, so a second call does nothing. A later setup also skips
	 * the removal step because of these nulls.
	 */
	public void removeObservers() {
		NotificationCenter center = NotificationCenter.defaultCenter();
		
		if (this.selectionChangedObserver != null) {
			center.removeObserver(this.selectionChangedObserver, null, null);
			this.selectionChangedObserver = null;
		}
		
		if (this.selectionStabilizedObserver != null) {
			center.removeObserver(this.selectionStabilizedObserver, null, null);
			this.selectionStabilizedObserver = null;
		}
		
		if (this.needLayoutObserver != null) {
			center.removeObserver(this.needLayoutObserver, null, null);
			this.needLayoutObserver = null;
		}
		
		if (this.doLayoutObserver != null) {
			center.removeObserver(this.doLayoutObserver, null, null);
			this.doLayoutObserver = null;
		}
	}

}
