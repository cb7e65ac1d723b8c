package com.lannetia.app;
import com.lorrerel.Attributes;
import com.lorrerel.CollectionUtils;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.Iteration;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.RRuntimeException;
import com.lorrerel.StringUtils;
import com.lorrerel.VersionNotSupportedException;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.StyledTextManager;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.ExtendedXMLElementOutput;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.GroupCycleException;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.PathFinder;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.notification.TimeCoalescingNotificationObserver;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.SplineShape;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.DynamicResAction;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lorrerel.ui.undo.SmartNamedCompoundEdit;
import com.lorrerel.xml.XML;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.importing.ProjectImporter;
import com.lannetia.app.inspectors.ColorSquareIcon;
import com.lannetia.app.print.PrintPreferences;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.app.scripting.ScriptingManager;
import com.lannetia.app.update.UpdateManager;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.EdgeShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphDisplayList;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.UserDefinedAttrsShape;
import com.lannetia.logicgraph.InvalidJunctorException;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.NotConnectableException;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.OperatorMenuItem;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lannetia.symbol.CustomSymbolDialog;
import com.lannetia.symbol.SymbolManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.prefs.Preferences;
import java.util.regex.PatternSyntaxException;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each document gets its own domain and symbol managers built from static templates, and owns its
 * selection and coalescing observers, which are registered on the shared default notification
 * center.
 * <p>
 * Document model for a decision graph: it holds the graph, the current selection, the hoisted
 * group key and the default entity classes. Every edit is wrapped in one DocumentEdit so that a
 * single undo reverts it.
 * <p>
 * Document for a decision graph. Setting changes go through a DocumentEdit so they can be undone.
 * Most setters call prepareForLayout first and call setNeedsLayout only when something actually
 * changed.
 * <p>
 * Document over a DecisionGraph, holding project dates, effort, resource assignment and chart
 * column visibility. Setters wrap their changes in an undoable DocumentEdit.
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
	 * selectionBeforeLayout holds the selection from before the first layout of a series; it is
	 * filled only while null.
	 */
	private Set<EID> selection, immutableSelection, selectionBeforeLayout, selectionAfterLayout, incrementalAdded, incrementalRemoved;
	private SelectionModifier selectionModifier;
	
	boolean needsLayout, layoutShouldAnimate;
	private boolean layoutIncremental;
	Vector<UndoableEdit> pendingUndoableEdits;
	
	private boolean hoistingInProgress, multiSelectInProgress, renderWithFindShading, keepCopysetOnLayout, ownCopysetOnLayout;
	/**
	 * Key currently marked as connect target, or null when there is none.
	 */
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

	/**
	 * A plain field, not routed through DocumentEdit, so changes are not undoable and post no
	 * notification; defaults to true.
	 */
	private boolean connectViaEntityIDAsSuccessor = true;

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

	private static FLEditionManager mEdition = FLEditionManager.getInstance();
	// -1 until the first layout has run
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

    /**
     * Mode 0 is a full layout and the only mode that clears needsLayout, clears deferredUpdate and
     * posts DID_LAYOUT. Mode 1 (frozen) runs the controller layout but leaves needsLayout set.
     * Mode 2 (display locked) skips the controller and only trims the selection against the graph.
     */
    private void layout(int layoutMode) {
        NotificationCenter.defaultCenter().postNotification(new Notification("WILL_LAYOUT", this));

        // -1 means no layout has run yet. It is treated as mode 0, so the first full layout does
        // not count as leaving a non-full mode.
        if (lastLayoutMode == -1) lastLayoutMode = 0;

        // A return to mode 0 after mode 1 or 2 forces a selectionChanged even if the selection set
        // is unchanged.
        final boolean leaveLayout = (layoutMode == 0 && (lastLayoutMode != 0));

        if (layoutMode != 2) {
            for (GraphElement element : graph.entities()) {
                EID eid = element.eid();

                // A failure on one entity is logged and skipped, so the remaining spinners still
                // get updated.
                try {
                    final boolean can = this.canAdjustConfidence(eid);
                    final AbstractShape shape = this.getCanvasComponent().shapeForKey(eid);
                    if (shape instanceof EntityShape) {
                        final EntityShape entityShape = (EntityShape) shape;
                        entityShape.setConfidenceSpinnerEnabled(can);
                    }
                } catch (Exception ex) {
                    System.out.println("Bad: " + eid);
                }
            }
        }

        if (layoutMode != 2) {
            // keepCopysetOnLayout is one-shot. It spares the copyset for this layout only.
            if (!keepCopysetOnLayout) FLApplication.myApp().clearCopyset();
            keepCopysetOnLayout = false;
        }

        FLDocumentController controller = myDocumentController();

        // The selection is rebuilt from selectionAfterLayout. If no candidate was set, the
        // selection ends up empty.
        selection.clear();

        if (selectionAfterLayout != null) {
            selection.addAll(selectionAfterLayout);
        }

        selectionAfterLayout = null;

        if (layoutMode != 2) {
            controller.layout(layoutShouldAnimate, layoutMode);
            layoutShouldAnimate = false;

            // Drops selected keys the controller did not display, such as elements outside the
            // hoist or inside collapsed groups.
            selection.retainAll(controller.displayedKeys());
        }
        else {
            HashSet<EID> visibleKeys = new HashSet<EID>();
            try {
                // When hoisted, only the hoisted group's children count as visible; otherwise the
                // top-level vertices do.
                appendToVisibleSet((hoistKey != null) ? graph.children(vertexForKey(hoistKey)) : graph.vertices(), visibleKeys);
            }
            catch (Exception ex) { }
            selection.retainAll(visibleKeys);
        }

        // ownCopysetOnLayout is also one-shot and is cleared whether or not this document holds
        // the copyset.
        if (ownCopysetOnLayout) {
            if (FLApplication.myApp().getCopysetDocument() == this) ownCopyset();
            controller.myWindow().giveFocusToCanvasComponent(true);
            ownCopysetOnLayout = false;
        }

        // selectionBeforeLayout is captured elsewhere before the change. It is cleared below, so
        // the comparison only spans one layout.
        if (leaveLayout || !ObjectUtils.same(selectionBeforeLayout, selection)) {
            selectionChanged();
        }

        setRenderWithFindShading(false);
        needsLayout = (layoutMode != 0);

        incrementalAdded = null;
        incrementalRemoved = null;
        hoistingInProgress = false;

        selectionBeforeLayout = null;

        renumberNotes();

        lastLayoutMode = layoutMode;

        if (layoutMode == 0) {
            deferredUpdate = false;
            NotificationCenter.defaultCenter().postNotification(new Notification("DID_LAYOUT", this));
        }
    }

    /**
     * Off the event thread, the layout is queued with invokeLater and has not happened when this
     * returns.
     */
    public void layoutIfNeeded() {
        if (needsLayout) {
            if (SwingUtilities.isEventDispatchThread()) {
                layout();
            }
            else {
                SwingUtilities.invokeLater(this::layout);
            }
        }
    }

    public void layoutIfNeeded(boolean animate) {
        if (needsLayout) {
            layoutShouldAnimate = animate;
            if (SwingUtilities.isEventDispatchThread()) {
                layout();
            }
            else {
                SwingUtilities.invokeLater(this::layout);
            }
        }
    }

    /**
     * Runs a mode-1 layout that leaves needsLayout set. It blocks until done, even off the event
     * thread, because it uses invokeAndWait. The current selection is kept as the candidate unless
     * one is already pending, so layout does not empty it.
     */
    public void layoutIfNeededButFrozen() {
        if (needsLayout) {
            layoutShouldAnimate = false;
            prepareForLayout();
            if (selectionAfterLayout == null) {
                selectionAfterLayout = new HashSet<EID>(selection);
            }
            if (SwingUtilities.isEventDispatchThread()) {
                layout(1);
            }
            else {
                try {
                    SwingUtilities.invokeAndWait(() -> layout(1));
                }
                catch (Exception ex) { }
            }
        }
    }

    /**
     * Animation requests are OR-ed, so a later non-animated request cannot cancel a pending
     * animated one. selectAfter replaces any earlier candidate, and null means nothing stays
     * selected after the layout. While the display is locked, a mode-2 layout runs at once and
     * synchronously instead of posting NEED_LAYOUT.
     */
    public void setNeedsLayout(boolean animate, Set<EID> selectAfter) {
        needsLayout = true;
        layoutShouldAnimate |= animate;
        selectionAfterLayout = selectAfter;
        if (displayLocked) {
            if (SwingUtilities.isEventDispatchThread()) {
                layout(2);
            }
            else {
                try {
                    SwingUtilities.invokeAndWait(() -> layout(2));
                }
                catch (Exception ex) { }
            }
        }
        else {
            NotificationCenter.defaultCenter().postNotification(new Notification("NEED_LAYOUT", this));
        }
    }

    public void setNeedsLayout(boolean animate) {
        setNeedsLayout(animate, new HashSet<>(selection()));
    }

    public boolean getNeedsLayout() {
        assert SwingUtilities.isEventDispatchThread();
        return needsLayout;
    }

    /**
     * Collects each vertex and its in- and out-edges, recursing only into expanded groups. Edges
     * shared by two vertices are added twice, but the set absorbs the duplicate.
     */
    private void appendToVisibleSet(Iterable<Vertex> vertices, HashSet<EID> visibleKeys) throws GroupRequiredException {
        for (Vertex v : vertices) {
            visibleKeys.add(v.eid());
            for (Edge e : graph.inEdges(v)) {
                visibleKeys.add(e.eid());
            }
            for (Edge e : graph.outEdges(v)) {
                visibleKeys.add(e.eid());
            }
            if (graph.isGroup(v) && !graph.isGroupCollapsed(v)) {
                appendToVisibleSet(graph.children(v), visibleKeys);
            }
        }
    }

    /**
     * While the display is locked, updates are only flagged. deferredUpdate is cleared only by a
     * mode-0 layout.
     */
    public void update(RKey key) {
        if (displayLocked) {
            deferredUpdate = true;
        }
        else {
            myDocumentController().update(key);
        }
    }

    public void updateAll() {
        if (displayLocked) {
            deferredUpdate = true;
        }
        else {
            myDocumentController().updateAll();
        }
    }

    public void clear() {
        prepareForLayout();
        // The old selection is snapshotted before clearing so the edit can restore it on undo and
        // the post-operation can report it as removed.
        HashSet<EID> oldSel = new HashSet<EID>(selection);
        DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.clear.all"), oldSel, null, false);
        graph.clear(edit);
        selection.clear();
        // The seeding is recorded in the same edit, so one undo reverts both the clear and the
        // seed.
        monkey.seedGraph(edit);
        // end() must come before addUndoableEdit, which asserts that compound edits are no longer
        // in progress.
        edit.end();
        addUndoableEdit(edit);
        edit.setPostOperation(new ElementsChangedPostOp(null, oldSel));
        edit.doPostOp();

        setNeedsLayout(false, null);
    }

    /**
     * While pendingUndoableEdits is non-null, edits are queued there instead of going to the undo
     * system.
     */
    public void addUndoableEdit(UndoableEdit edit) {
        assert !((edit instanceof CompoundEdit) && (((CompoundEdit) edit).isInProgress())) : "Be sure to call edit.end() first. \npEdit of " + edit.getClass() + " inProgress=" + (((CompoundEdit) edit).isInProgress());
        if (pendingUndoableEdits != null) {
            pendingUndoableEdits.add(edit);
        }
        else {
            getUndoSystem().undoableEditHappened(new UndoableEditEvent(this, edit));
        }
    }

    public void addUndoableEdit(Object source, UndoableEdit edit) {
        assert !((edit instanceof CompoundEdit) && (((CompoundEdit) edit).isInProgress())) : "Be sure to call edit.end() first. \npEdit of " + edit.getClass() + " inProgress=" + (((CompoundEdit) edit).isInProgress());
        if (pendingUndoableEdits != null) {
            pendingUndoableEdits.add(edit);
        }
        else {
            getUndoSystem().undoableEditHappened(new UndoableEditEvent(source, edit));
        }
    }

    public Edge edgeForKey(RKey key) {
        return graph.edgeForEID(GraphUtils.eidForKey(key));
    }

    public Vertex vertexForKey(RKey key) {
        return graph.vertexForEID(GraphUtils.eidForKey(key));
    }

    public Vertex groupForKey(RKey key) {
        return graph.groupForEID(GraphUtils.eidForKey(key));
    }

    public Vertex entityForKey(RKey key) {
        return graph.entityForEID(GraphUtils.eidForKey(key));
    }

    public GraphElement elementForKey(RKey key) {
        return graph.elementForEID(GraphUtils.eidForKey(key));
    }

    public Vertex junctorForKey(RKey key) {
        return graph.junctorForEID(GraphUtils.eidForKey(key));
    }

    public boolean isEdge(RKey key) {
        return (edgeForKey(key) != null);
    }

    public boolean isBackEdge(RKey key) {
        Edge e = edgeForKey(key);
        return (e != null) && graph.isBackEdge(e);
    }

    public boolean isVertex(RKey key) {
        return (vertexForKey(key) != null);
    }

    public boolean isGroup(RKey key) {
        return (groupForKey(key) != null);
    }

    public boolean isEntity(RKey key) {
        return (entityForKey(key) != null);
    }

    public boolean isJunctor(RKey key) {
        return (junctorForKey(key) != null);
    }

    /**
     * The check runs lazily, only after selectionChanged has set the flag. A vertex stays selected
     * if it is not hidden in a collapsed group and, when hoisted, descends from the hoisted group.
     * An edge stays selected if its endpoints' collapse proxies differ, so an edge wholly inside
     * one collapsed group is dropped, and, when hoisted, if either endpoint descends from the
     * hoisted group. A GroupRequiredException leaves the element marked invisible, so it is
     * removed.
     */
    private void validateSelection() {
        if (selectionNeedsValidation) {
            HashSet<EID> excise = new HashSet<EID>();
            Vertex expansion = (hoistKey != null) ? vertexForKey(hoistKey) : null;
            for (EID eid : selection) {
                boolean visible = false;
                if (isVertex(eid)) {
                    Vertex v = graph.vertexForEID(eid);
                    if (!graph.isHiddenInCollapse(v)) {
                        if (expansion != null) {
                            try {
                                visible = graph.vertexDescendsFromGroup(v, expansion);
                            }
                            catch (GroupRequiredException ex1) {
                            }
                        }
                        else {
                            visible = true;
                        }
                    }
                }
                else if (isEdge(eid)) {
                    Edge e = graph.edgeForEID(eid);
                    Vertex a = graph.collapseProxy(graph.source(e));
                    Vertex b = graph.collapseProxy(graph.target(e));
                    if (a != b) {
                        if (hoistKey != null) {
                            try {
                                visible = graph.vertexDescendsFromGroup(a, expansion) || graph.vertexDescendsFromGroup(b, expansion);
                            }
                            catch (GroupRequiredException ex1) {
                            }
                        }
                        else {
                            visible = true;
                        }
                    }
                }

                if (!visible) excise.add(eid);
            }
            selection.removeAll(excise);
            selectionNeedsValidation = false;
        }
    }

    public Set<EID> selection() {
        validateSelection();
        // The selection is validated first. Use selectionCopy for a set that can be kept or
        // modified.
        return immutableSelection;
    }

    public Set<EID> selectionCopy() {
        validateSelection();
        return new HashSet<EID>(selection);
    }

    /**
     * The candidate for after the next layout wins over the current selection when one is set.
     */
    public Set<EID> pendingSelection() {
        if (selectionAfterLayout != null) {
            return new HashSet<EID>(selectionAfterLayout);
        }
        else {
            return selection();
        }
    }

    public boolean isSelected(EID eid) {
        assert eid != null;
        return selection().contains(eid);
    }

    /**
     * The loop iterates a copy because it removes from the live set. Deselection fires one
     * selectionChanged. Each newly added element fires its own through addToSelection. If a layout
     * is pending, the result becomes the candidate, because layout rebuilds the selection from it.
     */
    public void setSelection(Set<EID> newSelection) {
        boolean ok = false;
        FLDocumentController controller = myDocumentController();
        for (EID eid : selectionCopy()) {
            if (!newSelection.contains(eid)) {
                if (!displayLocked) controller.setSelected(eid, false);
                selection.remove(eid);
                ok = true;
            }
        }

        if (ok) {
            selectionChanged();
        }

        for (EID e : newSelection) {
            addToSelection(e);
        }

        validateSelection();

        if (needsLayout) {
            selectionAfterLayout = new HashSet<EID>(selection);
        }
    }

    public void setSelection(EntityClass ec) {
        Set<EID> entityKeys = new HashSet<EID>();

        for (Vertex v : graph.entities()) {
            if (ObjectUtils.same(graph.getEntityClass(v), ec)) entityKeys.add(v.eid());
        }

        setSelection(entityKeys);
    }

    public void setSelection(EID eid) {
        assert eid != null;
        clearSelection();
        addToSelection(eid);

        if (needsLayout) {
            selectionAfterLayout = new HashSet<EID>(selection);
        }
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public void setSelected(EID eid, boolean yn) {
        assert eid != null;
        if (yn) {
            addToSelection(eid);
        }
        else {
            removeFromSelection(eid);
        }
    }

    public void clearSelection() {
        boolean ok = false;
        FLDocumentController controller = myDocumentController();
        for (EID eid : selectionCopy()) {
            if (!displayLocked) controller.setSelected(eid, false);
            selection.remove(eid);
            ok = true;
        }
        if (ok) {
            selectionChanged();
        }
    }

    public void selectAll() {
        final Set<EID> allKeys = new HashSet<EID>();
        for (GraphElement e: graph.elements()) {
            if (inHoist(e)) allKeys.add(e.eid());
        }
        setSelection(allKeys);
    }

    public void toggleSelection(EID eid) {
        assert eid != null;
        if (isSelected(eid)) {
            removeFromSelection(eid);
        }
        else {
            addToSelection(eid);
        }
    }

    /**
     * Clicking an already selected element deselects it. Otherwise every selected non-group
     * element is connected to key. One failure posts a warning but does not stop the other
     * connections.
     */
    public void connectSelection(EID key) {
        assert key != null;
        if (isSelected(key)) {
            removeFromSelection(key);
        }
        else {
            boolean didAnything = false;
            prepareForLayout();
            Set<EID> createdEdges = new HashSet<EID>();
            DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.connect"), null, createdEdges);
            for (EID eid : selection()) {
                if (!isGroup(eid)) {
                    try {
                        GraphElement source = graph.elementForEID(eid);
                        GraphElement target = graph.elementForEID(key);
                        graph.connect(source, target, createdEdges, edit);
                        didAnything = true;
                        // Source IDs join the created edges so that layout selects and animates
                        // them along with the new edges.
                        createdEdges.add(eid);
                    }
                    catch (NotConnectableException ex) {
                        myDocumentController().setWarning("fl.warning.non.connectable");
                    }
                    catch (WouldCreateCycleException ignored) {
                        myDocumentController().setWarning("fl.warning.cycles");
                    }
                    catch (WouldCreateParallelEdgeException ignored) {
                        myDocumentController().setWarning("fl.warning.parallel.edges");
                    }
                }
            }
            if (didAnything) {
                createdEdges.add(key);
                performOperate(edit);
                edit.end();
                addUndoableEdit(edit);
                edit.setPostOperation(new ElementsChangedPostOp(createdEdges, null));
                edit.doPostOp();
                setNeedsLayout(true, createdEdges);
            }
            else {
                addToSelection(key);
            }
        }
    }

    public void addToSelection(EID eid) {
        assert eid != null;
        if (!selection.contains(eid)) {
            selection.add(eid);
            if (!displayLocked) myDocumentController().setSelected(eid, true);

            selectionChanged();
        }
    }

    public void removeFromSelection(EID eid) {
        assert eid != null;
        if (selection.contains(eid)) {
            selection.remove(eid);
            if (!displayLocked) myDocumentController().setSelected(eid, false);
            selectionChanged();
        }
    }

    private void selectionChanged() {
        selectionNeedsValidation = true;
        NotificationCenter.defaultCenter().postNotification(new Notification("SELECTION_CHANGED", this));
    }

    /**
     * A longer coalescing delay batches the many SELECTION_CHANGED notifications of a
     * multi-select. endMultiselect restores the 0.1 delay and posts one final change.
     */
    public void beginMultiselect() {
        multiSelectInProgress = true;
        selectionChangedObserver.setDelay(0.5);
    }

    public void endMultiselect() {
        selectionChangedObserver.setDelay(0.1);
        multiSelectInProgress = false;
        selectionChanged();
    }

    public boolean multiSelectInProgress() {
        return multiSelectInProgress;
    }

    /**
     * Returns null unless exactly one element is selected.
     */
    @Nullable
    public EID singleSelectedElement() {
        EID eid = null;
        if (selection.size() == 1) {
            eid = CollectionUtils.firstItem(selection);
        }
        return eid;
    }

    @Nullable
    public Rect2 selectionBounds() {
        return myDocumentController().selectionBounds();
    }

    public boolean entityInSelection() {
        for (EID k: selection) if (isEntity(k)) return true;
        return false;
    }

    public void modifySelection(int direction, boolean trim) {
        selectionModifier.modifySelection(direction, trim);
    }

    public void setLayoutIncrementally(boolean newLayoutIncremental) {
        if (layoutIncremental != newLayoutIncremental) {
            layoutIncremental = newLayoutIncremental;
            // Turning incremental layout off forces a full animated relayout.
            if (!layoutIncremental) setNeedsLayout(true);
        }
    }

    public boolean isLayoutIncrementally() {
        return layoutIncremental;
    }

    /**
     * Hoisting always gets a non-incremental layout.
     */
    public boolean shouldLayoutIncrementally() {
        return layoutIncremental && !hoistingInProgress;
    }

    public boolean isIncrementallyAdded(EID eid) {
        return (incrementalAdded != null) && incrementalAdded.contains(eid);
    }

    public boolean isIncrementallyRemoved(EID eid) {
        return (incrementalRemoved != null) && incrementalRemoved.contains(eid);
    }

    private void setIncrementalAddedRemoved(Set<EID> addedIDs, Set<EID> removedIDs) {
        if (addedIDs == null || !shouldLayoutIncrementally()) {
            incrementalAdded = addedIDs;
        }
        else {
            // also count the upstream endpoint of each added edge as added
            HashSet<EID> toAnimate = new HashSet<EID>(addedIDs);
            for (EID eid : addedIDs) {
                if (isEdge(eid)) {
                    Edge e = graph.edgeForEID(eid);
                    // For a back edge the target is the upstream end, so it is animated instead of
                    // the source.
                    if (isBackEdge(eid)) {
                        GraphElement t = graph.target(e);
                        if (!toAnimate.contains(t.eid())) toAnimate.add(t.eid());
                    }
                    else {
                        GraphElement s = graph.source(e);
                        if (!toAnimate.contains(s.eid())) toAnimate.add(s.eid());
                    }
                }
            }
            incrementalAdded = toAnimate;
        }
        incrementalRemoved = removedIDs;
    }

  /**
   * Tests one graph element against a single criterion from a URL fragment.
   */
  private interface GraphElementMatcher {
    public boolean match(GraphElement graphElement);
  }

  private class EntityIDMatcher implements GraphElementMatcher {
    private int entityID;

    public EntityIDMatcher(int entityID) {
      this.entityID = entityID;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      // Only entity vertices match; groups and edges never do.
      return graphElement instanceof Vertex
          && graph.isEntity((Vertex) graphElement)
          && graph.getTypeID((Vertex) graphElement) == entityID;
    }
  }

  private class TitleMatcher implements GraphElementMatcher {
    private String text;

    public TitleMatcher(String text) {
      this.text = text;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      EID eid = graphElement.eid();

      if (!canElementHaveTitle(eid)) {
        return false;
      }

      String title = titleForElement(eid);

      // Case-sensitive substring test on the element's title.
      return title != null && title.indexOf(text) != -1;
    }
  }

  private class AttributeMatcher implements GraphElementMatcher {
    private String text;
    private boolean value;

    public AttributeMatcher(String text, boolean value) {
      this.text = text;
      this.value = value;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      // value chooses whether the text of user-defined attribute values or their names is
      // searched. Other attributes are ignored.
      Map<String, Object> attributes = graph.attributes(graphElement);

      if (attributes != null) {
        Set<String> keys = attributes.keySet();

        for (String key : keys) {
          if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
            if (value) {
              String value = attributes.get(key).toString();

              if (value.indexOf(text) != -1) {
                return true;
              }
            }
            else {
              if (key.indexOf(text) != -1) {
                return true;
              }
            }
          }
        }
      }

      return false;
    }
  }

  private class EntityClassMatcher implements GraphElementMatcher {
    private String text;

    public EntityClassMatcher(String text) {
      this.text = text;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      EID eid = graphElement.eid();

      // Non-entities never match, so getEntityClass is only asked about entities.
      if (!isEntity(eid)) {
        return false;
      }

      EntityClass entityClass = getEntityClass(eid);

      String className = entityClass.getName();

      return className.indexOf(text) != -1;
    }
  }

  @Override
  public Vector<EID> find(String searchString, FindAttributes findAttributes) throws PatternSyntaxException {
    boolean selectCollapsed = findAttributes.get(FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS.toAttributeName()) != null;
    boolean searchTitles = findAttributes.get(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName()) != null;
    boolean searchAnnotations = findAttributes.get(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName()) != null;
    boolean searchEntityIDs = findAttributes.get(FLFind.FLFindSettings.SEARCH_ENTITYID.toAttributeName()) != null;
    boolean searchUDANames = findAttributes.get(FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName()) != null;
    boolean searchUDAValues = findAttributes.get(FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName()) != null;
    // Resources are searched only when the project has a start date.
    boolean searchResources = getProjectStartDate() != null && findAttributes.get(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName()) != null;

    HashSet<EID> setMatchedIDs = new HashSet<EID>();

    Object pattern = findAttributes.prepareSearch(searchString);

    for (Vertex vertex : graph.vertices()) {
      if (inHoist(vertex)) {
        boolean matched = false;

        if (searchTitles) {
          String title = graph.getTitle(vertex);

          if (title != null) {
            // Titles and vertex notes are matched one line at a time, so a pattern cannot span a
            // line break. Edge notes below are matched whole.
            String[] lines = title.split("\n");

            for (String line : lines) {
              matched |= findAttributes.isMatch(pattern, line);
            }
          }
        }

        if (!matched && searchAnnotations) {
          String annotation = graph.getNote(vertex, false);

          if (annotation != null) {
            String[] lines = annotation.split("\n");

            for (String line : lines) {
              matched |= findAttributes.isMatch(pattern, line);
            }
          }
        }

        if (!matched) {
          if (searchEntityIDs) {
            Object typeID = graph.getTypeID(vertex);

            // Only integer type IDs are searched, as their decimal text.
            if (typeID instanceof Integer) {
              String typeIDString = typeID.toString();

              matched |= findAttributes.isMatch(pattern, typeIDString);
            }
          }
        }

        if (!matched && searchUDANames) {
          Map<String, Object> attributes = graph.attributes(vertex);

          if (attributes != null) {
            Set<String> keys = attributes.keySet();

            for (String key : keys) {
              if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                matched |= findAttributes.isMatch(pattern, key);

                if (matched) {
                  break;
                }
              }
            }
          }
        }

        if (!matched && searchUDAValues) {
          Map<String, Object> attributes = graph.attributes(vertex);

          if (attributes != null) {
            Set<String> keys = attributes.keySet();

            for (String key : keys) {
              if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                String value = attributes.get(key).toString();

                matched |= findAttributes.isMatch(pattern, value);

                if (matched) {
                  break;
                }
              }
            }
          }
        }

        if (!matched && searchResources) {
          Resource resources[] = getResources(vertex.eid());

          if (resources != null) {
            for (Resource resource : resources) {
              String colloquialName = resource.getName();

              matched |= findAttributes.isMatch(pattern, colloquialName);

              if (matched) {
                break;
              }

              String shortName = resource.getAbbreviation();

              // The abbreviation is tried only when it differs from the name, so an identical pair
              // is not tested twice.
              if (shortName != null && !shortName.equals(colloquialName)) {
                matched |= findAttributes.isMatch(pattern, shortName);

                if (matched) {
                  break;
                }
              }
            }
          }
        }

        if (matched) {
          // A match inside a collapsed group is dropped unless collapsed groups are to be
          // selected, in which case its outermost collapsed group stands in. A scripted operation
          // still receives the hidden element itself.
          if (isHiddenInCollapse(vertex)) {
            if (selectCollapsed) {
              EID eidAncestor = graph.greatestCollapsedAncestorGroup(vertex).eid();

              setMatchedIDs.add(eidAncestor);
            }
            else {
              if (isScriptedOperate()) {
                setMatchedIDs.add(vertex.eid());
              }
            }
          }
          else {
            setMatchedIDs.add(vertex.eid());
          }
        }
      }
    }

    // Edges are tested only for notes and user-defined attributes, so this loop is skipped when
    // none of those is searched.
    if (searchAnnotations || searchUDANames || searchUDAValues) {
      for (Edge edge : graph.edges()) {
        if (inHoist(edge)) {
          boolean matched = false;

          if (searchAnnotations) {
            String annotation = graph.getNote(edge, false);

            matched |= annotation != null && findAttributes.isMatch(pattern, annotation);
          }

          if (!matched && searchUDANames) {
            Map<String, Object> attributes = graph.attributes(edge);

            if (attributes != null) {
              Set<String> keys = attributes.keySet();

              for (String key : keys) {
                if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                  matched |= findAttributes.isMatch(pattern, key);

                  if (matched) {
                    break;
                  }
                }
              }
            }
          }

          if (!matched && searchUDAValues) {
            Map<String, Object> attributes = graph.attributes(edge);

            if (attributes != null) {
              Set<String> keys = attributes.keySet();

              for (String key : keys) {
                if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                  String value = attributes.get(key).toString();

                  matched |= findAttributes.isMatch(pattern, value);

                  if (matched) {
                    break;
                  }
                }
              }
            }
          }

          if (matched) {
            if (isHiddenInCollapse(edge)) {
              if (selectCollapsed) {
                // A hidden edge is represented by the outermost collapsed group around its source.
                EID eidAncestor = graph.greatestCollapsedAncestorGroup(graph.source(edge)).eid();

                setMatchedIDs.add(eidAncestor);
              }
              else {
                if (isScriptedOperate()) {
                  setMatchedIDs.add(edge.eid());
                }
              }
            }
            else {
              setMatchedIDs.add(edge.eid());
            }
          }
        }
      }
    }

    Vector<EID> vectorEIDs;

    // Returns null, not an empty vector, when nothing matches. The order follows the hash set, not
    // the graph.
    if (setMatchedIDs.size() > 0) {
      vectorEIDs = new Vector<EID>(setMatchedIDs);
    }
    else {
      vectorEIDs = null;
    }

    return vectorEIDs;
  }

  /**
   * Parses '&'-separated name=value pairs and selects and reveals the matching elements. Names are
   * decoded and lowercased, values decoded and trimmed. An item without '=' is an entity ID. For
   * example, "42&title=Cost&options=and" selects elements that are entity 42 and whose title
   * contains "Cost". Returns true only if something was selected.
   */
  public boolean highlightFromURLFragment(String fragment) {
    HashSet<GraphElementMatcher> setMatchers = new HashSet<GraphElementMatcher>();
    HashMap<String, HashSet<String>> mapArgs = new HashMap<String, HashSet<String>>();
    boolean is_and = false;
    boolean incollapse = false;
    String findOptions = null;

    String[] options = fragment.split("&");

    for (String option : options) {
      int equals = option.indexOf('=');

      String name;

      String value;

      if (equals == -1) {
        name = "entityid";
        value = RHTMLEditorKit.decodeComponent(option).trim();
      }
      else {
        name = RHTMLEditorKit.decodeComponent(option.substring(0, equals)).toLowerCase();
        value = RHTMLEditorKit.decodeComponent(option.substring(equals + 1)).trim();
      }

      HashSet<String> setArgs = mapArgs.get(name);

      if (setArgs == null) {
        setArgs = new HashSet<String>();
        mapArgs.put(name, setArgs);
      }

      // Repeated names collect into one set, so a duplicate value counts once.
      setArgs.add(value);
    }

    for (String name : mapArgs.keySet()) {
      HashSet<String> setArgs = mapArgs.get(name);

      for (String value : setArgs) {
        if (name.equals("entityid")) {
          int entityID;
          try {
            entityID = Integer.parseInt(value);

            // IDs of zero or below are ignored, but any non-numeric ID aborts the whole fragment
            // with false.
            if (entityID > 0) {
              setMatchers.add(new EntityIDMatcher(entityID));
            }
          }
          catch (NumberFormatException e) {
            return false;
          }
        }
        else if (name.equals("title")) {
          setMatchers.add(new TitleMatcher(value));
        }
        else if (name.equals("note") || name.equals("annotation")) {
          setMatchers.add(new AnnotationMatcher(value));
        }
        else if (name.equals("attrname")) {
          setMatchers.add(new AttributeMatcher(value, false));
        }
        else if (name.equals("attrvalue")) {
          setMatchers.add(new AttributeMatcher(value, true));
        }
        else if (name.equals("class")) {
          setMatchers.add(new EntityClassMatcher(value));
        }
        else if (name.equals("find")) {

          if (findOptions == null) {
            HashSet<String> setOptions = mapArgs.get("options");

            if (setOptions != null) {
              // Only one options value is used; with several, which one is taken depends on hash
              // set order.
              findOptions = setOptions.iterator().next();
            }
            else {
              // The empty string records that options were already looked up, so later find values
              // skip the lookup.
              findOptions = "";
            }
          }

          setMatchers.add(new FindMatcher(value, findOptions));
        }
        else if (name.startsWith("options")) {
          // "options" is read separately
        }
      }
    }

    // Options also apply when no find parameter was given.
    if (findOptions == null) {
      HashSet<String> setOptions = mapArgs.get("options");

      if (setOptions != null) {
        findOptions = setOptions.iterator().next();
      }
    }

    if (findOptions != null) {
      String[] findOptionArray = findOptions.split(",");

      for (String option : findOptionArray) {
        option = option.trim();

        if (option.equals("and")) {
          is_and = true;
        }
        else if (option.equals("incollapse")) {
          incollapse = true;
        }
      }
    }

    HashSet<EID> setMatchedIds = new HashSet<EID>();

    // Matchers are combined with OR by default; with "and" every one must match. With no matchers
    // nothing matches.
    for (GraphElement element : graph.elements()) {
      boolean needsMatch = false;

      for (GraphElementMatcher matcher : setMatchers) {
        if (matcher.match(element)) {
          needsMatch = true;
        }
        else {
          if (is_and) {
            needsMatch = false;
            break;
          }
        }
      }

      if (needsMatch) {
        setMatchedIds.add(element.eid());
      }
    }

    if (setMatchedIds.size() > 0) {
      HashSet<EID> setRevealIds = new HashSet<EID>();

      for (EID eid : setMatchedIds) {
        // Hidden matches are dropped unless "incollapse" is given. In that case the outermost
        // collapsed group is revealed instead, found from an edge's source vertex.
        if (isHiddenInCollapse(eid)) {
          if (incollapse) {
            if (isEdge(eid)) {
              Edge edge = edgeForKey(eid);
              setRevealIds.add(graph.greatestCollapsedAncestorGroup(graph.source(edge)).eid());
            }
            else {
              Vertex vertex = vertexForKey(eid);
              setRevealIds.add(graph.greatestCollapsedAncestorGroup(vertex).eid());
            }
          }
        }
        else {
          setRevealIds.add(eid);
        }
      }

      // Shading and selection change only when at least one element can be shown.
      if (setRevealIds.size() > 0) {
        setRenderWithFindShading(true);

        setSelection(setRevealIds);
        getCanvasComponent().reveal(false);

        return true;
      }
    }

    return false;
  }

  @Override
  public boolean highlight(Vector<EID> vectorEIDs, int selection, FindAttributes findAttributes) {
    // Shading is turned on before the checks, so it stays on even when false is returned.
    setRenderWithFindShading(true);

    // selection is an index into vectorEIDs, or -1 for all matches. Only an entity or group at
    // that index is selected; an edge there returns false with the selection unchanged.
    if (selection != -1) {
      EID eid = vectorEIDs.elementAt(selection);

      Vertex vertex = graph.entityForEID(eid);

      if (vertex == null) {
        vertex = graph.groupForEID(eid);
      }

      if (vertex != null) {
        setSelection(eid);
        getCanvasComponent().reveal();

        return true;
      }
    }
    else if (vectorEIDs != null) {
      boolean zoomToShowAll = findAttributes.get(FLFind.FLFindSettings.ZOOM_TO_SHOW_ALL.toAttributeName()) != null;

      HashSet<EID> allMatchedIds = new HashSet<EID>(vectorEIDs);

      setSelection(allMatchedIds);
      getCanvasComponent().reveal(zoomToShowAll, true);

      return true;
    }
    else {
      // With no index and no matches, the selection is cleared and false is returned.
      clearSelection();
    }

    return false;
  }

  @Override
  public void unhighlight() {
    setRenderWithFindShading(false);
    clearSelection();
  }

  public void setIgnoreStopRenderWithFindShading(boolean ignoreStopRenderWithFindShading) {
    _ignoreStopRenderWithFindShading = ignoreStopRenderWithFindShading;
  }

  public boolean getRenderWithFindShading() {
    return renderWithFindShading;
  }

  public void setRenderWithFindShading(boolean renderWithFindShading) {
    // Without a canvas the flag is left unchanged. Listeners are added or removed only on a real
    // change, so this method never registers them twice.
    if (this.renderWithFindShading != renderWithFindShading && getCanvasComponent() != null) {
      this.renderWithFindShading = renderWithFindShading;

      if (this.renderWithFindShading) {
        getCanvasComponent().addKeyListener(_stopRenderWithFindShading);
        getCanvasComponent().addMouseListener(_stopRenderWithFindShading);
      }
      else {
        getCanvasComponent().removeKeyListener(_stopRenderWithFindShading);
        getCanvasComponent().removeMouseListener(_stopRenderWithFindShading);
      }

      getCanvasComponent().repaint();
    }
  }

  public void magnifyElement() {
    FLDocumentWindow window = myDocumentController().myWindow();

      String canvasMode = window.getCanvasMode();

      if (canvasMode.equals("graph")) {
        CanvasComponent canvasComponent = getCanvasComponent();

        // Magnifying only applies while zoomed out below 100%.
        if (canvasComponent.getZoomFraction() >= 1) {
          return;
        }

        // The pointer's screen location is converted to canvas and then to user coordinates before
        // hit testing.
        Point screenPoint = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(screenPoint, canvasComponent);

        Point2 viewportPoint = new Point2(screenPoint);
        Point2 userPoint = canvasComponent.convertViewportToUser(viewportPoint);

        RKey eid = canvasComponent.keyHitByPoint(userPoint);

        if (eid != null) {
          new MagnifyView(window.getFrame(), this, canvasComponent, eid);
        }
      }
  }

  public boolean isConnectable(EID eid) {
    boolean result = false;

    GraphElement graphElement = graph.elementForEID(eid);

    if (graphElement != null) {
      result = graph.isConnectable(graphElement);
    }

    return result;
  }

  public void setConnectTarget(RKey targetKey, boolean animate) {
    // Setting the same key again, including null over null, does nothing.
    if (ObjectUtils.different(connectTargetKey, targetKey)) {
      FLDocumentController controller = myDocumentController();

      if (connectTargetKey != null) {
        // A previous target that is still selected is returned to plain selected state instead of
        // being cleared, unless the display is locked.
        if (connectTargetKey instanceof EID && isSelected((EID) connectTargetKey)) {
          if (!displayLocked) {
            controller.setSelected((EID) connectTargetKey, true);
          }
        }
        else {
          controller.setIsConnectTarget(connectTargetKey, false, false);
        }
      }
      if (targetKey != null) {
        controller.setIsConnectTarget(targetKey, true, animate);
      }
      connectTargetKey = targetKey;
    }
  }

  public boolean canConnect(EID sourceEID, EID targetEID) {
    boolean result = false;

    GraphElement elementSource = graph.elementForEID(sourceEID);
    GraphElement elementTarget = graph.elementForEID(targetEID);

    if (elementSource != null && elementTarget != null) {
      if (graph.isConnectable(elementSource) && graph.isConnectable(elementTarget)) {
        result = graph.canConnect(elementSource, elementTarget);
      }
    }

    return result;
  }

  public boolean canReconnect(EID dragEid, AbstractLineShape.LinePart linePart, EID targetEID) {
    boolean result = false;

    Edge edge = graph.edgeForEID(dragEid);
    GraphElement target = graph.elementForEID(targetEID);

    if (edge != null && target != null) {
      // the end that stays in place; the dragged end may not be reconnected onto it
      Vertex other = null;
      switch (linePart) {
      case TAIL:
        other = graph.target(edge);
        break;
      case HEAD:
        other = graph.source(edge);
        break;
      default:
        break;
      }

      // Dropping the dragged end onto the fixed end, or onto any group, is refused.
      if (target == other || (target instanceof Vertex && graph.isGroup((Vertex) target))) {
        // no-op
      }
      else {
        switch (linePart) {
        case TAIL:
          result = graph.canReconnectSource(edge, target);
          break;
        case HEAD:
          result = graph.canReconnectTarget(edge, target);
          break;
        default:
          break;
        }
      }
    }

    return result;
  }

  public boolean canStartReconnect(EID eid, AbstractLineShape.LinePart linePart) {
    // Allowed by default, including when the edge ID is unknown.
    boolean result = true;

    Edge edge = graph.edgeForEID(eid);

    if (edge != null) {
      Vertex vertex = null;

      switch (linePart) {
      case TAIL:
        vertex = graph.source(edge);
        vertex = graph.collapseProxy(vertex);
        break;
      case HEAD:
        vertex = graph.target(edge);
        vertex = graph.collapseProxy(vertex);
        break;
      default:
        break;
      }

      try {
        // collapseProxy gives the vertex shown in the end's place. An end displayed as a collapsed
        // group cannot be dragged. If the check throws, the error is printed and dragging stays
        // allowed.
        if (graph.isGroup(vertex) && graph.isGroupCollapsed(vertex)) {
          result = false;
        }
      }
      catch (GroupRequiredException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  public boolean reconnect(EID eid, AbstractLineShape.LinePart linePart, EID targetEID) {
    boolean result = false;
    // Runs before the try, so it happens even when the reconnect is refused or is a no-op.
    prepareForLayout();

    try {
      Edge edge = graph.edgeForEID(eid);
      GraphElement target = graph.elementForEID(targetEID);

      if (edge != null && target != null) {
        // Here other is the dragged end's current vertex, so dropping it back where it was changes
        // nothing. canReconnect compares against the fixed end instead.
        Vertex other = null;
        switch (linePart) {
        case TAIL:
          other = graph.source(edge);
          break;
        case HEAD:
          other = graph.target(edge);
          break;
        default:
          break;
        }

        if (target == other) {
          // no-op
        }
        else {
          if (target instanceof Vertex && graph.isGroup((Vertex) target)) {
            FLDocumentController controller = myDocumentController();
            controller.setWarning("fl.warning.non.connectable");
          }
          else {
            Set<EID> setAddedIDs = new HashSet<EID>();
            Set<EID> setRemovedIDs = new HashSet<EID>();

            // The edit receives the removed set before the added set; both start empty and are
            // filled by the reconnect call below.
            DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.reconnect"), setRemovedIDs, setAddedIDs);

            switch (linePart) {
            case TAIL:
              graph.reconnectSource(edge, target, setAddedIDs, setRemovedIDs, edit);
              break;

            case HEAD:
              graph.reconnectTarget(edge, target, setAddedIDs, setRemovedIDs, edit);
              break;

            default:
              break;
            }

            performOperate(edit);

            edit.end();
            addUndoableEdit(edit);
            // The post-operation holds the same set objects the graph call filled above, so both
            // undo and redo report exactly those elements.
            edit.setPostOperation(new ElementsChangedPostOp(setAddedIDs, setRemovedIDs));

            // Running the post-operation once here applies the added and removed sets for the live
            // change and flips willUndo, so the next run, on undo, reports the reverse.
            edit.doPostOp();

            // Layout is requested only for the added elements.
            setNeedsLayout(true, setAddedIDs);

            result = true;
          }
        }
      }
    }
    catch (WouldCreateCycleException e) {
      // A cycle or parallel-edge refusal ends with a warning and false; no edit has been added to
      // the undo history by then.
      FLDocumentController controller = myDocumentController();
      controller.setWarning("fl.warning.cycles");
    }
    catch (WouldCreateParallelEdgeException e) {
      FLDocumentController controller = myDocumentController();
      controller.setWarning("fl.warning.parallel.edges");
    }

    return result;
  }

    public EntityClass getDefaultEntityClass() {
        return defaultEntityClass;
    }

    public EntityClass getDefaultPreviewEntityClass() {
        return defaultPreviewEntityClass;
    }

    public void addEntity(boolean selectedIsSource) {
        addEntity(defaultEntityClass, null, selectedIsSource, true, false, null, false, null);
    }

    public void addEntity(EntityClass ec, boolean selectedIsSource) {
        addEntity(ec, null, selectedIsSource, true, false, null, false, null);
    }

    public void addEntity(boolean selectedIsSource, boolean skipAutoedit) {
        addEntity(defaultEntityClass, null, selectedIsSource, true, skipAutoedit, null, false, null);
    }

    public void addEntity(EntityClass ec, boolean selectedIsSource, boolean skipAutoedit) {
        addEntity(ec, null, selectedIsSource, true, skipAutoedit, null, false, null);
    }

    public void addEntity(String title, boolean selectedIsSource, boolean connectToSelection) {
        addEntity(defaultEntityClass, title, selectedIsSource, connectToSelection, false, null, false, null);
    }

    public void addEntity(EntityClass ec, String title, boolean selectedIsSource, boolean connectToSelection, boolean skipAutoedit) {
        addEntity(ec, title, selectedIsSource, connectToSelection, false, null, false, null);
    }

    public void addEntityToElementWithExplictParent(boolean selectedIsSource, EID elementKey, Vertex parent) {
        addEntity(defaultEntityClass, null, selectedIsSource, true, false, elementKey, true, parent);
    }

    public void addEntityToElementWithExplictParent(EntityClass ec, boolean selectedIsSource, EID elementKey, Vertex parent) {
        addEntity(ec, null, selectedIsSource, true, false, elementKey, true, parent);
    }

    /**
     * Adds one entity as a single undoable edit. elementKey, when given, takes the place of a
     * single selection as the anchor. The parent is decided in this order: a selected group, then
     * the parent of whatever the entity was connected to, then the least common ancestor of a
     * multi-selection, then the hoisted group. An explicit parent overrides all of these.
     */
    public void addEntity(EntityClass ec, String title, boolean selectedIsSource, boolean connectToSelection, boolean skipAutoedit, EID elementKey, boolean usesExplicitParent, Vertex explicitParent) {
        // This runs before prepareForLayout and before any edit exists, so a refusal to add into a
        // collapsed group leaves the document untouched.
        if (selection.size() == 1) {
            Vertex v = groupForKey(singleSelectedElement());
            if (v != null) {
                try {
                    if (graph.isGroupCollapsed(v)) {
                        myDocumentController().setWarning("fl.warning.collapsed.group.create");
                        return;
                    }
                } catch (GroupRequiredException e) {
                    e.printStackTrace();
                }
            }
        }

        prepareForLayout();

        final Set<EID> addedIDs = new HashSet<EID>();
        DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.add.entity"), null, addedIDs);
        // Project attributes and an immediate performOperate are needed only when a project start
        // date is set, or when a connection is made further down.
        boolean immediateUpdate = (getProjectStartDate() != null);
        Attributes initialAttributes = null;
        if (ec != null && immediateUpdate)
            initialAttributes = ec.getProjectManagementEditableAttributes(this);
        final Vertex entity = graph.addEntity(ec, addedIDs, initialAttributes, undoable);
        boolean anchorElement = false;
        Vertex parent = null;
        if (title != null)
            graph.setTitle(entity, title, undoable);

        if (selection.size() == 1 || elementKey != null) {
            EID selElemKey = (elementKey != null) ? elementKey : CollectionUtils.firstItem(selection);
            Vertex v = groupForKey(selElemKey);
            // A selected group becomes the container of the new entity. Nothing is connected to
            // it, so the fallback below may still link the entity to a lone selected entity.
            if (v != null) {
                parent = v;
            } else if (connectToSelection) {
                Vertex vertex = vertexForKey(selElemKey);
                if (vertex != null) {
                    try {
                        if (selectedIsSource)
                            graph.connect(vertex, entity, addedIDs, undoable);
                        else
                            graph.connect(entity, vertex, addedIDs, undoable);
                        anchorElement = true;
                        immediateUpdate = true;
                        parent = graph.parent(vertex);
                    } catch (WouldCreateCycleException e) {
                        e.printStackTrace();
                    } catch (WouldCreateParallelEdgeException e) {
                        e.printStackTrace();
                    } catch (NotConnectableException e) {
                        e.printStackTrace();
                    }
                } else {
                    Edge edge = edgeForKey(selElemKey);
                    // Back edges are never used as an anchor. The entity is then left unconnected
                    // by this branch.
                    if (edge != null && !isBackEdge(selElemKey)) {
                        try {
                            if (selectedIsSource)
                                graph.connect(edge, entity, addedIDs, undoable);
                            else
                                graph.connect(entity, edge, addedIDs, undoable);
                            anchorElement = true;
                            immediateUpdate = true;
                            // When anchored on an edge, the entity joins the group of the edge's
                            // target, not its source.
                            parent = graph.parent(graph.target(edge));
                        } catch (WouldCreateCycleException e) {
                            e.printStackTrace();
                        } catch (WouldCreateParallelEdgeException e) {
                            e.printStackTrace();
                        } catch (NotConnectableException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // otherwise connect to the selected entity, if exactly one entity is selected
        if (!anchorElement && connectToSelection) {
            Vertex other = null;
            // Looks for exactly one entity in the selection; non-entities are ignored. For
            // example, {edge, A} connects to A, but {A, B} makes the second hit clear other, so
            // nothing is connected.
            for (EID eid : selection) {
                if (!isEntity(eid))
                    continue;
                if (other != null) {
                    other = null;
                    break;
                }
                other = entityForKey(eid);
            }
            if (other != null) {
                try {
                    if (selectedIsSource)
                        graph.connect(other, entity, addedIDs, undoable);
                    else
                        graph.connect(entity, other, addedIDs, undoable);
                    anchorElement = true;
                    immediateUpdate = true;
                    parent = graph.parent(other);
                } catch (WouldCreateCycleException e) {
                    e.printStackTrace();
                } catch (WouldCreateParallelEdgeException e) {
                    e.printStackTrace();
                } catch (NotConnectableException e) {
                    e.printStackTrace();
                }
            }
        }

        if (usesExplicitParent) {
            parent = explicitParent;
        } else {
            // Only an unanchored multi-selection uses the least common ancestor. A connection made
            // above has already fixed the parent.
            if (!anchorElement && selection.size() > 1) {
                parent = selectionLeastCommonAncestor();
            }
            if (parent == null) {
                // The hoisted group is the last fallback, so a new entity in a hoisted view stays
                // inside the hoisted group.
                if (hoistKey != null) {
                    parent = groupForKey(hoistKey);
                }
            }
        }
        if (parent != null) {
            try {
                graph.setParent(entity, parent, undoable);
            } catch (GroupCycleException e) {
                e.printStackTrace();
            } catch (GroupRequiredException e) {
                e.printStackTrace();
            }
        }

        // performOperate must run before end() so that its changes are recorded in the same edit
        // and undone together with the add.
        if (immediateUpdate) {
            performOperate(undoable);
        }
        undoable.end();
        addUndoableEdit(undoable);
        // The post-op is attached after registration and run once here to post ELEMENTS_CHANGED
        // for the add. Later runs through the edit alternate direction; see ElementsChangedPostOp.
        undoable.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
        undoable.doPostOp();
        setNeedsLayout(true, addedIDs);

        if (FLApplication.myApp().autoeditNewEntityTitles && !skipAutoedit) {
            // Inline editing has to wait for the next layout so the new entity has a position. The
            // observer removes itself on its first call, so it fires only once, and it edits the
            // first entity found in the selection at that time.
            NotificationObserver o = new NotificationObserver() {
                public void observeNotification(Notification note) {
                    NotificationCenter.defaultCenter().removeObserver(this, "DID_LAYOUT", FLDocument.this);
                    if (!selection.isEmpty()) {
                        for (EID eid : selection()) {
                            if (FLDocument.this.isEntity(eid)) {
                                myDocumentController().myWindow().beginInlineEdit(eid);
                                break;
                            }
                        }
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(o, "DID_LAYOUT", this, true);
        }
    }

    /**
     * Vertices touched by the selection; see collectionIndirectVertices.
     */
    private Set<Vertex> selectionIndirectVertices() {
        return collectionIndirectVertices(selection());
    }

    /**
     * Vertices stand for themselves, and edges contribute both endpoints. Keys that are neither
     * are skipped, and duplicates collapse in the set.
     */
    private Set<Vertex> collectionIndirectVertices(Set<EID> collection) {
        Set<Vertex> verts = new HashSet<Vertex>();
        for (EID key : collection) {
            Vertex vertex = vertexForKey(key);
            if (vertex != null) {
                verts.add(vertex);
            } else {
                Edge edge = edgeForKey(key);
                if (edge != null) {
                    verts.add(graph.source(edge));
                    verts.add(graph.target(edge));
                }
            }
        }
        return verts;
    }

    public void insertEntity() {
        insertEntity(defaultEntityClass, false);
    }

    public void insertEntity(boolean skipAutoedit) {
        insertEntity(defaultEntityClass, skipAutoedit);
    }

    public void insertEntity(EntityClass ec) {
        insertEntity(ec, false);
    }

    /**
     * Works only when the single selected element is an edge; anything else returns without
     * creating an edit. The new entity goes on that edge.
     */
    public void insertEntity(EntityClass ec, boolean skipAutoedit) {
        if (selection.size() != 1)
            return;
        EID selElemKey = singleSelectedElement();
        Edge anchorEdge = graph.edgeForEID(selElemKey);
        if (anchorEdge == null)
            return;

        Set<EID> addedIDs = new HashSet<EID>();
        DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.insert.entity"), null, addedIDs);
        boolean immediateUpdate = (getProjectStartDate() != null);
        Attributes initialAttributes = null;
        if (ec != null && immediateUpdate)
            initialAttributes = ec.getProjectManagementEditableAttributes(this);
        graph.insertEntity(ec, anchorEdge, addedIDs, initialAttributes, undoable);

        // Unlike addEntity, an insert always runs performOperate, because it rewires an existing
        // connection.
        performOperate(undoable);

        undoable.end();
        addUndoableEdit(undoable);
        undoable.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
        undoable.doPostOp();
        setNeedsLayout(true, addedIDs);

        if (FLApplication.myApp().autoeditNewEntityTitles && !skipAutoedit) {
            NotificationObserver o = new NotificationObserver() {
                public void observeNotification(Notification note) {
                    NotificationCenter.defaultCenter().removeObserver(this, "DID_LAYOUT", FLDocument.this);
                    if (!selection.isEmpty()) {
                        for (EID eid : selection()) {
                            if (FLDocument.this.isEntity(eid)) {
                                myDocumentController().myWindow().beginInlineEdit(eid);
                                break;
                            }
                        }
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(o, "DID_LAYOUT", this, true);
        }
    }

    /**
     * Returns false and shows a warning when the graph refuses the connection. In that case no
     * edit is registered and no layout is requested.
     */
    public boolean connect(EID source, EID target) {
        boolean result = false;

        prepareForLayout();
        try {
            Set<EID> addedIDs = new HashSet<EID>();
            DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.connect"), null, addedIDs);
            GraphElement sourceElem = graph.elementForEID(source);
            GraphElement targetElem = graph.elementForEID(target);
            graph.connect(sourceElem, targetElem, addedIDs, undoable);

            performOperate(undoable);
            undoable.end();
            addUndoableEdit(undoable);
            undoable.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
            undoable.doPostOp();
            setNeedsLayout(true, addedIDs);
            result = true;
        } catch (NotConnectableException e) {
            myDocumentController().setWarning("fl.warning.non.connectable");
        } catch (WouldCreateCycleException e) {
            myDocumentController().setWarning("fl.warning.cycles");
        } catch (WouldCreateParallelEdgeException e) {
            myDocumentController().setWarning("fl.warning.parallel.edges");
        }

        return result;
    }

    /**
     * False for an unknown key or a non-vertex as well as for a top-level vertex.
     */
    public boolean hasParent(EID vEID) {
        boolean result = false;
        Vertex v = graph.vertexForEID(vEID);
        if (v != null) {
            result = (graph.parent(v) != null);
        }
        return result;
    }

    public Vertex getParent(Vertex v) {
        return graph.parent(v);
    }

    /**
     * A null parent means moving to the top level, which is allowed for anything that can have a
     * parent. Otherwise the target must be a group that accepts the child and is not collapsed.
     */
    public boolean canSetParent(EID childEID, EID parentEID) {
        boolean result = false;
        if (canHaveParent(childEID)) {
            if (parentEID == null)
                result = true;
            else {
                if (isGroup(parentEID)) {
                    Vertex child = graph.vertexForEID(childEID);
                    Vertex parent = graph.vertexForEID(parentEID);
                    try {
                        result = (graph.canSetParent(child, parent) && !graph.isGroupCollapsed(parent));
                    } catch (GroupRequiredException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * True for an empty selection. A single element that cannot move makes the whole selection
     * fail.
     */
    public boolean canSetSelectionParent(EID parent) {
        boolean result = true;
        for (EID eid : selection()) {
            if (!canSetParent(eid, parent)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Only edges are excluded; every other element may sit in a group.
     */
    public boolean canHaveParent(EID elementEID) {
        return !isEdge(elementEID);
    }

    // returns true if the parent was actually changed
    private boolean setParent(EID childEID, EID parentEID, boolean ignoreCollapsed, UndoableEdit undoable) throws GroupCycleException, GroupRequiredException, GroupClosedException {
        // An unknown child or parent, a parent that is not a group, or an unchanged parent all
        // return false without throwing. Only a collapsed target throws, and only when
        // ignoreCollapsed is false.
        boolean success = false;
        Vertex child = graph.vertexForEID(childEID);
        if (child != null) {
            success = true;
            Vertex parent = null;
            if (parentEID != null) {
                parent = graph.vertexForEID(parentEID);
                if (parent == null)
                    success = false;
                else if (!graph.isGroup(parent))
                    success = false;
                else  if (!ignoreCollapsed && graph.isGroupCollapsed(parent))
                    throw new GroupClosedException("Cannot move elements to a collapsed group.");
            }

            if (parent == graph.parent(child))
                success = false;

            if (success) {
                graph.setParent(child, parent, undoable);
            }
        }
        return success;
    }

    public void setParent(EID childEID, EID parentEID) {
        setParent(childEID, parentEID, false);
    }

    public void setParent(EID childEID, EID parentEID, boolean ignoreCollapsed) {
        prepareForLayout();

        try {
            DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.regroup"));

            // An edit is registered only when the parent really changed, so a no-op regroup adds
            // nothing to the undo history.
            if (setParent(childEID, parentEID, ignoreCollapsed, undoable)) {
                if (getProjectStartDate() != null) {
                    performOperate(undoable);
                }
                undoable.end();
                addUndoableEdit(undoable);
                setNeedsLayout(true);
            }
        } catch (GroupCycleException ex) {
            myDocumentController().setWarning("fl.warning.groups.cant.contain.themselves");
        } catch (GroupRequiredException ex) {
            myDocumentController().setWarning("fl.warning.target.must.be.group");
        } catch (GroupClosedException ex) {
            myDocumentController().setWarning("fl.warning.collapsed.group");
        }
    }

    public void setSelectionParent(EID parentEID) {
        try {
            // throwOnCannotHaveParent is false here, so edges in the selection are skipped and the
            // exception never arises.
            setCollectionParent(selection(), parentEID, false, false);
        } catch (UnknownAttributeException ex) {
        }
    }

    public void setCollectionParent(Set<EID> collection, EID parentEID, boolean ignoreCollapsed, boolean throwOnCannotHaveParent) throws UnknownAttributeException {
        prepareForLayout();
        boolean recompute = false;
        boolean success = false;
        DocumentEdit undoable = new DocumentEdit(bndl.getString("fl.command.regroup"));

        try {
            for (EID eid : collection) {
                if (!canHaveParent(eid)) {
                    if (throwOnCannotHaveParent)
                        throw new UnknownAttributeException("parent");
                    continue;
                }

                Vertex v = graph.vertexForEID(eid);
                // When an ancestor of this element is also in the collection, the element is left
                // alone. It then moves with its ancestor instead of being pulled out of it.
                boolean ancestorAlreadySelected = false;
                while ((v = graph.parent(v)) != null) {
                    if (collection.contains(v.eid())) {
                        ancestorAlreadySelected = true;
                        break;
                    }
                }
                if (!ancestorAlreadySelected) {
                    if (setParent(eid, parentEID, ignoreCollapsed, undoable))
                        recompute = true;
                }
            }

            if (recompute) {
                if (getProjectStartDate() != null) {
                    performOperate(undoable);
                }
                undoable.end();
                addUndoableEdit(undoable);
                setNeedsLayout(true);
            }
            // Success also covers a pass where nothing changed. That edit is simply never ended or
            // registered.
            success = true;
        } catch (GroupCycleException ex) {
            myDocumentController().setWarning("fl.warning.groups.cant.contain.themselves");
        } catch (GroupRequiredException ex) {
            myDocumentController().setWarning("fl.warning.target.must.be.group");
        } catch (GroupClosedException ex) {
            myDocumentController().setWarning("fl.warning.collapsed.group");
        }

        // A failure part-way through may already have moved some elements. Those moves are ended
        // and undone so the regroup is all or nothing, and nothing is registered.
        if (!success) {
            undoable.end();
            undoable.undo();
        }
    }

    /**
     * The asserts run only when assertions are enabled. Otherwise a null vertex or group goes
     * straight to the graph.
     */
    public boolean vertexDescendsFromGroup(EID vertexKey, EID groupKey) throws GroupRequiredException {
        Vertex v = graph.vertexForEID(vertexKey);
        Vertex g = graph.groupForEID(groupKey);
        assert (v != null && g != null);
        return graph.vertexDescendsFromGroup(v, g);
    }

    public boolean edgeSourceOrTargetDescendsFromGroup(EID edgeKey, EID groupKey) throws GroupRequiredException {
        Edge edge = graph.edgeForEID(edgeKey);
        Vertex g = graph.groupForEID(groupKey);
        assert (edge != null && g != null);
        return graph.vertexDescendsFromGroup(graph.source(edge), g)
                || graph.vertexDescendsFromGroup(graph.target(edge), g);
    }

    public boolean isCollapsed(EID eid) {
        boolean result = false;
        Vertex v = groupForKey(eid);
        if (v != null) {
            try {
                result = graph.isGroupCollapsed(v);
            } catch (GroupRequiredException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void collapseGroup(EID eid, boolean animate) {
        setGroupCollapsed(eid, true, animate);
    }

    public void expandGroup(EID eid, boolean animate) {
        setGroupCollapsed(eid, false, animate);
    }

    public void toggleGroupCollapsed(EID eid, boolean animate) {
        setGroupCollapsed(eid, !isCollapsed(eid), animate);
    }

    public void setGroupCollapsed(EID eid, boolean collapsed, boolean animate) {
        prepareForLayout();

        try {
            Vertex group = groupForKey(eid);
            // Acts only when the collapsed state would actually change, so repeated collapse or
            // expand calls add no empty undo steps.
            if (group != null && !group.equals(hoistKey) && graph.isGroupCollapsed(group) != collapsed) {
                DocumentEdit undoable = new DocumentEdit(collapsed ? bndl.getString("fl.command.collapse") : bndl.getString("fl.command.expand"));
                graph.setGroupCollapsed(group, collapsed, animate, undoable);
                undoable.setNotification("GROUPS_CHANGED");
                undoable.end();
                addUndoableEdit(undoable);
                setNeedsLayout(true);
                // GROUPS_CHANGED is posted after the edit is registered and layout is requested.
                undoable.doNotification();
            }
        } catch (GroupRequiredException e) {
            e.printStackTrace();
        }
    }

    public boolean isHiddenInCollapse(EID eid) {
        boolean result = false;
        GraphElement e = elementForKey(eid);
        if (e != null) {
            result = graph.isHiddenInCollapse(e);
        }
        return result;
    }

    /**
     * Null-safe: a null element counts as not hidden.
     */
    public boolean isHiddenInCollapse(GraphElement e) {
        boolean result = false;
        if (e != null) {
            result = graph.isHiddenInCollapse(e);
        }
        return result;
    }

    /**
     * The menu is built once and cached. The observer is registered only once; it drops the cache
     * when the entity menu changes, so the next call rebuilds the menu with the current entity
     * classes.
     */
    public JPopupMenu getGroupMenu() {
        if (groupMenuObserver == null) {
            groupMenuObserver = new NotificationObserver() {
                public void observeNotification(Notification note) {
                    groupMenu = null;
                }
            };
            domainManager.addEntityMenuObserver(groupMenuObserver);
        }
        if (groupMenu == null) {
            groupMenu = new RPopupMenu();

            RMenuItem item;
            item = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSelectionUserDefinedAttrsVisible(true);
                }
            });
            groupMenu.add(item);
            item = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSelectionUserDefinedAttrsVisible(false);
                }
            });
            groupMenu.add(item);

            groupMenu.addSeparator();

            JMenuItem menuItem;
            menuItem = new JMenuItem(FLRes.r.get("fl.command.hoist.group"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setHoistKeyFromSelection();
                }
            });
            groupMenu.add(menuItem);

            final JMenu cm = new JMenu(FLRes.r.get("fl.group.color"));
            // EXPANDED_FILL_COLORS and EXPANDED_FILL_COLOR_NAMES are read with the same index, so
            // the two arrays must stay in the same order and length.
            for (int i = 0; i < GroupShape.EXPANDED_FILL_COLORS.length; ++i) {
                ColorRGB c = GroupShape.EXPANDED_FILL_COLORS[i];
                menuItem = new ColorMenuItem(FLRes.r.get(GroupShape.EXPANDED_FILL_COLOR_NAMES[i]), new ColorSquareIcon(c));
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (FLApplication.checkNotCrippled()) {
                            // The colour is read back from the clicked item's icon, so each
                            // listener needs no captured loop variable.
                            JMenuItem item = (JMenuItem) e.getSource();
                            ColorSquareIcon csi = (ColorSquareIcon) item.getIcon();
                            ColorRGB c = csi.getColor();
                            setSelectedGroupsColor(c);
                        }
                    }
                });
                cm.add(menuItem);
            }
            groupMenu.add(cm);

            getDomainManager().addCreateEntityMenuItems(groupMenu, true);
        }
        return groupMenu;
    }

	/**
	 * Thrown when elements are moved into a collapsed group without ignoreCollapsed.
	 */
	public static class GroupClosedException extends Exception {
		private static final long	serialVersionUID	= 1L;

		/**
		 * Constructs a <code>GroupClosedException</code> with the specified
		 * detail message.
		 * 
		 * @param s
		 *          the detail message
		 */
		public GroupClosedException(String s) {
			super(s);
		}
	}

	private class HoistEdit extends AbstractUndoableEdit {
		private static final long	serialVersionUID	= 1L;
		private EID								newEID;
		private EID								oldEID;

		public HoistEdit(EID oldEID, EID newEID) {
			super();
			this.oldEID = oldEID;
			this.newEID = newEID;
		}

		@Override
		public String getPresentationName() {
			// A null target means the edit unhoists.
			return bndl.getString(newEID != null ? "fl.command.hoist.group" : "fl.command.unhoist");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			changeHoistKey(oldEID);
			// The hoist key is changed before hoistingInProgress is set and layout is requested.
			hoistingInProgress = true;
			setNeedsLayout(true);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			changeHoistKey(newEID);
			hoistingInProgress = true;
			setNeedsLayout(true);
		}
	}

	public EID addJunctor() {
		prepareForLayout();

		Set<EID> newIDs = new HashSet<EID>();
		DocumentEdit edit = new DocumentEdit(this.bndl.getString("fl.command.add.junctor"), null, newIDs);

		Vertex jrv = this.graph.addJunctor(newIDs, edit);
		// A new junctor is placed under the hoisted group so it appears in the hoisted view.
		if (this.hoistKey != null) {
			Vertex hgv = groupForKey(hoistKey);
			try {
				this.graph.setParent(jrv, hgv, edit);
			} catch (GroupCycleException | GroupRequiredException cantHappen) {
				cantHappen.printStackTrace();
			}
		}

		edit.end();

		this.addUndoableEdit(edit);

		edit.setPostOperation(new ElementsChangedPostOp(newIDs, null));
		edit.doPostOp();

		this.setNeedsLayout(true, newIDs);
		// Returns one of the new IDs, or null if none was added.
		return newIDs.isEmpty() ? null : newIDs.iterator().next();
	}

	/**
	 * Removes all junctors that have no incoming or no outgoing edges.
	 */
	public void sanitize() {
		Set<EID> sanitizeIDs = new HashSet<EID>();
		DocumentEdit edit = null;

		for (Vertex v : this.graph.vertices()) {
			if (!this.isJunctor(v.eid())) {
				continue;
			}
			// A junctor with no incoming or no outgoing edge is removed. The edit is created
			// lazily, so a graph with nothing to remove records no undo entry.
			if ((this.graph.inDegree(v, true) == 0) || (this.graph.outDegree(v, true) == 0)) {
				if (edit == null) {
					edit = new DocumentEdit(this.bndl.getString("fl.command.remove.junctors"), null, sanitizeIDs);
				}
				this.graph.removeVertex(v, false, sanitizeIDs, edit);
			}
		}
		// A non-empty sanitizeIDs implies at least one removal, so edit is non-null here.
		if (sanitizeIDs.size() > 0) {
			edit.end();
			this.addUndoableEdit(edit);

			edit.setPostOperation(new ElementsChangedPostOp(null, sanitizeIDs));
			edit.doPostOp();

			this.setNeedsLayout(false, null);
		}
	}

	/**
	 * @return The least common ancestor (i.e. deepest group) of the indirect vertices in the selection.
	 */
	@Nullable
	private Vertex selectionLeastCommonAncestor() {
		Vertex leastParent = null;
		Set<Vertex> vertices = this.selectionIndirectVertices();
		int vsize = vertices.size();
		// With one vertex the result is its parent; with none it stays null. The loop just takes
		// the only element.
		if (vsize == 1) {
			Vertex vertex = null;
			for (Vertex v : vertices) {
				vertex = v;
			}
			leastParent = this.graph.parent(vertex);
		} else if (vsize > 1) {
			leastParent = this.graph.leastCommonParent(vertices);
		}
		return leastParent;
	}

	private boolean groupNestingCheck(Vertex vertex, int maxLevel) {
		try {
			// Children are copied before iterating. Returns false once a group lies deeper than
			// maxLevel: with maxLevel 1 any child group fails; with 2, child groups pass but a
			// grandchild group fails.
			Collection<Vertex> kids = CollectionUtils.toArrayList(this.graph.children(vertex));
			for (Vertex kid : kids) {
				if (this.graph.isGroup(kid)) {
					if (maxLevel <= 1) {
						return false;
					} else if (!groupNestingCheck(kid, maxLevel - 1)) {
						return false;
					}
				}
			}
		} catch (GroupRequiredException cantHappen) {
			// A vertex that is not a group counts as passing.
			return true;
		}
		return true;
	}

	public int groupNestingLevel(Vertex vertex) {
		// Counts ancestors: a top-level vertex gives 0, a vertex inside one group gives 1.
		int parentCount = 0;
		while ((vertex = this.graph.parent(vertex)) != null) {
			parentCount++;
		}
		return parentCount;
	}

	public void groupSelection() {
		prepareForLayout();

		HashSet<EID> groupSelectionIDs = new HashSet<EID>();

		DocumentEdit edit = new DocumentEdit(this.bndl.getString("fl.command.group"), null, groupSelectionIDs);

		Vertex groupVertex = this.graph.addGroup(groupSelectionIDs, edit);
		EID groupEID = groupVertex.eid();

		if (!this.selection.isEmpty()) {
			try {
				Vertex ancestorGroup = this.selectionLeastCommonAncestor();
				if (ancestorGroup != null) {
					// The new group is first placed under the common ancestor, so it sits at the
					// same level as the branches it will receive.
					this.setParent(groupEID, ancestorGroup.eid(), false, edit);
				}

				Set<Vertex> topVertices = this.selectionIndirectVertices();
				for (Vertex vertex : topVertices) {
					// Climbs from each selected vertex until its parent is the common ancestor,
					// then moves that top-level branch into the new group. When the ancestor is
					// null, the climb stops at a vertex with no parent.
					while (vertex != null) {
						if (vertex != null) {
							Vertex parent = this.graph.parent(vertex);
							if (parent == ancestorGroup) {
								try {
									this.setParent(vertex.eid(), groupEID, false, edit);
								} catch (GroupCycleException cantHappen) {
								}
								break;
							}
							vertex = parent;
						} else {
							break;
						}
					}
				}
			} catch (GroupCycleException | GroupRequiredException | GroupClosedException cantHappen) {
				cantHappen.printStackTrace();
			}
		}

		// When hoisted and the group still has no parent, it goes under the hoisted group so it
		// stays within the hoisted view.
		if ((this.hoistKey != null) && (this.graph.parent(groupVertex) == null)) {
			try {
				this.setParent(groupEID, this.hoistKey, false, edit);
			} catch (GroupCycleException | GroupRequiredException | GroupClosedException cantHappen) {
				cantHappen.printStackTrace();
			}
		}

		// Runs after all parenting is done, so the project data sees the group's final contents.
		this.graph().makeProjectDataForGroup(groupVertex, edit);

		edit.end();

		this.addUndoableEdit(edit);

		edit.setPostOperation(new ElementsChangedPostOp(groupSelectionIDs, null));
		edit.doPostOp();

		this.setNeedsLayout(true, groupSelectionIDs);
	}

	private void setSelectedGroupsCollapsed(boolean collapsed, boolean collapseChildGroups) {
		this.setCollectionGroupsCollapsed(this.selection(), false, collapsed, collapseChildGroups);
	}

	public void setCollectionGroupsCollapsed(Set<EID> ids, boolean excludeHoistGroup, boolean collapsed, boolean collapseChildGroups) {
		boolean any = false;
		this.prepareForLayout();
		DocumentEdit edit = new DocumentEdit(collapsed ? this.bndl.getString("fl.command.collapse") : this.bndl.getString("fl.command.expand"));
		for (EID eid : ids) {
			try {
				Vertex group = this.groupForKey(eid);
				// The hoisted group is never collapsed or expanded. Groups already in the
				// requested state are skipped.
				if ((group != null) && !eid.equals(this.hoistKey)) {
					if (this.graph.isGroupCollapsed(group) != collapsed) {
						this.graph.setGroupCollapsed(group, collapsed, collapseChildGroups, edit);
						any = true;
					}
				}
			} catch (GroupRequiredException cantHappen) {
				cantHappen.printStackTrace();
			}
		}
		// If nothing changed, the edit is dropped without being registered and no GROUPS_CHANGED
		// is posted.
		if (!any) {
			return;
		}
		edit.setPostOperation(() -> {
			NotificationCenter.defaultCenter().postNotification(new Notification("GROUPS_CHANGED", this));
		});
		edit.end();
		this.addUndoableEdit(edit);
		this.setNeedsLayout(true);
		edit.doNotification();
	}

	public void expandSelectedGroups(boolean doChildren) {
		this.setSelectedGroupsCollapsed(false, doChildren);
	}

	public void collapseSelectedGroups(boolean doChildren) {
		this.setSelectedGroupsCollapsed(true, doChildren);
	}

	public boolean selectionHasGroupsCollapsed(boolean collapsed) {
		boolean result = false;
		for (EID eid : this.selection) {
			try {
				Vertex group = this.groupForKey(eid);
				if (group != null) {
					if (this.graph.isGroupCollapsed(group) == collapsed) {
						result = true;
						break;
					}
				}
			} catch (GroupRequiredException cantHappen) {
				cantHappen.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Inspects the current state of the application and deletes either the canvas selection or the selected domain class.
	 */
	@Override
	public void deleteSelection(int modifiers) {
		// A set 0x100 bit in the modifiers asks for related elements to be deleted as well.
		this.deleteSelection(((modifiers & 0x100) != 0));
	}

	public void deleteSelection(boolean deleteRelated) {
		FLDocumentController documentController = this.myDocumentController();
		assert documentController != null : "deleteSelection null controller";
		FLDocumentWindow documentWindow = documentController.myWindow();
		assert documentWindow != null : "deleteSelection null window";

		JComponent lastFocusComponent = documentWindow.getLastFocusComponent();
		JComponent canvasComponent = this.getCanvasComponent();
		JComponent domainClassTreeControl = documentWindow.getDomainClassTreeControl();

		// The canvas wins if it has focus, or if neither control has focus and it had focus last.
		// The domain class tree is handled the same way below. Otherwise nothing is deleted.
		if (canvasComponent.hasFocus() || (!domainClassTreeControl.hasFocus() && (lastFocusComponent == canvasComponent))) {
			this.deleteGraphSelection(deleteRelated);
		} else {
			if (domainClassTreeControl.hasFocus() ||
					(!canvasComponent.hasFocus() && (lastFocusComponent == domainClassTreeControl))) {
				DynamicResAction action = documentWindow.getActions().getDeleteSelectedDomainClassButtonAction();
				if (action.isEnabled()) {
					action.actionPerformed(new ActionEvent(documentWindow, 0, ""));
				}
			}
		}
	}

	public void deleteGraphSelection(boolean deleteRelated) {
		this.prepareForLayout();

		if (this.hasSelection()) {
			Set<EID> removedIDs = new HashSet<EID>();
			boolean hoistDeleted = false;
			DocumentEdit groupEdit = new DocumentEdit(bndl.getString("fl.command.delete"), removedIDs, null);
			// Iterates a copy because entries are removed from the selection inside the loop. IDs
			// no longer in the graph are still dropped from the selection.
			Set<EID> copySet = this.selectionCopy();
			for (EID selectedID : copySet) {
				GraphElement ele = graph.elementForEID(selectedID);
				if (ele != null) {
					graph.remove(ele, deleteRelated, removedIDs, groupEdit);
					if (selectedID.equals(hoistKey)) {
						hoistDeleted = true;
					}
				}
				selection.remove(selectedID);
			}

			if (hoistDeleted) {
				// Recording the unhoist inside the delete edit lets undo restore both the elements
				// and the hoist.
				groupEdit.addEdit(new HoistEdit(this.hoistKey, null));
				groupEdit.setNotification("HOIST_CHANGED");
			}
			
			this.performOperate(groupEdit);

			groupEdit.end();
			this.addUndoableEdit(groupEdit);

			groupEdit.setPostOperation(new ElementsChangedPostOp(null, removedIDs));
			groupEdit.doPostOp();

			if (hoistDeleted) {
				// The hoist key is cleared only after the edit holding the old key has been
				// registered.
				changeHoistKey(null);
				hoistingInProgress = true;
				groupEdit.doNotification();
			}
			this.setNeedsLayout(true, null);
		}
	}

	public DocumentEdit makeDocumentEdit(String name) {
		return new DocumentEdit(name);
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		// Equal values return early so no empty undo entry is recorded. A null argument never
		// equals the current value and is recorded.
		if (this.author.equals(author)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.author"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("author", author));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		if (this.title.equals(title)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.title"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("title", title));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public String getKeywords() {
		return this.keywords;
	}

	public void setKeywords(String keywords) {
		if (this.keywords.equals(keywords)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.keywords"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("keywords", keywords));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public String getComments() {
		return this.comments;
	}

	public void setComments(String comments) {
		if (this.comments.equals(comments)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.comments"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("comments", comments));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public double getGraphCompactness() {
		return this.graphCompactness;
	}

	public void setGraphCompactness(double compactness) {
		// An exact double comparison; any different value records an edit and triggers relayout
		// but posts no notification.
		if (this.graphCompactness != compactness) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.graph.compactness"));
			groupEdit.setNeedsSyncControls();
			groupEdit.addEdit(new DocumentFieldEdit<Double>("graphCompactness", compactness));
			groupEdit.end();
			this.addUndoableEdit(groupEdit);
			this.setNeedsLayout(true);
		}
	}

	public String[] getHeader() {
		return this.headers;
	}

	public String[] getFooter() {
		return this.footers;
	}

	public String replaceHeaderFooterMarkers(String source, int pageNo, int pages) {
		ResourceBundle bndl = FLRes.getInstance().getBundle();

		// Tokens come from the resource bundle and are replaced in this order, which matters if
		// one token contains another. The page-of format receives pageNo then pages, e.g. 2 and 5.
		String result = source.replace(bndl.getString("fl.token.page.number"), Integer.toString(pageNo));
		result = result.replace(bndl.getString("fl.token.page.of"), String.format(bndl.getString("fl.format.page.of"), pageNo, pages));
		// The date is the current date at render time, in the default format locale.
		result = result.replace(bndl.getString("fl.token.date.printed"), bndl.getString("fl.printed") + " " + //$NON-NLS-1$ //$NON-NLS-2$
				DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault(Locale.Category.FORMAT)).format(new Date()));
		result = result.replace(bndl.getString("fl.token.document.name"), this.myDocumentController().getFileName());
		result = result.replace(bndl.getString("fl.token.author"), getAuthor());
		result = result.replace(bndl.getString("fl.token.title"), getTitle());

		return result;
	}

	public String[] getHeaderReplaced(int pageNo, int pages) {
		String[] result = new String[3];

		// headers must be non-null and hold at least three entries; footers likewise below.
		result[0] = replaceHeaderFooterMarkers(this.headers[0], pageNo, pages);
		result[1] = replaceHeaderFooterMarkers(this.headers[1], pageNo, pages);
		result[2] = replaceHeaderFooterMarkers(this.headers[2], pageNo, pages);

		return result;
	}

	public String[] getFooterReplaced(int pageNo, int pages) {
		String[] result = new String[3];

		result[0] = replaceHeaderFooterMarkers(this.footers[0], pageNo, pages);
		result[1] = replaceHeaderFooterMarkers(this.footers[1], pageNo, pages);
		result[2] = replaceHeaderFooterMarkers(this.footers[2], pageNo, pages);

		return result;
	}

	public void setHeadersFooters(String[] headers, String[] footers, boolean sendNotification) {

		SetHeadersFootersEdit heFootEdit = new SetHeadersFootersEdit(headers, footers);
		if (heFootEdit.didChange()) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.header.footer"));
			groupEdit.addEdit(heFootEdit);
			groupEdit.end();
			groupEdit.setNotification("HEADERS_FOOTERS_CHANGED");
			this.addUndoableEdit(groupEdit);

			// The arrays are stored as passed, after the edit is registered.
			this.headers = headers;
			this.footers = footers;

			if (sendNotification) {
				groupEdit.doNotification();
			}
		}
	}

	public void setHeader(int num, String header) {
		String newFoot = null;
		int nf = -1;
		// A null footer with index -1 leaves the footers untouched. setFooter mirrors this for
		// headers.
		SetHeadersFootersEdit heFootEdit = new SetHeadersFootersEdit(header, num, newFoot, nf);
		if (heFootEdit.didChange()) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.header.footer"));
			groupEdit.addEdit(heFootEdit);
			groupEdit.end();
			groupEdit.setNotification("HEADERS_FOOTERS_CHANGED");
			this.addUndoableEdit(groupEdit);
			this.headers[num] = header;
		}
		// Posted whether or not anything changed.
		NotificationCenter.defaultCenter().postNotification(new Notification("HEADERS_FOOTERS_CHANGED", this));
	}

	public void setFooter(int num, String footer) {
		String newHead = null;
		int nh = -1;
		SetHeadersFootersEdit heFootEdit = new SetHeadersFootersEdit(newHead, nh, footer, num);
		if (heFootEdit.didChange()) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.header.footer"));
			groupEdit.addEdit(heFootEdit);
			groupEdit.end();
			groupEdit.setNotification("HEADERS_FOOTERS_CHANGED");
			this.addUndoableEdit(groupEdit);
			this.footers[num] = footer;
		}
		NotificationCenter.defaultCenter().postNotification(new Notification("HEADERS_FOOTERS_CHANGED", this));
	}

	public boolean getPrintShowSelectionHalo() {
		return this.printShowSelectionHalo;
	}

	public boolean getPrintSaveInk() {
		return this.printSaveInk;
	}

	public void setPrintShowSelectionHalo(boolean show) {
		this.printShowSelectionHalo = show;
	}

	public PrintPreferences getPrintPreferences(PrinterJob pj) {
		// Preferences are created lazily, only when a printer job is given; with a null job and
		// nothing cached this returns null.
		if ((this.mPrintPrefs == null) && (pj != null)) {
			this.mPrintPrefs = new PrintPreferences(pj);
		}
		return this.mPrintPrefs;
	}
	
	public void setPrintPreferences(PrintPreferences prefs) {
		this.mPrintPrefs = prefs;
	}
	
	public void setPrintSaveInk(boolean save) {
		this.printSaveInk = save;
	}
	
	public boolean elementHasNote(EID eid) {
		// Checks the editor form of the note.
		return noteForElement(eid, true) != null;
	}

	@Nullable
	public String noteForElement(EID eid, boolean forEditor) {
		String editText = null;
		GraphElement ele = graph.elementForEID(eid);
		if (ele != null) {
			editText = graph.getNote(ele, forEditor);
		}
		return editText;
	}

	private void noteChanged(EID eid) {
		NotificationCenter.defaultCenter().postNotification(new Notification("NOTE_CHANGED", this, eid));
		// The notification is posted first, then the element is updated, then notes are
		// renumbered.
		update(eid);
		renumberNotes();
	}

	public void setNoteForElement(String nt, EID eid) {
		if (nt != null) {
			// Invalid XML 1.0 characters are stripped; an empty result becomes null so the element
			// ends up with no note.
			nt = XML.filterInvalidCharactersXML10(nt);
			if (nt.length() == 0) {
				nt = null;
			}
		}
		GraphElement ele = graph.elementForEID(eid);
		if (ele != null) {
			String oldText = graph.getNote(ele);
			if (oldText != null) {
				// The stored note is converted to editor text so it compares like-for-like with
				// nt.
				oldText = StyledTextManager.convertToEditorText(oldText);
			}
			if (ObjectUtils.different(oldText, nt)) {
				// Layout is prepared and redone only when the element's annotation is visible on
				// the canvas.
				boolean isnolo = this.isEdgeAnnotationVisibleForElement(ele);
				if (isnolo) {
					this.prepareForLayout();
				}
				Set<EID> changedIDs = new HashSet<EID>();
				changedIDs.add(eid);
				DocumentEdit groupEdit = new DocumentEdit(bndl.getString("fl.command.edit.note"), changedIDs, changedIDs, true);
				groupEdit.addEdit(new EditNoteEdit(eid, oldText, nt));
				// The note is applied directly here; EditNoteEdit only reapplies it on redo.
				graph.setNote(ele, nt, null);
				groupEdit.end();
				this.addUndoableEdit(groupEdit);
				noteChanged(eid);
				if (isnolo) {
					this.setNeedsLayout(true);
				}
			}
		}
	}

	public boolean isAnyEdgeAnnotationVisible() {
		// The document-wide flag short-circuits the scan. Otherwise only elements visible under
		// the hoisted group, or the whole graph, are checked.
		if (this.isEdgeAnnotationVisible()) {
			return true;
		}
		HashSet<EID> eids = new HashSet<EID>();
		try {
			// Any exception leaves the set empty, so the result is false.
			this.appendToVisibleSet(this.hoistKey != null ? graph.children(this.vertexForKey(this.hoistKey)) : graph.vertices(), eids);
		} catch (Exception cantHappen) {
		}
		for (EID eid : eids) {
			if (this.isEdge(eid)) {
				if (graph.getEdgeNoteVisible(this.edgeForKey(eid))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isNoteNumbersVisible() {
		return this.noteNumbersVisible;
	}

    public void setNoteNumbersVisible(boolean noteNumbersVisible) {
        if (noteNumbersVisible != this.noteNumbersVisible) {
            // Edge annotations are the only reason to relayout here. When none are visible, the
            // change only needs a repaint, so prepareForLayout and setNeedsLayout are both
            // skipped.
            boolean doLayout = this.isAnyEdgeAnnotationVisible();
            if (doLayout) {
                this.prepareForLayout();
            }

            // This method never assigns noteNumbersVisible itself. The new value reaches the field
            // only through the DocumentFieldEdit below. Passing false to the edit differs from the
            // element edits, which pass true.
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(noteNumbersVisible ? this.bndl.getString("fl.command.show.note.numbers") : this.bndl.getString("fl.command.hide.note.numbers"), false);
            edit.setNeedsSyncControls();
            edit.addEdit(new FLDocument.DocumentFieldEdit("noteNumbersVisible", noteNumbersVisible));
            edit.setPostOperation(this::updateAll);
            edit.end();
            this.addUndoableEdit(edit);
            if (doLayout) {
                this.setNeedsLayout(true);
            }

            // The updateAll post operation runs last, after the edit is on the undo stack and
            // layout has been requested, so redraws see the new state.
            edit.doPostOp();
        }

    }

    private void renumberNotes() {
        for (GraphElement element : this.graph.renumberNotes(null)) {
            this.update(element.eid());
        }

    }

    @Nullable
    public Integer noteNumberForElement(EID eid) {
        Integer result = null;
        GraphElement element = this.graph.elementForEID(eid);
        if (element != null) {
            result = this.graph.getNoteNumber(element);
        }

        return result;
    }

    /**
     * Returns null when the element has no note. Returns 0 when it has a note but numbers are
     * hidden, so callers can tell "has a note" apart from "no note". Otherwise returns the real
     * number, which can still be null if the EID is unknown.
     */
    @Nullable
    public Integer displayedNoteNumberForElement(EID eid) {
        Object result = null;
        if (this.elementHasNote(eid)) {
            if (this.isNoteNumbersVisible()) {
                result = this.noteNumberForElement(eid);
            } else {
                result = 0;
            }
        }

        return (Integer)result;
    }

    public ArrayList<FLDocument.NoteSummary> getNotes(boolean completed) {
        ArrayList result = new ArrayList();
        Iterator iterator = this.graph.elements().iterator();

        while(iterator.hasNext()) {
            GraphElement element = (GraphElement)iterator.next();
            if (this.graph.hasNote(element)) {
                result.add(new FLDocument.NoteSummary(element.eid(), this.graph.getNoteNumber(element), this.graph.getNote(element, completed)));
            }
        }

        // The order comes from NoteSummary's own comparison, not from the graph's element order.
        Collections.sort(result);
        return result;
    }

    public boolean canElementHaveTitle(EID eid) {
        return this.isEntity(eid) || this.isGroup(eid);
    }

    @Nullable
    public String titleForElement(EID eid) {
        assert this.canElementHaveTitle(eid);

        String result = null;
        Vertex vertex = this.graph.vertexForEID(eid);
        if (vertex != null) {
            result = this.graph.getTitle(vertex);
        }

        return result;
    }

    public void setTitleForElement(String title, EID eid) {
        if (this.canElementHaveTitle(eid)) {
            // This runs before the change check, so layout is prepared even when the title turns
            // out unchanged.
            this.prepareForLayout();
            if (title != null) {
                title = com.lorrerel.xml.XML.filterInvalidCharactersXML10(title);
                // Filtering can leave nothing, for example when every character is outside XML
                // 1.0. An empty title is stored as null, so "" and "no title" compare equal below
                // and no edit is recorded.
                if (title != null && title.length() == 0) {
                    title = null;
                }
            }

            Vertex vertex = this.graph.vertexForEID(eid);
            if (vertex != null && ObjectUtils.different(this.graph.getTitle(vertex), title)) {
                Set<EID> eidSet = new HashSet();
                eidSet.add(eid);
                FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.edit.title"), eidSet, eidSet, true);
                // The notification fires only after the edit is registered and layout is flagged,
                // so listeners see the committed title.
                edit.setNotification("TITLE_CHANGED");
                this.graph.setTitle(vertex, title, edit);
                edit.end();
                this.addUndoableEdit(edit);
                this.setNeedsLayout(true);
                edit.doNotification();
            }
        }

    }

    public GraphFontSpec getEntityTitleFont() {
        return this.entityTitleFont;
    }

    /**
     * Keeps the current family and style and replaces only the size.
     */
    public void setTitleFontSize(int size) {
        this.setEntityTitleFont(new GraphFontSpec(this.entityTitleFont.family, this.entityTitleFont.style, size));
    }

    public void setEntityTitleFontNameStyleSize(String fontName, int fontStyle, int fontSize) {
        this.setEntityTitleFont(new GraphFontSpec(fontName, fontStyle, fontSize));
    }

    public void setEntityTitleFont(GraphFontSpec font) {
        if (!this.entityTitleFont.equals(font)) {
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.title.font"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("entityTitleFont", font));
            edit.end();
            this.addUndoableEdit(edit);
            // The field is assigned after the edit is registered. The DocumentFieldEdit holds the
            // new value, and undo works through it.
            this.entityTitleFont = font;
            this.setNeedsLayout(true);
        }

    }

    public GraphFontSpec getEntityClassFont() {
        return this.entityClassFont;
    }

    public void setEntityClassFontNameStyleSize(String fontName, int fontStyle, int fontSize) {
        this.setEntityClassFont(new GraphFontSpec(fontName, fontStyle, fontSize));
    }

    public void setEntityClassFont(GraphFontSpec font) {
        if (!this.entityClassFont.equals(font)) {
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.class.font"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("entityClassFont", font));
            edit.end();
            this.addUndoableEdit(edit);
            this.entityClassFont = font;
            this.setNeedsLayout(true);
        }

    }

    public GraphFontSpec getProjectManagementFont() {
        return this.projectManagementFont;
    }

    public void setProjectManagementFontNameStyleSize(String fontName, int fontStyle, int fontSize) {
        this.setProjectManagementFont(new GraphFontSpec(fontName, fontStyle, fontSize));
    }

    public void setProjectManagementFont(GraphFontSpec font) {
        if (!this.projectManagementFont.equals(font)) {
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.pm.font"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("projectManagementFont", font));
            edit.end();
            this.addUndoableEdit(edit);
            this.projectManagementFont = font;
            this.setNeedsLayout(true);
        }

    }

    public GraphFontSpec getGroupTitleFont() {
        return this.groupTitleFont;
    }

    public void setGroupTitleFontNameStyleSize(String fontName, int fontStyle, int fontSize) {
        this.setGroupTitleFont(new GraphFontSpec(fontName, fontStyle, fontSize));
    }

    public void setGroupTitleFont(GraphFontSpec font) {
        if (!this.groupTitleFont.equals(font)) {
            // This shares its undo label with the entity title font setter.
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.title.font"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("groupTitleFont", font));
            edit.end();
            this.addUndoableEdit(edit);
            this.groupTitleFont = font;
            this.setNeedsLayout(true);
        }

    }

    public GraphFontSpec getDefaultNoteFont() {
        return this.defaultNoteFont;
    }

    public void setDefaultNoteFontNameStyleSize(String fontName, int fontStyle, int fontSize) {
        this.setDefaultNoteFont(new GraphFontSpec(fontName, fontStyle, fontSize));
    }

    public void setDefaultNoteFont(GraphFontSpec font) {
        if (!this.defaultNoteFont.equals(font)) {
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.default.annotation.font"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("defaultNoteFont", font));
            edit.end();
            edit.setNotification("NOTE_DEFAULT_FONT_CHANGED");
            this.addUndoableEdit(edit);
            this.defaultNoteFont = font;
            this.setNeedsLayout(true);
        }

    }

    public GraphFontSpec getUserDefinedAttrsFont() {
        return this.userDefinedAttrsFont;
    }

    public void setUserDefinedAttrsFontNameStyleSize(String fontName, int fontStyle, int fontSize) {
        this.setUserDefinedAttrsFont(new GraphFontSpec(fontName, fontStyle, fontSize));
    }

    public void setUserDefinedAttrsFont(GraphFontSpec font) {
        if (!this.userDefinedAttrsFont.equals(font)) {
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.uda.font"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("userDefinedAttrsFont", font));
            edit.end();
            this.addUndoableEdit(edit);
            this.userDefinedAttrsFont = font;
            this.setNeedsLayout(true);
        }

    }

    public int getProjectManagementShown() {
        return this.projectManagementShown;
    }

    /**
     * The value is treated as a bit set and compared as a whole. Any change in any bit records one
     * undo step.
     */
    public void setProjectManagementShown(int bits) {
        if (bits != this.projectManagementShown) {
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.entity.project.management.shown"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("projectManagementShown", bits));
            edit.end();
            this.addUndoableEdit(edit);
            this.projectManagementShown = bits;
            this.setNeedsLayout(true);
        }

    }

    public double getTitleWidth() {
        return this.entityTitleWidth;
    }

    /**
     * Limits a width to the range 1.0 to 6.0, so 0.5 becomes 1.0, 7.2 becomes 6.0, and 3.0 is
     * kept.
     */
    private double clampTitleWidth(double width) {
        return MathUtils.clamp(width, 1.0D, 6.0D);
    }

    public void setTitleWidth(double width) {
        // This is an exact double comparison. A value that differs only by rounding still records
        // an edit.
        if (width != this.entityTitleWidth) {
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.title.width"));
            edit.addEdit(new FLDocument.DocumentFieldEdit("entityTitleWidth", width));
            edit.end();
            this.addUndoableEdit(edit);
            this.entityTitleWidth = width;
            this.setNeedsLayout(true);
        }

    }

    /**
     * Applies several text settings as one undo step. Sentinels mean "leave as is": null for any
     * font, 0.0 for titleWidth, and -1 for projectUsed. If nothing differs, the edit is dropped
     * and no layout is requested.
     */
    public void setElementTextAttributes(GraphFontSpec titleFont, GraphFontSpec classFont, GraphFontSpec projectFont, double titleWidth, int projectUsed, GraphFontSpec groupTitleFont, GraphFontSpec defaultNoteFont, GraphFontSpec udaFont) {
        FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.element.text.attributes"));
        boolean changed = false;
        boolean notify = false;
        if (titleFont != null && !this.entityTitleFont.equals(titleFont)) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("entityTitleFont", titleFont));
            // Fields are assigned as each change is found, before the edit is ended and
            // registered.
            this.entityTitleFont = titleFont;
            changed = true;
        }

        if (classFont != null && !this.entityClassFont.equals(classFont)) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("entityClassFont", classFont));
            this.entityClassFont = classFont;
            changed = true;
        }

        if (projectFont != null && !this.projectManagementFont.equals(projectFont)) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("projectManagementFont", projectFont));
            this.projectManagementFont = projectFont;
            changed = true;
        }

        if (titleWidth != 0.0D && this.entityTitleWidth != titleWidth) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("entityTitleWidth", titleWidth));
            this.entityTitleWidth = titleWidth;
            changed = true;
        }

        if (projectUsed != -1 && this.projectManagementShown != projectUsed) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("projectManagementShown", projectUsed));
            this.projectManagementShown = projectUsed;
            changed = true;
        }

        if (groupTitleFont != null && !this.groupTitleFont.equals(groupTitleFont)) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("groupTitleFont", groupTitleFont));
            this.groupTitleFont = groupTitleFont;
            changed = true;
        }

        if (defaultNoteFont != null && !this.defaultNoteFont.equals(defaultNoteFont)) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("defaultNoteFont", defaultNoteFont));
            this.defaultNoteFont = defaultNoteFont;
            changed = true;
            // Only a default note font change sends a notification. The other settings rely on the
            // layout pass alone.
            edit.setNotification("NOTE_DEFAULT_FONT_CHANGED");
            notify = true;
        }

        if (udaFont != null && !this.userDefinedAttrsFont.equals(udaFont)) {
            edit.addEdit(new FLDocument.DocumentFieldEdit("userDefinedAttrsFont", udaFont));
            this.userDefinedAttrsFont = udaFont;
            changed = true;
        }

        if (changed) {
            edit.end();
            this.addUndoableEdit(edit);
            if (notify) {
                edit.doNotification();
            }

            this.setNeedsLayout(true);
        }

    }

    public boolean canElementHaveSymbol(EID eid) {
        return this.isEntity(eid) || this.isGroup(eid);
    }

    /**
     * For an entity, the class symbol is the base, and the element's own symbol overrides it
     * unless that is INHERIT_SYMBOL. A group has no class, so an inheriting group resolves to
     * NO_SYMBOL. An entity EID with no vertex also yields NO_SYMBOL.
     */
    public Symbol inheritedSymbolForElement(EID eid) {
        // The message names the kind of element that failed the check: a junctor, anything else as
        // an edge, or a null EID.
        assert this.canElementHaveSymbol(eid) : "inheritedSymbolForElement " + (eid != null ? (this.isJunctor(eid) ? "junctor" : "edge") : "null eid");

        Symbol result = Symbol.NO_SYMBOL;
        if (this.isEntity(eid)) {
            if (this.graph.vertexForEID(eid) != null) {
                EntityClass entityClass = this.getEntityClass(eid);
                assert entityClass != null : "inheritedSymbolForElement null entity class for EID " + eid;

                result = ((EntityClass)entityClass).getSymbol();
                Symbol elementSymbol = this.symbolForElement(eid);
                if (elementSymbol != Symbol.INHERIT_SYMBOL) {
                    result = elementSymbol;
                }
            }
        } else {
            Symbol elementSymbol = this.symbolForElement(eid);
            if (elementSymbol != Symbol.INHERIT_SYMBOL) {
                result = elementSymbol;
            }
        }

        return result;
    }

    /**
     * Returns the symbol stored on the vertex, which can be INHERIT_SYMBOL. It falls back to
     * NO_SYMBOL only when the EID has no vertex.
     */
    public Symbol symbolForElement(EID eid) {
        assert this.canElementHaveSymbol(eid);

        Symbol result = Symbol.NO_SYMBOL;
        Vertex vertex = this.graph.vertexForEID(eid);
        if (vertex != null) {
            result = this.graph.getSymbol(vertex);
        }

        return result;
    }

    public void setSymbolForElement(Symbol symbol, EID eid) {
        if (this.canElementHaveSymbol(eid)) {
            this.prepareForLayout();
            Vertex vertex = this.graph.vertexForEID(eid);
            if (vertex != null && ObjectUtils.different(this.graph.getSymbol(vertex), symbol)) {
                Set<EID> eidSet = new HashSet();
                eidSet.add(eid);
                FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.symbol"), eidSet, eidSet, true);
                edit.setNotification("SYMBOL_CHANGED");
                this.graph.setSymbol(vertex, symbol, edit);
                edit.end();
                this.addUndoableEdit(edit);
                this.setNeedsLayout(true);
                edit.doNotification();
            }
        }

    }

    public void setSelectedElementsSymbol(Symbol symbol) {
        try {
            // throwOnUnknown is false, so selected elements that cannot carry a symbol are skipped
            // rather than reported. The catch is never reached through that check.
            this.setCollectionElementsSymbol(this.selection(), false, symbol);
        } catch (UnknownAttributeException e) {
        }

    }

    public void setSelectedEntitiesSymbol(Symbol symbol) {
        try {
            HashSet<EID> set = new HashSet();
            Iterator iterator = this.selection().iterator();

            while(iterator.hasNext()) {
                EID eid = (EID)iterator.next();
                if (this.isEntity(eid)) {
                    set.add(eid);
                }
            }

            // Skipping an empty set avoids registering an undo step that changes nothing.
            if (!set.isEmpty()) {
                this.setCollectionElementsSymbol(set, false, symbol);
            }
        } catch (UnknownAttributeException e) {
        }

    }

    public void setSelectedGroupsSymbol(Symbol symbol) {
        try {
            HashSet<EID> set = new HashSet();
            Iterator iterator = this.selection().iterator();

            while(iterator.hasNext()) {
                EID eid = (EID)iterator.next();
                if (this.isGroup(eid)) {
                    set.add(eid);
                }
            }

            if (!set.isEmpty()) {
                this.setCollectionElementsSymbol(set, false, symbol);
            }
        } catch (UnknownAttributeException e) {
        }

    }

    /**
     * With throwOnUnknown false, unsuitable EIDs are ignored. With it true, the first one aborts
     * the loop. Vertices whose symbol already matches are left out of the edit.
     */
    public void setCollectionElementsSymbol(Set<EID> eidSet, boolean throwOnUnknown, Symbol symbol) throws UnknownAttributeException {
        this.prepareForLayout();
        FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.set.symbol"));
        edit.setNotification("SYMBOL_CHANGED");
        Iterator iterator = eidSet.iterator();

        while(iterator.hasNext()) {
            EID eid = (EID)iterator.next();
            if (this.canElementHaveSymbol(eid)) {
                Vertex vertex = this.vertexForKey(eid);
                if (vertex != null && ObjectUtils.different(this.graph.getSymbol(vertex), symbol)) {
                    this.graph.setSymbol(vertex, symbol, edit);
                }
            } else if (throwOnUnknown) {
                throw new UnknownAttributeException("symbol");
            }
        }

        // The edit is registered and layout requested even when no vertex was changed.
        edit.end();
        this.addUndoableEdit(edit);
        this.setNeedsLayout(true);
    }

    /**
     * A null from the symbol manager records nothing and is returned as is. Otherwise the import
     * becomes one undo step, and listeners are told only after it is registered.
     */
    private Symbol importSymbolCommon(Symbol symbol) {
        if (symbol != null) {
            Vector<Symbol> symbolList = new Vector();
            symbolList.add(symbol);
            FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.import.symbol"));
            FLDocument.CustomSymbolsEdit e = new FLDocument.CustomSymbolsEdit(symbolList, false, false);
            edit.addEdit(e);
            edit.end();
            this.addUndoableEdit(edit);
            e.doNotify(false);
        }

        return symbol;
    }

    public Symbol importSymbol(Window window) {
        // With no window given, the import dialog is parented to this document's frame.
        Symbol symbol = this.symbolManager.importSymbol(window != null ? window : this.myDocumentController().myWindow().getFrame());
        return this.importSymbolCommon(symbol);
    }

    public Symbol importSymbol(File file, Rectangle initialSize) {
        Symbol symbol = this.symbolManager.importSymbol(file, initialSize);
        return this.importSymbolCommon(symbol);
    }

    public Symbol importSymbolFromObject(Object object, Rectangle initialSize) {
        Symbol symbol = this.symbolManager.importSymbolFromObject(object, initialSize);
        return this.importSymbolCommon(symbol);
    }

    public void appendCustomSymbolsToSymbolsMenuButton(SymbolMenuButton symbolsButton, AbstractAction listener) {
        this.symbolManager.appendCustomSymbolsToSymbolsMenuButton(symbolsButton, listener);
    }

    /**
     * Each symbol is detached from every user before it is disabled. Entities and groups go back
     * to INHERIT_SYMBOL, so they follow their class again. Classes get NO_SYMBOL because they have
     * nothing to inherit from. Every affected class also queues a post operation.
     */
    public void removeSymbols(Vector<Symbol> symbolList) {
        this.prepareForLayout();
        FLDocument.DocumentEdit edit = new FLDocument.DocumentEdit(this.bndl.getString("fl.command.remove.symbols"));
        boolean classMoved = false;
        Vector<Runnable> postOperations = new Vector();
        Iterator symbolIterator = symbolList.iterator();

        while(symbolIterator.hasNext()) {
            Symbol symbol = (Symbol)symbolIterator.next();
            Iterator vertexIterator = this.graph.entities().iterator();

            while(vertexIterator.hasNext()) {
                Vertex vertex = (Vertex)vertexIterator.next();
                // This requires getSymbol to return non-null for every entity and group, otherwise
                // equals throws.
                if (this.graph.getSymbol(vertex).equals(symbol)) {
                    this.graph.setSymbol(vertex, Symbol.INHERIT_SYMBOL, edit);
                    // classMoved is also set when only an entity or group changed. It means "some
                    // user of the symbol changed", not only a class.
                    classMoved = true;
                }
            }

            vertexIterator = this.graph.groups().iterator();

            while(vertexIterator.hasNext()) {
                Vertex vertex = (Vertex)vertexIterator.next();
                if (this.graph.getSymbol(vertex).equals(symbol)) {
                    this.graph.setSymbol(vertex, Symbol.INHERIT_SYMBOL, edit);
                    classMoved = true;
                }
            }

            Iterator classIterator = this.domainManager.entityClassSet().iterator();

            while(classIterator.hasNext()) {
                EntityClass ec = (EntityClass)classIterator.next();
                if (ec.getSymbol().equals(symbol)) {
                    this.domainManager.setClassSymbol(ec, Symbol.NO_SYMBOL, edit);
                    postOperations.add(this.makeClassPostOp(ec));
                    classMoved = true;
                }
            }

            // Disabling happens directly on the manager. The CustomSymbolsEdit added below is what
            // records the removal for undo.
            this.getSymbolManager().disableSymbol(symbol);
        }

        if (classMoved) {
            edit.setPostOperation(new FLDocument.RunnableVector(postOperations));
        }

        // symbolsRemoved is true, and classesChanged mirrors whether any user was reset.
        FLDocument.CustomSymbolsEdit e = new FLDocument.CustomSymbolsEdit(symbolList, true, classMoved);
        edit.addEdit(e);
        edit.end();
        this.addUndoableEdit(edit);
        this.setNeedsLayout(true);
        e.doNotify(false);
        if (classMoved) {
            // Class post operations run only after listeners have been told about the removed
            // symbols.
            edit.doPostOp();
        }

    }

    public FLDocument.CustomSymbolsEdit makeCustomSymbolsEdit(Vector<Symbol> symbolList, boolean symbolsRemoved, boolean classesChanged) {
        return new FLDocument.CustomSymbolsEdit(symbolList, symbolsRemoved, classesChanged);
    }

    /**
     * Runs the queued operations in insertion order. An exception from one stops the rest.
     */
    private class RunnableVector implements Runnable {
        Vector<Runnable> vector;

        public RunnableVector(Vector<Runnable> vector) {
            this.vector = vector;
        }

        @Override
        public void run() {
            Iterator iterator = this.vector.iterator();

            while(iterator.hasNext()) {
                Runnable runnable = (Runnable)iterator.next();
                runnable.run();
            }

        }
    }
	
	/**
	 * Collects the symbol ID codes used by entities, groups and entity classes. A symbol used in
	 * several places appears once.
	 */
	private Set<String> symbolInUseSet() {
		Set<String> set = new HashSet<String>();

		for (Vertex e : graph.entities()) {
			Symbol symbol = graph.getSymbol(e);
			
			if (symbol != null) {
				set.add(symbol.getSymbolIDCode());
			}
		}

		for (Vertex e : graph.groups()) {
			Symbol symbol = graph.getSymbol(e);
			
			if (symbol != null) {
				set.add(symbol.getSymbolIDCode());
			}
		}
		
		for (EntityClass ec : domainManager.entityClassSet()) {
			Symbol symbol = ec.getSymbol();
			if (symbol != null) {
				set.add(symbol.getSymbolIDCode());
			}
		}

		return set;
	}

	/**
	 * Returns at the first entity, group or entity class whose symbol equals the given one.
	 */
	public boolean symbolInUse(Symbol symbol) {
		for (Vertex e : graph.entities()) {
			Symbol s = graph.getSymbol(e);
			if (s != null && s.equals(symbol)) {
				return true;
			}
		}

		for (Vertex e : graph.groups()) {
			Symbol s = graph.getSymbol(e);
			if (s != null && s.equals(symbol)) {
				return true;
			}
		}
		
		for (EntityClass ec : domainManager.entityClassSet()) {
			Symbol s = ec.getSymbol();
			if (s != null && s.equals(symbol)) {
				return true;
			}
		}

		return false;
	}
	
	public void manageCustomSymbols() {
		final CustomSymbolDialog dialog = new CustomSymbolDialog(myDocumentController().myWindow().getFrame(), this);
		dialog.setVisible(true);
	}
	
	private boolean canElementHaveColor(EID eid) {
		return isGroup(eid);
	}
	
	/**
	 * Only groups carry a color (asserted). An EID with no vertex yields BLUE.
	 */
	public ColorRGB colorForElement(EID eid) {
		assert canElementHaveColor(eid);
		ColorRGB color = ColorRGB.BLUE;
		Vertex v = graph.vertexForEID(eid);
		if (v != null) {
			color = graph.getColor(v);
		}
		return color;
	}
	
	public void setColorForElement(ColorRGB color, EID eid) {
		// Elements that cannot have a color are ignored here without error.
		if (canElementHaveColor(eid)) {
			prepareForLayout();
			Vertex v = graph.vertexForEID(eid);
			// No edit is recorded when the color would not change.
			if ((v != null) && ObjectUtils.different(graph.getColor(v), color)) {
				Set<EID> changedShapes = new HashSet<EID>();
				changedShapes.add(eid);
				DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.set.color"), changedShapes, changedShapes, true);
				docEdit.setNotification("COLOR_CHANGED");
				graph.setColor(v, color, docEdit);
				docEdit.end();
				addUndoableEdit(docEdit);
				setNeedsLayout(true);
				docEdit.doNotification();
			}
		}
	}
	
	public void setSelectedGroupsColor(ColorRGB color) {
		try {
			// strict is false, so UnknownAttributeException is never thrown and the catch stays
			// empty.
			setCollectionGroupsColor(this.selection(), false, color);
		} catch (UnknownAttributeException e) {
		}
	}
	
	public void setCollectionGroupsColor(Set<EID> eids, boolean strict, ColorRGB color) throws UnknownAttributeException {
		prepareForLayout();
		DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.set.color"));
		docEdit.setNotification("COLOR_CHANGED");
		for (EID eid : eids) {
			if (canElementHaveColor(eid)) {
				Vertex v = this.vertexForKey(eid);
				if (v != null) {
					if (ObjectUtils.different(graph.getColor(v), color)) {
						graph.setColor(v, color, docEdit);
					}
				}
			} else {
				// Strict mode throws at the first element that cannot have a color; otherwise such
				// elements are skipped.
				if (strict) {
					throw new UnknownAttributeException("color");
				}
			}
		}
		docEdit.end();
		addUndoableEdit(docEdit);
		setNeedsLayout(true);
		docEdit.doNotification();
	}
	
	public void beginOverlay(EID eid, String attributeName) throws OverlayException {
		graph.beginOverlay();
		overlayEID = eid;
		overlayAttributeName = attributeName;
	}
	
	public void rollbackOverlay() throws OverlayException {
		graph.rollbackOverlay();
		overlayEID = null;
		overlayAttributeName = null;
		updateAll();
	}
	
	/**
	 * Precondition: beginOverlay was called, because the edit name and changed set come from
	 * overlayEID and overlayAttributeName. The overlay's changes land in one undoable edit.
	 */
	public void commitOverlay(Runnable postOperation) throws OverlayException {
		Set<EID> eids = Collections.singleton(overlayEID);
		String presentationName = MessageFormat.format(bndl.getString("fl.command.set.0"), overlayAttributeName);
		DocumentEdit docEdit = new DocumentEdit(presentationName, eids, eids);
		if (postOperation != null) {
			docEdit.setPostOperation(postOperation);
		}
		graph.commitOverlay(docEdit);
		docEdit.end();
		addUndoableEdit(docEdit);
		// Clearing the EID makes hasActiveOverlay false again. This step is not reached if
		// commitOverlay throws.
		overlayEID = null;
		overlayAttributeName = null;
		updateAll();
	}
	
	public boolean hasActiveOverlay() {
		return overlayEID != null;
	}
	
	/**
	 * Only entities with an in-degree of 0 can take a confidence. Groups, edges and unknown EIDs
	 * return false.
	 */
	public boolean canAdjustConfidence(EID eid) {
		boolean result = false;
		Vertex v = this.entityForKey(eid);
		if (v != null) {
			int indegree = graph.inDegree(v, true);
			result = (indegree == 0);
		}
		return result;
	}
	
	public Object getConfidence(EID eid) {
		return graph.getConfidence(elementForKey(eid));
	}
	
	/**
	 * Overlay setters pass a null edit, so changes stay out of undo until commitOverlay or
	 * rollbackOverlay.
	 */
	public void setConfidenceOverlay(EID eid, FuzzyBoolean confidence) throws OverlayException {
		graph.requireOverlay();
		// Approximate comparison skips the recompute and redraw when a confidence differs only by
		// rounding.
		if (!MathUtils.approximatelyEquals(confidence.value(), FuzzyBoolean.doubleValue(getConfidence(eid)))) {
			graph.setConfidence(entityForKey(eid), confidence, null);
			// Confidences are recomputed right away so the overlay shows the values that follow
			// from the change.
			graph.operate(null);
			updateAll();
		}
	}
	
	public boolean isConfidenceVisible() {
		return confidenceVisible;
	}
	
	public void setConfidenceVisible(boolean flag) {
		prepareForLayout();
		if (flag != confidenceVisible) {
			String presentationName;
			if (flag) {
				presentationName = bndl.getString("fl.command.show.confidence");
			} else {
				presentationName = bndl.getString("fl.command.hide.confidence");
			}
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			// The edit is keyed by the field's name as a string, so it has to stay in step with
			// the field declaration.
			docEdit.addEdit(new DocumentFieldEdit<Boolean>("confidenceVisible", flag));
			docEdit.setNeedsSyncControls();
			docEdit.end();
			docEdit.setNotification("CONFIDENCE_CHANGED");
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
			docEdit.doNotification();
		}
	}
	
	public void resetConfidence() {
		prepareForLayout();
		DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.reset.confidence"));
		for (Vertex v : graph.entities()) {
			// Only drivers are reset to UNK. performOperate then recomputes the confidences that
			// depend on them.
			if (canAdjustConfidence(v.eid())) {
				graph.setConfidence(v, FuzzyBoolean.UNK, docEdit);
			}
		}
		performOperate(docEdit);
		docEdit.end();
		docEdit.setNotification("CONFIDENCE_CHANGED");
		addUndoableEdit(docEdit);
		setNeedsLayout(true);
		docEdit.doNotification();
	}
	
	public void setConfidence(EID eid, FuzzyBoolean confidence) {
		if (canAdjustConfidence(eid) && !MathUtils.approximatelyEquals(confidence.value(), FuzzyBoolean.doubleValue(getConfidence(eid)))) {
			prepareForLayout();
			String presentationName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.confidence"));
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			docEdit.setNotification("CONFIDENCE_CHANGED");
			graph.setConfidence(graph.entityForEID(eid), confidence, docEdit);
			performOperate(docEdit);
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
		}
	}
	
	public void setSelectedDriversConfidence(FuzzyBoolean confidence) {
		try {
			setCollectionDriversConfidence(this.selection(), false, confidence);
		} catch (UnknownAttributeException e) {
		}
	}
	
	public void setCollectionDriversConfidence(Set<EID> eids, boolean strict, FuzzyBoolean confidence) throws UnknownAttributeException {
		if (eids != null) {
			Set<EID> changedShapes = new HashSet<EID>();
			for (EID eid : eids) {
				// The first pass only collects drivers whose confidence would really change, so no
				// edit is recorded when nothing changes.
				if (canAdjustConfidence(eid)) {
					if (!MathUtils.approximatelyEquals(confidence.value(), FuzzyBoolean.doubleValue(getConfidence(eid)))) {
						changedShapes.add(eid);
					}
				} else {
					// In strict mode only non-entities fail; entities that have predecessors are
					// skipped without error.
					if (strict && !isEntity(eid)) {
						throw new UnknownAttributeException("confidence");
					}
				}
			}
			
			if (changedShapes.size() > 0) {
				prepareForLayout();
				String presentationName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.confidence"));
				DocumentEdit docEdit = new DocumentEdit(presentationName);
				// The notification is posted by the post-operation rather than by doNotification.
				docEdit.setPostOperation(() -> 
						NotificationCenter.defaultCenter().postNotification(new Notification("CONFIDENCE_CHANGED", this)));
				for (EID eid : changedShapes) {
					graph.setConfidence(graph.entityForEID(eid), confidence, docEdit);
				}
				performOperate(docEdit);
				docEdit.end();
				addUndoableEdit(docEdit);
				setNeedsLayout(true);
			}
		}
	}
	
	private boolean redactElement(EID eid, CompoundEdit cmpEdit) {
		boolean foundSomethingToRedact = false;
		
		if (canElementHaveTitle(eid)) {
			Vertex v = graph.vertexForEID(eid);
			String title = graph.getTitle(v);
			if ((title != null) && title.length() > 0) {
				graph.setTitle(v, StringUtils.redact(title, false), cmpEdit);
				update(eid);
				foundSomethingToRedact = true;
			}
		}
		
		GraphElement shape = graph.elementForEID(eid);
		String noteText = graph.getNote(shape, true);
		if ((noteText != null) && noteText.length() > 0) {
			// When the two forms of the note match, the text is redacted as one string; when they
			// differ, HTMLRedactIterator walks the text instead.
			if (noteText.equals(graph.getNote(shape, false))) {
				noteText = StringUtils.redact(noteText, false);
			} else {
				HTMLRedactIterator iterator = new HTMLRedactIterator(noteText);
				noteText = StringUtils.redact(iterator, false);
			}
			// setNote below gets a null edit, so this EditNoteEdit is the only undo record of the
			// note change. It keeps the old text taken before the note is replaced.
			EditNoteEdit editNoteEdit = new EditNoteEdit(eid, graph.getNote(shape, true), noteText);
			cmpEdit.addEdit(editNoteEdit);
			graph.setNote(shape, noteText, null);
			noteChanged(eid);
			foundSomethingToRedact = true;
		}
		
		final String userAttributeBase = "user.";
		final int userAttributeBaseLength = userAttributeBase.length();
		DocumentEdit docEdit = null;
		Set<EID> changedShapes = new HashSet<EID>();
		changedShapes.add(eid);
		
		Map<String, Object> attributes = graph().attributes(shape);
		Map<String, Object> userDefinedAttributes = new HashMap<String, Object>();
		// Names and values are copied into a separate map first, so the loop below never renames
		// attributes in the map it is iterating.
		for (String name : attributes.keySet()) {
			if (name.startsWith(userAttributeBase)) {
				userDefinedAttributes.put(name, graph.getAttribute(shape, name));
			}
		}
		
		for (String name : userDefinedAttributes.keySet()) {
			String newName = userAttributeBase + StringUtils.redact(name.substring(userAttributeBaseLength), false);

			Object value = userDefinedAttributes.get(name);
			// Only String values are redacted; other types keep their value under the redacted
			// name.
			if (value instanceof String) {
				value = StringUtils.redact((String) value, false);
			}
			
			if (docEdit == null) {
				docEdit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
			}

			// The old key is removed before the redacted one is written; if both redact to the
			// same key, the value survives because the write comes second. Both steps go into
			// cmpEdit so one undo restores the original name and value.
			graph.setAttribute(shape, name, null, cmpEdit);
			graph.setAttribute(shape, newName, value, cmpEdit);
			foundSomethingToRedact = true;
		}
		
		if (docEdit != null) {
			docEdit.end();
			cmpEdit.addEdit(docEdit);
			docEdit.doNotification();
		}

		return foundSomethingToRedact;
	}
	
	public void redactSelection() {
		if (hasSelection()) {
			prepareForLayout();
			Set<EID> changedShapes = new HashSet<EID>();
			// changedShapes is passed in empty and filled by the loop, so only elements that
			// really got redacted are in it.
			DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.redact"), changedShapes, changedShapes, true);
			boolean foundSomethingToRedact = false;
			for (EID eid : selection) {
				if (redactElement(eid, docEdit)) {
					foundSomethingToRedact = true;
					changedShapes.add(eid);
				}
			}
			
			// With nothing to redact no edit is added and no notification is posted.
			if (foundSomethingToRedact) {
				docEdit.setPostOperation(() -> {
					NotificationCenter.defaultCenter().postNotification(new Notification("TITLE_CHANGED", this));
					NotificationCenter.defaultCenter().postNotification(new Notification("USER_DEFINED_ATTRIBUTE_CHANGED", this));
				});
				docEdit.end();
				addUndoableEdit(docEdit);
				setNeedsLayout(true);
				// doPostOp runs the post-operation now, posting both change notifications once for
				// the whole redaction.
				docEdit.doPostOp();
			}
		}
	}

	public void redactAll() {
		prepareForLayout();
		DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.redact"), true);
		boolean foundSomethingToRedact = false;
		
		for (GraphElement e : graph.elements()) {
			if (redactElement(e.eid(), docEdit)) {
				foundSomethingToRedact = true;
			}
		}
		
		if (!title.isEmpty()) {
			setTitle(StringUtils.redact(title, false));
		}
		if (!author.isEmpty()) {
			setAuthor(StringUtils.redact(author, false));
		}
		if (!keywords.isEmpty()) {
			setKeywords(StringUtils.redact(keywords, false));
		}
		if (!comments.isEmpty()) {
			setComments(StringUtils.redact(comments, false));
		}
		
		// Headers and footers are cleared rather than redacted. The loop bound comes from headers,
		// so footers must be at least as long.
		for (int index = 0; index < headers.length; ++index) {
			if ((headers[index] != null) && !headers[index].isEmpty()) {
				setHeader(index, "");
			}
			if ((footers[index] != null) && !footers[index].isEmpty()) {
				setFooter(index, "");
			}
		}

		final String userAttributeBase = "user.";
		final int userAttributeBaseLength = userAttributeBase.length();
		DocumentEdit docEdit2 = null;
		
		Map<String, Object> attributes = graph().attributes();
		Map<String, Object> userDefinedAttributes = new HashMap<String, Object>();
		for (String name : attributes.keySet()) {
			if (name.startsWith(userAttributeBase)) {
				userDefinedAttributes.put(name, graph.getAttribute(name));
			}
		}
		
		for (String name : userDefinedAttributes.keySet()) {
			String newName = userAttributeBase + StringUtils.redact(name.substring(userAttributeBaseLength), false);

			Object value = userDefinedAttributes.get(name);
			if (value instanceof String) {
				value = StringUtils.redact((String) value, false);
			}
			
			if (docEdit2 == null) {
				docEdit2 = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
			}

			graph.setAttribute(name, null, docEdit);
			graph.setAttribute(newName, value, docEdit);
			foundSomethingToRedact = true;
		}
		
		if (docEdit2 != null) {
			docEdit2.end();
			docEdit.addEdit(docEdit2);
			docEdit2.doNotification();
		}

		// Resources are renamed in order to "Resource 1", "Resource 2", ... with abbreviations
		// "R1", "R2", ..., each through a copy set with docEdit.
		GenericObjectList resources = graph.getResources();
		if (resources != null) {
			int i = 0;
			for (Resource r : (Vector<Resource>) resources.elements()) {
				Resource newR = new Resource(r);
				++i;
				newR.setName("Resource " + Integer.toString(i));
				newR.setAbbreviation("R" + Integer.toString(i));
				graph.setResource(newR, docEdit);
			}
		}
		
		GenericObjectList calendars = graph.getCalendars();
		if (calendars != null) {
			int i = 0;
			for (Workweek c : (Vector<Workweek>) calendars.elements()) {
				// The calendar named by "fl.standard" keeps its name. The counter advances only
				// for renamed calendars, so the first custom one becomes "Calendar 1" wherever it
				// sits.
				if (ObjectUtils.different(c.getName(), FLRes.r.get("fl.standard"))) {
					Workweek newC = new Workweek(c);
					++i;
					newC.setName("Calendar " + Integer.toString(i));
					graph.setCalendar(newC, docEdit);
				}
			}
		}

		if (foundSomethingToRedact) {
			docEdit.setPostOperation(() -> {
				NotificationCenter.defaultCenter().postNotification(new Notification("TITLE_CHANGED", this));
				NotificationCenter.defaultCenter().postNotification(new Notification("USER_DEFINED_ATTRIBUTE_CHANGED", this));
			});
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
			docEdit.doPostOp();
		}
	}
	
	public boolean isAddEntityAsSuccessor() {
		return addEntityAsSuccessor;
	}
	
	public void setAddEntityAsSuccessor(boolean flag) {
		if (flag != addEntityAsSuccessor) {
			String presentationName;
			if (flag) {
				presentationName = bndl.getString("fl.command.add.successor");
			} else {
				presentationName = bndl.getString("fl.command.add.predecessor");
			}
			
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			docEdit.setNeedsSyncControls();
			docEdit.addEdit(new DocumentFieldEdit<Boolean>("addEntityAsSuccessor", flag));
			docEdit.end();
			addUndoableEdit(docEdit);
		}
	}
	
	public boolean isEdgeWeightsVisible() {
		return edgeWeightsVisible;
	}

	/**
	 * The document-wide flag shows every weight; otherwise only edges whose own weight-visible
	 * flag is set show it.
	 */
	public boolean isEdgeWeightVisibleForEID(EID eid) {
		return edgeWeightsVisible || getEdgeWeightVisibleForShape(eid);
	}

	public boolean getEdgeWeightVisibleForShape(EID eid) {
		boolean b = false;
		GraphElement e = graph.elementForEID(eid);
		// Non-edges and unknown EIDs count as not visible.
		if ((e != null) && (e instanceof Edge)) {
			b = graph.getEdgeWeightVisible((Edge) e);
		}
		return b;
	}

	public void setEdgeWeightsVisible(boolean flag) {
		prepareForLayout();
		if (flag != edgeWeightsVisible) {
			String presentationName;
			if (flag) {
				presentationName = bndl.getString("fl.command.show.edge.weights");
			} else {
				presentationName = bndl.getString("fl.command.hide.edge.weights");
			}
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			docEdit.setNeedsSyncControls();
			docEdit.addEdit(new DocumentFieldEdit<Boolean>("edgeWeightsVisible", flag));
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
			docEdit.doNotification();
		}
	}
	
	public Double getEdgeWeight(EID eid) {
		return graph.getEdgeWeight(edgeForKey(eid));
	}
	
	public void setEdgeWeightOverlay(EID eid, double weight) throws OverlayException {
		graph.requireOverlay();
		if (!MathUtils.approximatelyEquals(weight, getEdgeWeight(eid).doubleValue())) {
			graph.setEdgeWeight(edgeForKey(eid), weight, null);
			graph.operate(null);
			updateAll();
		}
	}
	
	public void setEdgeWeight(EID eid, double weight) {
		prepareForLayout();
		String presentationName = bndl.getString("fl.command.set.edge.weight");
		DocumentEdit docEdit = new DocumentEdit(presentationName);
		boolean needsCommit = false;
		Edge e = edgeForKey(eid);
		if (!MathUtils.approximatelyEquals(graph.getEdgeWeight(e).doubleValue(), weight)) {
			graph.setEdgeWeight(e, weight, docEdit);
			needsCommit = true;
		}
		// Only a changed weight leads to a recompute, an undo record and a notification.
		if (needsCommit) {
			docEdit.setPostOperation(() -> NotificationCenter.defaultCenter().postNotification(new Notification("EDGE_WEIGHT_CHANGED", this)));
			performOperate(docEdit);
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
		}
	}
	
	public void setSelectionEdgeWeight(double weight) {
		try {
			setCollectionEdgeWeight(this.selection(), false, weight);
		} catch (UnknownAttributeException e) {
		}
	}
	
	public void setCollectionEdgeWeight(Set<EID> eids, boolean strict, double weight) throws UnknownAttributeException {
		prepareForLayout();
		String presentationName = bndl.getString("fl.command.set.edge.weight");
		DocumentEdit docEdit = new DocumentEdit(presentationName);
		boolean needsCommit = false;
		for (EID eid : eids) {
			Edge e = edgeForKey(eid);
			if (e != null) {
				Double eWeight = graph.getEdgeWeight(e);
				// Edges with no weight are skipped, as are weights that already match within
				// rounding.
				if ((eWeight != null) && !MathUtils.approximatelyEquals(eWeight.doubleValue(), weight)) {
					graph.setEdgeWeight(e, weight, docEdit);
					needsCommit = true;
				}
			} else {
				// In strict mode a non-edge in the set throws; otherwise it is skipped.
				if (strict) {
					throw new UnknownAttributeException("weight");
				}
			}
		}
		if (needsCommit) {
			docEdit.setNotification("EDGE_WEIGHT_CHANGED");
			performOperate(docEdit);
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
		}
	}
	
	public void setSelectionEdgeWeightVisible(boolean flag) {
		try {
			setCollectionEdgeWeightVisible(this.selection(), false, flag);
		} catch (UnknownAttributeException e) {
		}
	}

  /**
   * Sets weight visibility on every edge in setIDs. IDs that are not edges are skipped, or throw
   * when editOnly is true. An undo entry is recorded, layout is marked stale and
   * EDGE_WEIGHT_CHANGED is posted only if at least one edge changed. An empty set, or one whose
   * edges all already match, leaves the undo history untouched.
   */
  public void setCollectionEdgeWeightVisible(Set<EID> setIDs, boolean editOnly, boolean weightVisible)
    throws UnknownAttributeException
  {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.edge.weights.visible"));

    boolean changed = false;
    for (EID eid : setIDs) {
      Edge e = edgeForKey(eid);

      if (e != null) {
        if (graph.getEdgeWeightVisible(e) != weightVisible) {
          graph.setEdgeWeightVisible(e, weightVisible, edit);
          changed = true;
        }
      }
      else if (editOnly) {
        throw new UnknownAttributeException("weightVisible");
      }
    }

    // The edit is ended and registered, and layout is flagged, before the notification goes out.
    // Observers therefore see the change already on the undo stack.
    if (changed) {
      edit.setNotification("EDGE_WEIGHT_CHANGED");
      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * With editOnly false, non-edge IDs are skipped rather than thrown, so this catch only satisfies
   * the checked exception.
   */
  public void setSelectionEdgeAnnotationVisible(boolean visible) {
    try {
      setCollectionEdgeAnnotationVisible(selection(), false, visible);
    }
    catch (UnknownAttributeException e) {
    }
  }

  /**
   * Same rules as setCollectionEdgeWeightVisible, applied to the per-edge annotation flag; posts
   * EDGE_ANNOTATION_CHANGED.
   */
  public void setCollectionEdgeAnnotationVisible(Set<EID> setIDs, boolean editOnly, boolean annotationVisible)
    throws UnknownAttributeException
  {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.edge.annotations.visible"));

    boolean changed = false;
    for (EID eid : setIDs) {
      Edge e = edgeForKey(eid);

      if (e != null) {
        if (graph.getEdgeNoteVisible(e) != annotationVisible) {
          graph.setEdgeNoteVisible(e, annotationVisible, edit);
          changed = true;
        }
      }
      else if (editOnly) {
        throw new UnknownAttributeException("annotationVisible");
      }

    }

    if (changed) {
      edit.setNotification("EDGE_ANNOTATION_CHANGED");
      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * Built lazily and cached. The observer is registered once, and any entity menu notification
   * drops the cache. The next call then rebuilds the menu with the domain manager's current entity
   * items.
   */
  public JPopupMenu getEdgeMenu() {
    if (edgeMenuObserver == null) {
      edgeMenuObserver = notification -> edgeMenu = null;

      domainManager.addEntityMenuObserver(edgeMenuObserver);
    }

    if (edgeMenu == null) {
      edgeMenu = new RPopupMenu();

      RMenuItem mi;
      mi = new RMenuItem(bndl.getString("fl.command.show.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(true);
        }
      });
      edgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(false);
        }
      });
      edgeMenu.add(mi);

      edgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(true);
        }
      });
      edgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(false);
        }
      });
      edgeMenu.add(mi);

      edgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(true);
        }
      });
      edgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(false);
        }
      });
      edgeMenu.add(mi);

      // Shared by the three weight items. The cast holds because this listener is only attached to
      // EdgeMenuItem instances.
      ActionListener edgeWeightActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          EdgeMenuItem mi = (EdgeMenuItem)e.getSource();
          setSelectionEdgeWeight(mi.getWeight());
        }
      };

      edgeMenu.addSeparator();

      // This disabled item serves as a heading for the indented weight choices below.
      mi = new RMenuItem(bndl.getString("fl.command.set.edge.weight"), true);
      mi.setEnabled(false);
      edgeMenu.add(mi);

      // The weights offered are +1, 0 and -1.
      mi = new EdgeMenuItem("+ " + bndl.getString("fl.positive"), 1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      edgeMenu.add(mi);

      mi = new EdgeMenuItem("0 " + bndl.getString("fl.neutral"), 0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      edgeMenu.add(mi);

      mi = new EdgeMenuItem("- " + bndl.getString("fl.negative"), -1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      edgeMenu.add(mi);

      edgeMenu.addSeparator();

      // These entity items are why the menu must be rebuilt when the domain manager notifies.
      getDomainManager().addCreateEntityMenuItems(edgeMenu, false);

      edgeMenu.addSeparator();

      ActionListener junctorOperatorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Junctor insertion is refused when checkNotCrippled returns false.
          if (FLApplication.checkNotCrippled()) {
            OperatorMenuItem mi = (OperatorMenuItem)e.getSource();
            insertSelectionJunctor(mi.getOperator());
          }
        }
      };

      JMenu insertJunctorMenu = new JMenu(bndl.getString("fl.command.insert.junctor"));
      edgeMenu.add(insertJunctorMenu);

      for (VertexOperator operator : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
        OperatorMenuItem operatorMenuItem  = new OperatorMenuItem(operator);
        operatorMenuItem.addActionListener(junctorOperatorActionListener);
        AWT.setMenuItemIndent(operatorMenuItem, 1);
        insertJunctorMenu.add(operatorMenuItem);
      }

    }
    return edgeMenu;
  }

  /**
   * Unlike the edge menu, this one has no entity items, no junctor insertion and no observer. It
   * is built once and kept.
   */
  public JPopupMenu getBackEdgeMenu() {
    if (backEdgeMenu == null) {
      backEdgeMenu = new RPopupMenu();

      RMenuItem mi;
      mi = new RMenuItem(bndl.getString("fl.command.show.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(true);
        }
      });
      backEdgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.annotations"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeAnnotationVisible(false);
        }
      });
      backEdgeMenu.add(mi);

      backEdgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(true);
        }
      });
      backEdgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.edge.weights"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionEdgeWeightVisible(false);
        }
      });
      backEdgeMenu.add(mi);

      backEdgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(true);
        }
      });
      backEdgeMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(false);
        }
      });
      backEdgeMenu.add(mi);

      ActionListener edgeWeightActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          EdgeMenuItem mi = (EdgeMenuItem)e.getSource();
          setSelectionEdgeWeight(mi.getWeight());
        }
      };

      backEdgeMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.set.edge.weight"), true);
      mi.setEnabled(false);
      backEdgeMenu.add(mi);

      mi = new EdgeMenuItem("+ " + bndl.getString("fl.positive"), 1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      backEdgeMenu.add(mi);

      mi = new EdgeMenuItem("0 " + bndl.getString("fl.neutral"), 0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      backEdgeMenu.add(mi);

      mi = new EdgeMenuItem("- " + bndl.getString("fl.negative"), -1.0);
      AWT.setMenuItemIndent(mi, 1);
      mi.addActionListener(edgeWeightActionListener);
      backEdgeMenu.add(mi);
    }
    return backEdgeMenu;
  }

  public boolean isAnnotationsSetToBrowse() {
    return annotationToBrowse;
  }

  public void setAnnotationsToBrowse(boolean aValue) {
        if (aValue != annotationToBrowse) {
      DocumentEdit edit = new DocumentEdit(annotationToBrowse
        ? bndl.getString("fl.command.browse.annotation")
        : bndl.getString("fl.command.edit.annotation"));

      edit.setNeedsSyncControls();

      // The string matches the field name annotationToBrowse; keep the two in step. This toggle
      // neither prepares nor flags layout.
      edit.addEdit(new DocumentFieldEdit<Boolean>("annotationToBrowse", aValue));

      edit.end();

      addUndoableEdit(edit);
    }
  }

  /**
   * A row-note attribute is always editable. An edge is editable only while its annotation is
   * shown, through either the global flag or its own. Anything else is not editable.
   */
  public boolean canElementHaveEditableAnnotation(RKey key) {
    if (key instanceof AID && ObjectUtils.same(((AID)key).key(), "row-note")) {
      return true;
    }
    else if (isEdge(key)) {
      return isEdgeAnnotationVisibleForEID(GraphUtils.eidForKey(key));
    }
    else {
      return false;
    }
  }

  public boolean canElementPartHaveEditableAnnotation(RKey key) {
    if (isEdge(key) && GraphDisplayList.keyIsEditableAnnotation(key)) {
      return isEdgeAnnotationVisibleForEID(GraphUtils.eidForKey(key));
    }
    else {
      return false;
    }
  }

  public boolean isEdgeAnnotationVisible() {
    return edgeAnnotationsVisible;
  }

  /**
   * The document-wide flag overrides the per-edge setting. With it on, every ID reports visible,
   * even one that is not an edge.
   */
  public boolean isEdgeAnnotationVisibleForEID(EID edgeID) {
    return edgeAnnotationsVisible || getEdgeAnnotationVisibleForEID(edgeID);
  }

  public boolean isEdgeAnnotationVisibleForElement(GraphElement e) {
    return edgeAnnotationsVisible || getEdgeAnnotationVisibleForElement(e);
  }

  public boolean getEdgeAnnotationVisibleForEID(EID edgeID) {
    return getEdgeAnnotationVisibleForElement(graph.elementForEID(edgeID));
  }

  /**
   * Null and non-edge elements report false.
   */
  public boolean getEdgeAnnotationVisibleForElement(GraphElement element) {
    if (element != null && element instanceof Edge) {
      Edge e = (Edge)element;
      return graph.getEdgeNoteVisible(e);
    }
    else {
      return false;
    }
  }

  /**
   * prepareForLayout runs even when the value is unchanged and no edit is recorded.
   */
  public void setEdgeAnnotationVisible(boolean aValue) {
    prepareForLayout();

        if (aValue != edgeAnnotationsVisible) {
      DocumentEdit edit = new DocumentEdit(aValue
        ? bndl.getString("fl.command.show.edge.annotations")
        : bndl.getString("fl.command.hide.edge.annotations"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<Boolean>("edgeAnnotationsVisible", aValue));

      edit.setNotification("EDGE_ANNOTATION_CHANGED");

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  public LayoutEngine.Orientation getOrientation() {
    return orientation;
  }

  public void setOrientation(LayoutEngine.Orientation aValue) {
    prepareForLayout();

        if (orientation != aValue) {
      DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.orientation"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<LayoutEngine.Orientation>("orientation", aValue));

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);
    }
  }

  public LayoutEngine.Bias getBias() {
    return bias;
  }

  public void setBias(LayoutEngine.Bias aValue) {
    prepareForLayout();

        if (bias != aValue) {
      DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.bias"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<LayoutEngine.Bias>("bias", aValue));

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);
    }
  }

  /**
   * Returns null when eid is not a junctor.
   */
  @Nullable
  public VertexOperator junctorOperator(EID eid) {
    VertexOperator operator = null;

    Vertex j = junctorForKey(eid);
    if (j != null) {
      operator = (VertexOperator)graph.getForwardOperator(j);
    }

    return operator;
  }

  public void setSelectionJunctorOperator(VertexOperator operator) {
    try {
      setCollectionJunctorOperator(selection(), false, operator);
    }
    catch (UnknownAttributeException e) {
    }
  }

  public void setCollectionJunctorOperator(Set<EID> setIDs, boolean editOnly, VertexOperator operator)
    throws UnknownAttributeException
  {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.junctor.operator"));

    boolean changed = false;
    for (EID eid : setIDs) {
      Vertex j = junctorForKey(eid);

      if (j != null) {
        if (ObjectUtils.different(graph.getForwardOperator(j), operator)) {
          graph.setForwardOperator(j, operator, edit);
          changed = true;
        }
      }
      else if (editOnly) {
        throw new UnknownAttributeException("operator");
      }
    }

    if (changed) {
      edit.setNotification("OPERATOR_CHANGED");

      // performOperate runs before edit.end(), so whatever it records joins the same undo step as
      // the operator change.
      performOperate(edit);

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * Inserts a junctor with the given operator into each selected edge; non-edge IDs are skipped.
   * addedElements collects the new element IDs for the post-op notification and the incremental
   * layout. With no edge selected, nothing is recorded.
   */
  private void insertSelectionJunctor(VertexOperator operator) {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.insert.junctor"));

    HashSet<EID> addedElements= new HashSet<EID>();

    boolean changed = false;
    for (EID eid : selection) {
      Edge e = edgeForKey(eid);

      if (e != null) {
        Vertex j = graph.insertJunctor(e, addedElements, edit);
        graph.setForwardOperator(j, operator, edit);
        changed = true;
      }
    }

    if (changed) {
      performOperate(edit);
      edit.end();
      addUndoableEdit(edit);
      // The post-op is attached after the edit is registered. doPostOp then gives it its first,
      // forward pass, which announces addedElements as added. Its next run reports them as
      // removed.
      edit.setPostOperation(new ElementsChangedPostOp(addedElements, null));
      edit.doPostOp();
      setNeedsLayout(true, addedElements);
    }
  }

  /**
   * Same steps as insertSelectionJunctor for one given edge. There is no selection lookup, so an
   * edit is always recorded.
   */
  public void insertJunctor(Edge e, VertexOperator operator) {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.insert.junctor"));
    HashSet<EID> addedElements= new HashSet<EID>();
    Vertex j = graph.insertJunctor(e, addedElements, edit);
    graph.setForwardOperator(j, operator, edit);
    performOperate(edit);
    edit.end();
    addUndoableEdit(edit);
    edit.setPostOperation(new ElementsChangedPostOp(addedElements, null));
    edit.doPostOp();
    setNeedsLayout(true, addedElements);
  }

  public VertexOperator getDefaultJunctorOperator() {
    return graph.defaultJunctorOperator();
  }

  /**
   * Only syncs controls; no layout is prepared or flagged.
   */
  public void setDefaultJunctorOperator(VertexOperator operator) {
    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.default.junctor.operator"), false);
    edit.setNeedsSyncControls();
    graph.setDefaultJunctorOperator(operator, edit);
    edit.end();
    addUndoableEdit(edit);
  }

  /**
   * Cached like the edge menu and dropped on the same entity menu notifications.
   */
  public JPopupMenu getJunctorMenu() {
    if (junctorMenuObserver == null) {
      junctorMenuObserver = notification -> junctorMenu = null;

      domainManager.addEntityMenuObserver(junctorMenuObserver);
    }

    if (junctorMenu == null) {
      ActionListener operatorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (FLApplication.checkNotCrippled()) {
            OperatorMenuItem mi = (OperatorMenuItem)e.getSource();
            setSelectionJunctorOperator(mi.getOperator());
          }
        }
      };

      junctorMenu = new RPopupMenu();

      RMenuItem mi;
      mi = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(true);
        }
      });
      junctorMenu.add(mi);

      mi = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectionUserDefinedAttrsVisible(false);
        }
      });
      junctorMenu.add(mi);

      junctorMenu.addSeparator();

      mi = new RMenuItem(bndl.getString("fl.command.set.junctor.operator"), true);
      mi.setEnabled(false);
      junctorMenu.add(mi);

      for (VertexOperator operator : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
        mi = new OperatorMenuItem(operator);
        mi.addActionListener(operatorActionListener);
        AWT.setMenuItemIndent(mi, 1);
        junctorMenu.add(mi);
      }

      junctorMenu.addSeparator();

      getDomainManager().addCreateEntityMenuItems(junctorMenu, false);
    }
    return junctorMenu;
  }

  public boolean isEntityIDVisible() {
    return entityIDVisible;
  }

  public void setEntityIDVisible(boolean aValue) {
    prepareForLayout();

        if (aValue != entityIDVisible) {
      DocumentEdit edit = new DocumentEdit(aValue
        ? bndl.getString("fl.command.show.entity.id")
        : bndl.getString("fl.command.hide.entity.id"));

      edit.setNeedsSyncControls();

      edit.addEdit(new DocumentFieldEdit<Boolean>("entityIDVisible", aValue));

      // Type IDs are only added when showing them, and hiding leaves existing IDs in place. The
      // added IDs sit in the same edit as the flag, so both undo together.
      if (aValue) {
        graph.addTypeIDIfNeeded("entity", edit);
      }

      edit.setNotification("ENTITY_ID_CHANGED");

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  /**
   * Returns 0 when eid is not an entity.
   */
  public int typeIDForElement(EID eid) {
    Vertex e = entityForKey(eid);

    return (e != null ? graph.getTypeID(e) : 0);
  }

  public void regenerateEntityIDs() {
    prepareForLayout();

    DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.regenerate.entity.ids"));

    // Nothing is recorded or announced when regeneration reports no change.
    if (graph.regenerateTypeID("entity", edit)) {
      edit.setNotification("ENTITY_ID_CHANGED");

      edit.end();

      addUndoableEdit(edit);
      setNeedsLayout(true);

      edit.doNotification();
    }
  }

  public boolean getConnectViaEntityIDAsSuccessor() {
    return connectViaEntityIDAsSuccessor;
  }

  public void setConnectViaEntityIDAsSuccessor(boolean aValue) {
    connectViaEntityIDAsSuccessor = aValue;
  }

	public void connectViaEntityID()
	{
		ConnectViaEntityIDDialog dialog = new ConnectViaEntityIDDialog(myDocumentController().myWindow().getFrame(), this);
		dialog.setVisible(true);
		Vertex targetSourceVertex = dialog.getVertex();
		if (targetSourceVertex == null)
			return;

		// Kept in a field rather than a local, so the last direction chosen in the dialog stays on
		// the document after this call.
		connectViaEntityIDAsSuccessor = dialog.getAsSuccessor();
		
		prepareForLayout();
		// This set is shared with connectEdit and ends up holding the IDs graph.connect adds plus
		// every selected element that connected.
		Set<EID> addedIDs = new HashSet<EID>();
		DocumentEdit connectEdit = new DocumentEdit(bndl.getString("fl.command.connect"), null, addedIDs);
		boolean wroteAtLeastOnce = false;
		// A failed connection only sets a warning; the loop goes on with the rest of the
		// selection.
		for (EID id : selection())
		{
			GraphElement e = graph.elementForEID(id);
			try
			{
				if (connectViaEntityIDAsSuccessor)
					graph.connect(e, targetSourceVertex, addedIDs, connectEdit);
				else
					graph.connect(targetSourceVertex, e, addedIDs, connectEdit);
				wroteAtLeastOnce = true;
				addedIDs.add(id);
			}
			catch (NotConnectableException e1)
			{
				myDocumentController().setWarning("fl.warning.non.connectable");
			}
			catch (WouldCreateCycleException e2)
			{
				myDocumentController().setWarning("fl.warning.cycles");
			}
			catch (WouldCreateParallelEdgeException e3)
			{
				myDocumentController().setWarning("fl.warning.parallel.edges");
			}
		}
		// If no connection succeeded, nothing is recorded for undo and no layout is requested.
		if (wroteAtLeastOnce)
		{
			// The edit is operated on before it is ended and registered. The post operation is
			// attached after registration and run once here to report the initial change.
			performOperate(connectEdit);
			connectEdit.end();
			addUndoableEdit(connectEdit);
			connectEdit.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
			connectEdit.doPostOp();
			setNeedsLayout(true, addedIDs);
		}
	}

	public VertexOperator getEntityOperator()
	{
		return graph.entityOperator();
	}

	public void setEntityOperator(VertexOperator entityOperator)
	{
		// Runs before the equality check, so it happens even when the operator is unchanged.
		prepareForLayout();
		if (!entityOperator.equals(getEntityOperator()))
		{
			DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.entity.operator"));
			edit.setNeedsSyncControls();
			graph.setEntityOperator(entityOperator, edit);
			performOperate(edit);
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
		}
	}

	@Nullable
	public EntityClass getEntityClass(EID eid)
	{
		// Null when eid does not name an entity.
		EntityClass r = null;
		Vertex e = entityForKey(eid);
		if (e != null)
			r = graph.getEntityClass(e);
		return r;
	}

	public void setSelectionEntityClass(EntityClass ec)
	{
		try
		{
			// With throwException false, UnknownAttributeException is never thrown, so the empty
			// catch only satisfies the checked declaration.
			setCollectionEntityClass(selection(), false, ec);
		}
		catch (UnknownAttributeException e)
		{
		}
	}

	public void setCollectionEntityClass(Set<EID> eids, boolean throwException, EntityClass ec) throws UnknownAttributeException
	{
		prepareForLayout();

		DocumentEdit editClass = new DocumentEdit(bndl.getString("fl.command.set.entity.class"));
		editClass.setNotification("ENTITY_CLASS_CHANGED");

		boolean wroteAtLeastOnce = false;
		// Unknown IDs are skipped unless throwException is set. Entities that already have ec are
		// skipped too, so an unchanged set creates no undo entry.
		for (EID eid : eids)
		{
			Vertex e = entityForKey(eid);
			if (e != null)
			{
				if (ObjectUtils.different(graph.getEntityClass(e), ec))
				{
					graph.setEntityClass(e, ec, editClass);
					wroteAtLeastOnce = true;
				}
			}
			else
			{
				if (throwException)
					throw new UnknownAttributeException("entityClass");
			}
		}
		if (wroteAtLeastOnce)
		{
			editClass.end();
			addUndoableEdit(editClass);
			setNeedsLayout(true);
			editClass.doNotification();
		}
	}

	public JPopupMenu getEntityMenu()
	{
		// The observer is registered once, on the first request. Later domain manager
		// notifications drop the cached menu, and the next call rebuilds it.
		if (entityMenuObserver == null)
		{
			entityMenuObserver = notification -> {
				entityMenu = null;
			};

			domainManager.addEntityMenuObserver(entityMenuObserver);
		}

		if (entityMenu == null)
		{
			entityMenu = new RPopupMenu();
			RMenuItem showUDAsMI = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
			showUDAsMI.addActionListener(event -> setSelectionUserDefinedAttrsVisible(true));
			entityMenu.add(showUDAsMI);

			RMenuItem hideUDAsMI = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
			hideUDAsMI.addActionListener(event -> setSelectionUserDefinedAttrsVisible(false));
			entityMenu.add(hideUDAsMI);

			entityMenu.addSeparator();

			domainManager.addSetEntityClassMenuItems(entityMenu);

			entityMenu.addSeparator();

			domainManager.addCreateEntityMenuItems(entityMenu, true);

			JMenuItem connectViaEntityIDMI = new JMenuItem(FLRes.r.get("fl.command.connect.via.entity.id"));
			connectViaEntityIDMI.addActionListener(event -> connectViaEntityID());
			entityMenu.add(connectViaEntityIDMI);
		}
		return entityMenu;
	}

	public JPopupMenu getOldEntityMenu()
	{
		return getDomainManager().getSetEntityClassMenu();
	}

	public JPopupMenu getCreateEntityMenu()
	{
		return getDomainManager().getCreateEntityMenu();
	}

	public void setClassColor(EntityClass ec, ColorRGB color)
	{
		// Built-in classes cannot be edited. Each class setter below throws here, before anything
		// is recorded.
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		// Returning early when the value is unchanged keeps an empty edit out of the undo history.
		// The other class setters do the same.
		if ( ec.getColor().equals(color))
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.color"));
		getDomainManager().setClassColor(ec, color, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassSymbol(EntityClass ec, Symbol symbol)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if ( ec.getSymbol().equals(symbol))
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.symbol"));
		getDomainManager().setClassSymbol(ec, symbol, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	/**
	 * Takes Object so domains can share it. The CLASS_CHANGED notification carries the changed
	 * class or domain as its payload.
	 */
	private Runnable makeClassPostOp(Object ec)
	{
		return () -> {
			Notification notification = new Notification("CLASS_CHANGED", this, ec);
			NotificationCenter.defaultCenter().postNotification(notification);
		};
	}

	public void setClassEdgeWeight(EntityClass ec, double edgeWeight)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (edgeWeight == ec.getEdgeWeight())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.default.edge.weight"));
		getDomainManager().setClassEdgeWeight(ec, edgeWeight, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassMilestone(EntityClass ec, boolean b)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (b == ec.isMilestone())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.milestone"));
		getDomainManager().setClassMilestone(ec, b, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassResourceAssignment(EntityClass ec, Object r)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (ObjectUtils.different(r, ec.getResourceAssignment()))
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.default.resource.assignment"));
			getDomainManager().setClassResourceAssignment(ec, r, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(ec));
			addUndoableEdit(edit);
			edit.doPostOp();
		}
	}

	public void setClassFilterUserDefinedAttrs(EntityClass ec, boolean b)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (b == ec.getFilterUserDefinedAttrs())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.filter.user.defined.attrs"));
		getDomainManager().setClassFilterUserDefinedAttrs(ec, b, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassUserDefinedAttrs(EntityClass ec, String attrs)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (ObjectUtils.different(attrs, ec.getUserDefinedAttrs()))
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.filter.user.defined.attrs"));
			getDomainManager().setClassUserDefinedAttrs(ec, attrs, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(ec));
			addUndoableEdit(edit);
			edit.doPostOp();
		}
	}

	public void setClassShowName(EntityClass ec, boolean b)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (b == ec.getShowName())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.show.name"));
		getDomainManager().setClassShowName(ec, b, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public boolean setClassName(EntityClass ec, String name)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		// The return value tells the caller whether an edit was recorded.
		boolean changed = !name.equals(ec.getName());

		if (changed)
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.name"));
			getDomainManager().setClassName(ec, name, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(ec));
			addUndoableEdit(edit);
		}
		
		return changed;
	}

	public boolean setDomainName(Domain d, String name)
	{
		boolean changed = !name.equals(d.getName());

		if (changed)
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.domain.name"));
			getDomainManager().setDomainName(d, name, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(d));
			addUndoableEdit(edit);
			edit.doPostOp();
		}
		
		return changed;
	}

	public boolean isProjectManagementVisible()
	{
		return projectManagementVisible;
	}

	public void setProjectManagementVisible(boolean visible)
	{
		// The field is assigned directly, and the DocumentFieldEdit records the new value for
		// undo.
		if (visible != projectManagementVisible)
		{
			prepareForLayout();
			DocumentEdit edit = new DocumentEdit(visible ? bndl.getString("fl.command.show.project.management") : bndl.getString("fl.command.hide.project.management"));
			edit.addEdit(new DocumentFieldEdit<Boolean>("projectManagementVisible", visible));
			projectManagementVisible = visible;
			edit.setNeedsSyncControls();
			// Seeding depends only on a missing start date, not on whether the view is being shown
			// or hidden. The seeding sets a start date, gives each entity the project management
			// attributes of its class, and installs a default workweek, all within the same edit.
			if (!hasProjectStartDate())
			{
				FLDate startDate = new FLDate();
				graph.setProjectStartDate(startDate, edit);
				for (Vertex v : graph.entities())
				{
					EntityClass ec = getEntityClass(v.eid());
					if (ec != null)
						graph.setAttributes(v, ec.getProjectManagementEditableAttributes(this), edit);

				}
				Workweek workweek = new Workweek(1, 62, FLApplication.myApp().getSettings().getDefaultWorkHours(), null,
						bndl.getString("fl.standard"));
				graph.setWorkweek(workweek, edit);
			}
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			// The edit is operated on only when showing. Hiding still records an undoable edit and
			// requests layout.
			if (visible)
				performOperate(edit);
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isCriticalPathVisible()
	{
		return criticalPathVisible;
	}

	public void setCriticalPathVisible(boolean visible)
	{
		if (visible != criticalPathVisible)
		{
			prepareForLayout();
			DocumentEdit edit = new DocumentEdit(visible ? bndl.getString("fl.command.show.critial.path") : bndl.getString("fl.command.hide.critial.path"));
			edit.addEdit(new DocumentFieldEdit<Boolean>("criticalPathVisible", visible));
			criticalPathVisible = visible;
			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			// Unlike setProjectManagementVisible, this operates on the edit in both directions.
			performOperate(edit);
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean hasProjectStartDate()
	{
		return graph.getProjectStartDate() != null;
	}

	public Object getProjectStartDate()
	{
		return graph.getProjectStartDate();
	}

	public Object getProjectStartTime()
	{
		return graph.getProjectStartTime();
	}

	public Object getProjectActualStartDate()
	{
		return graph.getProjectActualStartDate();
	}

	public Object getProjectActualEndDate()
	{
		return graph.getProjectActualEndDate();
	}

	// Clears the scheduling data of every vertex; eraseStartDate picks whether the project start or end date is cleared.
	private void eraseProjectManagementData(DocumentEdit edit, boolean eraseStartDate)
	{
		DecisionGraph g = graph();
		for (Vertex v : g.vertices())
		{
			if (g.getStartDate(v) != null)
				g.setStartDate(v, null, edit);
			if (g.getEndDate(v) != null)
				g.setEndDate(v, null, edit);
			if (g.getPreferStartDate(v) != null)
				g.setPreferStartDate(v, null, edit);
			if (g.getPreferEndDate(v) != null)
				g.setPreferEndDate(v, null, edit);
			if (g.getStartTime(v) != null)
				g.setStartTime(v, null, edit);
			if (g.getEndTime(v) != null)
				g.setEndTime(v, null, edit);
			if (g.getCompletion(v) != null)
				g.setCompletion(v, null, edit);
			if (g.getEffort(v) != null)
				g.setEffort(v, null, edit);
			if (g.getUtilization(v) != null)
				g.setUtilization(v, null, edit);
			if (g.getResource(v) != null)
				g.setResource(v, null, edit);
			if (g.getResourceAssignment(v) != null)
				g.setResourceAssignment(v, null, edit);
			if (g.getCriticalPath(v) != null)
				g.setCriticalPath(v, null, edit);
			// Every attribute is cleared only when set, so the edit records no no-op changes.
			if (g.getAttribute(v, "transient:actualduration") != null)
				g.setAttribute(v, "transient:actualduration", null, edit);
			if (g.getAttribute(v, ProjectImporter.PROJECTGROUPTASK) != null)
				g.setAttribute(v, ProjectImporter.PROJECTGROUPTASK, null, edit);
			if (g.getAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED) != null)
				g.setAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED, null, edit);
			if (g.getAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED) != null)
				g.setAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED, null, edit);
		}
		g.deleteAllResources(edit);
		g.deleteAllCalendars(edit);
		// setProjectStartDate passes false because its attribute edit already records the start
		// date change, so only the end date is cleared here.
		if (eraseStartDate)
			g.setProjectStartDate(null, edit);
		else
			g.setProjectEndDate(null, edit);
		g.setAttribute("schedulebasis", null, edit);
		// These record both view flags as false in the edit; the fields themselves are not
		// assigned here.
		edit.addEdit(new DocumentFieldEdit<Boolean>("criticalPathVisible", false));
		edit.addEdit(new DocumentFieldEdit<Boolean>("projectManagementVisible", false));
		edit.setNeedsSyncControls();
		myDocumentController().syncWindowControlsToDocument();
	}

	public void setProjectStartDate(FLDate newValue)
	{
		// A null time means calling this clears any existing project start time.
		setProjectStartDate(newValue, null);
	}

	public void setProjectStartDate(FLDate newDate, FLTimeInterval newTime)
	{
		FLDate oldDate = (FLDate) getProjectStartDate();
		FLTimeInterval oldTime = (FLTimeInterval) getProjectStartTime();
		prepareForLayout();
		// Date and time are compared separately, and only the parts that differ get an attribute
		// edit. For example, a new date with the same time adds just the "projectstartdate" edit.
		if (!ObjectUtils.same(oldDate, newDate) || !ObjectUtils.same(oldTime, newTime))
		{
			DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.project.start.date"));
			if (!ObjectUtils.same(oldDate, newDate))
				edit.addEdit(new GraphAttributeEdit<Object>(oldDate, newDate, "projectstartdate", "fl.command.set.project.start.date", true));
			if (!ObjectUtils.same(oldTime, newTime))
				edit.addEdit(new GraphAttributeEdit<Object>(oldTime, newTime, "projectstarttime", "fl.command.set.project.start.date", true));
			// A null new date erases all scheduling data in the same undoable edit, so one undo
			// brings it all back.
			if (newDate != null)
			{
				// Going from no start date to a start date gives each entity the project
				// management attributes of its class, as setProjectManagementVisible does.
				if (oldDate == null)
				{
					for (Vertex v : graph.entities())
					{
						EntityClass ec = getEntityClass(v.eid());
						if (ec != null)
							graph.setAttributes(v, ec.getProjectManagementEditableAttributes(this), edit);
					}
				}

				performOperate(edit);
			}
			else
				eraseProjectManagementData(edit, false);
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	/**
	 * Column widths are neither range-checked nor recorded for undo.
	 */
	public void setChartTitleColumnWidth(int w)
	{
		chartTitleColumnWidth = w;
	}

	public int getChartTitleColumnWidth()
	{
		return chartTitleColumnWidth;
	}

	public void setChartClassColumnWidth(int w)
	{
		chartClassColumnWidth = w;
	}

	public int getChartClassColumnWidth()
	{
		return chartClassColumnWidth;
	}

	public void setChartResourceColumnWidth(int w)
	{
		chartResourceColumnWidth = w;
	}

	public int getChartResourceColumnWidth()
	{
		return chartResourceColumnWidth;
	}

	public int getChartRowIndex(EID eid)
	{
		Integer i = (Integer) graph.getAttribute(graph.elementForEID(eid), "transient:row-index");
		// -1 when the element has no "transient:row-index" attribute.
		return i != null ? i : -1;
	}

	public boolean hasProjectEndDate()
	{
		return graph.getProjectEndDate() != null;
	}


	// Project End Date/Time

	public void setProjectEndDate( FLDate endDate )
	{
		// Passing a null time means a previously set end time is cleared.
		setProjectEndDate(endDate, null);
	}

	public void setProjectEndDate( FLDate endDate, FLTimeInterval endTime )
	{
		FLDate oldEndDate = (FLDate)getProjectEndDate();
		FLTimeInterval oldEndTime = (FLTimeInterval)getProjectEndTime();

		// Runs before the comparison, so it also happens when nothing changes.
		prepareForLayout();
		if ( !ObjectUtils.same(oldEndDate, endDate) || !ObjectUtils.same(oldEndTime, endTime) )
		{
			DocumentEdit edit = new DocumentEdit( bndl.getString("fl.command.set.project.end.date") );
			if ( !ObjectUtils.same(oldEndDate, endDate) )
				edit.addEdit( new GraphAttributeEdit<FLDate>(oldEndDate, endDate, "projectenddate", "fl.command.set.project.end.date", true) );
			if ( !ObjectUtils.same(oldEndTime, endTime) )
				edit.addEdit( new GraphAttributeEdit<FLTimeInterval>(oldEndTime, endTime, "projectendtime", "fl.command.set.project.end.date", true) );
			// A non-null date recomputes the schedule. A null date erases the project management
			// data into the same edit, so one undo restores both.
			if ( endDate != null )
			{
				performOperate( edit );

			}
			else
				eraseProjectManagementData(edit, true);
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			addUndoableEdit( edit );
			setNeedsLayout(true);
			
			edit.doNotification();
		}
	}

	public Object getProjectEndDate()
	{
		return graph.getProjectEndDate();
	}

	public Object getProjectEndTime()
	{
		return graph.getProjectEndTime();
	}

	// Schedule Basis

	public void setScheduleBasis( ScheduleBasis sb )
	{
		ScheduleBasis oldSB = getScheduleBasis();
		if( sb != oldSB )
		{
			prepareForLayout();
			DocumentEdit edit = new DocumentEdit( bndl.getString("fl.command.set.schedule.basis") );
			// Both the current and the new basis must be non-null, since each is converted to its
			// attribute name.
			edit.addEdit( new GraphAttributeEdit<String>(oldSB.toAttributeName(), sb.toAttributeName(), "schedulebasis", "fl.command.set.schedule.basis", true) );
			performOperate( edit );
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			addUndoableEdit( edit );
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public ScheduleBasis getScheduleBasis()
	{
		return graph.getScheduleBasis();
	}

	// Calendar List - list of Workweek objects

	public GenericObjectList<Workweek> getCalendars()
	{
		return graph.getCalendars();
	}

	public void setCalendars( GenericObjectList<Workweek> calendarList, Map<Integer, Integer> calMap )
	{
		String cmdName = MessageFormat.format( bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.calendars") );
		DocumentEdit edit = new DocumentEdit(cmdName);
		boolean wasEdits = false;

		GenericObjectList<Workweek> currentCalendars = graph.getCalendars();

		// First, delete all the calendars not in calendarList...
		{
			Vector<Workweek> toDeleteList = new Vector<Workweek>();
			// Find the calendars in currentCalendars that are not in calendarList
			{
				for( Workweek currentCal : currentCalendars.elements() )
				{
					boolean found = false;
					for( Workweek cal : calendarList.elements() )
					{
						if( currentCal.getCalendarID() == cal.getCalendarID() )
						{
							found = true;
							break;
						}
					}
					if( !found )
					{
						toDeleteList.add( currentCal );
						wasEdits = true;
					}
				}
			}
			if( toDeleteList.size() > 0 )
			{
				for( Workweek currentCal : toDeleteList )
					graph.deleteCalendar( currentCal, edit );
				// The list is re-read so the lookups below see the state after the deletions.
				currentCalendars = graph.getCalendars(); // get the new list after deleting
			}
		}

		// Next, set or modify all the calendars in the new list
		for( Workweek cal : calendarList.elements() )
		{
			Workweek currentCal = currentCalendars.get( cal.getCalendarID() );
			if( ObjectUtils.different(currentCal, cal) )
			{
				graph.setCalendar( cal, edit );
				wasEdits = true;
			}
		}

		// Finally, if there are changes to the resources, update the graph accordingly
		if( calMap != null )
		{
			GenericObjectList<Resource> resourceList = graph.getResources();
			if( resourceList != null )
			{
				Iterator<Integer> it;
				it = calMap.keySet().iterator();
				while( it.hasNext() )
				{
					Integer oldCalID = it.next();
					Integer newCalID = calMap.get(oldCalID);
					for( Resource res : resourceList.elements() )
					{
						if( res.getCalendarID() == oldCalID )
						{
							Resource newRes = new Resource( res );
							newRes.setCalendarID(newCalID);
							graph.setResource( newRes, edit );
							wasEdits = true;
						}
					}
				}
			}
		}

		// The edit is always ended, added to undo and notified, even when empty. Operating and
		// re-layout happen only when something changed.
		if( wasEdits )
			performOperate( edit );

		edit.end();
		edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
		addUndoableEdit( edit );
		if( wasEdits )
			setNeedsLayout(true);
		edit.doNotification();
	}

	// Standard Workweek

	public void setStandardWorkweek( Workweek newWW )
	{
		Workweek oldWW = (Workweek)getStandardWorkweek();
		String editName = bndl.getString("fl.command.set.workweek");
		UndoableEdit nextUndoEdit = getUndoSystem().editToBeUndone();
		// A run of workweek changes to the same calendar collapses into one undo step. The
		// previous edit is undone and its old value becomes oldWW, so the new edit replaces it.
		if( nextUndoEdit instanceof DocumentEdit && ((DocumentEdit)nextUndoEdit).getFinishName().equals(editName) )
		{
			// The last undoable edit also set the standard workweek: check whether it set the same
			// workweek, or one with the same calendar ID, in which case that edit is undone first
			Vector<UndoableEdit> subEditList = ((DocumentEdit)nextUndoEdit).getUndoableEdits();
			if( subEditList.elementAt(0) instanceof GenericObjectList.SetElementEdit )
			{
				GenericObjectList.SetElementEdit ogoEdit = (GenericObjectList.SetElementEdit)subEditList.elementAt(0);
				Class<?> valueClass = ogoEdit.getValueClass(); // make sure it's a Workweek
				if( valueClass.equals(Workweek.class) )
				{
					Workweek undoEditNewWW = (Workweek)ogoEdit.getNewValue();
					if( ObjectUtils.same(undoEditNewWW, newWW) )
						return; // Same workweek as the last set
					if( undoEditNewWW.getCalendarID() == newWW.getCalendarID() )
					{
						oldWW = (Workweek)ogoEdit.getOldValue();
						myDocumentController().myWindow().getEditMenu().undo();
						// The undo brought the workweek back to the requested value, so there is
						// nothing left to record.
						if( ObjectUtils.same(oldWW, newWW) )
						{
							getUndoSystem().clearAllRedoes(); // Redo edit not useful anymore...
							return;
						}
					}
				}
			}
		}
		prepareForLayout();
		if( ObjectUtils.different(oldWW, newWW) )
		{
			DocumentEdit edit = new DocumentEdit(editName);
			// Adjust the project end time according to the hours-per-day in the new and current standard workweek objects.
			int endTimeSeconds = 0;
			FLTimeInterval projectEndTime = (FLTimeInterval)getProjectEndTime();
			if( projectEndTime != null )
			{
				Workweek oldWeek = (Workweek)getStandardWorkweek();
				double oldHoursPerDay = oldWeek != null ? oldWeek.getHoursPerDay() : 8;
				// Compensation example: old workweek 8 h/day, new 6 h/day, end time 5 h (18000 s).
				// 18000 differs from 28800, so the result is floor(-2*3600 + 18000) = 10800 s (3
				// h), then clamped to 0..21600. An end time equal to the old full working day is
				// left unchanged.
				if( projectEndTime.toSeconds() != (int)Math.floor(oldHoursPerDay * 3600) ) // Only compensate if project time is not working hours of old calendar
				{
					double hoursDiff = newWW != null ? newWW.getHoursPerDay() : 8;
					hoursDiff -= oldHoursPerDay;
					endTimeSeconds = (int)Math.floor( hoursDiff * 3600 + projectEndTime.toSeconds() );
					if( endTimeSeconds < 0 )
						endTimeSeconds = 0;
					if( endTimeSeconds > (int)Math.floor( newWW.getHoursPerDay() * 3600 ) )
						endTimeSeconds = (int)Math.floor( newWW.getHoursPerDay() * 3600 );
				}
			}
			graph.setWorkweek(newWW, edit);
			// A result of 0 leaves the project end time untouched. This covers both the case with
			// no compensation and a result clamped to 0.
			if( endTimeSeconds > 0 )
				graph.setProjectEndTime( new FLTimeInterval(endTimeSeconds), edit );
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			performOperate(edit);
			edit.end();
			addUndoableEdit( edit );
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public Object getStandardWorkweek()
	{
		return graph.getWorkweek();
	}

	// Completion

	public boolean canElementHaveDates( EID element )
	{
		return isEntity( element ) || isGroup(element);
	}

	public boolean canElementHaveEffort( EID element )
	{
		return isEntity( element );
	}

	public boolean canElementHaveResources( EID element )
	{
		return isEntity( element );
	}

	public boolean canAdjustCompletion( EID element )
	{
		boolean can = false;
		if ( getProjectStartDate() != null && FLApplication.myApp().isEditable() && FLApplication.myApp().hasFeatureSet(2) && entityForKey(element) != null )
		{
			Object effort = getEffort(element);
			// Completion can't be adjusted when the effort is zero hours
			can = !(effort instanceof FLTimeInterval) || ((FLTimeInterval)effort).toSeconds() != 0;
		}
		return can;
	}

	public Object getCompletion( EID element )
	{
		return graph.getCompletion( elementForKey(element) );
	}

	public void setCompletionOverlay( EID e, Double completion )
		throws OverlayException
	{
		// Applies directly with no undo edit. A null current completion counts as 0, and
		// completion must be non-null.
		graph.requireOverlay();
		Double oldCompletion = (Double)getCompletion(e);
		Double newCompletion = completion;
		if ( oldCompletion == null )
			oldCompletion = 0.0;
		if ( !MathUtils.approximatelyEquals( newCompletion.doubleValue(), oldCompletion.doubleValue()) )
		{
			graph.setCompletion( entityForKey(e), newCompletion, null );
			graph.operate(null);
			updateAll();
		}
	}

	public void setCompletion( EID element, Double completion )
	{
		Double oldCompletion = (Double)getCompletion(element);
		Double newCompletion = completion;
		if ( oldCompletion == null )
			oldCompletion = 0.0;
		if ( !MathUtils.approximatelyEquals( newCompletion.doubleValue(), oldCompletion.doubleValue()) )
		{
			prepareForLayout();
			String cmdName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.completion"));
			DocumentEdit edit = new DocumentEdit(cmdName);
			// The notification is attached to the edit as a post-operation instead of being posted
			// here.
			edit.setPostOperation( new Runnable() { public void run() { NotificationCenter.defaultCenter().postNotification(new Notification("PROJECT_MANAGEMENT_CHANGED", FLDocument.this)); }; });
			graph.setCompletion( graph.entityForEID(element), newCompletion, edit );
			edit.end();
			addUndoableEdit( edit );
			setNeedsLayout(true);
		}
	}

	public void setSelectedCompletion( Double completion )
	{
		try
		{
			// Ineligible elements are skipped silently here because errors are not requested.
			setCollectionCompletion( selection(), false, completion );
		}
		catch ( UnknownAttributeException e )
		{
			// Shouldn't happen; ignore
		}
	}

	public void setCollectionCompletion( Set<EID> elements, boolean shouldThrowErrors, Double newCompletion )
		throws UnknownAttributeException
	{
		if( elements != null )
		{
			Set<EID> toChangeCompletion = new HashSet<EID>();
			EID element;
			for( Iterator<EID> it = elements.iterator(); it.hasNext(); )
			{
				element = it.next();
				// With shouldThrowErrors, the first ineligible element throws before anything
				// changes, because changes are collected first and applied afterwards.
				boolean accept = canAdjustCompletion( element );
				if( accept )
				{
					Double oldCompletion = (Double)getCompletion(element);
					double oldVal = oldCompletion != null ? oldCompletion.doubleValue() : 0;
					if ( !MathUtils.approximatelyEquals( newCompletion.doubleValue(), oldVal) )
						toChangeCompletion.add(element);
				}
				else if( shouldThrowErrors )
					throw new UnknownAttributeException("completion");
			}
			if( toChangeCompletion.size() > 0 )
			{
				prepareForLayout();
				String cmdName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.completion"));
				DocumentEdit edit = new DocumentEdit(cmdName);
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				for( Iterator<EID> it = toChangeCompletion.iterator(); it.hasNext(); )
					graph.setCompletion( graph.entityForEID(it.next()), newCompletion, edit );
				performOperate( edit );
				edit.end();
				addUndoableEdit( edit );
				setNeedsLayout(true);
			}
		}
	}



	// Resource List - list of Resource objects

	public GenericObjectList<Resource> getResources()
	{
		return graph().getResources();
	}

	public void setResources( GenericObjectList<Resource> resourceList, Map<Integer, Integer> calMap )
	{
		String cmdName = MessageFormat.format( bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.resources") );
		DocumentEdit edit = new DocumentEdit(cmdName);
		boolean wasEdits = false;

		GenericObjectList<Resource> currentResources = getResources();
		// A copy is taken so that old-resource lookups and oldUtilization below compare against
		// the list as it was before this edit.
		if( currentResources != null )
			currentResources = (GenericObjectList<Resource>)currentResources.clone();

		// First, delete all the resources not in resourceList...
		{
			if( currentResources != null )
			{
				for( Resource currentRes : currentResources.elements() )
				{
					boolean found = false;
					if( resourceList != null )
					{
						for( Resource res : resourceList.elements() )
						{
							if( currentRes.getResourceID() == res.getResourceID() )
							{
								found = true;
								break;
							}
						}
					}
					if( !found )
						graph.deleteResource( currentRes, edit );
				}
			}
		}

		// Next, set or modify all the resources in the new list
		if( resourceList != null )
		{
			for( Resource res : resourceList.elements() )
			{
				Resource currentRes = null;
				if( currentResources != null )
					currentRes = currentResources.get( res.getResourceID() );
				if( ObjectUtils.different(currentRes, res) )
				{
					graph.setResource( res, edit );

					// Every resource modification needs to result in a re-layout, unless there were
					// no changes to the units or to the calendar
					boolean needRelayout = true;
					// Only a change of units or calendar needs a re-layout. prepareForLayout runs
					// once, before the first such change.
					if ( currentRes != null && currentRes.getUnits() == res.getUnits() && currentRes.getCalendarID() == res.getCalendarID() )
						needRelayout = false;
					if ( needRelayout )
					{
						if ( !wasEdits )
							prepareForLayout();
						wasEdits = true;
					}
				}
			}
		}

		// Remap the resource IDs of the entities, and adjust their efforts where the
		// total utilization of their resources has changed
		for( Vertex v : graph().entities() )
		{
			int[] oldResources = getResourceIDs( v.eid() );
			// Old utilization has to be measured before oldResources is remapped in place below.
			double oldUtilization = totalUtilization( oldResources, currentResources );
			{
				if( calMap != null && oldResources != null )
				{
					boolean changed = false;
					for( int i = 0; i < oldResources.length; i++ )
					{
						int oldResID = oldResources[i];
						Iterator<Integer> it = calMap.keySet().iterator();
						while( it.hasNext() )
						{
							Integer oldCalID = it.next();
							// Keys of calMap are matched against resource IDs here. The array is
							// overwritten in place, so afterwards it holds the new IDs.
							if( oldResID == oldCalID )
							{
								oldResources[i] = calMap.get(oldCalID);
								changed = true;
							}
						}
					}
					if( changed )
					{
						String newResourceString = Resource.ridsToString( oldResources );
						// An empty ID string is stored as null, clearing the attribute.
						graph.setResource( v, (newResourceString.length()>0 ? newResourceString : null), edit );
						if ( !wasEdits )
							prepareForLayout();
						wasEdits = true;
					}
				}
			}
			// New utilization uses the remapped IDs against the incoming list. The old utilization
			// used the original IDs against the pre-edit copy.
			double newUtilization = totalUtilization( oldResources, resourceList );
			if ( oldUtilization != newUtilization )
				adjustEffort( v.eid(), oldUtilization, newUtilization, edit );
		}

		if ( wasEdits )
		{
			performOperate(edit);
		}
		edit.end();
		edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
		addUndoableEdit( edit );
		if ( wasEdits )
			setNeedsLayout(true);
		edit.doNotification();
	}



	// Resource
	
	public boolean canHaveResource( EID element )
	{
		return isEntity(element);
	}

	public int[] getResourceIDs( EID element )
	{
		int[] result = null;
		if ( canHaveResource(element) )
		{
			Object o = graph().getResource(elementForKey(element));
			if ( o instanceof String )
				result = Resource.stringToRids((String)o);
		}
		return result;
	}

	public Resource[] getResources( EID element )
	{
		Resource[] result = null;
		if ( canHaveResource(element) )
		{
			Object o = graph().getResource(elementForKey(element));
			if ( o instanceof String )
			{
				int[] rids = Resource.stringToRids((String)o);
				if ( rids != null )
				{
					GenericObjectList<Resource> resources = graph().getResources();
					if ( resources != null )
					{
						// Resources are packed from the front. IDs with no matching resource leave
						// trailing null slots.
						result = new Resource[rids.length];
						int i = 0;
				// The labelled continue stops at the first match for each ID.
				next:	for ( int rid : rids )
							for ( Resource r : resources.elements() )
								if ( rid == r.getResourceID() )
								{
									result[i++] = r;
									continue next;
								}
					}
				}
			}
		}
		return result;
	}

	private boolean equalIntArrays( int[] a, int[] b )
	{
		// Two nulls are equal. A null and a non-null array are not.
		if ( a != null && b != null )
		{
 			return Arrays.equals(a, b);
		}
		else
			return a == null && b == null;
	}

	public double getResourceUnits( EID resourceEntity, int calendarID )
	{
		Object u = graph.getAttribute( vertexForKey(resourceEntity), "transient:resourceunits." + calendarID );
		// With no per-calendar units recorded, a resource counts as 1 unit.
		return u != null ? ((Double)u).doubleValue() : 1;
	}
	
	private void adjustEffort( EID element, double newUtilization, DocumentEdit edit )
	{
		Object ra = getResourceAssignment(element);
		if ( newUtilization > 0 )
		{
			if ( ra != null && ra.equals(ResourceAssignment.ASSIGN_FIXED_DURATION) )
			{
				Object effort = getEffort(element);
				if ( effort == null )
					return;
				FLTimeInterval fEffort = (FLTimeInterval)effort;
				double oldUtilization = 0;
				Resource[] oldResources = getResources(element);
				if ( oldResources != null )
					for ( Resource r : oldResources )
						oldUtilization += Math.min(r.getUtilization(), 1);
				// No current resources count as utilization 1, so the ratio never divides by zero.
				if ( oldUtilization == 0 )
					oldUtilization = 1;
				// Example: the current resources have utilizations 0.5 and 1.5 (capped to 1),
				// giving 1.5. With a new utilization of 3, 36000 s of effort becomes round(3 / 1.5
				// * 36000) = 72000 s. Only fixed-duration assignments are scaled.
				int seconds = (int)(Math.round(newUtilization / oldUtilization * fEffort.toSeconds()));
				graph.setEffort( elementForKey(element), new FLTimeInterval(seconds), edit );
			}
		}
	}

	// Resource Assignment

	private void adjustEffort( EID element, double oldUtilization, double newUtilization, DocumentEdit edit )
	{
		Object ra = getResourceAssignment(element);
		if ( oldUtilization > 0 && newUtilization > 0 )
		{
			if ( ra != null && ra.equals(ResourceAssignment.ASSIGN_FIXED_DURATION) )
			{
				Object effort = getEffort(element);
				if ( effort == null )
					return;
				FLTimeInterval fEffort = (FLTimeInterval)effort;
				// Example: utilization going from 2 to 1 halves the effort, so 36000 s becomes
				// 18000 s.
				int seconds = (int)(Math.round(newUtilization / oldUtilization * fEffort.toSeconds()));
				graph.setEffort( elementForKey(element), new FLTimeInterval(seconds), edit );
			}
		}
	}

	private double totalUtilization( int[] ids )
	{
		return totalUtilization( ids, getResources() );
	}

	private double totalUtilization( int[] ids, GenericObjectList<Resource> resources )
	{
		double total = 0.0;
		if ( ids != null && resources != null )
			for ( int id : ids )
			{
				Resource resource = resources.get(id);
				if ( resource != null )
					total += Math.min( resource.getUtilization(), 1 );
			}
		// Each resource counts at most 1, and unknown IDs are skipped. Example: IDs with
		// utilizations 0.5 and 2 give 1.5. Returns 1.0 rather than 0 when nothing counts, so
		// callers can divide by the result.
		return total != 0.0 ? total : 1.0;
	}

	public void setSelectedResource( int[] ids )
	{
		try
		{
			setCollectionResource( selection(), false, ids );
		}
		catch ( UnknownAttributeException e )
		{
			// Shouldn't happen; ignore
		}
	}

	public void setCollectionResource( Set<EID> elements, boolean shouldThrowErrors, int[] ids )
		throws UnknownAttributeException
	{
		if( elements != null )
		{
			Set<EID> toChangeResources = new HashSet<EID>();
			// Computed once from the current resource list and shared by every selected element.
			double newUtilization = totalUtilization( ids );
			EID element;
			for( Iterator<EID> it = elements.iterator(); it.hasNext(); )
			{
				element = it.next();
				boolean accept = canHaveResource( element );
				if( accept )
				{
					if ( !equalIntArrays( getResourceIDs(element), ids) )
						toChangeResources.add(element);
				}
				else if( shouldThrowErrors )
					throw new UnknownAttributeException("resource");
			}
			if( toChangeResources.size() > 0 )
			{
				prepareForLayout();
				String cmdName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.resource"));
				DocumentEdit edit = new DocumentEdit(cmdName);
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				// Null ids clears the resource attribute of each element.
				String idString = ids != null ? Resource.ridsToString(ids) : null;
				for( Iterator<EID> it = toChangeResources.iterator(); it.hasNext(); )
				{
					element = it.next();
					// This must run before setResource. adjustEffort reads the element's current
					// resources to get the old utilization.
					adjustEffort( element, newUtilization, edit );
					graph.setResource( graph.entityForEID(element), idString, edit );
				}
				performOperate( edit );
				edit.end();
				addUndoableEdit( edit );
				setNeedsLayout(true);
				edit.doNotification();
			}	
		}
	}

	
	// Start/End Dates/Times

	public Object getStartDate( EID e )
	{
		return graph.getStartDate( elementForKey(e) );
	}

	public Object getPreferStartDate( EID e )
	{
		return graph.getPreferStartDate( elementForKey(e) );
	}

	public void setStartDate( EID e, FLDate startDate, FLDate preferStartDate )
		throws OverlayException
	{
		// Non-entities are ignored without error.
		if ( !isEntity(e) )
			return;
		FLDate oldStartDate = (FLDate)getStartDate(e);
		FLDate oldPreferStartDate = (FLDate)getPreferStartDate(e);
		if ( !ObjectUtils.same(startDate, oldStartDate) || !ObjectUtils.same(preferStartDate, oldPreferStartDate) )
		{
			GraphElement element = graph.elementForEID(e);
			boolean pmVisible = isProjectManagementVisible();
			// Layout work is done only while project management is visible.
			if ( pmVisible )
				prepareForLayout();
			Set<EID> elements = new HashSet<EID>();
			elements.add(e);
			DocumentEdit edit = new DocumentEdit( bndl.getString("fl.command.set.start.date"), elements, elements, true );
			if ( !ObjectUtils.same(startDate, oldStartDate) )
			{
				// The graph is changed directly with no edit. The ProjectDateEdit added alongside
				// is what undo replays.
				edit.addEdit( new ProjectDateEdit(e, oldStartDate, startDate, false, false) );
				graph.setStartDate( element, startDate, null );
			}
			if ( !ObjectUtils.same(preferStartDate, oldPreferStartDate) )
			{
				edit.addEdit( new ProjectDateEdit(e, oldPreferStartDate, preferStartDate, false, true) );
				graph.setPreferStartDate( element, preferStartDate, null );
			}
			performOperate( edit );
			edit.end();
			addUndoableEdit( edit );
			projectManagementChanged(e);
			if ( pmVisible )
				setNeedsLayout(true);
		}
	}

	public boolean setSelectedStartDate( FLDate startDate, FLDate preferStartDate )
	{
		return setSelectedDate( startDate, preferStartDate, false );
	}

	public Object getStartTime( EID e )
	{
		return graph.getStartTime( elementForKey(e) );
	}

	// End Date/Time

	public Object getEndDate( EID e )
	{
		return graph.getEndDate( elementForKey(e) );
	}

	public Object getPreferEndDate( EID e )
	{
		return graph.getPreferEndDate( elementForKey(e) );
	}

	public void setEndDate(EID eid, FLDate date, FLDate preferDate)
			throws OverlayException {
		if (isEntity(eid)) {
			FLDate oldDate = (FLDate) getEndDate(eid);
			FLDate oldPreferDate = (FLDate) getPreferEndDate(eid);
			// Nothing is recorded when neither date changed, so no empty undo step is created.
			if (!ObjectUtils.same(date, oldDate)
					|| !ObjectUtils.same(preferDate, oldPreferDate)) {
				GraphElement element = graph.elementForEID(eid);
				// Visibility is read once, so prepareForLayout and setNeedsLayout are always
				// paired even if visibility changes in between.
				boolean projectManagementVisible = isProjectManagementVisible();
				if (projectManagementVisible) {
					prepareForLayout();
				}

				Set docEntities = new HashSet();
				docEntities.add(eid);
				DocumentEdit edit = new DocumentEdit(bndl
						.getString("fl.command.set.end.date"), docEntities,
						docEntities, true);

				// Each changed date gets its own ProjectDateEdit holding the old and new values.
				// The graph setter itself is given no edit.
				if (!ObjectUtils.same(date, oldDate)) {
					edit.addEdit(new ProjectDateEdit(eid, oldDate, date, true,
							false));
					graph.setEndDate(element, date, null);
				}
				if (!ObjectUtils.same(preferDate, oldPreferDate)) {
					edit
							.addEdit(new ProjectDateEdit(eid, oldPreferDate,
									preferDate, true, true));
					graph.setPreferEndDate(element, preferDate, null);
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);

				// This edit sets no notification, so the change is posted here for this one
				// entity.
				projectManagementChanged(eid);

				if (projectManagementVisible) {
					setNeedsLayout(true);
				}
			}
		}
	}
	
	public boolean setSelectedEndDate(FLDate date, FLDate preferDate) {
		return setSelectedDate(date, preferDate, true);
	}
		
	public Object getEndTime(EID eid) {
		GraphElement element = elementForKey(eid);
		return graph.getEndTime(element);		
	}
	
	/**
	 * strict is false, so non-entities are skipped and the shown code never throws. The catch only
	 * satisfies the checked exception.
	 */
	public boolean setSelectedDate(FLDate date, FLDate preferDate, boolean startOrEndDate) {
		try {
			return setCollectionDate(selection(), false, date, preferDate, startOrEndDate);
		} catch (UnknownAttributeException e) {
			
		}
		return false;
	}
	
	// startOrEndDate: true sets the end dates, false the start dates
	public boolean setCollectionDate(Set<EID> entities, boolean strict, FLDate date, FLDate preferDate, boolean startOrEndDate) throws UnknownAttributeException {
		if (entities != null) {
			Set<EID> validEntities = new HashSet<EID>();

			for (EID eid : entities) {
				boolean valid = true;
				// Non-entities are skipped, unless strict is set. In that case the call throws
				// before any change is made.
				if (!isEntity(eid)) {
					valid = false;
					if (strict) {
						throw new UnknownAttributeException(startOrEndDate ? "finishDate" : "startDate");
					}
				} else if (preferDate != null) {
					FLDate oldDate;
					// When setting end dates, a preferred start later than the new date is
					// refused. When setting start dates, a preferred end earlier than the new date
					// is refused.
					if (startOrEndDate && (oldDate = (FLDate) getPreferStartDate(eid)) != null) {
						if (oldDate.isLaterThanDate(date)) {
							myDocumentController().setWarning(
									"fl.warning.start.date.later.than.end.date");
							return false;
						}						
					} else if (!startOrEndDate && (oldDate = (FLDate) getPreferEndDate(eid)) != null) {
						if (oldDate.isEarlierThanDate(date)) {
							myDocumentController().setWarning(
									"fl.warning.start.date.later.than.end.date");
							return false;
						}						
					}
				}
				if (valid) validEntities.add(eid);
			}

			if (validEntities.size() > 0) {
				prepareForLayout();
				
				String commandName = MessageFormat.format(bndl
						.getString("fl.command.set.0"), bndl
						.getString(startOrEndDate ? "fl.edit.end.date"
								: "fl.edit.start.date"));
				// The edit is passed into each graph setter, so changes to the whole selection
				// undo as one step.
				DocumentEdit edit = new DocumentEdit(commandName);			
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				
				for (EID eid : validEntities) {
					Vertex v = graph.entityForEID(eid);
					if (startOrEndDate) {
						graph.setEndDate(v, date, edit);
						graph.setPreferEndDate(v, preferDate, edit);
					} else {
						graph.setStartDate(v, date, edit);
						graph.setPreferStartDate(v, preferDate, edit);						
					}
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);
				setNeedsLayout(true);
				edit.doNotification();				
			}
		}
		// Returns true even when the set is null or holds no entities. False means only that a
		// date conflict was refused.
		return true;
	}
	
	public boolean getPreferDateError(EID eid) {
		assert isEntity(eid);
		Vertex v = (Vertex) elementForKey(eid);
		return graph.getPreferDateError(v);
	}
	
	public Object getEffort(EID eid) {
		assert isEntity(eid);
		Vertex v = (Vertex) elementForKey(eid);
		Object obj = graph.getEffort(v);
		// A milestone with no stored effort reports a zero interval rather than null.
		if (obj == null && graph.getEntityClass(v).isMilestone()) {
			obj = new FLTimeInterval(0);
		}
		return obj;
	}

	public void setEffort(EID eid, Object effort) throws OverlayException {
		if (isEntity(eid)) {
			Object oldEffort = getEffort(eid);
			if (!ObjectUtils.same(effort, oldEffort)) {
				GraphElement element = graph.elementForEID(eid);
				boolean projectManagementVisible = isProjectManagementVisible();
				if (projectManagementVisible) {
					prepareForLayout();
				}

				Set docEntities = new HashSet();
				docEntities.add(eid);
				DocumentEdit edit = new DocumentEdit(bndl
						.getString("fl.command.set.effort"), docEntities,
						docEntities, true);
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");

				edit.addEdit(new ProjectEffortEdit(eid, oldEffort, effort));
				graph.setEffort(element, effort, null);
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);

				projectManagementChanged(eid);

				if (projectManagementVisible) {
					setNeedsLayout(true);
				}
				
				edit.doNotification();
			}
		}
	}
	
	public void setSelectedEffort(Object effort) {
		try {
			setCollectionEffort(selection(), false, effort);
		} catch (UnknownAttributeException e) {
			
		}
	}

	public void setCollectionEffort(Set<EID> entities, boolean strict, Object effort) throws UnknownAttributeException {
		if (entities != null) {
			Set<EID> validEntities = new HashSet<EID>();

			for (EID eid : entities) {
				boolean valid = true;
				if (!isEntity(eid)) {
					valid = false;
					if (strict) {
						throw new UnknownAttributeException("effort");
					}
				}
				if (valid) {
					validEntities.add(eid);
				}				
			}

			if (validEntities.size() > 0) {
				boolean projectManagementVisible = isProjectManagementVisible();
				if (projectManagementVisible) {
					prepareForLayout();
				}

				String commandName = MessageFormat.format(bndl
						.getString("fl.command.set.0"), bndl
						.getString("fl.edit.effort"));
				DocumentEdit edit = new DocumentEdit(commandName);			
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				
				for (EID eid : validEntities) {
					GraphElement element = graph.elementForEID(eid);
					graph.setEffort(element, effort, edit);
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);
				if (projectManagementVisible) {
					setNeedsLayout(true);
				}
				edit.doNotification();
			}
		}

	}
	
	public Object getDuration(EID eid) {
		Vertex v = (Vertex)elementForKey(eid);
		Object duration = graph.getActualDuration(v);
		FLTimeInterval fltiDuration;
		if (duration != null) {
			// intValue truncates the Double duration, so 2.7 becomes 2. A missing duration reads
			// as zero rather than null.
			fltiDuration = new FLTimeInterval(((Double)duration).intValue());
		} else {
			fltiDuration = FLTimeInterval.ZERO;
		}
		return fltiDuration;
	}
	
	public void setSelectedEffortFromDuration(Double oldDurationDaysObj, Double newDurationDays) {
		try {
			setCollectionEffortFromDuration(selection(), false, oldDurationDaysObj, newDurationDays);
		} catch (UnknownAttributeException e) {
			
		}
	}
	
	public void setCollectionEffortFromDuration(Set<EID> entities, boolean strict, Double oldDurationDaysObj, Double newDurationDays) throws UnknownAttributeException {
		// Returns early on an empty set.
		if (entities.isEmpty()) return;
		
		Set<EID> validEntities = new HashSet<EID>();

		for (EID eid : entities) {
			boolean valid = true;
			if (!isEntity(eid)) {
				valid = false;
				if (strict) {
					throw new UnknownAttributeException("duration");
				}
			}
			if (valid) {
				validEntities.add(eid);
			}				
		}

		boolean projectManagementVisible = isProjectManagementVisible();
		if (projectManagementVisible) {
			prepareForLayout();
		}

		String commandName = MessageFormat.format(bndl
				.getString("fl.command.set.0"), bndl
				.getString("fl.edit.duration"));
		DocumentEdit edit = new DocumentEdit(commandName);			
		edit.setNotification("PROJECT_MANAGEMENT_CHANGED");

		for (EID eid : validEntities) {
			FLTimeInterval oldEffort = (FLTimeInterval)getEffort(eid);
			double newEffortSeconds;
			
			double oldDurationDays = 0;

			// without a given old duration, each entity's own duration is used
			if (oldDurationDaysObj == null) {
				FLTimeInterval oldDuration = (FLTimeInterval)getDuration(eid);
				oldDurationDays = oldDuration != null ? oldDuration.toDouble() : 0;
			} else {
				oldDurationDays = oldDurationDaysObj;
			}
						
			// Effort is scaled by the ratio of new to old duration. For example, 28800 seconds of
			// effort stretched from 2 to 3 days becomes 28800 * 1.5 = 43200 seconds.
			if (oldDurationDays != 0) {
				newEffortSeconds = oldEffort.toSeconds() * (newDurationDays / oldDurationDays);					
			} else {
				// With no old duration to scale from, the new duration is divided by the total
				// units of the assigned resources. For example, 4 with two resources of 1 unit
				// each gives 2. With no resources, or units summing to zero, it is used whole.
				Resource[] resources = getResources(eid);
				int numResources = resources.length;
				newEffortSeconds = newDurationDays;
				if (numResources > 0) {
					double sumUnits = 0;
					for (Resource r : resources) {
						sumUnits += r.getUnits();
					}
					if (sumUnits > 0) {
						newEffortSeconds /= sumUnits;
					}
				}
			}
					
			GraphElement element = graph.elementForEID(eid);
			// The int cast truncates toward zero, so 10.9 becomes 10.
			graph.setEffort(element, new FLTimeInterval((int)newEffortSeconds), edit);
		}
		performOperate(edit);
		edit.end();
		addUndoableEdit(edit);
		if (projectManagementVisible) {
			setNeedsLayout(true);
		}
		edit.doNotification();
	}

	public Object getUtilization(EID eid) {
		return graph.getUtilization(elementForKey(eid));
	}

	public Object getResourceAssignment(EID eid) {
		assert isEntity(eid);
		Vertex v = (Vertex) elementForKey(eid);
		Object obj = graph.getResourceAssignment(v);
		// Falls back from the element's own value to its entity class default, then to fixed
		// effort, so the result is never null.
		if (obj == null) {
			obj = graph.getEntityClass(v).getResourceAssignment();
			if (obj == null) {
				obj = ResourceAssignment.ASSIGN_FIXED_EFFORT;
			}
		}
		return obj;
	}

	public void setSelectedResourceAssignment(Object obj) {
		try {
			setCollectionResourceAssignment(selection(), false, obj);
		} catch (UnknownAttributeException e) {
			
		}
	}

	public void setCollectionResourceAssignment(Set<EID> entities, boolean strict, Object obj) throws UnknownAttributeException {
		if (selection != null) {
			Set<EID> validEntities = new HashSet<EID>();

			for (EID eid : entities) {
				boolean valid = true;
				if (!isEntity(eid)) {
					valid = false;
					if (strict) {
						throw new UnknownAttributeException("effort");
					}
				}
				if (valid) {
					validEntities.add(eid);
				}				
			}

			if (validEntities.size() > 0) {
				prepareForLayout();
				
				String commandName = MessageFormat.format(bndl
						.getString("fl.command.set.0"), bndl
						.getString("fl.edit.resource.assignment"));
				DocumentEdit edit = new DocumentEdit(commandName);			
				edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
				
				for (EID eid : validEntities) {
					GraphElement element = graph.elementForEID(eid);
					// Only elements whose value actually differs are written, so unchanged
					// entities add nothing to the edit.
					if (ObjectUtils.different(obj, graph
							.getResourceAssignment(element))) {
						graph.setResourceAssignment(element,
								obj, edit);
					}
				}
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);
				setNeedsLayout(true);	
				edit.doNotification();
			}					
		}
	}

	public void projectManagementChanged(EID eid) {
		NotificationCenter.defaultCenter().postNotification(new Notification("PROJECT_MANAGEMENT_CHANGED", this, eid));
		update(eid);
	}
	
	public Object getCriticalPath(EID eid) {
		return graph.getCriticalPath(elementForKey(eid));		
	}

	public boolean isChartClassVisible() {
		return chartClassVisible;
	}

	/**
	 * No edit is recorded when the value already matches. A change is undoable and posts
	 * CHART_COLUMNS_CHANGED. The other chart column setters follow the same pattern.
	 */
	public void setChartClassVisible(boolean chartClassVisible) {
		prepareForLayout();
		if (chartClassVisible != this.chartClassVisible) {
			String localizedName = bndl
					.getString(chartClassVisible ? "fl.command.show.class"
							: "fl.command.hide.class");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartClassVisible",
					chartClassVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isChartStartDateVisible() {
		return chartStartDateVisible;
	}

	public void setChartStartDateVisible(boolean chartStartDateVisible) {
		prepareForLayout();
		if (chartStartDateVisible != this.chartStartDateVisible) {
			String localizedName = bndl
					.getString(chartStartDateVisible ? "fl.command.show.start.date"
							: "fl.command.hide.start.date");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartStartDateVisible",
					chartStartDateVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	

	public boolean isChartEndDateVisible() {
		return chartEndDateVisible;
	}

	public void setChartEndDateVisible(boolean chartEndDateVisible) {
		prepareForLayout();
		if (chartEndDateVisible != this.chartEndDateVisible) {
			String localizedName = bndl
					.getString(chartEndDateVisible ? "fl.command.show.end.date"
							: "fl.command.hide.end.date");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartEndDateVisible",
					chartEndDateVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isChartEffortVisible() {
		return chartEffortVisible;
	}

	public void setChartEffortVisible(boolean chartEffortVisible) {
		prepareForLayout();
		if (chartEffortVisible != this.chartEffortVisible) {
			String localizedName = bndl
					.getString(chartEffortVisible ? "fl.command.show.effort"
							: "fl.command.hide.effort");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartEffortVisible",
					chartEffortVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public boolean isChartResourceVisible() {
		return chartResourceVisible;
	}

	public void setChartResourceVisible(boolean chartResourceVisible) {
		prepareForLayout();
		if (chartResourceVisible != this.chartResourceVisible) {
			String localizedName = bndl
					.getString(chartResourceVisible ? "fl.command.show.resource"
							: "fl.command.hide.resource");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartResourceVisible",
					chartResourceVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isChartCompletionVisible() {
		return chartCompletionVisible;
	}

	public void setChartCompletionVisible(boolean chartCompletionVisible) {
		prepareForLayout();
		if (chartCompletionVisible != this.chartCompletionVisible) {
			String localizedName = bndl
					.getString(chartCompletionVisible ? "fl.command.show.completion"
							: "fl.command.hide.completion");

			DocumentEdit edit = new DocumentEdit(localizedName);
			edit.addEdit(new DocumentFieldEdit<>("chartCompletionVisible",
					chartCompletionVisible));

			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("CHART_COLUMNS_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public boolean hasAnyUserDefinedAttributes() {
		// A "user." key at graph level or on any element counts. The search stops at the first
		// match.
		for (String s : (Set<String>) graph().attributes().keySet()) {
			if (s.startsWith("user.")) {
				return true;
			}
		}
		
		for (GraphElement e : graph().elements()) {
			for (String s : graph().attributes(e).keySet()) {
				if (s.startsWith("user.")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isUserDefinedAttributesVisible() {
		return userDefinedAttributesVisible;
	}
	
	public void setUserDefinedAttributesVisible(boolean shown) {
		if (shown != userDefinedAttributesVisible) {
			prepareForLayout();
			DocumentEdit edit;
			edit = new DocumentEdit(shown ? bndl
					.getString("fl.command.show.user.defined.attributes")
					: bndl
							.getString("fl.command.hide.user.defined.attributes"));
			edit.addEdit(new DocumentFieldEdit<>("userDefinedAttributesVisible",
					shown));
			userDefinedAttributesVisible = shown;
			edit.setNeedsSyncControls();
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	
	public boolean isDocUserDefinedAttributesVisible() {
		// True when either the session flag or the flag stored in the graph is set.
		if (userDefinedAttributesVisible || graph().getDocUserDefinedAttributesVisible()) {
			return true;
		} else {
				return false;
		}
	}

	public boolean getDocUserDefinedAttributesVisible() {
		return graph().getDocUserDefinedAttributesVisible();
	}
	
	public void setDocUserDefinedAttributesVisible(boolean shown) {
		if (shown != graph().getDocUserDefinedAttributesVisible()) {
			prepareForLayout();
			DocumentEdit edit;
			edit = new DocumentEdit(shown ? bndl
					.getString("fl.command.show.user.defined.attributes")
					: bndl
							.getString("fl.command.hide.user.defined.attributes"));
			// The graph records this change into the edit itself, so it is undone along with the
			// document's other edits.
			graph().setDocUserDefinedAttributesVisible(shown, edit);
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public SortedMap getUserDefinedAttributesNoPrefix() {
		Map<String, Object> attrs = graph().attributes();
		
		SortedMap<String, Object> result = new TreeMap<String, Object>();
		
		Set<String> keys = attrs.keySet();
		for(String key : keys) {
			if (key.startsWith("user.")) {
				result.put(key.substring("user.".length()), attrs.get(key));
			}
		}

		// Keys lose the "user." prefix and are sorted, so "user.cost" becomes "cost". Returns
		// null, not an empty map, when there are none.
		return result.isEmpty() ? null : result;
	}
	
	public boolean isUserDefinedAttributesVisible(EID eid) {
		// A shape shows user attributes if the document-wide flag is on, or its own shape flag is
		// on. Failing both, it shows them when its class filter lists one of the element's own
		// user attributes.
		if (isUserDefinedAttributesVisible() || getUserDefinedAttributesVisibleForShape(eid)) {
			return true;
		} else {
			EntityClass entityClass = getEntityClass(eid);
			if (entityClass != null && entityClass.getFilterUserDefinedAttrs()) {
				String userDefinedAttrs = (String) entityClass.getUserDefinedAttrs();
				if (userDefinedAttrs != null && userDefinedAttrs.length() > 0) {

					Set<String> selectedAttrNames = setFromCSVString(userDefinedAttrs);    

			        Set<String> keys = graph().attributes(graph.elementForEID(eid)).keySet();
			        for(String key : keys) {
						if (key.startsWith("user.")) {
							// Names in the class list carry no prefix, so "cost" matches the key
							// "user.cost".
							if (selectedAttrNames.contains(key.substring("user.".length()))) {
								return true;
							}					
						}
			        }			        
				}
			}
		}
		return false;
	}

	public boolean getUserDefinedAttributesVisibleForShape(EID eid) {
		// EIDs with no graph element report false.
		GraphElement element = graph.elementForEID(eid);
		if (element != null) {
			return graph.getUserDefinedAttributesVisible(element);
		} else {
			return false;
		}
	}
	
	public Object getUserDefinedAttribute(EID entity, String attrName) {
		// Returns null for an entity with no element, as well as for an absent attribute.
		GraphElement element = elementForKey(entity);
		return element != null ? graph.getAttribute(element, attrName) : null;
	}
	
	/**
	 * Only the first CSV record is read, with Excel quoting. For example, a,"b,c" gives the two
	 * fields a and b,c. Duplicates collapse, and a parse failure is printed and yields whatever
	 * was gathered so far.
	 */
	public static Set<String> setFromCSVString(String csvString) {
		Set<String> result = new HashSet<>();
		try {
		    CSVParser parser = CSVParser.parse(csvString, CSVFormat.EXCEL.builder().setDelimiter(',').build());
		    List<CSVRecord> lines = parser.getRecords();
		    if (!lines.isEmpty()) {
		        CSVRecord record = lines.get(0);
		        for (String field : record) {
		            result.add(field);
		        }
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public SortedMap getUserDefinedAttributesNoPrefix(EID eid) {
		Map<String, ?> uda = graph().attributes(graph.elementForEID(eid));

		TreeMap<String, Object> result = new TreeMap<String, Object>();
		
		// All user attributes are shown if they are visible document-wide or for this shape.
		// Otherwise only the names in the entity class's comma-separated filter list are shown.
		boolean showUDA = isUserDefinedAttributesVisible() || getUserDefinedAttributesVisibleForShape(eid);
		
		Set<String> showOnlyAttrs = null;
		if (!showUDA) {
			EntityClass entityClass = getEntityClass(eid);
			if (entityClass != null && entityClass.getFilterUserDefinedAttrs()) {
				String s = (String) entityClass.getUserDefinedAttrs();
				if (s != null && s.length() > 0)
					showOnlyAttrs = setFromCSVString(s);
			}
		}
		
		for (String attrName : uda.keySet()) {
			if (attrName.startsWith("user.")) {
				String localAttrName = attrName.substring("user.".length());
				if (showUDA) {
					result.put(localAttrName, uda.get(attrName));
				} else if (showOnlyAttrs != null && showOnlyAttrs.contains(localAttrName)) {
					result.put(localAttrName, uda.get(attrName));
				}
			}
		}
		
		// This returns null rather than an empty map when no attribute qualifies. Keys are sorted
		// by name with the "user." prefix removed.
		return result.isEmpty() ? null : result;
	}
	
	public void setCollectionUserDefinedAttribute(Set<EID> keys, String attrName, Object value) {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Set<EID> changedKeys = new HashSet<EID>();
		for (EID k : keys) {
			GraphElement ge = elementForKey(k);
			Object currentValue = graph.getAttribute(ge, attrName);
			// Elements whose value already matches are skipped. An undo entry is recorded only if
			// at least one element actually changed.
			if (!ObjectUtils.same(value, currentValue)) {
				graph.setAttribute(ge, attrName, value, edit);
				changedKeys.add(k);
				changed = true;
			}
		}
		if (changed) {
			// The edit is ended and registered for undo, and layout is flagged, before listeners
			// are notified. Listeners therefore see the new state and the undo entry.
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			if (shouldLayoutBecauseUserDefinedAttributesChanged(changedKeys))
				setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public void setCollectionUserDefinedAttributeMulti(Set<EID> keys, Map<String, Object> data) {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Set<EID> changedKeys = new HashSet<EID>();
		for (EID k : keys) {
			GraphElement ge = elementForKey(k);
			
			boolean elementChanged = false;
			for (String attrName : data.keySet()) {
				Object value = data.get(attrName);
				Object currentValue = graph.getAttribute(ge, attrName);
				if (!ObjectUtils.same(value, currentValue)) {
					graph.setAttribute(ge, attrName, value, edit);
					elementChanged = true;
				}
			}
			
			// A key counts as changed if any one of its attributes changed, even if the other
			// entries in data already matched.
			if (elementChanged) {
				changedKeys.add(k);
				changed = true;
			}
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			if (shouldLayoutBecauseUserDefinedAttributesChanged(changedKeys))
				setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public void renameCollectionUserDefinedAttribute(Set<EID> keys, String oldAttrName, String newAttrName) {
		// Without this check, the old name would be cleared and then set again to the same value,
		// which records an edit that changes nothing.
		if (oldAttrName.equals(newAttrName)) {
			return;
		}
		
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Set<EID> changedKeys = new HashSet<EID>();
		for (EID k : keys) {
			GraphElement ge = elementForKey(k);
			// A value is moved only where the old attribute is non-null. The old name is cleared
			// before the new one is set.
			Object currentValue = graph.getAttribute(ge, oldAttrName);
			if (currentValue != null) {
				graph.setAttribute(ge, oldAttrName, null, edit);
				graph.setAttribute(ge, newAttrName, currentValue, edit);
				changedKeys.add(k);
				changed = true;
			}
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			if (shouldLayoutBecauseUserDefinedAttributesChanged(changedKeys))
				setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public Object getGraphUserDefinedAttribute(String attrName) {
		return graph.getAttribute(attrName);
	}

	public void setGraphUserDefinedAttribute(String attrName, Object value) {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Object currentValue = graph.getAttribute(attrName);
		if (!ObjectUtils.same(value, currentValue)) {
			graph.setAttribute(attrName, value, edit);
			changed = true;
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			// Graph-level attribute changes always request layout; they do not consult
			// shouldLayoutBecauseUserDefinedAttributesChanged.
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public void renameGraphUserDefinedAttribute(String oldAttrName, String newAttrName) {
		if (oldAttrName.equals(newAttrName)) {
			return;
		}

		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Object currentValue = graph.getAttribute(oldAttrName);
		if (currentValue != null) {
			graph.setAttribute(oldAttrName, null, edit);
			graph.setAttribute(newAttrName, currentValue, edit);
			changed = true;
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}

	}

	/**
	 * This always returns true here, so every change to a user-defined attribute on an element
	 * triggers layout.
	 */
	public boolean shouldLayoutBecauseUserDefinedAttributesChanged(Set<EID> changedKeys) {
		return true;
	}

	public void setSelectionUserDefinedAttrsVisible(boolean visible) {
		try {
			// Non-strict mode skips keys with no element, so UnknownAttributeException is not
			// thrown from this call.
			setCollectionUserDefinedAttrsVisible(selection(), false, visible);
		} catch (UnknownAttributeException ex) {		
			// should not happen
		}
	}

	public void setCollectionUserDefinedAttrsVisible(Set<EID> weightKeys, boolean strict,
			boolean visible) throws UnknownAttributeException {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.sel.user.defined.attributes.visible"));
		boolean changed = false;
		for (EID k : weightKeys) {
			GraphElement ge = elementForKey(k);
			// A key with no matching element is ignored unless strict is set, in which case the
			// whole call fails. Edits already made to earlier keys stay in the unfinished edit.
			if (ge != null) {
				if (graph.getUserDefinedAttributesVisible(ge) != visible) {
					graph.setUserDefinedAttributesVisible(ge, visible, edit);
					changed = true;
				}
			} else
				if (strict)
					throw new UnknownAttributeException("weightVisible");
		}
		if (changed) {
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	private Document xmlDocument() throws ParserConfigurationException {
		try {
		FLDocumentWindow window = myDocumentController().myWindow();
		// This check only runs when assertions are enabled. Later calls on window need it to be
		// non-null.
		assert(window != null);
		
		Document doc = XML.newDocument("lanneTia");
		Element docElem = doc.getDocumentElement();
		XML.setAttribute(docElem, "majorVersion", MAJOR_VERSION);
		XML.setAttribute(docElem, "minorVersion", MINOR_VERSION);
		UUID docUUID = getDocumentUUID();
		// The UUID is replaced when another open document already has the same one, or when the
		// "regenDocumentUUID" codec option is true. This keeps open documents from sharing a UUID.
		Boolean regen = false;
		for (FLDocument doc2 : FLApplication.myApp().documents()) {
			if (doc2 != this && doc2.getDocumentUUID().equals(docUUID)) {
				regen = true;
				break;
			}
		}
		if (getCodecOption("regenDocumentUUID")!=null)
			regen |= (Boolean) getCodecOption("regenDocumentUUID");
		if (regen!=null && regen) {
			docUUID = UUID.randomUUID();
		}
		// The document keeps the new UUID, so later saves reuse it instead of generating another
		// one.
		if (!getDocumentUUID().equals(docUUID)) {
			documentUUID = docUUID;
		}
		XML.setAttribute(docElem, "uuid", docUUID.toString());
		// The instance attribute gets a fresh random UUID on every save, even when the document
		// UUID stays the same.
		XML.setAttribute(docElem, "instance", UUID.randomUUID());
		
		// store the last modified timestamp for the shadow file
		Long lastModifiedTimestamp = (Long)getCodecOption("lastModified");
		if (lastModifiedTimestamp!=null)
			XML.setAttribute(docElem, "shadowTimestamp", lastModifiedTimestamp);
		
		// Only the presence of the "includePath" option matters here. A value of false still
		// writes the path.
		if (getCodecOption("includePath")!=null)
			XML.setAttribute(docElem, "shadowPath", myDocumentController().getFilePath());
		
		window.setNeedsSaveWindowPosition();
		
		docElem.appendChild(domainManager.toDocumentFragment(doc, false));
		
		docElem.appendChild(symbolManager.toDocumentFragment(doc, false, null));
		
		// displaySettings
		{
			Element displaySettings = XML.newElement(doc, "displaySettings");
			XML.setAttribute(displaySettings, "confidenceVisible", confidenceVisible);
			XML.setAttribute(displaySettings, "edgeWeightsVisible", edgeWeightsVisible);
			XML.setAttribute(displaySettings, "edgeNotesVisible", edgeAnnotationsVisible);
			XML.setAttribute(displaySettings, "noteNumbersVisible", noteNumbersVisible);
			XML.setAttribute(displaySettings, "entityIdVisible", entityIDVisible);
			XML.setAttribute(displaySettings, "projectManagementVisible", projectManagementVisible);
			XML.setAttribute(displaySettings, "criticalPathVisible", criticalPathVisible);
			XML.setAttribute(displaySettings, "userDefinedAttrsVisible", userDefinedAttributesVisible);
			XML.setAttribute(displaySettings, "entityIdVisible", entityIDVisible);
			XML.setAttribute(displaySettings, "addEntityAsSuccessor", addEntityAsSuccessor);
			XML.setAttribute(displaySettings, "annotationToBrowse", annotationToBrowse);
			XML.setAttribute(displaySettings, "orientation", orientation.toAttributeName());
			XML.setAttribute(displaySettings, "bias", bias.toAttributeName());
			XML.setAttribute(displaySettings, "compactness", graphCompactness);
			
			entityTitleFont.writeAttrs(displaySettings, "entityTitleFont", EntityShape.getDefaultTitleFont());
			entityClassFont.writeAttrs(displaySettings, "entityClassFont", EntityShape.getDefaultClassFont());
			projectManagementFont.writeAttrs(displaySettings, "projMgmtFont", EntityShape.getDefaultDateFont());
			// The title width is written only when it differs from its default of 1.0.
			if (entityTitleWidth != 1.0)
				XML.setAttribute(displaySettings, "entityTitleWidth", entityTitleWidth);
			groupTitleFont.writeAttrs(displaySettings, "groupTitleFont", GroupShape.getDefaultTitleFont());
			defaultNoteFont.writeAttrs(displaySettings, "annotationFont", AnnotationShape.getDefaultNoteFont());
			userDefinedAttrsFont.writeAttrs(displaySettings, "udaFont", UserDefinedAttrsShape.getDefaultUDAFont());
			XML.setAttribute(displaySettings, "projMgmtShown", getProjMgmtFlagsAsString());
			docElem.appendChild(displaySettings);
		}
		
		{
			Element documentInfo = XML.newElement(doc, "documentInfo");
			XML.setAttribute(documentInfo, "author", author);
			XML.setAttribute(documentInfo, "title", title);
			XML.setAttribute(documentInfo, "keywords", keywords);
			XML.setAttribute(documentInfo, "comments", comments);
			docElem.appendChild(documentInfo);
		}
		
		{
			Element canvasSettings = XML.newElement(doc, "canvasSettings");
			XML.setAttribute(canvasSettings, "zoom", graphZoomFraction);
			XML.setAttribute(canvasSettings, "horizScroll", graphScrollPos.x);
			XML.setAttribute(canvasSettings, "vertScroll", graphScrollPos.y);
			// Chart zoom and scroll are written only when they differ from zoom 1.0 at the origin.
			// Graph zoom and scroll are always written.
			if (chartZoomFraction != 1.0 || !chartScrollPos.equals(Point2.ZERO)) {
				XML.setAttribute(canvasSettings, "chartZoom", chartZoomFraction);
				XML.setAttribute(canvasSettings, "chartHorizScroll", chartScrollPos.x);
				XML.setAttribute(canvasSettings, "chartVertScroll", chartScrollPos.y);
			}
			XML.setAttribute(canvasSettings, "canvasMode", canvasMode);
			docElem.appendChild(canvasSettings);
		}

		{
			Element chartSettings = XML.newElement(doc, "chartSettings");
			XML.setAttribute(chartSettings, "titleWidth", chartTitleColumnWidth);
			XML.setAttribute(chartSettings, "classWidth", chartClassColumnWidth);
			XML.setAttribute(chartSettings, "resourceWidth", chartResourceColumnWidth);
			XML.setAttribute(chartSettings, "classVisible", chartClassVisible);
			XML.setAttribute(chartSettings, "startDateVisible", chartStartDateVisible);
			XML.setAttribute(chartSettings, "finishDateVisible", chartEndDateVisible);
			XML.setAttribute(chartSettings, "effortVisible", chartEffortVisible);
			XML.setAttribute(chartSettings, "completionVisible", chartCompletionVisible);
			XML.setAttribute(chartSettings, "resourceVisible", chartResourceVisible);
			docElem.appendChild(chartSettings);
		}

		{
			Element inspectorSettings = XML.newElement(doc, "inspectorSettings");
			XML.setAttribute(inspectorSettings, "visibility", window.isSidebarVisible());
			XML.setAttribute(inspectorSettings, "width", window.getSidebarWidth());
			for (InspectorPanel p : window.getActions().getInspectorActionMap().keySet()) {
				Element inspector = XML.newElement(doc, "inspector");
				XML.setAttribute(inspector, "title", p.getIdent());
				int visibility = p.getVisibility();
				String sVisibility = "hidden";
				// Panel visibility 1 is stored as "minimized" and 0 as "open". Any other value is
				// stored as "hidden".
				if (visibility == 1)
					sVisibility = "minimized";
				else if (visibility == 0)
					sVisibility = "open";
				XML.setAttribute(inspector, "visibility", sVisibility);
				if (p.hasPanelHeight())
					XML.setAttribute(inspector, "height", p.getPanelHeight());
				inspectorSettings.appendChild(inspector);
			}
			docElem.appendChild(inspectorSettings);
		}

		// The label element is omitted entirely when there is no label usage data.
		if (udaLabelData != null && udaLabelData.size() > 0) {
			Element labelSettings = XML.newElement(doc, "labelSettings");
			for (String labelName : udaLabelData.keySet()) {
				Element label = XML.newElement(doc, "label");
				label.setAttribute("name", labelName);
				label.setAttribute("usage", udaLabelData.get(labelName).toString());
				labelSettings.appendChild(label);
			}
			docElem.appendChild(labelSettings);
		}
		
		{
			Element printSettings = XML.newElement(doc, "printSettings");
			// The header and footer arrays must each hold at least three entries: left, middle and
			// right.
			XML.setAttribute(printSettings, "headerLeft", headers[0]);
			XML.setAttribute(printSettings, "headerMiddle", headers[1]);
			XML.setAttribute(printSettings, "headerRight", headers[2]);
			XML.setAttribute(printSettings, "footerLeft", footers[0]);
			XML.setAttribute(printSettings, "footerMiddle", footers[1]);
			XML.setAttribute(printSettings, "footerRight", footers[2]);
			// Paper, halo and ink settings are written only when print preferences exist and
			// differ from the defaults.
			if (mPrintPrefs != null && ! mPrintPrefs.isDefaults()) {
				XML.setAttribute(printSettings, "paperName", mPrintPrefs.getSizeName());
				XML.setAttribute(printSettings, "paperSize", mPrintPrefs.getPageSizeString());
				XML.setAttribute(printSettings, "paperOrientation", mPrintPrefs.getOrienationString());
				XML.setAttribute(printSettings, "paperMargins", mPrintPrefs.getMarginsString());
				XML.setAttribute(printSettings, "showselhalo", printShowSelectionHalo);
				XML.setAttribute(printSettings, "saveInk", printSaveInk);
			}
			docElem.appendChild(printSettings);
		}
		
		if (extendedXMLExportSettings != null && extendedXMLExportSettings.getWantExtendedOutput()) {
			Element edi = XML.newElement(doc, "extendedDocumentInfo");
	
			{
				String dt = title;
				// When the title is empty, the extended info falls back to the controller's
				// document title without its extension.
				if (dt == null || dt.length() == 0)
					dt = ((FLDocumentController)documentController()).getDocumentTitleWithNoExt();
				XML.setAttribute(edi, "title", dt);
			}
			
			Rect2i screenFrame = getCanvasComponent().getDisplayListScreenFrame();
			// A fixed 36 is added to each screen frame dimension; for example, a width of 800
			// gives 836.0.
			XML.setAttribute(edi, "screenWidth", screenFrame.width() + 36.0);
			XML.setAttribute(edi, "screenHeight", screenFrame.height() + 36.0);
			if (hoistKey != null)
				XML.setAttribute(edi, "hoistKey", hoistKey.value());
			docElem.appendChild(edi);
	
			// The extended element output is attached only while the graph is being serialized.
			// After that it is detached and the settings are cleared, so extended output applies
			// to this one save only.
			graph.internalGraph().setExtendedXMLElementOutput(new FLExtendedXMLElementOutput());
		}
		
		docElem.appendChild(graph.toElement(doc, false));
	
		if (extendedXMLExportSettings != null && extendedXMLExportSettings.getWantExtendedOutput()) {
			graph.internalGraph().setExtendedXMLElementOutput(null);
			extendedXMLExportSettings = null;
		}
		
		// Codec options last for one save. They are cleared after a successful build and also when
		// parser configuration fails, so they never carry over to the next save.
		clearCodecOptions();
		
		return doc;
		} catch (ParserConfigurationException ex) {
			clearCodecOptions();
			throw ex;
		}
	}	
	
	public void setExtendedXMLExportSettings(ExtendedXMLExportSettings extendedXMLExportSettings) {
		this.extendedXMLExportSettings = extendedXMLExportSettings;
	}
	
	public void clearExtendedXMLExportSettings() {
		extendedXMLExportSettings = null;
	}

	/**
	 * Bits are joined in a fixed order. For example, 9 gives "dates,resources", 15 gives all four
	 * names, and 0 gives "".
	 */
	public String getProjMgmtFlagsAsString() {
		Vector<String> flags = new Vector<String>();
		int flagsInt = getProjectManagementShown();
		
		if ((flagsInt & 1) != 0)
			flags.add("dates");
		if ((flagsInt & 2) != 0)
			flags.add("effort");
		if ((flagsInt & 4) != 0)
			flags.add("duration");
		if ((flagsInt & 8) != 0)
			flags.add("resources");
		
		return String.join(",", flags);
	}

	/**
	 * Each known token sets one bit: dates=1, effort=2, duration=4, resources=8. "default" sets 9,
	 * which is dates plus resources, and unknown tokens are ignored. A null string restores 9. An
	 * empty string gives 0, so an empty string written by getProjMgmtFlagsAsString reads back
	 * unchanged.
	 */
	public void initProjMgmtFlagsFromString(String s) {
		if (s != null) {
			projectManagementShown = 0;
			String [] tokens = s.split(",");
			for (String token : tokens) {
				if (token.equals("dates"))
					projectManagementShown |= 1;
				else if (token.equals("effort"))
					projectManagementShown |= 2;
				else if (token.equals("duration"))
					projectManagementShown |= 4;
				else if (token.equals("resources"))
					projectManagementShown |= 8;
				else if (token.equals("default"))
					projectManagementShown |= 9;
			}
		} else
			projectManagementShown = 9;
	}
	
	@Override
	public void putCodecOption(String key, Object value) {
		mCodecOptions.put(key, value);
	}

	@Override
	public Object getCodecOption(String key) {
		return mCodecOptions.get(key);
	}
	
	@Override
	public void clearCodecOptions() {
		mCodecOptions.clear();
	}

  @Override
  public void saveToStream(OutputStream os) throws Exception {
    // The whole document is serialized to a string before anything is written.
    String s = XML.toString(xmlDocument());

    OutputStreamWriter wr = null;
    try {
      // Output is always UTF-8. Closing the writer also closes the caller's stream.
      wr = new OutputStreamWriter(os, "UTF-8");
      wr.write(s);
      wr.flush();
    } finally {
      if (wr != null) {
        wr.close();
      }
    }
  }

  @Override
  public boolean loadFromStream(InputStream is) throws Exception {
    // Public loads are never shadow loads; only the recovery path loads in shadow mode.
    return loadFromStream(is, false);
  }
  
  private boolean loadFromStream(InputStream is, boolean shadow)
      throws Exception {
    String canvasModeNew = "graph";
    try {
      double offsetX = 0.0;
      double offsetY = 0.0;
      double graphZoom = 1.0;
      double chartOffsetX = 0.0;
      double chartOffsetY = 0.0;
      double chartZoom = 1.0;

      Document doc = XML.parseDocument(is);

      // Older formats are migrated first, so every later read sees the updated structure.
      UpdateManager um = new UpdateManager(doc);

      um.update();
      doc = um.getDom();

      // A scripting callback may replace the DOM entirely. Its result must be a Document, or the
      // cast fails and the load aborts.
      String functionName = FLApplication.myApp().getOpenDocScriptingCallback();
      if (functionName != null) {
        final Object result = ScriptingManager.getManager().invoke(functionName,
            doc);
        doc = (Document) result;
      }

      Element documentNode = doc.getDocumentElement();
      // A missing majorVersion defaults to Integer.MAX_VALUE and is rejected as too new. Only
      // versions 2 through 5 load, and they are checked after the updater and any scripting
      // callback have rewritten the DOM.
      Integer attribute = XML.getAttribute(documentNode, "majorVersion",
          Integer.MAX_VALUE);
      if (attribute > MAJOR_VERSION) {
        throw new VersionNotSupportedException(bndl.getString(
            "fl.error.file.format.too.new"));
      } else if (attribute < MIN_MAJOR_VERSION) {
        throw new VersionNotSupportedException(bndl.getString(
            "fl.error.file.format.too.old"));
      }

      // In shadow mode this stream is a recovery copy. It is accepted only if its shadowTimestamp
      // equals the modification time recorded by the outer, non-shadow load. A missing attribute
      // yields Long.MIN_VALUE, which never matches the 0 or real timestamp stored there. A false
      // return makes the caller fall through to the normal load.
      if (shadow) {
        long timestamp = XML.getAttribute(documentNode, "shadowTimestamp",
            Long.MIN_VALUE);
        if (timestamp != fileLastModifiedTime) {
          return false;
        }
      } else {
        Number modTime = (Number) getCodecOption("lastModified");
        // This must run before the recursive shadow load below, because that load compares against
        // this value. If the codec gives no timestamp, 0 is stored.
        this.fileLastModifiedTime = modTime != null ? modTime.longValue() : 0;
      }

      Boolean regenUUID = (Boolean) getCodecOption("regenDocumentUUID");
      if (regenUUID == null) {
        regenUUID = Boolean.FALSE;
      }

      String storedUUIDString = XML.getAttribute(documentNode, "uuid", "");
      String uuidString = storedUUIDString;
      // Regenerating gives this document a fresh random UUID and blanks the instance id, which
      // also skips recovery. loadedDocumentUUID still holds the UUID stored in the file.
      if (regenUUID) {
        uuidString = null;
      }

      String instanceUUIDString = XML.getAttribute(
          documentNode, "instance", "");
      if (regenUUID) {
        instanceUUIDString = "";
      }

      // UUID.fromString throws IllegalArgumentException on a malformed stored value, which aborts
      // the whole load.
      this.documentUUID = uuidString != null && uuidString.length() > 0
          ? UUID.fromString(uuidString) : UUID.randomUUID();
      this.loadedDocumentUUID = storedUUIDString != null && storedUUIDString.length() > 0
          ? UUID.fromString(storedUUIDString) : null;

      String shadowPath = null;
      if (!shadow) {
        shadowPath = XML.getAttribute(documentNode, "shadowPath", "");
        if (shadowPath.length() == 0) {
          shadowPath = null;
        }
      }

      // Recovery is tried only on a normal load of an editable edition, when the file has a stored
      // uuid and a non-empty instance id. Both UUIDs are assigned above before the recovery path
      // is derived from this document. If the shadow load throws, the recovery file is deleted and
      // the normal load continues.
      if (!shadow) {
        if (mEdition.isEditable() && this.loadedDocumentUUID != null) {
          if (!instanceUUIDString.isEmpty()) {
            instanceUUID = UUID.fromString(instanceUUIDString);
            final String recoveryPath = FLApplication.pathToRecoveryDoc(this);
            final File file = new File(recoveryPath);
            if (file.isFile()) {
              try {
                if (loadFromStream(new BufferedInputStream(
                    new FileInputStream(file)), true)) {
                  // The recovered content differs from the file on disk, so the document is marked
                  // changed.
                  getUndoSystem().bumpChange();
                  return true;
                }
              } catch (Exception e) {
                file.delete();
              }
            }
          }
        }
      }

      Element canvasSettingsNode = XML.childElement(documentNode,
          "canvasSettings");
      if (canvasSettingsNode != null) {
        graphZoom = XML.getAttribute(canvasSettingsNode, "zoom",
            Double.valueOf(1.0));
        offsetX = XML.getAttribute(canvasSettingsNode, "horizScroll",
            Double.valueOf(0.0));
        offsetY = XML.getAttribute(canvasSettingsNode, "vertScroll",
            Double.valueOf(0.0));
        chartZoom = XML.getAttribute(canvasSettingsNode, "chartZoom",
            Double.valueOf(1.0));
        chartOffsetX = XML.getAttribute(canvasSettingsNode, "chartHorizScroll",
            Double.valueOf(0.0));
        chartOffsetY = XML.getAttribute(canvasSettingsNode, "chartVertScroll",
            Double.valueOf(0.0));

        // The saved canvas mode is honoured only in a non-editable app or with feature set 2.
        // Otherwise the mode stays "graph".
        if (!FLApplication.myApp().isEditable()
            || FLApplication.myApp().hasFeatureSet(2)) {
          canvasModeNew = XML.getAttribute(canvasSettingsNode, "canvasMode",
              canvasModeNew);
        }
      }

      Element chartSettingsNode = XML.childElement(documentNode,
          "chartSettings");
      if (chartSettingsNode != null) {
        chartTitleColumnWidth = XML.getAttribute(chartSettingsNode, "titleWidth",
            chartTitleColumnWidth);
        chartClassColumnWidth = XML.getAttribute(chartSettingsNode, "classWidth",
            chartClassColumnWidth);
        chartResourceColumnWidth = XML.getAttribute(chartSettingsNode,
            "resourceWidth", chartResourceColumnWidth);
        chartClassVisible = XML.getAttribute(chartSettingsNode, "classVisible",
            chartClassVisible);
        chartStartDateVisible = XML.getAttribute(chartSettingsNode,
            "startDateVisible", chartStartDateVisible);
        chartEndDateVisible = XML.getAttribute(chartSettingsNode,
            "finishDateVisible", chartEndDateVisible);
        chartEffortVisible = XML.getAttribute(chartSettingsNode, "effortVisible",
            chartEffortVisible);
        chartCompletionVisible = XML.getAttribute(chartSettingsNode,
            "completionVisible", chartCompletionVisible);
        chartResourceVisible = XML.getAttribute(chartSettingsNode,
            "resourceVisible", chartResourceVisible);
      }

      Element displaySettingsNode = XML.childElement(documentNode,
          "displaySettings");
      if (displaySettingsNode != null) {
        confidenceVisible = XML.getAttribute(displaySettingsNode,
            "confidenceVisible", Boolean.FALSE);
        edgeWeightsVisible = XML.getAttribute(displaySettingsNode,
            "edgeWeightsVisible", Boolean.FALSE);
        edgeAnnotationsVisible = XML.getAttribute(displaySettingsNode,
            "edgeNotesVisible", Boolean.FALSE);
        noteNumbersVisible = XML.getAttribute(displaySettingsNode,
            "noteNumbersVisible", Boolean.FALSE);
        projectManagementVisible = XML.getAttribute(displaySettingsNode,
            "projectManagementVisible", Boolean.FALSE);
        userDefinedAttributesVisible = XML.getAttribute(displaySettingsNode,
            "userDefinedAttrsVisible", Boolean.FALSE);
        entityIDVisible = XML.getAttribute(displaySettingsNode, "entityIdVisible",
            Boolean.FALSE);
        projectManagementVisible = XML.getAttribute(displaySettingsNode,
            "projectManagementVisible", Boolean.FALSE);
        criticalPathVisible = XML.getAttribute(displaySettingsNode,
            "criticalPathVisible", Boolean.FALSE);
        addEntityAsSuccessor = XML.getAttribute(displaySettingsNode,
            "addEntityAsSuccessor", Boolean.FALSE);

        annotationToBrowse = XML.getAttribute(displaySettingsNode,
            "annotationToBrowse", Boolean.FALSE);
        orientation = LayoutEngine.Orientation.fromAttributeName(
            XML.getAttribute(displaySettingsNode, "orientation",
                getDefaultOrientation().toAttributeName())
        );
        bias = LayoutEngine.Bias.fromAttributeName(XML.getAttribute(displaySettingsNode, "bias",
            getDefaultBias().toAttributeName()));
        graphCompactness = XML.getAttribute(
            displaySettingsNode,
            "compactness",
            getDefaultGraphCompactness());

        entityTitleFont = new GraphFontSpec(displaySettingsNode,
            "entityTitleFont", EntityShape.getDefaultTitleFont());
        entityClassFont = new GraphFontSpec(displaySettingsNode, "entityClassFont",
            EntityShape.getDefaultClassFont());
        projectManagementFont = new GraphFontSpec(displaySettingsNode,
            "projMgmtFont", EntityShape.getDefaultDateFont());
        // The stored title width is clamped, so an out-of-range value cannot reach the layout.
        entityTitleWidth = clampTitleWidth(XML.getAttribute(displaySettingsNode,
            "entityTitleWidth", Double.valueOf(1.0)));
        groupTitleFont = new GraphFontSpec(displaySettingsNode, "groupTitleFont",
            GroupShape.getDefaultTitleFont());
        defaultNoteFont = new GraphFontSpec(displaySettingsNode, "annotationFont",
            AnnotationShape.getDefaultNoteFont());
        userDefinedAttrsFont = new GraphFontSpec(displaySettingsNode, "udaFont",
            UserDefinedAttrsShape.getDefaultUDAFont()
        );

        // The project-management flags are rebuilt from this string, with "default" used when the
        // attribute is absent.
        String s = XML.getAttribute(displaySettingsNode, "projMgmtShown", "default");
        initProjMgmtFlagsFromString(s);
      }

      Element documentInfoNode = XML.childElement(documentNode, "documentInfo");
      if (documentInfoNode != null) {
        author = XML.getAttribute(documentInfoNode, "author", "");
        title = XML.getAttribute(documentInfoNode, "title", "");
        keywords = XML.getAttribute(documentInfoNode, "keywords", "");
        comments = XML.getAttribute(documentInfoNode, "comments", "");
      }

			/***********************
			 * INSPECTOR INFORMATION
			 ***********************/
      Element inspectorSettingsNode = XML.childElement(
          documentNode, "inspectorSettings");
      if (inspectorSettingsNode != null) {
        HashMap<String, String> sidebarSettings = new HashMap<>();
        // The sidebar visibility is stored as the string "true" or "false".
        sidebarSettings.put("visibility",
            XML.getAttribute(inspectorSettingsNode, "visibility", Boolean.TRUE
            ).toString());

        inspectorSettings.put("sidebar", sidebarSettings);

        // Like the label list, this matches inspector elements at any depth. Entries without a
        // title are skipped, and a repeated title keeps the last one.
        NodeList inspectorInfoList = inspectorSettingsNode.getElementsByTagName(
            "inspector");

        if (inspectorInfoList != null) {
          for (int i = 0, cnt = inspectorInfoList.getLength(); i < cnt; i++) {
            Element inspectorElement = (Element) inspectorInfoList.item(i);
            String inspectorTitle = XML.getAttribute(inspectorElement, "title", "");
            if (inspectorTitle.length() > 0) {
              String visibility = XML.getAttribute(inspectorElement, "visibility",
                  "minimized");
              // This local map shadows the field, so the field must be reached through this.
              HashMap<String, String> inspectorSettings = new HashMap<>();
              inspectorSettings.put("visibility", visibility);

              String height = XML.getAttribute(inspectorElement, "height", "");
              if (height.length() > 0) {
                inspectorSettings.put("height", height);
              }

              this.inspectorSettings.put(inspectorTitle, inspectorSettings);
            }
          }
        }
      }

			/**********************
			 * PRINT INFORMATION
			 **********************/
      Element printElement = XML.childElement(documentNode, "printSettings");
      if (printElement != null) {
        // Headers and footers are always three slots: left, middle and right. Missing parts become
        // empty strings.
        String[] headers = {XML.getAttribute(printElement, "headerLeft", ""),
            XML.getAttribute(printElement, "headerMiddle",
            ""), XML.getAttribute(printElement, "headerRight", "")};
        this.headers = headers;

        String[] footers = {XML.getAttribute(printElement, "footerLeft", ""),
            XML.getAttribute(printElement, "footerMiddle",
            ""), XML.getAttribute(printElement, "footerRight", "")};
        this.footers = footers;

        // Selection halos print unless the file says otherwise. Ink saving is off unless set.
        printShowSelectionHalo = Boolean.parseBoolean(XML.getAttribute(printElement,
            "showselhalo", "true")
        );

        printSaveInk = Boolean.parseBoolean(XML.getAttribute(printElement,
            "saveInk", "false")
        );

        // Paper settings are layered over the preferences from getPrintPreferences(null). Missing
        // margins fall back to the bundle default.
        mPrintPrefs = new PrintPreferences(getPrintPreferences(null),
            XML.getAttribute(printElement, "paperName", ""),
            XML.getAttribute(printElement, "paperSize", ""),
            XML.getAttribute(printElement, "paperOrientation", ""),
            XML.getAttribute(printElement, "paperMargins",
                bndl.getString("fl.default.margins"))
        );
      }

			/**********************
			 * LABEL INFORMATION
			 **********************/
      Element labelElement = XML.childElement(documentNode, "labelSettings");

      if (labelElement != null) {
        udaLabelData = new HashMap<>();

        // getElementsByTagName matches label elements at any depth, not just direct children.
        NodeList labelInfoList = labelElement.getElementsByTagName("label");

        if (labelInfoList != null) {
          for (int i = 0, cnt = labelInfoList.getLength(); i < cnt; i++) {
            Element lElement = (Element) labelInfoList.item(i);
            // A missing or non-numeric usage attribute makes parseInt throw NumberFormatException,
            // which fails the whole load. A repeated name keeps the last usage seen.
            udaLabelData.put(lElement.getAttribute("name"),
                Integer.parseInt(lElement.getAttribute("usage")));
          }
        }
      }

      final SymbolManager symbolManager;
      // Without a symbols or domains element, each manager is built from its static template
      // alone.
      Element symbols = XML.childElement(documentNode, "symbols");
      if (symbols != null) {
        symbolManager = new SymbolManager(symbols, SYMBOL_MANAGER_TEMPLATE);
      } else {
        symbolManager = new SymbolManager(SYMBOL_MANAGER_TEMPLATE);
      }

      final DomainManager domainManager;
      Element domains = XML.childElement(documentNode, "domains");
      if (domains != null) {
        domainManager = new DomainManager(domains, DOMAIN_MANAGER_TEMPLATE);
      } else {
        domainManager = new DomainManager(DOMAIN_MANAGER_TEMPLATE);
      }

      // Domain class symbols are bound to their symbol elements before the graph is read, so
      // entities and groups resolve against the same manager.
      for (final EntityClass ec : domainManager.entityClassSet()) {
        final Symbol symbol = ec.getSymbol();
        // appData is filled only when unset, so a value already attached to the symbol is kept.
        if (symbol != null && symbol.getAppData() == null) {
          symbol.setAppData(
              symbolManager.getElementForCode(symbol.getSymbolIDCode()));
        }
      }

      Element decisionGraphElement = XML.childElement(documentNode,
          "decisionGraph");
      DecisionGraph graph = new DecisionGraph(decisionGraphElement);

      EntityClass entityClass = null;
      for (final Vertex v : graph.entities()) {
        final EntityClass domainClass = graph.getEntityClass(v);
        // When no class is found, the fallback class is looked up once and reused for every later
        // entity. If there are no domains, or the first domain has no classes, null is assigned.
        if (domainClass == null) {
          // Outside a running script this is an error; while a script is active
          // the entity falls back to the first class of the first domain.
          if (!ScriptingManager.getManager().isScriptActive()) {
            throw new IllegalStateException("Entity "
                + v.eid()
                + " has no domain class — assign a class UUID in the XSLT output");
          }
          if (entityClass == null && !domainManager.domains().isEmpty()) {
            final List<EntityClass> classes = ((Domain) domainManager.domains().get(0)).classes();
            if (!classes.isEmpty()) {
              entityClass = classes.get(0);
            }
          }
          graph.setEntityClass(v, entityClass, null);
        } else {
          // The class is replaced by the instance with the same UUID from this document's
          // DomainManager, so the graph shares the manager's class objects.
          graph.setEntityClass(v,
              domainManager.entityClassForUUID(domainClass.getUUID()), null);
        }
        final Symbol symbol = graph.getSymbol(v);
        if (symbol != null && symbol.getAppData() == null) {
          symbol.setAppData(
              symbolManager.getElementForCode(symbol.getSymbolIDCode()));
        }
      }

      for (final Vertex v : graph.groups()) {
        final Symbol symbol = graph.getSymbol(v);
        if (symbol != null && symbol.getAppData() == null) {
          symbol.setAppData(
              symbolManager.getElementForCode(symbol.getSymbolIDCode()));
        }
      }

      setup(graph, domainManager, symbolManager);

      // Sync the domain visibility submenu once the document window exists.
      deferredOpenRunables.add(() -> {
        final FLDocumentController documentController = myDocumentController();
        if (documentController != null) {
          final FLDocumentWindow documentWindow = documentController.myWindow();
          if (documentWindow != null) {
            documentWindow.getActions().syncDomainVisibilitySubMenu(true);
          }
        }
      });

      renumberNotes();

      // Only the controller is told that a format update happened; the message is shown later.
      if (um.didUpdate()) {
        ((FLDocumentController) documentController()).setUpdateMessageNeeded(
            true);
      }

      // This is reached only when no recovery copy was used, because a successful recovery returns
      // early. It is also never reached in shadow mode, where shadowPath stays null.
      if (shadowPath != null) {
        documentController().changeFilePath(new File(shadowPath));
      }

      final double initialZoom = graphZoom;
      final Point2 initialOffset = new Point2(offsetX, offsetY);
      final double finalChartZoomAndScroll = chartZoom;
      final Point2 finalChartOffsetXAndY = new Point2(chartOffsetX, chartOffsetY);
      final String finalContentViewMode = canvasModeNew;

      // These values are applied now and again when the deferred runnable runs, so the file's
      // values are the ones in place at that point too.
      graphZoomFraction = initialZoom;
      graphScrollPos = initialOffset;
      chartZoomFraction = finalChartZoomAndScroll;
      chartScrollPos = finalChartOffsetXAndY;
      canvasMode = finalContentViewMode;

      deferredOpenRunables.add(() -> {
        graphZoomFraction = initialZoom;
        graphScrollPos = initialOffset;
        chartZoomFraction = finalChartZoomAndScroll;
        chartScrollPos = finalChartOffsetXAndY;
        // needsLayout is captured when the deferred runnable runs, not when the document is
        // parsed.
        final boolean needsLayout = FLDocument.this.needsLayout;

        // The observer restores the view only if the window still belongs to this controller. It
        // then switches the canvas mode if needed and applies the scroll and zoom for that mode.
        finalLayoutObserver = msgObj -> {
          FLDocumentController docController = this.myDocumentController();
          FLDocumentWindow window = docController.myWindow();
          if ((window != null)
              && (window.myDocumentController() == docController)) {
            if (canvasMode.equals("graph")) {
              if (window.getCanvasMode().equals("chart")) {
                window.setCanvasMode("graph");
              }
              window.setGraphScrollAndZoom(initialOffset.asPoint2i(),
                  initialZoom);
            } else {
              if (window.getCanvasMode().equals("graph")) {
                window.setCanvasMode("chart");
              }
              window.setChartScrollAndZoom(finalChartOffsetXAndY.asPoint2i(),
                  finalChartZoomAndScroll);
            }
          }
          // The observer is registered only when a layout was pending, so it is removed only in
          // that case.
          if (needsLayout) {
            NotificationCenter.defaultCenter().removeObserver(
                finalLayoutObserver, "DID_LAYOUT",
                FLDocument.this);
          }
          finalLayoutObserver = null;
          // The document queue is advanced here on success and in the catch below on failure, so
          // the queue moves on either way.
          FLApplication.myApp().processDocumentQueue(true);
        };

        // Restore the view after the pending layout, or right away if none is pending.
        if (needsLayout) {
          NotificationCenter.defaultCenter().addObserver(finalLayoutObserver,
              "DID_LAYOUT", FLDocument.this,
              true);
        } else {
          finalLayoutObserver.observeNotification(null);
        }
      });
      // The codec options lastModified and regenDocumentUUID have been consumed by this point.
      clearCodecOptions();
      return true;
    } catch (Exception e) {
      clearCodecOptions();
      FLApplication.myApp().processDocumentQueue(true);
      throw e;
    }
  }

  public String getExportPath() {
    return exportPath;
  }

  public void setExportPath(String exportPath) {
    this.exportPath = exportPath;
  }

  public String getDomainPath() {
    return domainPath;
  }

  public void setDomainPath(String domainPath) {
    this.domainPath = domainPath;
  }

	/**
	 * Runnable attached as an edit's post-operation; it posts ELEMENTS_CHANGED with a two-element
	 * array, {appeared, disappeared}. Either set may be null, as deleteCopyset passes no added
	 * set.
	 */
	private class ElementsChangedPostOp implements Runnable {
		Set<EID> addedIDs;
		Set<EID> removedIDs;
		boolean willUndo = false;

		ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs) {
			this.addedIDs = addedIDs;
			this.removedIDs = removedIDs;
		}

		@Override
		public void run() {
			@SuppressWarnings("unchecked")
			Set<EID>[] set = new Set[2];

			// The first run reports the edit as performed (added, removed); the next run reports
			// them swapped, and so on.
			set[0] = willUndo ? removedIDs : addedIDs;
			set[1] = willUndo ? addedIDs : removedIDs;

			setIncrementalAddedRemoved(set[0], set[1]);

			// each run alternates between the redo and the undo direction
			willUndo = !willUndo;

			NotificationCenter.defaultCenter().postNotification(
					new Notification("ELEMENTS_CHANGED", FLDocument.this, set));
		}
	}

	/**
	 * Saves the document's current domain definitions and the symbols they use as the defaults
	 * in the settings directory.
	 */
	public void saveDomainsAsDefaults() {
		try {
			Document document = XML.newDocument("domainsDefaults");
			Element rootElement = document.getDocumentElement();
			XML.setAttribute(rootElement, "majorVersion", 5);
			XML.setAttribute(rootElement, "minorVersion", 0);
			rootElement.appendChild(domainManager.toDocumentFragment(document, false));
			Set<String> ids = symbolInUseSet();
			rootElement.appendChild(symbolManager.toDocumentFragment(document, false, ids));
			String filePath = Platform.getPlatform().getSettingsDirectory() + File.separator
					+ FLRes.r.get("fl.default.domains.file");
			FileWriter fw = new FileWriter(filePath);

			fw.write(XML.toString(document));
			fw.close();
			setupTemplateDomainAndSymbolManagers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the saved default domains file, so that the built-in domains are used again.
	 */
	public void restoreDefaultsToBuiltinDomains() {
		String filePath = Platform.getPlatform().getSettingsDirectory() + File.separator
				+ FLRes.r.get("fl.default.domains.file");
		// The result of delete is ignored, so a missing file still reloads the built-in domains.
		new File(filePath).delete();
		setupTemplateDomainAndSymbolManagers();
	}

	public boolean canCopy() {
		return hasSelection();
	}

	public boolean canCut() {
		return hasSelection();
	}

	public boolean canPaste() {
		// An edition that cannot edit never pastes.
		if (!mEdition.isEditable()) {
			return false;
		}

		boolean can = false;
		FLApplication app = FLApplication.myApp();
		Set<EID> copyset = app.getCopyset();

		if (!hasSelection()) {
			can = copyset != null && !copyset.isEmpty();
		} else {
			EID eid = singleSelectedElement();
			Vertex targetGroup = graph.groupForEID(eid);

			// Only a single selected group that is neither collapsed nor hidden in a collapse can
			// receive a paste.
			if ((targetGroup != null) && !isCollapsed(eid) && !isHiddenInCollapse(eid)) { // only to a group selection that is not collapsed
				if (app.isCopysetForMove()) { 
					if (copyset != null && !copyset.isEmpty()) {
						// Within the same document a move into a group that is itself being moved
						// is refused; only a copyset from another document may still land there.
						if (!copyset.contains(eid)) { // moving into a group that is not itself in the copyset
							can = true;
						} else if (this != app.getCopysetDocument()) { // the copyset comes from another document
							can = true;
						}
					} // cannot move an empty copyset
				} else { // not moving the copyset								
					can = copyset != null && !copyset.isEmpty(); // duplicate as long as the copyset is not empty
				}
			} // cannot paste into a non-group, collapsed or hidden selection
		}

		return can;
	}

	/**
	 * Builds the closure of the selection: an edge brings both endpoints, a group brings all its
	 * children, and a junctor brings its edges as described below.
	 */
	public Set<EID> createCopysetFromSelection(boolean cut) {
		Set<EID> copyset = new HashSet<EID>();
		LinkedList<EID> fringe = new LinkedList<EID>();

		fringe.addAll(selection);

		while (!fringe.isEmpty()) {
			EID initEID = fringe.remove();
			copyset.add(initEID);

			if (isEdge(initEID)) {
				Edge edge = graph.edgeForEID(initEID);
				Vertex source = graph.source(edge);
				Vertex target = graph.target(edge);
				addToWhitelistIfNotInCopyset(fringe, copyset, source);
				addToWhitelistIfNotInCopyset(fringe, copyset, target);
			} else if (isJunctor(initEID)) {
				Vertex junctor = graph.junctorForEID(initEID);

				boolean haveInPath = false;
				for (Edge edge : graph.inEdges(junctor)) {
					if (copyset.contains(edge.eid())) {
						haveInPath = true;
						break;
					}
				}
				if (!haveInPath) {
					for (Edge edge : graph.inEdges(junctor)) {
						addToWhitelistIfNotInCopyset(fringe, copyset, edge);
					}
				}
				boolean haveOutPath = false;
				for (Edge edge : graph.outEdges(junctor)) {
					if (copyset.contains(edge.eid())) {
						haveOutPath = true;
						break;
					}
				}
				if (!haveOutPath) {
					for (Edge edge : graph.outEdges(junctor)) {
						addToWhitelistIfNotInCopyset(fringe, copyset, edge);
					}
				}
			} else if (isGroup(initEID)) {
				Vertex group = graph.groupForEID(initEID);
				try {
					for (Vertex child : graph.children(group)) {
						addToWhitelistIfNotInCopyset(fringe, copyset, child);
					}
				} catch (GroupRequiredException e) {
					e.printStackTrace();
				}
			}
		}

		// add the edges between copied entities whose least common parent is also copied
		for (EID eid : copyset) {
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge inEdge : graph.inEdges(entity)) {
					if (!fringe.contains(inEdge.eid())) {
						Vertex source = graph.source(inEdge);
						if (copyset.contains(source.eid())) {
							Vertex lca = graph.leastCommonParent(entity, source);
							// An edge whose endpoints have no common parent is never added by this
							// pass.
							if (lca != null && copyset.contains(lca.eid())) {
								addToWhitelistIfNotInCopyset(fringe, copyset, inEdge);
							}
						}
					}
				}

				for (Edge outEdge : graph.outEdges(entity)) {
					if (!fringe.contains(outEdge.eid())) {
						Vertex target = graph.target(outEdge);
						if (copyset.contains(target.eid())) {
							Vertex lca = graph.leastCommonParent(entity, target);
							if (lca != null && copyset.contains(lca.eid())) {
								addToWhitelistIfNotInCopyset(fringe, copyset, outEdge);
							}
						}
					}
				}
			}
		}

		copyset.addAll(fringe);

		return copyset;
	}

	public void setCopysetFromSelection(boolean cut) {
		Set<EID> copyset = createCopysetFromSelection(cut);
		FLApplication.myApp().setCopyset(this, copyset, cut);
	}

	/**
	 * Only the accumulated set is checked, not the fringe, so an element can be queued twice; the
	 * set keeps the result free of duplicates. The selection methods reuse this with the new
	 * selection as that set.
	 */
	private void addToWhitelistIfNotInCopyset(LinkedList<EID> fringe, Set<EID> copyset, GraphElement elem) {
		EID eid = elem.eid();

		if (!copyset.contains(eid)) {
			fringe.add(eid);
		}
	}

	public void transferCopyset() {
		// Layout preparation happens before anything else, so it precedes even the early return.
		prepareForLayout();
		FLApplication app = FLApplication.myApp(); 
		FLDocument srcDoc = app.getCopysetDocument(); 

		if (!canPaste() || srcDoc == null) {
			return; // safety valve
		}

		Vertex pastegroup;
		if (!hasSelection()) { 
			pastegroup = null;
		} else { 
			pastegroup = graph.groupForEID(singleSelectedElement()); 
		}
		if (pastegroup == null && hoistKey != null) { // paste into the hoist if possible
			pastegroup = vertexForKey(hoistKey);
		}
		LogicGraph.AttributeFilter filter = null;

		// duplicateFilter applies only when pasting from another document.
		if (srcDoc != getDocument()) {
			filter = duplicateFilter;
		}

		Set<EID> addedIDs = new HashSet<EID>();			// all the IDs that were added
		Set<EID> removedIDs = new HashSet<EID>();		// all the IDs that were removed
		boolean moving = app.isCopysetForMove();

		// DocumentEdit takes the removed set before the added set, the reverse of
		// ElementsChangedPostOp. Both sets are still empty here and are filled by the duplication
		// and deletion below.
		DocumentEdit duplicateEdit = new DocumentEdit(bndl.getString("fl.command.paste"), removedIDs, addedIDs, true);

		// duplicate the copyset of the source document into this document
		Collection<String> messages = graph.duplicateSubgraph(srcDoc.graph, filter, srcDoc.domainManager, domainManager, defaultEntityClass, pastegroup, app.getCopyset(), addedIDs, duplicateEdit);

		// Deletion comes after duplication so the originals still exist while they are copied, and
		// both changes land in one undoable edit.
		if (moving && this == srcDoc) { // if moved within this document, delete the originals
			deleteCopyset(duplicateEdit, removedIDs);
		}

		// The edit is performed, ended and registered before the post-operation posts
		// ELEMENTS_CHANGED.
		performOperate(duplicateEdit);
		duplicateEdit.end();
		addUndoableEdit(duplicateEdit);

		duplicateEdit.setPostOperation(new ElementsChangedPostOp(addedIDs, removedIDs));
		duplicateEdit.doPostOp();
		setNeedsLayout(true, addedIDs);

		if (!moving && this == srcDoc) { // if copied into same document, keep the copyset
			keepCopysetOnLayout = true;
		}

		// A move across documents removes the originals through the source document's own undoable
		// edit, not this one.
		if (moving && this != srcDoc) { // if moved to another document, delete the copyset from srcDoc
			srcDoc.deleteCopyset();
		}

		boolean gotMsgs = false;

		// With the display locked, messages go to the scripting console instead of modal dialogs;
		// the console is flushed only if something was written.
		for (String msg : messages) {
			if (isDisplayLocked()) {
				ScriptingManager.getManager().showConsole().append(bndl.getString(msg));
			} else {
				JOptionPane.showMessageDialog(getCanvasComponent(), bndl.getString(msg));				
			}
			gotMsgs = true;
		}
		
		if (gotMsgs && isDisplayLocked()) {
			try {
				ScriptingManager.getManager().showConsole().flush();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Empties the application's copyset while removing each element deeply. Elements no longer in
	 * the graph are skipped but still dropped from the copyset.
	 */
	private void deleteCopyset(UndoableEdit edit, Set<EID> removedIDs) {
		Set<EID> copyset = FLApplication.myApp().getCopyset();
		
		if (!copyset.isEmpty()) {
			for (Iterator<EID> i = copyset.iterator(); i.hasNext();) {
				EID eid = i.next();
				GraphElement el = graph.elementForEID(eid);
				
				if (el != null) {
					graph.remove(el, true/*deep*/, removedIDs, edit);
				}
				
				i.remove();
			}
		}
	}

	public void deleteCopyset() {
		prepareForLayout();
		
		FLApplication app = FLApplication.myApp();
		
		// Only the document that owns the copyset deletes it; the edit has no added set.
		if (app.getCopysetDocument() == this) {
			Set<EID> removedIDs;

			if (!app.getCopyset().isEmpty()) {
				removedIDs = new HashSet<EID>();

				DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.cut"), removedIDs, null); 
				deleteCopyset(edit, removedIDs);
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);

				edit.setPostOperation(new ElementsChangedPostOp(null, removedIDs));
				edit.doPostOp();
				setNeedsLayout(true, null);
			}
		}
	}

	public void ownCopyset() {
		FLApplication app = FLApplication.myApp();
		Set<EID> copyset = app.getCopyset();
		boolean moving = app.isCopysetForMove();
		FLDocumentController docController = myDocumentController();

		for (EID eid : copyset) {
			docController.setIsInCopyset(eid, true, moving); 
		}
	}

	/**
	 * Clears the copyset flag on every element of the graph, not only on current copyset members.
	 */
	public void disownCopyset() {
		FLDocumentController docController = myDocumentController();
		DecisionGraph doc = graph;

		if (docController == null || doc == null) { // safety net
			return;
		}

		Iteration<GraphElement> iteration = new Iteration<GraphElement>(doc.elements().iterator());
		
		for (GraphElement el : iteration) {
			docController.setIsInCopyset(el.eid(), false, false);
		}
	}

	public void addSuccessorsToSelection() {
		Set<EID> newSelection = new HashSet<EID>();

		// Adds one step only. Back edges are never followed, and an edge's head is added only if
		// it lies inside the hoist.
		for (EID eid : selection()) { // add out edges for each selected entity or junctor, add only heads of selected edges
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.outEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.outEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex target = graph.target(edge);
					if (inHoist(target)) {
						newSelection.add(target.eid());
					}
				}
			}
		}

		setSelection(newSelection);
	}

	/**
	 * Transitive version of addSuccessorsToSelection. Back edges are skipped and each element is
	 * expanded once it is in the new selection, which keeps the walk finite.
	 */
	public void addAllSuccessorsToSelection() {
		LinkedList<EID> fringe = new LinkedList<EID>(); // selection fringe
		Set<EID> newSelection = new HashSet<EID>(); // accumulate new selection here

		fringe.addAll(selection);

		while (!fringe.isEmpty()) {
			EID eid = fringe.remove();
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.outEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex target = graph.target(edge);
					if (inHoist(target)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, target);
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.outEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			}
		}
		setSelection(newSelection);
	}

	public void addPredecessorsToSelection() {
		Set<EID> newSelection = new HashSet<EID>();

		for (EID eid : selection()) { // add in edges for each selected entity or junctor, add only tails of selected edges
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.inEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.inEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex source = graph.source(edge);
					if (inHoist(source)) {
						newSelection.add(source.eid());
					}
				}
			}
		}

		setSelection(newSelection);
	}

	/**
	 * Transitive version of addPredecessorsToSelection, with the same back-edge and hoist rules.
	 */
	public void addAllPredecessorsToSelection() { 
		LinkedList<EID> fringe = new LinkedList<EID>(); // selection fringe
		Set<EID> newSelection = new HashSet<EID>(); // accumulate new selection here

		fringe.addAll(selection);

		while (!fringe.isEmpty()) {
			EID eid = fringe.remove();
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.inEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex source = graph.source(edge);
					if (inHoist(source)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, source);
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.inEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			}
		}
		setSelection(newSelection);
	}

	public void addEdgeHeadEntitySelection() {
		// Acts only when exactly one element, an edge, is selected; the selection moves to its
		// head only if the head is inside the hoist.
		if (selection.size() == 1) {
			EID eid = singleSelectedElement();
			if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				Vertex target = graph.target(edge);
				if (inHoist(target)) {
					setSelection(target.eid());
					if (!displayLocked) {
						getCanvasComponent().reveal();
					}
				}
			}
		}
	}

	public void addEdgeTailEntitySelection() {
		if (selection.size() == 1) {
			EID eid = singleSelectedElement();
			if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				Vertex source = graph.source(edge);
				if (inHoist(source)) {
					setSelection(source.eid());
					if (!displayLocked) {
						getCanvasComponent().reveal();
					}
				}
			}
		}
	}

	/**
	 * Needs exactly two entities in the selection; with fewer, or with three or more, it returns
	 * without changing anything.
	 */
	public void selectPathsBetweenEntities() {
		EID prev = null;
		EID eid1 = null;

		for (EID eid : selection()) { // find two entities in selection but allow other elements in selection (ignore them)
			if (isEntity(eid)) {
				if (prev != null) {
					if (eid1 != null) {
						return;
					} else {
						eid1 = eid;
					}
				} else {
					prev = eid;
				}
			}
		}

		EID eid2 = eid1;
		
		if (eid2 == null) {
			return;
		}

		DecisionGraph g = graph();
		PathFinder finder = new PathFinder(g.internalAcyclicGraph());

		finder.findAllPaths(vertexForKey(prev), vertexForKey(eid2));

		List<?> paths = finder.paths();
		Set<EID> newSelection = new HashSet<EID>();

		newSelection.add(prev);
		newSelection.add(eid2);

		for (Object object : paths) {			
			@SuppressWarnings("unchecked")
			Stack<Object> path = (Stack<Object>)object;
			Object prevObject = null;
						
			// A path alternates vertices and edges. An edge is held until a vertex inside the
			// hoist follows it; a held edge left at the end of the path is still selected.
			for (Object o : path) {
				Object currentObject = o;
				if (currentObject instanceof Vertex) {
					Vertex v = (Vertex)currentObject;
					if (inHoist(v)) {
						Vertex vertex = (Vertex)currentObject;
						Edge edge = (Edge)prevObject;
						newSelection.add(edge.eid());
						newSelection.add(vertex.eid());
						prevObject = null;
					}
				} else {
					prevObject = currentObject;
				}
			}
			if (prevObject != null) {
				Edge edge = (Edge)prevObject;
				newSelection.add(edge.eid());
			}
		}
		setSelection(newSelection);
		if (!displayLocked) {
			getCanvasComponent().reveal();
		}
	}

	public void reverseSelectedEdges() {
		HashSet<EID> edges = new HashSet<EID>();
		
		if (selection.isEmpty()) {
			return;
		}
		
		for (EID eid : selection) {
			if (isEdge(eid)) {
				edges.add(eid);
			}
		}

		DecisionGraph g = graph;

		// Each selected edge is first reversed only to test the result, then reversed back, so the
		// graph is unchanged whenever a warning is shown.
		g.addEdgePair(edges);
		
		// reverse all edges in place to test whether any would create a cycle, parallel edge, or bad junctor
		for (EID eid : edges) {
			Edge edge = g.edgeForEID(eid);
			edge.reverse();
		}
		
		int problem = 0;
		// Back edges are not validated, and the first failure stops the check: 1 is a cycle, 2 a
		// parallel edge, 3 a bad junctor.
		for (EID eid : edges) {
			if (isBackEdge(eid)) {
				continue;
			}
			try {
				g.validAlteredEdge(g.edgeForEID(eid));
			} catch (WouldCreateCycleException e) {
				problem = 1;
				break;
			} catch (WouldCreateParallelEdgeException e) {
				problem = 2;
				break;
			} catch (InvalidJunctorException e) {
				problem = 3;
				break;
			}
		}
		
		// undo the test reversal
		for (EID eid : edges) {
			Edge edge = g.edgeForEID(eid);
			edge.reverse();
		}
		
		if (problem != 0) {
			if (problem == 1) {
				myDocumentController().setWarning("fl.warning.cycles");
			} else if (problem == 2) {
				myDocumentController().setWarning("fl.warning.parallel.edges");
			} else if (problem == 3) {
				myDocumentController().setWarning("fl.warning.bad.junctor");
			}
			return;
		}
		
		// The real reversal goes through an edit so it can be undone.
		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.reverse.edges"));
		
		for (EID eid : edges) {
			Edge edge = g.edgeForEID(eid);
			g.reverseEdge(edge, edit);
		}
		
		performOperate(edit);
		edit.end();
		addUndoableEdit(edit);
		
		setNeedsLayout(true, new HashSet<EID>(selection));
	}
	
	public void swapSelectedElements() {
		EID elem1 = null;
		boolean foundElems = false;
		
		// Only the first two elements in the selection's iteration order are considered; any
		// others are ignored.
		for (EID sel : selection) {
			if (elem1 == null) {
				elem1 = sel;
				continue;
			}
			
			// found second selected element	
			if (isEntity(elem1) && isEntity(sel)) {
				swapVertices(graph.entityForEID(elem1), graph.entityForEID(sel));
				foundElems = true;
			} else if (isGroup(elem1) && isGroup(sel)) {
				swapVertices(graph.groupForEID(elem1), graph.groupForEID(sel));
				foundElems = true;
			} else if (isJunctor(elem1) && isJunctor(sel)) {
				swapVertices(graph.junctorForEID(elem1), graph.junctorForEID(sel));
				foundElems = true;
			} else if (isEdge(elem1) && isEdge(sel)) {
				boolean good = true;
				foundElems = true;
				// A back edge can be swapped only with another back edge; a mixed pair produces
				// the warning instead.
				if (isBackEdge(elem1) != isBackEdge(sel)) {
					good = false;
				} else {
					swapEdges(graph.edgeForEID(elem1), graph.edgeForEID(sel));
				}
				if (!good) {
					foundElems = false;
				}
			}
			
			break;
		}
		
		// Also reached when fewer than two elements are selected or their kinds differ.
		if (!foundElems) {
			myDocumentController().setWarning("fl.warning.select.two.elements");
		}
	}
	
	private void swapVertices(Vertex ob1, Vertex ob2) {
		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.swap.elements"));
		
		graph.swapVertices(ob1, ob2, edit);

		performOperate(edit);
		edit.end();
		addUndoableEdit(edit);
		
		setNeedsLayout(true);
	}

	private void swapEdges(Edge edge1, Edge edge2) {
		DocumentEdit de = makeDocumentEdit(bndl.getString("fl.swap.elements"));
		graph.swapEdges(edge1, edge2, de);
		performOperate(de);
		de.end();
		addUndoableEdit(de);
		setNeedsLayout(true);
	}

	public void swapSelectedForwardAndBackEdges() {
		if (selection.size() != 2) {
			return;
		}
		Set<EID> affectedEIDs = new HashSet<EID>(selection);
		Iterator<EID> sIter = affectedEIDs.iterator();
		EID eid1 = sIter.next();
		EID eid2 = sIter.next();
		if (!isEdge(eid1) || !isEdge(eid2)) {
			return;
		}
		boolean isBack1 = isBackEdge(eid1);
		boolean isBack2 = isBackEdge(eid2);
		// Exactly one of the two edges must be a back edge; two forward or two back edges have
		// nothing to swap.
		if (!(isBack1 ^ isBack2)) {
			myDocumentController().setWarning("fl.warning.edges.same.kind");
			return;
		}
		Edge edge1 = graph.edgeForEID(eid1);
		Edge edge2 = graph.edgeForEID(eid2);
		// Temporarily flip both edges to validate the swap, then restore them
		graph.setBackEdge(edge1, !isBack1, null);
		graph.setBackEdge(edge2, !isBack2, null);
		boolean wouldCreateCycle = false;
		boolean wouldCreateParallel = false;
		boolean invalidJunctor = false;
		try {
			graph.validAlteredEdge(isBack1 ? edge1 : edge2);
		} catch (WouldCreateCycleException e) {
			wouldCreateCycle = true;
		} catch (WouldCreateParallelEdgeException e1) {
			wouldCreateParallel = true;
		} catch (InvalidJunctorException e2) {
			invalidJunctor = true;
		}
		graph.setBackEdge(edge1, isBack1, null);
		graph.setBackEdge(edge2, isBack2, null);
		if (wouldCreateCycle) {
			myDocumentController().setWarning("fl.warning.cycles");
			return;
		}
		if (wouldCreateParallel) {
			myDocumentController().setWarning("fl.warning.parallel.edges");
			return;
		}
		if (invalidJunctor) {
			myDocumentController().setWarning("fl.warning.bad.junctor");
			return;
		}
		DocumentEdit de = makeDocumentEdit(bndl.getString("fl.swap.edges"));
		// The set is reused. From here it holds edge1 plus whatever changeEdge adds, and that
		// becomes the selection after layout.
		affectedEIDs.clear();
		graph.setBackEdge(edge1, !isBack1, de);
		if (isBack1) {
			graph.setForwardOperator(edge1, null, de);
			graph.setReverseOperator(edge1, null, de);
			graph.setConfidence(edge1, null, de);
		} else {
			graph.setForwardOperator(edge1, graph.operatorFamily().forwardEdgeOperator(), de);
			graph.setReverseOperator(edge1, graph.operatorFamily().reverseEdgeOperator(), de);
		}
		affectedEIDs.add(edge1.eid());
		graph.changeEdge(edge1, !isBack1, affectedEIDs, de);
		graph.changeEdge(edge2, !isBack2, affectedEIDs, de);
		performOperate(de);
		de.end();
		addUndoableEdit(de);
		setNeedsLayout(true, affectedEIDs);
	}

	private boolean wouldCreateForwardCycleOrParallel(Edge forwardEdge) {
		// Scripted operations examine the filtered view of the graph.
		boolean filtered = isScriptedOperate();
		Vertex theSource = graph.source(forwardEdge, filtered);
		Vertex theTarget = graph.target(forwardEdge, filtered);
		// Parallel check: another forward edge already runs from the same source to the same
		// target.
		for (Edge edge : graph.outEdges(theSource, filtered)) {
			if (edge != forwardEdge && !graph.isBackEdge(edge) && graph.target(edge, filtered)
							.equals(theTarget)) {
				return true;
			}
		}
		// Breadth-first search along forward edges from the target back to the source
		Set<Vertex> visited = new HashSet<Vertex>();
		Deque<Vertex> queue = new ArrayDeque<Vertex>();
		queue.add(theTarget);
		visited.add(theTarget);
		while (!queue.isEmpty()) {
			Vertex next = queue.poll();
			for (Edge edge : graph.outEdges(next, filtered)) {
				if (!graph.isBackEdge(edge)) {
					Vertex target = graph.target(edge, filtered);
					if (target.equals(theSource)) {
						return true;
					}
					if (visited.add(target)) {
						queue.add(target);
					}
				}
			}
		}
		return false;
	}

	public boolean setEdgeIsBackEdge(EID eid, boolean asBackEdge) {
		if (!isEdge(eid)) {
			return false;
		}
		boolean origVal = isBackEdge(eid);
		// Asking for the current state succeeds without recording an edit.
		if (origVal == asBackEdge) {
			return true;
		}
		Edge edge = graph.edgeForEID(eid);
		// Only a change to forward can be refused; making an edge a back edge is never checked.
		if (!asBackEdge && wouldCreateForwardCycleOrParallel(edge)) {
			return false;
		}
		DocumentEdit de = makeDocumentEdit("Set Back Edge");
		graph.setBackEdge(edge, asBackEdge, de);
		if (origVal) {
			graph.setForwardOperator(edge, null, de);
			graph.setReverseOperator(edge, null, de);
			graph.setConfidence(edge, null, de);
		} else {
			graph.setForwardOperator(edge, graph.operatorFamily().forwardEdgeOperator(), de);
			graph.setReverseOperator(edge, graph.operatorFamily().reverseEdgeOperator(), de);
		}
		Set<EID> affectedIDs = new HashSet<EID>();
		affectedIDs.add(eid);
		graph.changeEdge(edge, asBackEdge, affectedIDs, de);
		performOperate(de);
		de.end();
		addUndoableEdit(de);
		setNeedsLayout(true, affectedIDs);
		return true;
	}

	public boolean inGestureTableMode() {
		FLDocumentWindow window = myDocumentController().myWindow();
		// Requires the controller to have a window.
		assert window != null;
		return window.inGestureTableMode();
	}

	public boolean canElementInlineEdit(RKey key) {
		// Entities and groups can always be edited inline through their title, even without an
		// editable annotation.
		if (canElementHaveEditableAnnotation(key)) {
			return true;
		}
		EID eid = GraphUtils.eidForKey(key);
		return eid != null && (isEntity(eid) || isGroup(eid));
	}

	public boolean canElementPartInlineEdit(RKey key) {
		if (canElementPartHaveEditableAnnotation(key)) {
			return true;
		}
		EID eid = GraphUtils.eidForKey(key);
		return eid != null && (isEntity(eid) || isGroup(eid));
	}

	public String debugStringForKey(RKey key) {
		if (key == null) {
			return "null";
		}
		String extra = "";
		if (key instanceof AID) {
			// An AID is described through its element's EID and tagged with " [AID]".
			key = GraphUtils.eidForKey(key);
			extra = " [AID]";
		}
		if (isEntity((EID) key)) {
			return "entity" + extra;
		}
		if (isJunctor((EID) key)) {
			return "junctor" + extra;
		}
		if (isEdge((EID) key)) {
			return "edge" + extra;
		}
		return "group" + extra;
	}

	public @Nullable String inlineEditForElement(RKey key) {
		// The assertion message uses debugStringForKey, which calls anything that is not an
		// entity, junctor or edge a group.
		assert canElementInlineEdit(key) : "inlineEditForElement cannot edit " + debugStringForKey(key);
		EID eid = GraphUtils.eidForKey(key);
		// An editable annotation takes precedence over the title. With no vertex for the key, the
		// result is null.
		if (canElementHaveEditableAnnotation(key)) {
			return noteForElement(eid, true);
		}
		String title = null;
		Vertex vertex = graph.vertexForEID(eid);
		if (vertex != null) {
			title = graph.getTitle(vertex);
		}
		return title;
	}

	public @Nullable boolean isInlineEditStyledForElement(RKey key) {
		return canElementHaveEditableAnnotation(key);
	}

	public void setInlineEditForElement(String str, RKey key) {
		EID eid = GraphUtils.eidForKey(key);
		if (canElementHaveEditableAnnotation(key)) {
			setNoteForElement(str, eid);
		} else {
			setTitleForElement(str, eid);
		}
	}

	public EID getHoistKey() {
		return hoistKey;
	}

	private void changeHoistKey(EID hoistKey) {
		this.hoistKey = hoistKey;
		myDocumentController().myWindow().setGraphHoisted(this.hoistKey);
	}

	private void setHoistKey(EID eid) {
		// A non-group key is ignored, so no edit is recorded.
		if (isGroup(eid)) {
			DocumentEdit de = new DocumentEdit(bndl.getString("fl.command.hoist.group"));
			de.addEdit(new HoistEdit(hoistKey, eid));
			// The collapsed group is expanded inside the same edit, so undoing the hoist collapses
			// it again. A GroupRequiredException is ignored and the hoist still goes ahead.
			if (isCollapsed(eid)) {
				try {
					graph.setGroupCollapsed(graph.groupForEID(eid), false, false, de);
				} catch (GroupRequiredException e) {
				}
			}
			// The notification is sent only after the edit is registered and layout is requested,
			// so listeners see the new hoist state.
			de.setNotification("HOIST_CHANGED");
			de.end();
			addUndoableEdit(de);
			changeHoistKey(eid);
			hoistingInProgress = true;
			setNeedsLayout(true, new HashSet<EID>());
			de.doNotification();
		}
	}

	public void setHoistKeyFromSelection() {
		for (EID eid : selection()) {
			if (isGroup(eid)) {
				setHoistKey(eid);
				break;
			}
		}
	}

	public void setHoistKeyToParent() {
		setHoistKeyToAncestor(1);
	}

	public void setHoistKeyToAncestor(int count) {
		if (hoistKey != null) {
			Vertex root = graph.vertexForEID(hoistKey);
			Vertex parent = graph.parent(root);
			// The count decreases only at group ancestors, so a count of 1 finds the nearest
			// enclosing group. A count of 0 or less never reaches zero, walks to the root and
			// unhoists.
			while (parent != null && (!graph.isGroup(parent) || --count != 0)) {
				parent = graph.parent(parent);
			}
			if (parent != null) {
				setHoistKey(parent.eid());
			} else {
				clearHoistKey();
			}
		}
	}

	public void clearHoistKey() {
		if (hoistKey != null) {
			DocumentEdit de = new DocumentEdit(bndl.getString("fl.command.unhoist"));
			de.addEdit(new HoistEdit(hoistKey, null));
			de.setNotification("HOIST_CHANGED");
			de.end();
			addUndoableEdit(de);
			changeHoistKey(null);
			hoistingInProgress = true;
			setNeedsLayout(true, new HashSet<EID>());
			de.doNotification();
		}
	}

	public boolean inHoist(GraphElement element) {
		if (hoistKey == null) {
			return true;
		}
		try {
			// An edge counts as inside the hoist when either endpoint lies in the hoisted group.
			// Any GroupRequiredException makes the element count as outside.
			if (element instanceof Edge) {
				Vertex edgeSource = graph.source((Edge) element);
				Vertex edgeTarget = graph.target((Edge) element);
				return vertexDescendsFromGroup(edgeSource.eid(), hoistKey)
								|| vertexDescendsFromGroup(edgeTarget.eid(), hoistKey);
			} else {
				return vertexDescendsFromGroup(element.eid(), hoistKey);
			}
		} catch (GroupRequiredException e) {
			return false;
		}
	}

	public void newDocumentFromSelection() {
		if (hasSelection()) {
			FLDocument newDocument = (FLDocument) FLApplication.app().newDocument();
			if (newDocument != null) {
				newDocument.transferSelection(this, true);
			}
		}
	}

	/**
	 * This document receives the copy; the document passed in is the source.
	 */
	public void transferSelection(FLDocument document, boolean undoable) {
		if (!document.hasSelection()) {
			return;
		}
		DocumentEdit de = null;
		prepareForLayout();
		FLApplication.myApp();
		Set<EID> addedIDs = new HashSet<EID>();
		if (undoable) {
			// The edit shares addedIDs, which duplicateSubgraph fills in.
			de = new DocumentEdit(bndl.getString("fl.command.new.document.from.selection"), null, addedIDs, true);
		}
		LogicGraph.AttributeFilter filter = null;
		// The duplicate filter applies only when copying from a different document.
		if (document != getDocument()) {
			filter = duplicateFilter;
		}
		Collection messages = graph.duplicateSubgraph(document.graph, filter, document.domainManager, domainManager,
						defaultEntityClass, null, document.createCopysetFromSelection(false), addedIDs, de);
		if (addedIDs.size() > 0) {
			if (de != null) {
				performOperate(de);
				de.end();
				addUndoableEdit(de);
				de.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
				de.doPostOp();
			}
			setNeedsLayout(true, addedIDs);
		}
		boolean anyMessages = false;
		for (String messageKey : (Collection<String>) messages) {
			// While the display is locked, messages go to the scripting console rather than modal
			// dialogs, and the console is flushed once at the end.
			if (isDisplayLocked()) {
				ScriptingManager.getManager().showConsole().append(bndl.getString(messageKey));
			} else {
				JOptionPane.showMessageDialog(getCanvasComponent(), bndl.getString(messageKey));
			}
			anyMessages = true;
		}
		if (anyMessages && isDisplayLocked()) {
			try {
				ScriptingManager.getManager().showConsole().flush();
			} catch (IOException e) {
			}
		}
	}

	public void beginCoalesceUndo() {
		// Calling this again while coalescing keeps the edits already pending.
		if (pendingUndoableEdits == null) {
			pendingUndoableEdits = new Vector<UndoableEdit>();
		}
	}

	public void endCoalesceUndo(String name) {
		if (pendingUndoableEdits != null && myDocumentController() != null
						&& myDocumentController().myWindow() != null) {
			Vector<UndoableEdit> edits = pendingUndoableEdits;
			pendingUndoableEdits = null;
			if (edits.size() > 0) {
				SmartNamedCompoundEdit compound = new SmartNamedCompoundEdit(name);
				for (UndoableEdit edit : edits) {
					compound.addEdit(edit);
				}
				// Any operate skipped by performOperate runs once here, in its own edit at the end
				// of the compound, so one undo reverts the batch and its recalculation together.
				if (hasDeferredOperate) {
					DocumentEdit de = new DocumentEdit(bndl.getString("fl.command.operate"));
					graph.operate(de);
					de.end();
					compound.addEdit(de);
				}
				compound.end();
				addUndoableEdit(compound);
			}
		}
		// The deferred-operate flags are reset even when no compound edit was built.
		deferredOperate = false;
		hasDeferredOperate = false;
	}

	public boolean isCoalescingUndo() {
		// Right after beginCoalesceUndo this is still false, until an edit is pending.
		return pendingUndoableEdits != null && pendingUndoableEdits.size() > 0;
	}

	public void performOperate(UndoableEdit edit) {
		// While coalescing, only the first call operates at once. Later calls set a flag, which
		// endCoalesceUndo or performDeferredOperate settles.
		if (pendingUndoableEdits != null) {
			// While coalescing, only the first operate runs; later ones are deferred
			if (!deferredOperate) {
				graph.operate(edit);
				deferredOperate = true;
			} else {
				hasDeferredOperate = true;
			}
		} else {
			graph.operate(edit);
		}
	}

	public void performDeferredOperate() {
		if (hasDeferredOperate) {
			DocumentEdit de = makeDocumentEdit(FLRes.r.getBundle().getString("fl.command.operate"));
			graph().operate(de);
			de.end();
			addUndoableEdit(de);
			hasDeferredOperate = false;
		}
	}

	public void lockDisplay() {
		displayLocked = true;
		myDocumentController().myWindow().getSidebarArea().setLocked(true);
	}

	public void unlockDisplay(boolean suppressAnimation) {
		displayLocked = false;
		if (myDocumentController() != null && myDocumentController().myWindow() != null) {
			myDocumentController().myWindow().getSidebarArea().setLocked(false);
			myDocumentController().syncWindowControlsToDocument();
			// A layout requested while locked is posted now and takes precedence over a deferred
			// update. Without a stored selection, the current selection is restored after layout.
			if (needsLayout) {
				prepareForLayout();
				if (selectionAfterLayout == null) {
					selectionAfterLayout = new HashSet<EID>(selection);
				}
				// suppressAnimation only turns animation off and never turns it back on.
				if (suppressAnimation) {
					layoutShouldAnimate = false;
				}
				NotificationCenter.defaultCenter().postNotification(new Notification("NEED_LAYOUT", this));
			} else if (deferredUpdate) {
				deferredUpdate = false;
				if (suppressAnimation) {
					layoutShouldAnimate = false;
				}
				updateAll();
			}
		}
	}

	public void setIsScriptedOperate(boolean inScriptedOperate) {
		this.inScriptedOperate = inScriptedOperate;
	}

	public boolean isScriptedOperate() {
		return inScriptedOperate;
	}

	public boolean closeDocument(boolean confirm) {
		FLDocumentController controller = myDocumentController();
		FLDocumentWindow window = controller.myWindow();
		UUID instanceUUID = getInstanceUUID();
		boolean closed = false;
		window.postDocumentNeedsData();
		// This is the last controller on the window: confirm if asked, drop hoist and selection,
		// then hide the window. Otherwise the window decides whether to close.
		if (window.documentControllerCount() == 1) {
			closed = !confirm || controller.windowShouldClose(window);
			if (closed) {
				setHoistKey(null);
				selectAll();
				clearSelection();
				window.getWindow().setVisible(false);
				FLApplication.myApp().closeDocument(this);
			}
		} else if (window.performClose(confirm, this)) {
			closed = true;
		}
		if (closed) {
			// The unnamed and recovery files for this instance are deleted only after a close; a
			// failed delete is ignored.
			String unnamedPath = FLApplication.pathToUnnamedDoc(instanceUUID);
			if (unnamedPath != null) {
				new File(unnamedPath).delete();
			}
			String recoveryPath = FLApplication.pathToRecoveryDoc(instanceUUID);
			if (recoveryPath != null) {
				new File(recoveryPath).delete();
			}
		}
		return closed;
	}

	private class AnnotationMatcher implements GraphElementMatcher {
		private String text;

		public AnnotationMatcher(String text) {
			this.text = text;
		}

		/**
		 * The match is a case-sensitive substring test; an element with no note never matches.
		 */
		public boolean match(GraphElement element) {
			EID eid = element.eid();
			String str = noteForElement(eid, false);
			return str != null && str.indexOf(text) != -1;
		}
	}
	
	
	private class FindMatcher implements GraphElementMatcher {

		private FindAttributes findAttrs;
		private Object pattern;
		private boolean searchLabels;
		private boolean searchNotes;
		private boolean searchAttrNames;
		private boolean searchAttrValues;
		private boolean searchResources;

		public FindMatcher(String pattern, FindAttributes findAttrs) {
			setupAttrs(findAttrs);
			// The pattern must be prepared after setupAttrs, because prepareSearch uses the
			// attributes stored there.
			this.pattern = this.findAttrs.prepareSearch(pattern);
		}


		public FindMatcher(String pattern, String findAttrsString) {
			
			FindAttributes defaultFindAttrs = new FindAttributes();

			if (findAttrsString != null) {
				String[] fastSettings = findAttrsString.split(",");
				for (String setting: fastSettings) {
					String s = setting.trim();
					if (s.equals("titles") || s.equals("title")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName(), true);
					} else if (s.equals("annotations") || s.equals("annotation") || s.endsWith("notes") || s.endsWith("note")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName(), true);
					} else if (s.equals("attrnames")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName(), true);
					} else if (s.equals("attrvalues")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName(), true);
					} else if (s.equals("resources")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName(), true);
					} else if (s.equals("regex")) {
						defaultFindAttrs.put(FindAttributes.StandardSettings.REGULAR_EXPRESSION.toAttributeName(), true);
					} else if (s.equals("casesensitive")) {
						defaultFindAttrs.put(FindAttributes.StandardSettings.CASE_SENSITIVE.toAttributeName(), true);
					} else if (s.equals("wholewords") || s.equals("wholeword")) {
						defaultFindAttrs.put(FindAttributes.StandardSettings.WHOLE_WORDS_ONLY.toAttributeName(), true);
					}
				}
			}
			
			setupAttrs(defaultFindAttrs);
			this.pattern = this.findAttrs.prepareSearch(pattern);
		}
		
		
		/**
		 * Each search is on when its attribute is present at all; the stored value is never read.
		 * Resource search also needs a project start date.
		 */
		private void setupAttrs(FindAttributes attrs) {
			findAttrs = attrs;
			searchLabels = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName()) != null;
			searchNotes = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName()) != null;
			searchAttrNames = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName()) != null;
			searchAttrValues = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName()) != null;
			searchResources = getProjectStartDate() != null && this.findAttrs.get(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName()) != null;
		}
		

		/**
		 * Only elements inside the hoist can match. Vertices are checked by title, note,
		 * user-defined attribute name and value, and resources. Edges are checked only by note and
		 * user-defined attributes. The first hit returns true.
		 */
		@Override
		public boolean match(GraphElement element) {			
			if (isVertex(element.eid())) {
				Vertex vertex = (Vertex) element;
				if (inHoist(vertex)) {
					if (searchLabels) {
						String label = graph.getTitle(vertex);
						if (label != null && findAttrs.isMatch(pattern, label)) {
							return true;
						}
					}
					
					if (searchNotes) {
						String notes = graph.getNote(vertex, false);
						if (notes != null && findAttrs.isMatch(pattern, notes)) {
							return true;
						}
					}
					
					if (searchAttrNames) {
						Map<String, Object>attrs = graph.attributes(vertex);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String name = attrName;
									if (findAttrs.isMatch(pattern, name)) {
										return true;
									}
								}
							}
						}
					}
					
					if (searchAttrValues) {
						Map<String, Object>attrs = graph.attributes(vertex);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String value = attrs.get(attrName).toString();
									if (findAttrs.isMatch(pattern, value)) {
										return true;
									}
								}
							}
						}
					}


					if (searchResources) {
						Resource[] resources = getResources(vertex.eid());
						if (resources != null) {
							for (Resource r: resources) {
								String resourceName = r.getName();
								if (findAttrs.isMatch(pattern, resourceName)) {
									return true;
								}
								String resourceAbbrev = r.getAbbreviation();
								// The abbreviation is tested only when it differs from the name,
								// so the same text is not matched twice.
								if (resourceAbbrev != null && !resourceAbbrev.equals(resourceName)) {
									if (findAttrs.isMatch(pattern, resourceAbbrev)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
			
			if (isEdge(element.eid())) {
				Edge edge = (Edge) element;
				if (inHoist(edge)) {
					if (searchNotes) {
						String notes = graph.getNote(edge, false);
						if (notes != null && findAttrs.isMatch(pattern, notes)) {
							return true;
						}
					}
					
					if (searchAttrNames) {
						Map<String, Object>attrs = graph.attributes(edge);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String name = attrName;
									if (findAttrs.isMatch(pattern, name)) {
										return true;
									}
								}
							}
						}
					}
					
					if (searchAttrValues) {
						Map<String, Object>attrs = graph.attributes(edge);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String value = attrs.get(attrName).toString();
									if (findAttrs.isMatch(pattern, value)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
						
			return false;
		}
	}

	
	private class StopRenderWithFindShading implements MouseListener, KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
			setRenderWithFindShading(false);
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
			setRenderWithFindShading(false);
		}

		/**
		 * The ignore flag swallows exactly one click and is then cleared.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (_ignoreStopRenderWithFindShading) {
				_ignoreStopRenderWithFindShading = false;
			} else {
			 setRenderWithFindShading(false);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		/**
		 * A press clears the ignore flag and always ends find shading, as does any key press or
		 * typed key. Key release and mouse movement do not.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			_ignoreStopRenderWithFindShading = false;
			setRenderWithFindShading(false);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}
	}

		
	public class DocumentEdit extends SmartNamedCompoundEdit {

		private static final long serialVersionUID = 1L;

		private String name;
		private Set<EID> selectionAfterUndo;
		private Set<EID> selectionAfterRedo;
		private boolean animate;
		private boolean syncControls;
		private Runnable postOperation;
		private String notification;

		public DocumentEdit(String name, Set<EID> selAfterUndo, Set<EID> selAfterRedo, boolean animate) {
			super(name);
			selectionAfterUndo = selAfterUndo;
			selectionAfterRedo = selAfterRedo;
			this.animate = animate;
		}

		public DocumentEdit(String name, Set<EID> selAfterUndo, Set<EID> selAfterRedo) {
			this(name, selAfterUndo, selAfterRedo, true);

		}

		/**
		 * Both the undo and the redo selection start as copies of the current selection, so later
		 * changes to the live selection do not affect them.
		 */
		public DocumentEdit(String name, boolean animate) {
			this(name, new HashSet<EID>(selection()), new HashSet<EID>(selection()), animate);
		}

		public DocumentEdit(String name) {
			this(name, true);
		}

		public Vector<UndoableEdit> getUndoableEdits() {
			return new Vector<UndoableEdit>(edits);
		}

		@Override
		public String getPresentationName() {
			return name;
		}

		public void setPostOperation(Runnable Op) {
			postOperation = Op;
		}

		/**
		 * Layout is prepared before the child edits are undone and requested afterwards with the
		 * stored selection. Control sync, the post operation and the notification run only after
		 * that layout request.
		 */
		@Override
		public void undo() {
			prepareForLayout();
			super.undo();
			setNeedsLayout(animate, selectionAfterUndo);
			if (syncControls) {
				myDocumentController().syncWindowControlsToDocument();
			}
			if (postOperation != null) {
				postOperation.run();
			}
			if (notification != null) {
				doNotification();
			}
		}

		@Override
		public void redo() {
			prepareForLayout();
			super.redo();
			setNeedsLayout(animate, selectionAfterRedo);
			if (syncControls) {
				myDocumentController().syncWindowControlsToDocument();
			}
			if (postOperation != null) {
				postOperation.run();
			}
			if (notification != null) {
				doNotification();
			}
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNeedsSyncControls() {
			syncControls = true;
		}

		public void setNotification(String s) {
			notification = s;
		}

		public void doNotification() {
			if (notification != null) {
				NotificationCenter.defaultCenter().postNotification(new Notification(notification, FLDocument.this));
			}
		}

		public void doPostOp() {
			if (postOperation != null) {
				postOperation.run();
			}
		}

	}

	private class DocumentFieldEdit<T> extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private Field mField;
		private T mOldValue;
		private T mNewValue;

		/**
		 * The new value is written in the constructor, so creating this edit applies the change.
		 * The field is looked up by name on FLDocument only. If the lookup fails, the stack trace
		 * is printed and mField stays null, so undo and redo change nothing.
		 */
		public DocumentFieldEdit(String fieldName, T newValue) {
			mNewValue = newValue;
			try {
				mField = FLDocument.class.getDeclaredField(fieldName);
				mField.setAccessible(true);
				mOldValue = (T) mField.get(FLDocument.this);
				mField.set(FLDocument.this, mNewValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getPresentationName() {
			// The resource key is "Change " followed by the field name, so each field used here
			// needs a matching bundle entry.
			return bndl.getString("Change " + mField.getName());
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			try {
				if (mField != null)
					mField.set(FLDocument.this, mOldValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			try {
			if (mField != null)
				mField.set(FLDocument.this, mNewValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * There are exactly three header slots and three footer slots, and each array passed in must
	 * have at least three entries. Bit i of each mask marks slot i as changed. For example, a
	 * change to slot 2 only gives a mask of 1 << 2 = 4. Undo and redo touch only the marked slots.
	 */
	private class SetHeadersFootersEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;

		private String[] oldHeaders;
		private String[] newHeaders;
		private int headersAffected;

		private String[] oldFooters;
		private String[] newFooters;
		private int footersAffected;

		// set all headers and footers
		public SetHeadersFootersEdit(String[] newHeaders, String[] newFooters) {
			String[] myNewHeaders = new String[3];
			String[] myNewFooters = new String[3];
			for (int i = 0; i < 3; i++) {
				myNewHeaders[i] = newHeaders[i];
				myNewFooters[i] = newFooters[i];
			}
			// The constructor only records the old and new values and does not write headers or
			// footers.
			initEdit(myNewHeaders, myNewFooters);
		}

		// set one specific header and one specific footer, leaving the others as is;
		// an index that matches no slot leaves all of that kind as is
		public SetHeadersFootersEdit(String inNewHeader, int inHeaderIndex, String inNewFooter, int inFooterIndex) {

			String[] myNewHeaders = new String[3];
			String[] myNewFooters = new String[3];
			for (int i = 0; i < 3; i++) {
				myNewHeaders[i] = (inHeaderIndex == i) ? inNewHeader : headers[i];
				myNewFooters[i] = (inFooterIndex == i) ? inNewFooter : footers[i];
			}
			initEdit(myNewHeaders, myNewFooters);
		}

		/**
		 * The old values must be non-null, because equals is called on them.
		 */
		private void initEdit(String[] myNewHeaders, String[] myNewFooters) {
			oldHeaders = new String[3];
			oldFooters = new String[3];
			for (int i = 0; i < 3; i++) {
				oldHeaders[i] = headers[i];
				oldFooters[i] = footers[i];
			}

			newHeaders = myNewHeaders;
			headersAffected = 0;

			newFooters = myNewFooters;
			footersAffected = 0;

			for (int i = 0; i < 3; i++) {
				if (newHeaders != null)
					if (!oldHeaders[i].equals(newHeaders[i]))
						headersAffected |= 1 << i;
				if (newFooters != null)
					if (!oldFooters[i].equals(newFooters[i]))
						footersAffected |= 1 << i;
			}
		}

		public boolean didChange() {
			return (headersAffected != 0) || (footersAffected != 0);
		}

		@Override
		public String getPresentationName() {
			return bndl.getString("fl.command.set.header.footer");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			for (int i = 0; i < 3; i++) {
				if ((headersAffected & (1 << i)) != 0)
					headers[i] = oldHeaders[i];
				if ((footersAffected & (1 << i)) != 0)
					footers[i] = oldFooters[i];
			}
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			for (int i = 0; i < 3; i++) {
				if ((headersAffected & (1 << i)) != 0)
					headers[i] = newHeaders[i];
				if ((footersAffected & (1 << i)) != 0)
					footers[i] = newFooters[i];
			}
		}

	}


	private class EditNoteEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;
		private EID eid;
		private String oldText;
		private String newText;

		public EditNoteEdit(EID eid, String oldNote, String newNote) {
			this.eid = eid;
			this.oldText = oldNote;
			this.newText = newNote;
		}

		@Override
		public String getPresentationName() {
			return this.getClass().getSimpleName();
		}

		/**
		 * If the element is no longer in the graph, the note is left unchanged and no change is
		 * reported.
		 */
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			GraphElement element = graph.elementForEID(eid);
			if (element != null){
				graph.setNote(element, oldText, null);
				noteChanged(eid);
			}
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			GraphElement element = graph.elementForEID(eid);
			if (element != null){
				graph.setNote(element, newText, null);
				noteChanged(eid);
			}
		}
	}
	
	
	public class NoteSummary implements Comparable<NoteSummary> {
		private EID eid;
		private int number;
		private String text;

		public NoteSummary(EID eid, int number, String text) {
			this.eid = eid;
			this.number = number;
			this.text = text;
		}

		public EID getEID() {
			return eid;
		}

		public int getNumber() {
			return number;
		}

		public String getText() {
			return text;
		}

		/**
		 * Summaries sort by number alone, so two summaries with the same number compare as equal.
		 */
		@Override
		public int compareTo(NoteSummary o) {
			return Integer.compare(this.number, o.number);
		}

		/**
		 * For an entity, the type ID is shown in parentheses only when it is nonzero, and the
		 * title is quoted only when it is non-empty.
		 */
		public String getElementSummaryString() {
			StringBuilder sb = new StringBuilder();
			if (isEdge(eid)) {
				sb.append(bndl.getString("fl.edge"));
			} else if (isJunctor(eid)) {
				sb.append(bndl.getString("fl.junctor"));
			} else if (isEntity(eid)) {
				sb.append(bndl.getString("fl.entity"));
				int typeID = typeIDForElement(eid);
				if (typeID != 0) {
					sb.append(" (");
					sb.append(typeID);
					sb.append(")");
				}
				sb.append(", ");
				sb.append(getEntityClass(eid).getName());
				String title = titleForElement(eid);
				if (title != null && title.length() != 0) {
					sb.append(" \"");
					sb.append(titleForElement(eid));
					sb.append("\"");
				}
			} else if (isGroup(eid)) {
				sb.append(bndl.getString("fl.group"));
				String title = titleForElement(eid);
				if (title != null && title.length() != 0) {
					sb.append(" \"");
					sb.append(titleForElement(eid));
					sb.append("\"");
				}
			} else {
				sb.append("UNKNOWN");
			}
			return sb.toString();
		}

		public boolean isHidden() {
			return isHiddenInCollapse(eid);
		}
	}


	public class CustomSymbolsEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;
		private Vector<Symbol> symbolsChanged;
		private boolean removed;
		private boolean inUse;

		public CustomSymbolsEdit(Vector<Symbol> symbols, boolean removed, boolean inUse) {
			this.symbolsChanged = symbols;
			this.removed = removed;
			this.inUse = inUse;
		}

		/**
		 * The flag sent is true when the symbols are now removed. A removal redone gives true ^
		 * false = true; a removal undone gives true ^ true = false; an import undone gives false ^
		 * true = true.
		 */
		public void doNotify(boolean isUndo) {
			if (inUse) {
				NotificationCenter.defaultCenter().postNotification(
						new Notification("SYMBOL_CHANGED", FLDocument.this));
			}
			NotificationCenter.defaultCenter()
					.postNotification(
							new Notification("CUSTOM_SYMBOLS_CHANGED", FLDocument.this,
									new Object[] { removed ^ isUndo, symbolsChanged }));
		}

		@Override
		public String getPresentationName() {
			return bndl.getString(removed ? "fl.command.remove.symbols" : "fl.command.import.symbol");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			for (Symbol symbol : symbolsChanged) {
				if (removed) {
					getSymbolManager().enableSymbol(symbol);
				} else {
					getSymbolManager().disableSymbol(symbol);
				}
			}
			doNotify(true);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			for (Symbol symbol : symbolsChanged) {
				if (removed) {
					getSymbolManager().disableSymbol(symbol);
				} else {
					getSymbolManager().enableSymbol(symbol);
				}
			}
			doNotify(false);

		}

	}


	private static class ColorMenuItem extends JMenuItem {

		ColorMenuItem(String text) {
			super(text);
		}

		ColorMenuItem(String text, Icon icon) {
			super(text, icon);
		}

		/**
		 * Returns the label text, so any code that shows or compares this item as a string uses
		 * its label.
		 */
		@Override
		public String toString() {
			return this.getText();
		}

	}
	
	private class EdgeMenuItem extends RMenuItem {
		private double weight;
		
		public EdgeMenuItem(String title, double weight) {
			super(title, true);
			this.weight = weight;
		}
		
		public double getWeight() {
			return weight;
		}
	}
	
	private class GraphAttributeEdit<T> extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private T oldValue, newValue;
		private String attrName;
		private String cmdKey;

		/**
		 * When doNow is true the new value is applied immediately. Otherwise the caller must
		 * already have set it on the graph.
		 */
		public GraphAttributeEdit(T oldValue, T newValue, String attrName, String cmdKey, boolean doNow) {
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.attrName = attrName;
			this.cmdKey = cmdKey;
			if (doNow)
				graph.setAttribute(attrName, newValue, null);
		}

		public T getOldValue() {
			return oldValue;
		}

		public T getNewValue() {
			return newValue;
		}

		/**
		 * At least one of oldValue and newValue must be non-null, or this throws
		 * NullPointerException.
		 */
		public Class getValueClass()
		{
			if (oldValue != null)
				return oldValue.getClass();
			else
				return newValue.getClass();
		}
		
		@Override
		public String getPresentationName() {
			return bndl.getString(cmdKey);
		}		
		
		@Override
		public void undo() throws CannotUndoException {
			// super.undo() throws first if this edit cannot be undone, so the graph is left
			// untouched in that case.
			super.undo();
			graph.setAttribute(attrName, oldValue, null);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			graph.setAttribute(attrName, newValue, null);
		}
	}

	private class ProjectDateEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private EID eid;
		private FLDate oldDate, newDate;
		private boolean isEndDate, isPreferDate;

		public ProjectDateEdit(EID eid, FLDate oldDate, FLDate newDate, boolean isEndDate, boolean isPreferDate) {
			this.eid = eid;
			this.oldDate = oldDate;
			this.newDate = newDate;
			this.isEndDate = isEndDate;
			this.isPreferDate = isPreferDate;
		}

		@Override
		public String getPresentationName() {
			return getClass().getSimpleName();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			
			GraphElement e = graph.elementForEID(eid);
			
			// If the element has since been removed, the edit still changes undo state but changes
			// nothing and sends no notification.
			if (e != null) {
				// The two flags pick one of four fields: start or end date, each as a preferred or
				// actual date.
				if (isEndDate) {
					if (isPreferDate)
						graph.setPreferEndDate(e, oldDate, null);
					else
						graph.setEndDate(e, oldDate, null);
				} else {
					if (isPreferDate)
						graph.setPreferStartDate(e, oldDate, null);
					else
						graph.setStartDate(e, oldDate, null);
				}
				
				projectManagementChanged(eid);
			}
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			
			GraphElement e = graph.elementForEID(eid);
			
			if (e != null) {
				if (isEndDate) {
					if (isPreferDate)
						graph.setPreferEndDate(e, newDate, null);
					else
						graph.setEndDate(e, newDate, null);
				} else {
					if (isPreferDate)
						graph.setPreferStartDate(e, newDate, null);
					else
						graph.setStartDate(e, newDate, null);
				}
				
				projectManagementChanged(eid);
			}
		}
	}

	private class ProjectEffortEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private EID eid;
		private Object oldEffort, newEffort;

		public ProjectEffortEdit(EID eid, Object oldEffort, Object newEffort) {
			this.eid = eid;
			this.oldEffort = oldEffort;
			this.newEffort = newEffort;
		}

		@Override
		public String getPresentationName() {
			return getClass().getSimpleName();
		}
		
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			
			GraphElement e = graph.elementForEID(eid);
			
			if (e != null) {
				graph.setEffort(e, oldEffort, null);
				projectManagementChanged(eid);
			}
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			
			GraphElement e = graph.elementForEID(eid);
			
			if (e != null) {
				graph.setEffort(e, newEffort, null);
				projectManagementChanged(eid);
			}
		}
	}

	private class HTMLRedactIterator implements StringUtils.RedactIterator {
		DefaultStyledDocument mDoc;
		RHTMLEditorKit mKit;
		int mPos;
		int mLen;
		
		public HTMLRedactIterator(String theString) {
			try {
				mKit = new RHTMLEditorKit();
				mKit.setEditorFont(getDefaultNoteFont().generateFont());
				mDoc = (DefaultStyledDocument)mKit.createDefaultDocument();
				mKit.read(new StringReader(theString), mDoc, 0);
				
				mPos = 0;
				// mLen is captured once and never updated. This holds only because each
				// replacement swaps exactly one character for one character.
				mLen = mDoc.getLength();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public Character nextCharacter() {
			try {
				return mDoc.getText(mPos++, 1).charAt(0);
			}
			catch (Exception e) {
				e.printStackTrace();
				return ' ';
			}
		}
		
		/**
		 * nextCharacter post-increments mPos, so the character just read sits at mPos - 1.
		 * Replacing it with that position's own attributes keeps its styling, and replacing one
		 * character with one keeps mLen valid.
		 */
		public void replaceCharacter(Character character) {
			try {
				int pos = mPos - 1;
				mDoc.replace(pos, 1, character.toString(), mDoc.getCharacterElement(pos).getAttributes());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public boolean hasMoreCharacters() {
			return mPos < mLen;
		}
		
		public String getText() {
			try {
				((RHTMLEditorKit.MyStyledDocument)mDoc).redactLinks(FLRes.r.get("fl.redact.url"));
				StringWriter writer = new StringWriter();
				mKit.write(writer, mDoc, 0, mLen);
				return writer.toString();
			}
			catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}		
	}
	
	class FLExtendedXMLElementOutput implements ExtendedXMLElementOutput {
		private static final String EXPORT_ATTRIBUTES_TAG = "exportAttributes";
		private static final String EXPORT_ATTRIBUTE_TAG = "exportAttribute";
		private static final String KEY_ATTR = "key";
		
		@Override
		public Element toExtendedElement(Document document, EID eid) {
			GraphElement ge = graph.elementForEID(eid);
			if (ge instanceof Vertex) {
				if (extendedXMLExportSettings.getWantFrames()) {
					CanvasComponent cc = getCanvasComponent();
					AbstractShape s = cc.shapeForKey(eid);
					if (s != null) {
						Element ea = XML.newElement(document, EXPORT_ATTRIBUTES_TAG);
						addFrameToElement(document, ea, s.frame(), 0);
						return ea;
					}
				}
			} else if (ge instanceof Edge) {
				Vector<AbstractShape<RKey>> shapes = getCanvasComponent().shapesForKey(eid);
				
				if (shapes != null) {
					Element eas = XML.newElement(document, EXPORT_ATTRIBUTES_TAG);
					// The shapes are reversed before being emitted, so each bezierList appears in
					// the opposite order from shapesForKey.
					ArrayList<AbstractShape> list = new ArrayList<AbstractShape>(shapes);
					Collections.reverse(list);
					
					Element eap = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
					XML.setAttribute(eap, KEY_ATTR, "path");
					eas.appendChild(eap);

					// Starts from the zero rect; unionWithEmpty is used so that the empty starting
					// frame is handled by that method rather than by this loop.
					Rect2 frameUnion = Rect2.ZERO;
					for (AbstractShape s : list) {
						frameUnion = frameUnion.unionWithEmpty(s.frame());
						if (s instanceof EdgeShape) {
							RKey headKey = ((EdgeShape)s).headKey();
							RKey tailKey = ((EdgeShape)s).tailKey();
							// An EID endpoint is attached directly to the target or source vertex.
							// Otherwise the endpoint's AID key must be a String, or this cast
							// throws.
							String head = (headKey instanceof EID) ? "target" : (String)((AID)headKey).key();
							String tail = (tailKey instanceof EID) ? "source" : (String)((AID)tailKey).key();
							if (extendedXMLExportSettings.getWantEdgePaths()) {
								// Every EdgeShape is assumed to be a SplineShape here.
								addBeziersToElement(document, eap, ((SplineShape)s).beziers(), head, tail);
							}
						}
					}

					if (extendedXMLExportSettings.getWantFrames()) {
						addFrameToElement(document, eas, frameUnion, 0);
					}
					
					return eas;
				}
			}
			
			// Null means no extended element: a vertex without frames wanted or without a shape,
			// an edge without shapes, or any other element.
			return null;
		}		
		
		/**
		 * Appends x, y, width and height as separate exportAttribute children of el. Offset shifts
		 * only x; the calls shown pass 0.
		 */
		void addFrameToElement(Document document, Element el, Rect2 frame, int offset) {
			Element eax = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eax, KEY_ATTR, "x");
			el.appendChild(eax);
			eax.appendChild(document.createTextNode(Double.toString(frame.origin.x + offset)));

			Element eay = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eay, KEY_ATTR, "y");
			el.appendChild(eay);
			eay.appendChild(document.createTextNode(Double.toString(frame.origin.y)));

			Element eaw = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eaw, KEY_ATTR, "width");
			el.appendChild(eaw);
			eaw.appendChild(document.createTextNode(Double.toString(frame.size.dx)));

			Element eah = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eah, KEY_ATTR, "height");
			el.appendChild(eah);
			eah.appendChild(document.createTextNode(Double.toString(frame.size.dy)));
		}

		void addBeziersToElement(Document document, Element el, Bezier2List beziers, String head, String tail) {
			Element elist = XML.newElement(document, "bezierList");
			XML.setAttribute(elist, "head", head);
			XML.setAttribute(elist, "tail", tail);
			el.appendChild(elist);
			
			// Each bezier is written as its four control points, p1 through p4, as x1..y4
			// attributes.
			for (Bezier2 b : beziers) {
				Element ebez = XML.newElement(document, "bezier");
				XML.setAttribute(ebez, "x1", Double.toString(b.p1.x));
				XML.setAttribute(ebez, "y1", Double.toString(b.p1.y));
				XML.setAttribute(ebez, "x2", Double.toString(b.p2.x));
				XML.setAttribute(ebez, "y2", Double.toString(b.p2.y));
				XML.setAttribute(ebez, "x3", Double.toString(b.p3.x));
				XML.setAttribute(ebez, "y3", Double.toString(b.p3.y));
				XML.setAttribute(ebez, "x4", Double.toString(b.p4.x));
				XML.setAttribute(ebez, "y4", Double.toString(b.p4.y));
				elist.appendChild(ebez);
			}
		}		
	}

}
