/*
 * Acts as the application object of a graph-document editor. On top of AbstractApplication it adds
 * licensing and feature gating, extra menus, look-and-feel switching, auto-save recovery and
 * control of the MCP server. The constructor builds the optional RegistrationManager, version
 * checking and Settings, adds Help and File menu entries, and starts a timer that keeps writing
 * changed documents into a recovery or unnamed folder, one file per document UUID. On the first
 * document-queue pass, managePriorUnsavedDocs hands those folders to recoverFiles, which replays
 * the window and tab layout that close() stored in preferences and then deletes the files. A
 * registration change closes every document and reopens them window by window behind a placeholder
 * window.
 */
package com.lannetia.app;

import com.lorrerel.FileUtils;
import com.lorrerel.Res;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.CreditsDialog;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.EditMenu;
import com.lorrerel.app.FileMenu;
import com.lorrerel.app.HelpMenu;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.TabbedDocumentOption;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.app.find.FindAttributesListener;
import com.lorrerel.app.license.LicenseModel;
import com.lorrerel.app.license.LicenseViewerDialog;
import com.lorrerel.app.license.RegistrationManager;
import com.lorrerel.app.license.RegistrationRequiredDialog;
import com.lorrerel.app.platform.MacintoshPlatform;
import com.lorrerel.app.prefs.DatePreferenceNonControl;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.DocumentInfo;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RMenu;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.TabBar;
import com.lorrerel.ui.filedialog.RFileDialog;
import com.lorrerel.ui.undo.RUndoSystem;
import com.lannetia.app.importing.XSLImporter;
import com.lannetia.app.mcp.MCPServer;
import com.lannetia.app.scripting.RunScriptMenu;
import com.lannetia.display.EdgeShape;
import com.lannetia.jni.OSAccess;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.icons.FlatMenuArrowIcon;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public class FLApplication extends AbstractApplication<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
    /**
     * Parsed into the update URL passed to enableVersionChecking; if it is malformed the error is
     * only logged.
     */
    private static final String APP_UPDATE_BASE_URL = "https://updates.example/download/";
    private static final int TRIAL_DAYS = 0;
    private static final int BETA_TRIAL_DAYS = 0;
    private static final int BAD_CONN_DAYS = 7;
    /**
     * Milliseconds the splash dialog stays up before a one-shot Swing Timer in splash() disposes
     * it.
     */
    private static final int sSplashDelay = 2000;
    private static final boolean sIsBetaBuild = false;
    private static final String sBetaExpireDate = "2023-03-23";
    /**
     * Period in milliseconds of the repeating auto-recovery timer; each tick saves only the
     * documents whose undo system reports a recent change.
     */
    private static final int AUTOSAVE_DELAY = 2000;
    /**
     * Name of the preference child node that close() fills with one key per open document, and
     * that recoverFiles() reads once and removes at the next start.
     */
    public static final String PREVIOUSLY_OPEN_DOCS_PREF = "previously.open.documents";

    /**
     * Stays null when the edition needs no registration; the licensing queries that check for null
     * then give their permissive or zero answer.
     */
    private RegistrationManager sRegManager = null;

    /**
     * Feature sets are bit flags (basic = 1, pro = 2), so callers can pass a combination;
     * hasFeatureSet tests the basic bit before the pro bit.
     */
    public static final int FEATURES_BASIC = 1;
    public static final int FEATURES_PRO = FEATURES_BASIC << 1;

    /**
     * Assigned once in the constructor: 1.8 on a Mac platform, 2.5 elsewhere.
     */
    public final double GAMMA_PLATFORM;

    public Spinner.DisplayType spinnerDisplayType = Spinner.DisplayType.SYMBOL;
    public EdgeShape.Colors edgeColors = EdgeShape.Colors.RED_GRAY_BLACK;
    /**
     * darkMode and flatLafIsSetup together let setDarkMode skip its work, but only after a look
     * and feel has been installed at least once.
     */
    private boolean darkMode = false;
    private boolean flatLafIsSetup = false;
    public boolean autoeditNewEntityTitles;

    private static Icon sProMarkerIcon;
    private static Icon sSmallProMarkerIcon;

    private final Settings mSettings;
    /**
     * copyset, copysetDocument and isCopysetForMove are replaced together by setCopyset;
     * clearCopyset nulls the first two and lets the source document disown the set.
     */
    private Set<EID> copyset;
    private String importPath;
    private FLDocument copysetDocument;
    private boolean isCopysetForMove;
    private Action profileAction;
    private Action selectSuccessorsAction;
    private Action selectPredecessorsAction;
    private Action selectAllSuccessorsAction;
    private Action selectAllPredecessorsAction;
    /**
     * Reloaded from stored preferences each time an Edit menu is built, and replaced by the Find
     * dialog's listener, which also writes it back to preferences.
     */
    private FindAttributes findAttributes = new FindAttributes();
    /**
     * Non-null only while openDocumentFromFile(String, String) is running.
     */
    private String openDocScriptCallback;

    protected static final String FL_FLYING_LOGIC = "fl.flying.logic";         // key in FLRes.r
    public static final String FL_SHOW_MONKEY = "fl.menu.show.monkey";
    protected static final String FL_UI_LANGUAGE = "fl.ui.language";
    private com.lorrerel.ui.ResAction mMonkeyAction;

    private static FLEditionManager edition = FLEditionManager.getInstance();
    private static boolean useStagingServer = false;
    /**
     * Bitmask built by setOverrideFeatures; hasFeatureSet only reads it for the exact value 1
     * (basic alone), which denies pro.
     */
    private static int overrideFeatures = 0;

    /**
     * Each vector lists the file paths that shared one window before a registration switch;
     * switchedRegistrationState fills this set and replays it.
     */
    private HashSet<Vector<String>> docsToReopen;
    /**
     * Non-null while switchedRegistrationState is closing and reopening documents; willReopenDocs
     * reports this state to the base class.
     */
    private JWindow placeholderWindow = null;

    /**
     * A nesting counter, not a flag: each incrementPerformingSync needs a matching
     * decrementPerformingSync, and while the count is above zero checkNotCrippled lets actions
     * through.
     */
    private int performingSync = 0;

    // Save-type codes stored with each recovery entry
    public static final int DEPRECATED_SAVED_DOC = 0;
    public static final int UNSAVED_DOC = 1;
    public static final int NEW_DOC = 2;
    public static final int UNMODIFIED_DOC = 3;
    public static final int SCROLLED_DOC = 4;

    /**
     * Maps a document's file path to {window index, tab index, save type}; close() sets it to null
     * at the start and writes it to the preferences node afterwards.
     */
    private HashMap<String, int[]> recoveryData;

    /**
     * Relative folders that internalGetFSResourcePath tries after the bare name, first against the
     * working directory and then against each jar's folder.
     */
    private String[] fsResPaths = {
        "Documentation",
        "Contents/Java", "src", "src" + File.separator + "documentation"
    };

    @Override
    public String getApplicationName() {
        return FLRes.r.get(FL_FLYING_LOGIC);
    }

    @Override
    public boolean isVersionCheckingEnabled() {
        return true;
    }

    @Override
    public int registrationStatus() {
        // The checks run in a fixed order and the first match wins: positive disconnected days
        // give 3, negative give 4, then unregistered gives 1, trial 5 and expiring 2. A
        // registered, non-expiring license, or no manager at all, gives 0. For example, an
        // unregistered trial with 0 disconnected days returns 1, never 5.
        if (sRegManager != null) {
            int daysLeft = sRegManager.getDisconnectedDays();
            if (daysLeft > 0) {
                return 3;
            } else if (daysLeft < 0) {
                return 4;
            } else if (!sRegManager.isRegistered()) {
                return 1;
            } else if (sRegManager.isTrial()) {
                return 5;
            } else if (sRegManager.doesExpire()) {
                return 2;
            }
        }
        return 0;
    }

    public boolean isForcedReadOnly() {
        // Read-only is forced only when a manager exists, the license is unregistered and the
        // manager marks read-only explicitly.
        return sRegManager != null && !sRegManager.isRegistered() && sRegManager.isExplicitReadOnly();
    }

    public boolean isCrippled() {
        // A missing basic perk counts as crippled even when the manager itself does not report
        // crippled; with no manager nothing is crippled.
        return sRegManager != null && (sRegManager.isCrippled() || !hasFeatureSet(FEATURES_BASIC));
    }

    public boolean isEditable() {
        return !isCrippled();
    }

    /**
     * Requires both general editability and the given feature set, whereas isEditable() alone
     * looks only at the crippled state.
     */
    public boolean isEditable(int featureSet) {
        return !isCrippled() && hasFeatureSet(featureSet);
    }

    public boolean hasFeatureSet(int featureSets) {
        if (sRegManager != null) {
            // The basic bit wins: when it is set the pro bit is never examined, so
            // hasFeatureSet(FEATURES_BASIC | FEATURES_PRO), that is 3, answers only for the basic
            // perk.
            if ((featureSets & FEATURES_BASIC) != 0) {
                return sRegManager.hasPerk("basic");
            }
            if ((featureSets & FEATURES_PRO) != 0) {
                // An overrideFeatures value of exactly 1 (only "basic" given to
                // setOverrideFeatures) withholds pro; the value 3 from "basic:pro" falls through
                // to the real perk check.
                if (overrideFeatures == 1) {
                    return false;
                }
                return sRegManager.hasPerk("pro");
            }
        } else {
            // Without a registration manager every feature set counts as present.
            return true;
        }
        // Reached with a manager when neither known bit is set, for example featureSets == 0.
        return false;
    }

    public static void setOverrideFeatures(String overrideFeatures) {
        // The argument is a colon-separated list; unknown names are ignored and the old mask is
        // cleared first. So "pro" alone gives 2, "basic:pro" gives 3 and an empty string gives 0.
        List<String> features = Arrays.asList(overrideFeatures.split(":"));
        FLApplication.overrideFeatures = 0;
        if (features.contains("basic")) {
            FLApplication.overrideFeatures |= FLApplication.FEATURES_BASIC;
        }
        if (features.contains("pro")) {
            FLApplication.overrideFeatures |= FLApplication.FEATURES_PRO;
        }
    }

    @Override
    public boolean isTrial() {
        return sRegManager != null && sRegManager.isTrial();
    }

    public boolean isSubscription() {
        return sRegManager != null && sRegManager.isSubscription();
    }

    @Override
    public int expireDaysLeft() {
        if (sRegManager != null) {
            return sRegManager.expireDaysLeft();
        }
        return 0;
    }

    @Override
    public int disconnectedDaysLeft() {
        if (sRegManager != null) {
            return sRegManager.getDisconnectedDays();
        }
        return 0;
    }

    public String getPurchaseLabel() {
        return sRegManager.getPurchaseLabel();
    }

    public String getPurchaseURL() {
        return sRegManager.getRegistrationURL();
    }

    @Override
    public void showRegistrationDialog() {
        // An undecorated top frame is not used as the dialog owner; null is passed instead.
        JFrame frame = getTopJFrame(true);
        if (frame != null && frame.isUndecorated()) {
            frame = null;
        }
        sRegManager.showRegistrationDialog(frame);
        // After the dialog returns, each document that still has a controller and a window
        // refreshes its watermark to reflect the license state; documents missing either are
        // skipped.
        for (FLDocument doc : documents()) {
            FLDocumentController dc = doc.myDocumentController();
            if (dc == null) {
                continue;
            }
            FLDocumentWindow dw = dc.myWindow();
            if (dw == null) {
                continue;
            }
            dw.updateWatermark();
        }
    }

    public void showLicenseSelectDialog() {
        JFrame frame = getTopJFrame();
        if (frame != null && frame.isUndecorated()) {
            frame = null;
        }
        sRegManager.showRegisterOrSubscribe(null, false);
        for (FLDocument doc : documents()) {
            FLDocumentController dc = doc.myDocumentController();
            if (dc == null) {
                continue;
            }
            FLDocumentWindow dw = dc.myWindow();
            if (dw == null) {
                continue;
            }
            dw.updateWatermark();
        }
    }

    @Override
    public boolean sameFeatureSets(String oldPerks, String newPerks) {
        // "all-perks" becomes "pro:basic" on both sides, and the lists are compared as sets, so
        // order and repeats do not matter. "basic:pro" equals "all-perks", while "basic" differs
        // from "basic:pro".
        if (oldPerks.equals("all-perks")) {
            oldPerks = "pro:basic";
        }
        if (newPerks.equals("all-perks")) {
            newPerks = "pro:basic";
        }

        return new HashSet<>(Arrays.asList(oldPerks.split(":"))).equals(
            new HashSet<>(Arrays.asList(newPerks.split(":")))
        );
    }

    public Settings getSettings() {
        return mSettings;
    }

    public String getImportPath() {
        return importPath;
    }

    public void setImportPath(String importPath) {
        this.importPath = importPath;
    }

    public File getFSResourcePath(String name) {
        return getFSResourcePath(name, false);
    }

    public File getFSResourcePath(String name, boolean needsTmpDir) {
        // The name is resolved through internalGetFSResourcePath. On a Mac, when a temp copy is
        // requested and the result is a regular file, that file is copied into a versioned folder
        // under java.io.tmpdir and the copy is returned instead.
        File f = internalGetFSResourcePath(name);

        if (f != null && f.isFile() && needsTmpDir && Platform.getPlatform().isMac()) {
            File tmp = new File(System.getProperty("java.io.tmpdir"));
            if (f.exists()) {
                // The folder name includes the fl.version resource, so each version keeps its own
                // set of copies.
                File dir = new File(tmp, "com.lannetia." + FLRes.r.get("fl.version"));
                if (!dir.exists()) {
                    dir.mkdir(); // need to check for false result ??
                }
                File newFile = new File(dir, name);
                // An existing copy is returned as it is; the source is copied only when no file of
                // that name exists there yet.
                if (newFile.exists()) {
                    return new File(newFile.getAbsolutePath());
                }
                try {
                    FileUtils.copy(f, newFile);
                    return new File(newFile.getAbsolutePath());
                } catch (Exception e) {
                    // A failed copy yields null rather than the original path.
                    return null;
                }
            }
            f = null;
        }

        return f;
    }

    private File internalGetFSResourcePath(String name) {

        // try absolute path
        File f = new File(name);
        // Search order: the name as given, then each fsResPaths folder under the working
        // directory, then, for every .jar on the class path, its parent folder alone and combined
        // with each fsResPaths entry. The first existing match is returned as an absolute File, or
        // null if there is none.
        if (f.exists()) {
            return new File(f.getAbsolutePath());
        }

        // try (in sequence) Documentation/blah, Contents/Java, src, src/documentation
        for (String p : fsResPaths) {
            f = new File(p + File.separator + name);
            if (f.exists()) {
                return new File(f.getAbsolutePath());
            }
        }

        // take classpath, if ending in ".jar", pop off filename, try popped folder with Documentation/blah,
        // Contents/Java, src, src/documentation adding to name
        for (String c : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Class path entries that are not jars, such as class folders, are not searched.
            if (!c.endsWith(".jar")) {continue;}
            File p = new File(c);
            p = p.getParentFile();
            // A jar given without a folder has no parent and is skipped.
            if (p == null || !p.exists()) {continue;}

            f = new File(p.getAbsolutePath() + File.separator + name);
            if (f.exists()) {
                return new File(f.getAbsolutePath());
            }

            for (String j : fsResPaths) {
                f = new File(p.getAbsolutePath() + File.separator + j + File.separator + name);
                if (f.exists()) {
                    return new File(f.getAbsolutePath());
                }
            }
        }

        return null;
    }

    @Override
    public Preferences getUserPreferenceNode() {
        // The node of FLPreferenceData's package; the find attributes, work-hours lookup and
        // recovery list below all read and write this node.
        return Preferences.userNodeForPackage(FLPreferenceData.class);
    }

    public static FLApplication myApp() {
        // Casts the base class singleton, so it is valid only when the running application is this
        // class.
        return (FLApplication) app();
    }

    @Override
    public Res getBuildNumberResource() {
        // An empty anonymous subclass of Res bound to the "build" bundle name.
        return new Res("build") {
        };
    }

    public static void setUseStagingServer(boolean stagingServer) {
        useStagingServer = stagingServer;
    }

    public static boolean getUseStagingServer() {
        return useStagingServer;
    }

    public void setAutoeditNewEntityTitles(boolean autoeditNewEntityTitles) {
        this.autoeditNewEntityTitles = autoeditNewEntityTitles;
    }

    public static Icon getProMarkerIcon() {
        // Both marker icons are loaded lazily from the same SVG, at sizes 29 and 21, and cached in
        // statics.
        if (sProMarkerIcon == null) {
            sProMarkerIcon = FLRes.r.getSVGIcon("ProMarker.svg", 29f);
        }
        return sProMarkerIcon;
    }

    public static Icon getSmallProMarkerIcon() {
        if (sSmallProMarkerIcon == null) {
            sSmallProMarkerIcon = FLRes.r.getSVGIcon("ProMarker.svg", 21f);
        }
        return sSmallProMarkerIcon;
    }

    public FLApplication(String name) {
        super(name);

        Platform plat = Platform.getPlatform();

        // On a Mac the native system tweak is started and file dialogs are routed through
        // MacFileDialogFactory before any later code creates one.
        if (plat.isMac()) {
            OSAccess.instance().startSystemTweak();
            ((MacintoshPlatform) plat).setFileDialogFactory(new MacFileDialogFactory());
        }

        GAMMA_PLATFORM = plat.isMac() ? 1.8 : (double) 2.5;

        if (plat.isModifyNotificationUsed()) {
            plat.setDocumentModifiedNotification("DOCUMENT_CHANGED");
        }

        if (plat.acceptLicenseInApp()) {
            LicenseViewerDialog.checkAcceptLicense(FLPreferenceData.class);
        }

        // The preference is stored as a string and compared with "true"; any other value leaves
        // the shortcut flag as it was.
        if (FLPreferenceData.DisableControlAltShortcuts.loadStringValue().equals(Boolean.TRUE.toString())) {
            ActionResource.mDisableControlAltShortcuts = true;
        }

        FLPlatform fl_plat = FLPlatform.getFLPlatform();
        // Tooltips stay visible for 60 seconds (60 * 1000 ms).
        ToolTipManager.sharedInstance().setDismissDelay(60 * 1000);

        // The registration manager exists only for editions that require it, and license
        // acquisition then runs here during construction, before any document is opened.
        if (edition.requiresRegistration()) {
            sRegManager = new RegistrationManager(
                edition.getProductID(),
                FLRes.r.get(FL_FLYING_LOGIC),
                FLRes.r.get("fl.version"),
                (byte) 4, (byte) 4,
                FLRes.r.get(FL_UI_LANGUAGE),
                LicenseModel.readOnlyUntilRegistered,
                FLRes.r.get("fl." + edition.getEditionKey() + ".purchase"),
                TRIAL_DAYS, BAD_CONN_DAYS,
                FLRes.getIcon("AppIcon-64.png", FLRes.class),
                edition.getRegistrationModule(),
                null,
                "4"
            );

            sRegManager.setAppIcon(FLRes.r.getSVGIcon("AppIcon.svg", 64));
            sRegManager.acquireLicense(FLPreferenceData.class);

            // The Help menu of the platform's off-screen window, taken as menu index 2 of its bar,
            // gets a license status entry at position 0 and a profile entry at position 1.
            JFrame jFrame = Platform.getPlatform().getOffScreenWindow();
            if (jFrame != null) {
                HelpMenu helpMenu = (HelpMenu) jFrame.getJMenuBar().getMenu(2);
                helpMenu.insert(new ResAction(new ActionResource("fl.menu.license.status", FLRes.r)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        FLApplication.this.showRegistrationDialog();
                    }
                }, 0);

                profileAction = new ResAction(new ActionResource("fl.menu.edit.profile", FLRes.r)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        Platform.getPlatform().launchURL(FLRes.r.get("fl.menu.edit.profile.url"));
                    }
                };
                // Profile is enabled only for a registered subscription; switchedRegistrationState
                // evaluates this again after the license changes.
                profileAction.setEnabled(sRegManager.isRegistered() && sRegManager.isSubscription());
                helpMenu.insert(profileAction, 1);

            }
        }

        fl_plat.enableFullFileHandling();

        // A malformed update URL is only logged, and the constructor carries on without version
        // checking.
        try {
            URL updateUrl = new URL(APP_UPDATE_BASE_URL);

            URL cgiUrl = fl_plat.getUpdateUrl();
            // The auto-update switch and the next check date are both read as strings from
            // preferences and passed on to the base class.
            boolean versionCheckingEnabled = FLPreferenceData.AutoUpdateEnabled.loadStringValue().equals(Boolean.TRUE.toString());
            Calendar tonextupdatecheck = DatePreferenceNonControl.stringToCalendar(FLPreferenceData.AutoUpdateSchedule.loadStringValue());

            if (edition.shouldVersionCheck()) {
                enableVersionChecking(cgiUrl, updateUrl, FLRes.r.get("fl.version"), getApplicationName(),
                    versionCheckingEnabled, tonextupdatecheck, FLPreferenceData.AutoUpdateEnabled, FLPreferenceData.AutoUpdateSchedule);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // mSettings is assigned here, before the auto-recovery timer starts; processDocumentQueue
        // returns early while it is still null.
        mSettings = new Settings();
        JFrame jFrame = Platform.getPlatform().getOffScreenWindow();
        if (jFrame != null) {
            JMenuBar jmb = jFrame.getJMenuBar();
            // The File menu is taken as the third-from-last component of the off-screen menu bar.
            FileMenu fileMenu = (FileMenu) jmb.getComponent(jmb.getComponentCount() - 3);
            final ResAction openDemosAction = new ResAction(new ActionResource("fl.menu.open.examples", FLRes.r)) {
                // Created on first use and reused for every later example opened through this
                // action.
                DocumentInfo mustSaveDocInfo = null;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // A null selection, such as a cancelled dialog, opens nothing.
                    OpenExamplesDialog oedialog = new OpenExamplesDialog(null, null);
                    oedialog.setVisible(true);
                    File selectedFile = oedialog.getSelectedFile();
                    if (selectedFile != null) {
                        if (mustSaveDocInfo == null) {
                            mustSaveDocInfo = new DocumentInfo(
                                "fl.filetype.native", FLRes.r
                            );
                            // Documents opened with this info are flagged to perform save-as when
                            // saved.
                            mustSaveDocInfo.setShouldPerformSaveAsWhenSaving(true);
                        }

                        FLApplication.this.openDocumentFromFileImmediate(
                            mustSaveDocInfo,
                            selectedFile
                        );
                    }
                }
            };

            fileMenu.insert(openDemosAction, 2);
        }

        // Runs one forced auto-save at once, then a repeating save every AUTOSAVE_DELAY ms.
        startAutoRecoveryTimer();

        if (Platform.getPlatform().isMac()) {
            // Global key listener on a Mac: a KEY_PRESSED of Y with the menu shortcut modifier
            // held triggers the edit menu's redo, wherever focus is.
            Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
                if (event.getID() == KeyEvent.KEY_PRESSED) {
                    KeyEvent keyEvent = (KeyEvent) event;
                    int keyCode = keyEvent.getKeyCode();

                    if ((keyEvent.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
                        if (keyCode == KeyEvent.VK_Y) {
                            getEditMenu().redo();
                        }
                    }
                }
            }, AWTEvent.KEY_EVENT_MASK);
        }

        // Switching the MCP server off always goes through; switching it on needs the pro feature
        // set, otherwise the change is ignored here.
        FLPreferenceData.McpServerEnabled.addPropertyChangeListener(event -> {
            boolean val = (boolean) event.getNewValue();
            if (!val || hasFeatureSet(FEATURES_PRO)) {
                myApp().modifyMCPServer(val);
            }
        }, true);
        // A port change restarts the server (stop, then start on the new port) only when MCP is
        // enabled and pro is available.
        FLPreferenceData.McpServerPort.addPropertyChangeListener(event -> {
            if (mSettings.getMCPEnabled() && hasFeatureSet(FEATURES_PRO)) {
                MCPServer inst = MCPServer.getInstance();
                inst.stop();
                inst.start(mSettings.getMCPServerPort());
            }
        }, false);
    }

    /**
     * Sets the <code>java.library.path</code> system property to the specified
     * path
     * so that it can be read by native libraries
     */
    public static void setLibraryPath(String[] paths) throws Exception {
        // reset the field, it will be re-initialized
        Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
        // The cached sys_paths value is cleared through reflection before the property is
        // rewritten, because the class loader reads java.library.path only when that cache is
        // empty.
        sysPathsField.setAccessible(true);
        sysPathsField.set(null, null);

        StringBuilder sb = new StringBuilder(System.getProperty("java.library.path"));
        String[] curPath = sb.toString().split(File.pathSeparator);

        // Append each path not already present
        for (String newPath : paths) {
            // Entries are compared by exact string equality with the path as it was before the
            // call, so a path listed twice in the argument is appended twice. Example: "/a:/b"
            // with {"/b", "/c"} becomes "/a:/b:/c".
            boolean found = false;
            for (String elem : curPath) {
                if (elem.equals(newPath)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                sb.append(File.pathSeparator).append(newPath);
            }
        }

        System.setProperty("java.library.path", sb.toString());
    }

    private void updateAll() {
        for (FLDocument doc : documents()) {
            doc.updateAll();
        }
    }

    public Spinner.DisplayType getSpinnerDisplayType() {
        return spinnerDisplayType;
    }

    public void setSpinnerDisplayType(Spinner.DisplayType spinnerDisplayType) {
        // Only an actual change refreshes every open document.
        if (this.spinnerDisplayType != spinnerDisplayType) {
            this.spinnerDisplayType = spinnerDisplayType;
            updateAll();
        }
    }

    @Override
    public void showPreferenceWindow() {
        Window topWindow = getTopWindow();
        if (mSettings != null && topWindow instanceof RootPaneContainer) {
            RootPaneContainer rpc = (RootPaneContainer) topWindow;
            ActionEvent ae = new ActionEvent(rpc.getContentPane(), ActionEvent.ACTION_PERFORMED, "");
            mSettings.getAction().actionPerformed(ae);
        } else {
            JOptionPane.showMessageDialog(null, FLRes.r.get("fl.please.open.doc.before.prefs"));
        }
    }

    public EdgeShape.Colors getEdgeColors() {
        return edgeColors;
    }

    public void setEdgeColors(EdgeShape.Colors edgeColors) {
        if (this.edgeColors != edgeColors) {
            this.edgeColors = edgeColors;
            updateAll();
        }
    }

    public boolean getDarkMode() {
        return darkMode;
    }

    public static final boolean ANIMATE_DARK_MODE_TOGGLE = false;

    public void setDarkMode(boolean dark) {
        // The early return also needs flatLafIsSetup, so the first call always installs a look and
        // feel, even when the requested mode equals the default false.
        if (darkMode == dark && flatLafIsSetup) {
            return;
        }

        darkMode = dark;
        flatLafIsSetup = true;

        // The Mac variants get extra UIManager entries: triangle arrows, wider menu margins, a
        // 1.5x submenu arrow and a 14 pt Dialog font for menus. These are put after setup() so
        // that they sit in the installed defaults when the components are refreshed below.
        if (Platform.getPlatform().isMac()) {
            if (dark) {
                FlatMacDarkLaf.setup();
            } else {
                FlatMacLightLaf.setup();
            }

            UIManager.put("Component.arrowType", "triangle");
            UIManager.put("Menu.margin", new Insets(3, 11, 3, 18));     // top, left, bottom, right

            FlatMenuArrowIcon rightArrow = new FlatMenuArrowIcon();
            rightArrow.setScale(1.5f);
            UIManager.put("Menu.arrowIcon", rightArrow);

            final Font font = new Font("Dialog", Font.PLAIN, 14);
            UIManager.put("Menu.font", font);
            UIManager.put("MenuItem.font", font);
            UIManager.put("CheckBoxMenuItem.font", font);
            UIManager.put("RadioButtonMenuItem.font", font);
            UIManager.put("PopupMenu.font", font);
        } else {
            if (dark) {
                FlatDarkLaf.setup();
            } else {
                FlatLightLaf.setup();
            }
        }

        // have all documents update their theme specific icons

        for (FLDocument doc : documents()) {
            doc.updateDisplayTheme();
        }

        // Every window, not only document windows, has its component tree re-styled with the new
        // look and feel.
        Window[] windows = Frame.getWindows();
        for (Window window : windows) {
            SwingUtilities.updateComponentTreeUI(window);
        }
        // update all document windows
        for (DocumentWindow<?, ?, ?, ?> window : zOrder.keySet()) {
            ((FLDocumentWindow) window).refreshGraphHoistedColors();
            ((FLDocumentWindow) window).getSidebarArea().getNavigationInspector().themeChanged();
            ((FLDocumentWindow) window).getSidebarArea().getDomainInspector().updateBorders();
            ((FLDocumentWindow) window).getSidebarArea().getTextInspector().themeChanged();
        }
    }

    @Override
    protected List<DocumentInfo> createDefaultDocumentTypes() {
        LinkedList<DocumentInfo> ll = new LinkedList<>();

        // Only the native file type is registered as a default document type.
        ll.add(new DocumentInfo("fl.filetype.native", FLRes.r));

        return ll;
    }

    private FLAbout mSplashDialog;

    public void splash() {
        // The timer disposes the splash after sSplashDelay ms and sets the field to null, which is
        // what lets about() work again.
        ActionListener al = event -> {
            mSplashDialog.dispose();
            mSplashDialog = null;
        };

        mSplashDialog = new FLAbout(null);

        Timer t = new Timer(sSplashDelay, al);
        t.setRepeats(false);
        t.start();

    }

    @Override
    public void about() {
        // While the splash is showing, an About request is ignored.
        if (mSplashDialog != null) {
            return;
        }

        // With a document open, About appears only when that document's top window frame is itself
        // the top window, that is, no other dialog is in front; with no document it always
        // appears.
        RDocument doc =  getTopDocument(true);
        if (doc != null) {
            DocumentController dc =  doc.documentController();
            DocumentWindow<?, ?, ?, ?> dw = dc.topDocumentWindow();
            JFrame frame = ((FLDocumentWindow) dw).getFrame();
            Window topWindow = getTopWindow();
            if (topWindow instanceof JFrame && topWindow == frame) {
                new FLAbout(null);
            }
        } else {
            new FLAbout(null);
        }
    }

    @Override
    public List<JMenu> makeMenus(DocumentWindow<FLDocument, FLDocumentController, FLDocumentWindow, EID> window, RUndoSystem undoSystem) {
        List<JMenu> menus = super.makeMenus(window, undoSystem);

        // The debug menu is added whenever the lorrerel.debug system property is set, whatever its
        // value.
        if (System.getProperty("lorrerel.debug") != null) {
            menus.add(makeDebugMenu());
        }

        return menus;
    }

    /**
     * Each documentation action looks up its URL resource when invoked, not when built.
     */
    private Action makeDocumentationAction(final String titleResName, final String urlResName) {
        return new ResAction(new ActionResource(titleResName, FLRes.r)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.getPlatform().launchURL(FLRes.r.get(urlResName));
            }
        };
    }

    @Override
    public FileMenu makeFileMenu(DocumentWindow window) {
        return new FLFileMenu((FLDocumentWindow) window);
    }

    @Override
    public HelpMenu makeHelpMenu() {
        return new HelpMenu(FLRes.r.getBundle().getString(FL_FLYING_LOGIC)) {
            @Override
            public Action[] makeAboutActions() {
                Res bndl = FLRes.r;

                Action[] actions = super.makeAboutActions();
                LinkedList<Action> ll = new LinkedList<>();
                for (Action action : actions) {
                    ll.add(action);
                }

                // resIdx counts insertions at the front of the list, so this class's entries come
                // first. Their order is: license status and profile (registration editions only),
                // the documentation submenu, the license view (if allowed), credits and website;
                // the base class about actions follow them.
                int resIdx = 0;
                if (edition.requiresRegistration() && sRegManager != null) {
                    ResAction ra = new ResAction(new ActionResource("fl.menu.license.status", FLRes.r)) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            FLApplication.this.showRegistrationDialog();
                        }
                    };
                    ll.add(resIdx++, ra);

                    Action profileAction = new ResAction(new ActionResource("fl.menu.edit.profile", FLRes.r)) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            Platform.getPlatform().launchURL(FLRes.r.get("fl.menu.edit.profile.url"));
                        }
                    };
                    profileAction.setEnabled(sRegManager.isRegistered() && sRegManager.isSubscription());
                    ll.add(resIdx++, profileAction);

                }

                LinkedList<Action> displayAs = new LinkedList<>();
                displayAs.add(makeDocumentationAction("fl.menu.view.users.guide", "fl.users.guide"));
                displayAs.add(makeDocumentationAction("fl.menu.view.welcome.to.flying.logic", "fl.welcome.to.flying.logic"));
                displayAs.add(makeDocumentationAction("fl.menu.view.thinking.with.flying.logic", "fl.thinking.with.flying.logic"));
                displayAs.add(makeDocumentationAction("fl.menu.view.scripting.guide", "fl.scripting.guide"));

                RMenu.MetaAction docs = new RMenu.MetaAction("ACTIONRES", new ActionResource("fl.menu.documentation", FLRes.r));
                // The array passed to toArray only sets the element type; toArray allocates a
                // larger array when the list has more entries, so all four documentation actions
                // are kept.
                docs.putValue("SUBACTIONS", displayAs.toArray(new Action[3]));
                ll.add(resIdx++, docs);

                if (edition.canViewLicense()) {
                    Action licenseView = new ResAction(new ActionResource("fl.menu.view.license", FLRes.r)) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            new LicenseViewerDialog(app().getTopJFrame(), false).setVisible(true);
                        }
                    };
                    ll.add(resIdx++, licenseView);
                }

                Action creditsView = new ResAction(new ActionResource("fl.menu.view.credits", FLRes.r)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        new CreditsDialog(app().getTopJFrame()).setVisible(true);
                    }
                };

                ll.add(resIdx++, creditsView);
                Action visitWebsite = new ResAction(new ActionResource("fl.menu.visit.website", FLRes.r)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // bndl is the FLRes.r captured when the menu was built.
                        Platform.getPlatform().launchURL(bndl.get("fl.menu.visit.website.url"));
                    }
                };
                // The website entry is the last of the inserted items, so resIdx is not advanced.
                ll.add(resIdx, visitWebsite);

                Action[] result = new Action[ll.size()];
                return ll.toArray(result);
            }
        };
    }

    @Override
    public ImageIcon getDefaultIcon() {
        return (ImageIcon) FLRes.r.getIcon("AppIcon-32.png");
    }

    @Override
    protected boolean openedDocumentInQueue(FLDocument doc) {
        return false;
    }

    /**
     * Makes managePriorUnsavedDocs run at most once per application run, on the first queue pass
     * that gets past the guards.
     */
    private boolean _processDocumentQueueOnce = false;

    @Override
    public void processDocumentQueue(final boolean isContinue) {
        // Queue processing waits until settings exist and no registration dialog is open; in those
        // cases the call just returns.
        if (mSettings == null || (sRegManager != null && sRegManager.isShowingRegestrationDialog())) {
            return;
        }

        // Calls from other threads are posted again to the event dispatch thread with the same
        // argument.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    processDocumentQueue(isContinue);
                }
            });
            return;
        }

        // Prior unsaved documents are handled before the base class opens the queued files.
        if (!_processDocumentQueueOnce) {
            _processDocumentQueueOnce = true;
            managePriorUnsavedDocs();
        }

        super.processDocumentQueue(isContinue);
    }

    public FLDocument openDocumentFromFile(String filePath, String callback) {
        // The callback is visible through getOpenDocScriptingCallback only while this call runs;
        // the finally block clears it even when opening throws.
        openDocScriptCallback = callback;
        try {
            return openDocumentFromFile(filePath);
        } finally {
            openDocScriptCallback = null;
        }
    }

    public String getOpenDocScriptingCallback() {
        return openDocScriptCallback;
    }

    public FLDocument openDefaultDocumentTypesFromFile() {
        return openDocumentFromFile(
            new DocumentInfo("fl.filetype.native", FLRes.r),
            null
        );
    }

    public FLDocument loadFromImporter(XSLImporter importer) {
        FLDocumentController dc = newDocumentControllerInstance();
        // Returns null when the importer reports failure, and the new controller is then dropped.
        if (dc.loadFromImporter(importer)) {
            return dc.myDocument();
        }

        return null;
    }

    @Override
    public FLDocumentController newDocumentControllerInstance() {
        return new FLDocumentController();
    }

    @Override
    public EditMenu makeEditMenu(RUndoSystem undoSystem, DocumentWindow<?, ?, ?, ?> window) {
        // Groups follow the base items in a fixed order, each followed by a separator: the
        // window's select actions, successor and predecessor, head and tail, paths between, edge
        // edits, find and run script. On platforms other than Mac the settings action ends the
        // menu.
        EditMenu editMenu = super.makeEditMenu(undoSystem, window);
        editMenu.addSeparator();

        addEditMenuSelectItems(editMenu, (FLDocumentWindow) window);
        editMenu.addSeparator();

        addEditMenuSelectSuccPredItems(editMenu);
        editMenu.addSeparator();

        addEditMenuSelectHeadTailItems(editMenu);
        editMenu.addSeparator();

        addEditMenuSelectOtherSelectionItems(editMenu);
        editMenu.addSeparator();

        addEditMenuEdgeItems(editMenu);
        editMenu.addSeparator();

        addEditMenuFindItems(editMenu);
        editMenu.addSeparator();

        addEditMenuScriptingItems(editMenu);

        if (!Platform.getPlatform().isMac()) {
            editMenu.addSeparator();
            editMenu.add(mSettings.getAction());
        }

        return editMenu;
    }

    /**
     * Export groups in order: diagram formats, outline, notes, project formats, then a submenu
     * driven by scripts.
     */
    private JMenu makeExportMenu(FLActions actions) {
        RMenu menu = new RMenu(new ActionResource("fl.menu.export", FLRes.r));

        menu.add(actions.getExportDiagramAsPDFAction());
        menu.add(actions.getExportDiagramAsJPEGAction());
        menu.add(actions.getExportDiagramAsPNGAction());
        menu.add(actions.getExportDiagramAsDOTAction());
        menu.add(actions.getExportDiagramAsSVGAction());
        menu.add(actions.getExportDiagramAsMermaidAction());
        menu.addSeparator();
        menu.add(actions.getExportAsOPMLAction());
        menu.addSeparator();
        menu.add(actions.getExportNotesAsPDFAction());
        menu.add(actions.getExportNotesAsTextAction());
        menu.addSeparator();
        menu.add(actions.getExportAsProjectXMLAction());
        menu.add(actions.getExportAsProjectMPXAction());
        menu.add(actions.getExportAsConcertoJSONAction());
        menu.addSeparator();
        // The RunScriptMenu arguments are passed through unchanged; export uses
        // FunctionCallParametersForAskFile(true), while the import menu passes false.
        menu.add(new RunScriptMenu("fl.menu.export.via.script", "exportscript",
            "exportDocument", new RunScriptMenu.FunctionCallParametersForAskFile(true),
            "exportItemLabel", "exportSettings", "exporter"));

        return menu;
    }

    private JMenu makeImportMenu(FLActions actions) {
        RMenu menu = new RMenu(new ActionResource("fl.menu.import", FLRes.r));

        menu.add(actions.getImportDiagramFromCSVAction());
        menu.add(actions.getImportDiagramFromProjectAction());
        menu.addSeparator();
        menu.add(new RunScriptMenu("fl.menu.import.via.script", "importscript",
            "importDocument", new RunScriptMenu.FunctionCallParametersForAskFile(false),
            "importItemLabel", "importSettings", "importer"));

        return menu;
    }

    private JMenu makeDebugMenu() {
        RMenu menu = new RMenu(new ActionResource("fl.menu.debug", FLRes.r));

        // The monkey action is built once and shared by the debug menus of all windows.
        if (mMonkeyAction == null) {
            mMonkeyAction = new ResAction(FL_SHOW_MONKEY, FLRes.r) {
                ActionResource showMonkeyRes = new ActionResource(FL_SHOW_MONKEY, FLRes.r);
                ActionResource hideMonkeyRes = new ActionResource("fl.menu.hide.monkey", FLRes.r);

                @Override
                public void actionPerformed(ActionEvent ev) {
                    // The current command string sets the direction: if it equals the hide label
                    // the controls are hidden, otherwise they are shown.
                    boolean hide = ev.getActionCommand().equals(hideMonkeyRes.getViewName());

                    for (FLDocument doc : documents()) {
                        Iterator<?> iterator = doc.documentController().documentWindowsIterator();
                        while (iterator.hasNext()) {
                            FLDocumentWindow dw = (FLDocumentWindow) iterator.next();
                            // The action's label follows the state returned by the last window
                            // toggled, switching between the show and hide resources.
                            boolean hidden = dw.toggleMonkeyControls(!hide);
                            ActionResource res = hidden ? hideMonkeyRes : showMonkeyRes;
                            res.configureAction(this);
                        }
                    }
                }
            };
        }

        menu.add(mMonkeyAction);

        return menu;
    }

    private void addEditMenuSelectItems(JMenu editMenu, FLDocumentWindow window) {
        // Select actions come from the given window, so each Edit menu holds that window's own
        // actions.
        Action[] selectActions = window.getSelectActions();

        for (Action selectAction : selectActions) {
            editMenu.add(selectAction);
        }
    }

    public FLDocument getCopysetDocument() {
        return copysetDocument;
    }

    public Set<EID> getCopyset() {
        return copyset;
    }

    public boolean isCopysetForMove() {
        return isCopysetForMove;
    }

    public void setCopyset(FLDocument doc, Set<EID> cs, boolean isForMove) {
        // The previous source document disowns its set first; the new set is a copy, so later
        // changes to cs do not reach it.
        clearCopyset();
        copysetDocument = doc;
        copyset = new HashSet<>(cs);
        isCopysetForMove = isForMove;
        copysetDocument.ownCopyset();
    }

    public void clearCopyset() {
        // Does nothing when no copyset is held; isCopysetForMove keeps its last value.
        if (copysetDocument != null) {
            copysetDocument.disownCopyset();
            copysetDocument = null;
            copyset = null;
        }
    }

    private void addEditMenuSelectSuccPredItems(JMenu editMenu) {
        // The four actions are created together on the first call, guarded by one of them, and
        // then shared; each later menu only gets new JMenuItems wrapping them.
        if (selectAllSuccessorsAction == null) {
            selectSuccessorsAction = new ResAction("fl.menu.select.successors", FLRes.r) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Acts on the document on top when invoked and does nothing when that is not
                    // an FLDocument.
                    RDocument doc = getTopDocument();
                    if (doc instanceof FLDocument) {
                        ((FLDocument)doc).addSuccessorsToSelection();
                    }
                }
            };

            selectAllSuccessorsAction = new ResAction("fl.menu.select.all.successors", FLRes.r) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    RDocument doc = getTopDocument();
                    if (doc instanceof FLDocument) {
                        ((FLDocument)doc).addAllSuccessorsToSelection();
                    }
                }
            };

            selectPredecessorsAction = new ResAction("fl.menu.select.predecessors", FLRes.r) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    RDocument doc = getTopDocument();
                    if (doc instanceof FLDocument) {
                        ((FLDocument)doc).addPredecessorsToSelection();
                    }
                }
            };

            selectAllPredecessorsAction = new ResAction("fl.menu.select.all.predecessors", FLRes.r) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    RDocument doc = getTopDocument();
                    if (doc instanceof FLDocument) {
                        ((FLDocument)doc).addAllPredecessorsToSelection();
                    }
                }
            };
        }

        editMenu.add(new JMenuItem(selectSuccessorsAction));
        editMenu.add(new JMenuItem(selectAllSuccessorsAction));
        editMenu.add(new JMenuItem(selectPredecessorsAction));
        editMenu.add(new JMenuItem(selectAllPredecessorsAction));
    }

    private void addEditMenuSelectHeadTailItems(JMenu editMenu) {
        // Select Head and Tail
        ResAction selectHeadEntityAction = new ResAction("fl.menu.select.head", FLRes.r) {
            @Override
            public void actionPerformed(ActionEvent e) {
                RDocument doc = getTopDocument();
                if (doc instanceof FLDocument) {
                    ((FLDocument)doc).addEdgeHeadEntitySelection();
                }
            }
        };
        // Unlike the successor actions, the head and tail actions are built anew for every Edit
        // menu.
        JMenuItem selectHeadEntityItem = new JMenuItem(selectHeadEntityAction);
        editMenu.add(selectHeadEntityItem);

        ResAction selectTailEntityAction = new ResAction("fl.menu.select.tail", FLRes.r) {
            @Override
            public void actionPerformed(ActionEvent e) {
                RDocument doc = getTopDocument();
                if (doc instanceof FLDocument) {
                    ((FLDocument)doc).addEdgeTailEntitySelection();
                }
            }
        };
        JMenuItem selectTailEntityItem = new JMenuItem(selectTailEntityAction);
        editMenu.add(selectTailEntityItem);
    }

    private void addEditMenuSelectOtherSelectionItems(JMenu editMenu) {
        // Select paths between selected
        ResAction selectPathsBetweenAction = new ResAction("fl.menu.select.paths.between.entites", FLRes.r) {
            @Override
            public void actionPerformed(ActionEvent e) {
                RDocument doc = getTopDocument();
                if (doc instanceof FLDocument) {
                    ((FLDocument)doc).selectPathsBetweenEntities();
                }
            }
        };
        JMenuItem selectPathsBetweenItem = new JMenuItem(selectPathsBetweenAction);
        editMenu.add(selectPathsBetweenItem);
    }

    private void addEditMenuEdgeItems(JMenu editMenu) {
        // Reverse Selected Edges
        ResAction reverseEdgesAction = new ResAction("fl.menu.reverse.selected.edges", FLRes.r) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each edge edit first passes checkNotCrippled, which shows the registration
                // dialog and refuses when editing is not licensed.
                if (checkNotCrippled()) {
                    RDocument doc = getTopDocument();
                    if (doc instanceof FLDocument) {
                        ((FLDocument)doc).reverseSelectedEdges();
                    }
                }
            }
        };
        JMenuItem reverseEdgesItem = new JMenuItem(reverseEdgesAction);
        editMenu.add(reverseEdgesItem);

        // Swap Selected Forward and Parallel Back Edges
        ResAction swapEdgesAction = new ResAction("fl.menu.swap.selected.forward.and.back.edges", FLRes.r) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (checkNotCrippled()) {
                    RDocument doc = getTopDocument();
                    if (doc instanceof FLDocument) {
                        ((FLDocument)doc).swapSelectedForwardAndBackEdges();
                    }
                }
            }
        };
        JMenuItem swapEdgesItem = new JMenuItem(swapEdgesAction);
        editMenu.add(swapEdgesItem);

        // Swap Selected Two Elements
        ResAction swapElementsAction = new ResAction("fl.menu.swap.selected.elements", FLRes.r) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (checkNotCrippled()) {
                    RDocument doc = getTopDocument();
                    if (doc instanceof FLDocument) {
                        ((FLDocument)doc).swapSelectedElements();
                    }
                }
            }
        };
        JMenuItem swapElementsItem = new JMenuItem(swapElementsAction);
        editMenu.add(swapElementsItem);
    }

    public void openFindDialog(String searchText) {
        FLFind fd = FLFind.makeDialog(findAttributes, searchText);
        // Only one listener is installed per dialog; each change replaces findAttributes and saves
        // it to the user preference node.
        if (fd.getFindAttributesListener() == null) {
            fd.setFindAttributesListener(new FindAttributesListener() {
                @Override
                public void change(FindAttributes attrs) {
                    findAttributes = attrs;
                    FLFind.saveToPreferences(getUserPreferenceNode(), findAttributes);
                }

                @Override
                public void closing(FindAttributes attrs) {
                }
            });
        }
        fd.setVisible(true);
    }

    private void addEditMenuFindItems(JMenu editMenu) {
        ResAction find = new ResAction("app.menu.find", AppRes.r) {
            @Override
            public void actionPerformed(ActionEvent e) {
                RDocument doc = getTopDocument();
                if (doc instanceof FLDocument) {
                    FLDocumentController dc = ((FLDocument)doc).myDocumentController();
                    FLDocumentWindow dw = dc.myWindow();
                    // Without a window nothing opens; otherwise the dialog starts with the text in
                    // the window's find field.
                    if (dw != null) {
                        String searchText = dw.getFindFieldText();
                        openFindDialog(searchText);
                    }
                }
            }
        };
        // Loading here means that every new Edit menu resets findAttributes to the stored
        // preference values.
        findAttributes = FLFind.loadFromPreferences(getUserPreferenceNode());
        JMenuItem findItem = new JMenuItem(find);
        editMenu.add(findItem);
    }

    public FindAttributes getFindAttributes() {
        return findAttributes;
    }

    private void addEditMenuScriptingItems(JMenu editMenu) {
        RunScriptMenu me = new RunScriptMenu("fl.menu.run.script",
            "runscript", "runItemLabel");
        me.setVariableToReturn("runItemLabel");
        Platform.getPlatform().addMenuItemSpacer(me);

        editMenu.add(me);
    }

    public void openEntityQuickCaptureDialog() {
        QuickCreateEntityDialog qced = QuickCreateEntityDialog.makeDialog();
        qced.setVisible(true);
    }

    @Override
    public String getApplicationVersionString() {
        return FLRes.r.getBundle().getString("fl.version");
    }

    @Override
    public String getApplicationEditionString() {
        return edition.getLongEditionName() + " ";
    }

    public TabbedDocumentOption getTabbedDocumentOptionChoice() {
        RDocument doc = getTopDocument(true);
        FLDocumentWindow dw = doc != null ? (FLDocumentWindow) doc.documentController().topDocumentWindow() : null;
        // A prompt is possible only when asking is allowed and the top document window holds more
        // than one controller or a non-empty document; otherwise the method ends with WINDOW,
        // whatever the settings say.
        boolean shouldShowPrompt = allowAskOpenInTab() && dw != null
            && (dw.documentControllerCount() != 1 || !dw.documentController().isEmptyDocument());

        TabbedDocumentOption result = getSettings().getOpenDocumentsInTab();
        // On a Mac the system tab preference overrides the setting: 3 forces TAB, 2 forces TAB
        // only in full screen, and other values keep the setting.
        if (Platform.getPlatform().isMac()) {
            OSAccess os = new OSAccess();
            int check = os.preferTabs();
            if (check == 3) {
                result = TabbedDocumentOption.TAB;
            } else if (check == 2) {
                if (os.isFullScreen()) {
                    result = TabbedDocumentOption.TAB;
                }
            }
        }

        if (shouldShowPrompt && result == TabbedDocumentOption.ASK) {
            Object[] options = {
                TabbedDocumentOption.WINDOW.toString(),
                TabbedDocumentOption.TAB.toString(),
                AppRes.r.get("app.cancel")
            };

            // The buttons are Window (0), Tab (1) and Cancel (2), with option 0 as the default.
            int optResult = Platform.getPlatform().showOptionDialog(
                null,
                FLRes.r.get("fl.ask.how.open.document"),
                FLRes.r.get(FL_FLYING_LOGIC),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                0
            );
            // Cancel returns ASK, which setUpView treats as an abort; any other answer that is not
            // 0, including closing the dialog (-1), becomes TAB.
            if (optResult == 2) {
                return TabbedDocumentOption.ASK;
            }

            result = optResult == 0 ?
                TabbedDocumentOption.WINDOW :
                TabbedDocumentOption.TAB;
        }

        // Example: with the setting TAB and a top window holding one empty document,
        // shouldShowPrompt is false and the result is WINDOW. With the setting ASK and two tabs
        // open, the prompt shows, and choosing Tab gives TAB.
        return shouldShowPrompt ? result : TabbedDocumentOption.WINDOW;
    }

    @Override
    protected boolean setUpView(final DocumentController<FLDocument, FLDocumentController, FLDocumentWindow, EID> dc) {
        FLDocumentController mydc = (FLDocumentController)dc;
        TabbedDocumentOption value = getTabbedDocumentOptionChoice();

        // ASK here means the choice was cancelled, so no view is set up.
        if (value == TabbedDocumentOption.ASK) {
            return false;
        }

        // For TAB the controller is attached to the top document window as a tab before
        // super.setUpView runs.
        if (value == TabbedDocumentOption.TAB) {
            RDocument doc = getTopDocument(true);
            FLDocumentWindow dw = (FLDocumentWindow) doc.documentController().topDocumentWindow();
            dw.addTab(mydc);
            mydc.addDocumentWindow(dw);
        }

        if (!super.setUpView(dc)) {
            return false;
        }

        // The update note is shown once per controller and only when editing is allowed; the flag
        // is cleared first in either case.
        if (mydc.isUpdateMessageNeeded()) {
            mydc.setUpdateMessageNeeded(false);
            if (isEditable()) {

                // A file without the default extension is marked as imported.
                if (!mydc.getFileName().endsWith(FLRes.r.get("fl.default.ext"))) {
                    mydc.setDocumentWasImported(true);
                }

                FLDocument fldoc = mydc.myDocument();
                StringBuilder msg = new StringBuilder(FLRes.r.get("fl.note.document.updated"));
                Preferences prefs = getUserPreferenceNode();

                // Nudge anyone who has work dates, but no work hours preferences set, that what they are seeing is maybe wrong
                if (fldoc.getProjectStartDate() != null) {
                    // A zero or missing default.work.hours preference adds the project-management
                    // note when the document has a project start date.
                    if (0 == prefs.getInt("default.work.hours", 0)) {
                        msg.append('\n').append('\n').append(FLRes.r.get("fl.note.document.updated.pm"));
                    }

                }

                // nudge if the document uses either of these entity classes
                for (Vertex v : fldoc.graph().vertices()) {
                    // Scans the vertices until the first one whose entity class matches either of
                    // two fixed class UUIDs, so the note is added at most once.
                    EntityClass c = fldoc.getEntityClass(v.eid());
                    if (c != null && (
                        c.getUUID().toString().equals("3935e3d4-ea6e-43ee-aadf-9e2941c334a3")
                            || c.getUUID().toString().equals("c7aeb233-cc63-4dc6-9225-ff82d2f15dda")
                    )) {
                        msg.append('\n').append('\n').append(FLRes.r.get("fl.note.document.updated.classes"));
                        break;
                    }
                }

                JOptionPane.showMessageDialog(dc.anyDocumentWindow().getFrame(), msg.toString());
            }
        }

        // invoke deferred runnables here
        mydc.myDocument().invokeLaterDeferredRunnables();

        return true;
    }

    private void modifyMCPServer(boolean on) {
        MCPServer inst = MCPServer.getInstance();
        if (on) {
            inst.start(mSettings.getMCPServerPort());
        } else {
            inst.stop();
        }
    }

    public String performAutoSave(FLDocument doc) {
        String savePath = null;

        // Nothing is saved when editing is not allowed, and null is returned.
        if (isEditable()) {
            FLDocumentController dc = doc.myDocumentController();
            // Documents that were never titled, or that must save-as, go to the unnamed folder;
            // titled documents go to the recovery folder with the lastModified and includePath
            // codec options set. Both files are named by the document's instance UUID, so each
            // save overwrites the previous one.
            boolean unsavedDocUpdating =  dc.documentShouldSaveAs() || !dc.isDocumentTitled();
            savePath = (!unsavedDocUpdating) ? pathToRecoveryDoc(doc) : pathToUnnamedDoc(doc);

            try {
                if (!unsavedDocUpdating) {
                    doc.putCodecOption("lastModified", doc.getFileLastModifiedTime());
                    doc.putCodecOption("includePath", true);
                }

                doc.saveToStream(new FileOutputStream(savePath));

            } catch (Exception e) {
                // Any failure returns null, but the recent-change flag below is still reset, so
                // later ticks skip the document until it changes again.
                savePath = null;
            }

            doc.getUndoSystem().resetChangeRecent();
        }

        return savePath;
    }

    private void performAutoSave(boolean forceSave) {
        if (isEditable()) {
            for (RDocument d : documents()) {
                // forceSave saves every document; otherwise only those changed since the last
                // auto-save are saved.
                if (forceSave || d.getUndoSystem().hasChangedRecently()) {
                    performAutoSave((FLDocument) d);
                }
            }
        }
    }

    public void startAutoRecoveryTimer() {
        // Swing Timers repeat by default, so this fires every AUTOSAVE_DELAY ms on the event
        // thread; the timer is not kept in a field.
        Timer t = new Timer(AUTOSAVE_DELAY, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                performAutoSave(false);
            }
        });

        performAutoSave(true);

        t.start();
    }

    private static boolean _madeRecoveryDir = false;
    private static final String recoveryDirName = "recoverydir";

    public static String pathToRecoveryDoc(FLDocument doc) {

        // Creating the folder is tried once per run: the flag is set before mkdir, so a failed
        // mkdir is not retried. The path is <settings dir>/recoverydir/<uuid>.<default ext>.
        if (!_madeRecoveryDir) {
            _madeRecoveryDir = true;
            File recoveryDir = new File(Platform.getPlatform().getSettingsDirectory() + File.separator + recoveryDirName);
            if (!recoveryDir.isDirectory()) {
                recoveryDir.mkdir(); // need to check for false result ??
            }
        }

        return Platform.getPlatform().getSettingsDirectory() + File.separator + recoveryDirName +
            File.separator + doc.getInstanceUUID() + "." + FLRes.r.get("fl.default.ext");
    }

    /**
     * Builds the same path as the document overload, from a bare UUID.
     */
    public static String pathToRecoveryDoc(UUID docId) {
        if (!_madeRecoveryDir) {
            _madeRecoveryDir = true;
            File recoveryDir = new File(Platform.getPlatform().getSettingsDirectory() + File.separator + recoveryDirName);
            if (!recoveryDir.isDirectory()) {
                recoveryDir.mkdir(); // need to check for false result ??
            }
        }

        return Platform.getPlatform().getSettingsDirectory() + File.separator + recoveryDirName +
            File.separator + docId + "." + FLRes.r.get("fl.default.ext");
    }

    private static boolean _madeUnnamedDir = false;
    private static final String unnamedDirName = "unnameddir";

    public static String pathToUnnamedDoc(FLDocument doc) {

        // Mirrors pathToRecoveryDoc for the unnameddir folder, with its own once-per-run flag.
        if (!_madeUnnamedDir) {
            _madeUnnamedDir = true;
            File unnamedDir = new File(Platform.getPlatform().getSettingsDirectory() + File.separator + unnamedDirName);
            if (!unnamedDir.isDirectory()) {
                unnamedDir.mkdir(); // need to check for false result ??
            }
        }

        return Platform.getPlatform().getSettingsDirectory() + File.separator + unnamedDirName +
            File.separator + doc.getInstanceUUID() + "." + FLRes.r.get("fl.default.ext");
    }

    public static String pathToUnnamedDoc(UUID docId) {
        if (!_madeUnnamedDir) {
            _madeUnnamedDir = true;
            File unnamedDir = new File(Platform.getPlatform().getSettingsDirectory() + File.separator + unnamedDirName);
            if (!unnamedDir.isDirectory()) {
                unnamedDir.mkdir(); // need to check for false result ??
            }
        }

        return Platform.getPlatform().getSettingsDirectory() + File.separator + unnamedDirName +
            File.separator + docId + "." + FLRes.r.get("fl.default.ext");
    }

    /**
     * Returns null both when the path is not a directory and when no file passes the filter, so
     * callers only need a null check.
     */
    private File[] dirHasFiles(String path, FileFilter filter) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles(filter);
            if (files != null && files.length > 0) {
                return files;
            }
        }
        return null;
    }

    private void recoverFiles(FileFilter filter, boolean shouldRecover) {

        // Step 1: Parse Preferences for file's doc order and tab hierarchy
        ArrayList<Object[]> previouslyOpenDocs = null;
        try {
            if (getUserPreferenceNode().nodeExists(PREVIOUSLY_OPEN_DOCS_PREF)) {

                Preferences prevOpenDocsPref = getUserPreferenceNode().node(PREVIOUSLY_OPEN_DOCS_PREF);

                previouslyOpenDocs = new ArrayList<>();
                for (String k : prevOpenDocsPref.keys()) {
                    // Each key is "window tab saveType" and its value is the file path; entries
                    // with an empty path are skipped.
                    String[] entry = k.split(" ", 3);
                    String path = prevOpenDocsPref.get(k, "");
                    if (path.length() != 0) {
                        previouslyOpenDocs.add(new Object[]{
                            Integer.parseInt(entry[0]),
                            Integer.parseInt(entry[1]),
                            Integer.parseInt(entry[2]),
                            path
                        });
                    }
                }

                // Example: entries (0,0), (0,1), (1,0) become (0,1), (0,0), (1,0), with windows
                // ascending and, within one window, higher tab indices first.
                previouslyOpenDocs.sort((os1, os2) -> {
                    if (os1[0].equals(os2[0])) {
                        return (Integer) os2[1] - (Integer) os1[1];     // if same window, descending tab order
                    }
                    return (Integer) os1[0] - (Integer) os2[0];         // ascending window order
                });
                // The node is removed and flushed right after reading, so the list is replayed at
                // most once.
                prevOpenDocsPref.removeNode();
                getUserPreferenceNode().sync();
            }
        } catch (BackingStoreException bse) {
            // A failure of the preference store falls back to the folder scan branch below.
            previouslyOpenDocs = null;
        }

        HashSet<FLDocumentWindow> windowsToSelect = new HashSet<>();

        String settingsDir = Platform.getPlatform().getSettingsDirectory();
        Settings settings = getSettings();
        // With a stored list, the shouldRecover argument is not read: the listed files are
        // reopened regardless.
        if (previouslyOpenDocs != null) {
            TabbedDocumentOption origSetting = settings.getOpenDocumentsInTab();

            // Step 2: Reopen each listed file in its former window and tab order
            boolean keepLeftovers = false;
            try {
                String thisFilepath = null;
                int saveAsType;
                int currentWindow = -1;
                TabbedDocumentOption prevTabSetting = TabbedDocumentOption.ASK;
                for (Object[] entry : previouslyOpenDocs) {

                    thisFilepath = (String) entry[3];
                    File recoveredFile = new File(thisFilepath);
                    // Paths whose file no longer exists are skipped without notice.
                    if (!recoveredFile.isFile()) {
                        continue;
                    }

                    int nextWindow = ((Integer) entry[0]).intValue();
                    saveAsType = ((Integer) entry[2]).intValue();
                    // Old entries with save type 0 are classified by location: inside the unnamed
                    // or recovery folder they count as SCROLLED_DOC, elsewhere as UNMODIFIED_DOC.
                    if (saveAsType == DEPRECATED_SAVED_DOC) {
                        if (thisFilepath.startsWith(settingsDir + File.separator + unnamedDirName) ||
                            thisFilepath.startsWith(settingsDir + File.separator + recoveryDirName)) {
                            saveAsType = SCROLLED_DOC;
                        } else {
                            saveAsType = UNMODIFIED_DOC;
                        }
                    }

                    DocumentInfo docInfo = new DocumentInfo("fl.filetype.native", FLRes.r);
                    // Only NEW_DOC entries are opened with save-as forced on save.
                    docInfo.setShouldPerformSaveAsWhenSaving(saveAsType == NEW_DOC);

                    // The open-in-tab setting changes per entry: the first entry with a new window
                    // index opens a new window, and later entries with the same index open as its
                    // tabs. The setting is written only when it changes. Example: indices 0, 0, 1
                    // open a window, a tab, then a window.
                    if (nextWindow != currentWindow) {
                        if (prevTabSetting != TabbedDocumentOption.WINDOW) {
                            settings.setOpenDocumentOption(TabbedDocumentOption.WINDOW);
                            prevTabSetting = TabbedDocumentOption.WINDOW;
                        }
                        currentWindow = nextWindow;
                    } else {
                        if (prevTabSetting != TabbedDocumentOption.TAB) {
                            settings.setOpenDocumentOption(TabbedDocumentOption.TAB);
                            prevTabSetting = TabbedDocumentOption.TAB;
                        }
                    }

                    FLDocument document;
                    try {
                        document = openDocumentFromFileImmediate(
                            docInfo, recoveredFile
                        );
                    } catch (Exception e) {
                        // A single failed open marks the leftovers to be kept and moves on to the
                        // next entry.
                        keepLeftovers = true;
                        continue;
                    }
                    if (document != null) {
                        FLDocumentController dc = document.myDocumentController();
                        FLDocumentWindow dw = dc.myWindow();
                        // UNMODIFIED_DOC documents get their original file path back. UNMODIFIED
                        // and SCROLLED documents both reset the change count to appear unmodified,
                        // while other types bump it so the document shows as changed.
                        if (saveAsType == UNMODIFIED_DOC || saveAsType == SCROLLED_DOC) {
                            if (saveAsType == UNMODIFIED_DOC) {
                                dc.changeFilePath(recoveredFile);
                            }
                            dw.setTitle(dc);
                            document.getUndoSystem().resetChangeCount();
                        } else {
                            document.getUndoSystem().bumpChange();
                        }

                        windowsToSelect.add(dw);
                    }
                }
            } catch (Exception e) {
                // a failure stops reopening; the leftover files are then kept
                keepLeftovers = true;
            } finally {
                // The user's tab setting is restored however the loop ends.
                settings.setOpenDocumentOption(origSetting);
            }

            // Step 3: Delete all files processed from UnnamedDir or RecoveryDir

            // Delete leftover recoveryDir files
            File recoveryDir = new File(settingsDir + File.separator + recoveryDirName);
            // Recovery and unnamed files matching the filter are deleted unless a reopen failed.
            if (!keepLeftovers && recoveryDir.isDirectory()) {
                File[] files = recoveryDir.listFiles(filter);
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }

            // Delete leftover unnameDir files
            File unnameDir = new File(settingsDir + File.separator + unnamedDirName);
            if (!keepLeftovers && unnameDir.isDirectory()) {
                File[] files = unnameDir.listFiles(filter);
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }

        } else {

            // Open (if requested) and delete recoveryDir files
            File recoveryDir = new File(settingsDir + File.separator + recoveryDirName);
            // Without a stored list, recovery-folder files reopen without forced save-as and
            // unnamed-folder files with it; both are marked changed. The files are deleted
            // afterwards whether or not they were reopened, so declining recovery discards them.
            if (recoveryDir.isDirectory()) {
                File[] files = recoveryDir.listFiles(filter);
                if (files != null && files.length > 0) {

                    if (shouldRecover) {
                        DocumentInfo recoverDocInfo = new DocumentInfo("fl.filetype.native", FLRes.r);
                        recoverDocInfo.setShouldPerformSaveAsWhenSaving(false);

                        FLDocument doc = null;
                        for (File file : files) {
                            doc = openDocumentFromFileImmediate(recoverDocInfo, file);
                            if (doc != null) {
                                doc.getUndoSystem().bumpChange();
                                windowsToSelect.add(doc.myDocumentController().myWindow());
                            }
                        }
                    }

                    // delete leftovers
                    for (File file : files) {
                        file.delete();
                    }
                }
            }

            // Open (if requested) and delete unnameDir files
            File unnameDir = new File(settingsDir + File.separator + unnamedDirName);
            if (unnameDir.isDirectory()) {
                File[] files = unnameDir.listFiles(filter);
                if (files != null && files.length > 0) {

                    if (shouldRecover) {
                        DocumentInfo recoverDocInfo = new DocumentInfo("fl.filetype.native", FLRes.r);
                        recoverDocInfo.setShouldPerformSaveAsWhenSaving(true);

                        FLDocument doc2 = null;
                        for (File file : files) {
                            doc2 = openDocumentFromFileImmediate(recoverDocInfo, file);
                            if (doc2 != null) {
                                doc2.getUndoSystem().bumpChange();
                                windowsToSelect.add(doc2.myDocumentController().myWindow());
                            }
                        }
                    }

                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }

        // Selecting the first tab of each touched window is posted to run after the current event.
        SwingUtilities.invokeLater(() -> {
            for (FLDocumentWindow dw : windowsToSelect) {
                dw.selectFirstTab();
            }
        });
    }

    @Override
    public boolean close(boolean allowChanceToSave, boolean allowQuitDialog) {

        Settings settings = getSettings();
        if (settings != null && settings.getAutoRecovery()) {

            // Record the window and tab index of each document for recovery
            recoveryData = null;
            // Window indices follow the iteration order of zOrder's keys; a window with a single
            // controller gets tab 0, otherwise tabs are numbered in tab bar order.
            int windowIndex = 0;
            for (DocumentWindow<?, ?, ?, ?> dw : zOrder.keySet()) {
                List<?> dcs = ((FLDocumentWindow) dw).getDocumentControllers();
                if (dcs.size() == 1) {
                    ((FLDocumentController) dcs.get(0)).setWindowTabIndices(windowIndex, 0);
                } else {
                    TabBar tb = ((FLDocumentWindow) dw).getTabBar();
                    int tabIndex = 0;
                    for (TabBar.Proxy p : tb.getProxies()) {
                        ((FLDocumentController) p).setWindowTabIndices(windowIndex, tabIndex++);
                    }
                }

                windowIndex++;
            }
        }

        boolean result = super.close(allowChanceToSave, allowQuitDialog);   // returns true if all docs ok'd

        if (result && settings != null && settings.getAutoRecovery()) {        // if not ok'd, don't write prefs about how things were closed

            // Store previouslyOpenDocument list in Preferences
            Preferences currentlyOpenDocsPref = getUserPreferenceNode().node(PREVIOUSLY_OPEN_DOCS_PREF);
            // Each entry becomes one key "window tab saveType" holding the path; for example {0,
            // 1, 3} for path p is stored as "0 1 3" = p. Null paths are skipped, and nothing is
            // written when no entry was added.
            if (recoveryData != null) {
                for (String filepath : recoveryData.keySet()) {
                    if (filepath != null) {
                        StringBuffer sb = new StringBuffer();
                        int[] vals = recoveryData.get(filepath);
                        sb.append(vals[0]).append(' ').append(vals[1]).append(' ').append(vals[2]);
                        currentlyOpenDocsPref.put(sb.toString(), filepath);
                    }
                }
                try {
                    currentlyOpenDocsPref.sync();
                } catch (BackingStoreException e) {
                    // A failed flush is only logged; close still returns its result.
                    e.printStackTrace();
                }

            }
        }

        return result;
    }

    /**
     * Called once to recover, or offer to recover, documents left in the recovery and unnamed directories
     */
    private void managePriorUnsavedDocs() {

        // Only files ending in a dot plus the default extension count, in either folder.
        FileFilter woeFileFilter = (file) -> file.getAbsolutePath().endsWith("." + FLRes.r.get("fl.default.ext"));

        final String settingsDir = Platform.getPlatform().getSettingsDirectory();

        // With auto-recovery on, files are reopened without asking. Otherwise the user is asked
        // only if at least one folder has matching files, and the answer, cancel included, is
        // passed to recoverFiles.
        if (mSettings.getAutoRecovery()) {
            recoverFiles(woeFileFilter, true);
        } else if (dirHasFiles(settingsDir + File.separator + unnamedDirName, woeFileFilter) != null
            || dirHasFiles(settingsDir + File.separator + recoveryDirName, woeFileFilter) != null) {

            // The question is posted to the event queue rather than asked inside the
            // queue-processing call.
            SwingUtilities.invokeLater(() -> {
                boolean shouldRecover = false;
                int option = JOptionPane.showConfirmDialog(getTopWindow(),
                    FLRes.r.get("fl.open.prior.unsaved.docs.message"),
                    FLRes.r.get("fl.open.prior.unsaved.docs.title"), JOptionPane.OK_CANCEL_OPTION);
                if (option == JOptionPane.OK_OPTION) {
                    shouldRecover = true;
                }

                recoverFiles(woeFileFilter, shouldRecover);
            });
        }
    }

    @Override
    protected boolean willReopenDocs() {
        return placeholderWindow != null;
    }

    @Override
    public void switchedRegistrationState() {
        // Placeholder window shown while documents are closed and reopened
        if (!Platform.getPlatform().isWindowlessAllowed()) {
            placeholderWindow = new JWindow();
            JLabel l = new JLabel(FLRes.r.get("fl.please.wait"));
            BorderUtils.addEmptyBorder(l, 10);
            placeholderWindow.add(l);
            placeholderWindow.pack();
            placeholderWindow.setLocationRelativeTo(null);
        }

        HashMap<FLDocumentWindow, Vector<String>> winToDocs = new HashMap<>();
        // Paths are grouped by window; documents without a controller, window or file path are not
        // reopened.
        for (FLDocument d : documents()) {
            FLDocumentController dc = d.myDocumentController();
            if (dc == null) {
                continue;
            }
            FLDocumentWindow dw = dc.myWindow();
            if (dw == null) {
                continue;
            }
            String fp = dc.getFilePath();
            if (fp == null) {
                continue;
            }

            Vector<String> v = winToDocs.get(dw);
            if (v == null) {
                v = new Vector<>();
                winToDocs.put(dw, v);
            }
            v.add(fp);
        }

        // mark previous windows docs for reopening
        // close all FL documents and associated windows
        // force close
        close(false, false);
        // The forced close passes no chance to save and no quit dialog; mInExitApp is then cleared
        // again.
        mInExitApp = false;

        if (!winToDocs.isEmpty()) {
            // Each window's path list becomes one set element, so a window's documents reopen
            // together, but the order between windows follows HashSet iteration.
            docsToReopen = new HashSet<>();
            for (FLDocumentWindow dw : winToDocs.keySet()) {
                docsToReopen.add(winToDocs.get(dw));
            }
            winToDocs.clear();
            winToDocs = null;
        }

        if (docsToReopen != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        Settings settings = getSettings();
                        TabbedDocumentOption origSetting = settings.getOpenDocumentsInTab();
                        for (Vector<String> v : docsToReopen) {
                            FLDocumentWindow dw = null;
                            // The first path of each group opens a new window, and once a document
                            // has opened the rest go into that window as tabs; if the first path
                            // fails to open, the next one again gets a new window.
                            for (String fp : v) {
                                settings.setOpenDocumentOption(
                                    dw != null ? TabbedDocumentOption.TAB : TabbedDocumentOption.WINDOW
                                );
                                FLDocument d = openDocumentFromFile(fp);
                                if (d != null) {
                                    dw = d.myDocumentController().myWindow();
                                }
                            }
                        }
                        // The original tab setting is restored after the loop; the placeholder
                        // window is disposed in the finally block either way.
                        settings.setOpenDocumentOption(origSetting);
                    } finally {
                        if (placeholderWindow != null) {
                            placeholderWindow.dispose();
                            placeholderWindow = null;
                        }
                    }
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With nothing to reopen, a new document is created if editing is allowed.
                        // Otherwise the license is acquired again, and if editing is still not
                        // allowed, openDocumentFromFile is called with the native type info
                        // instead.
                        if (isEditable()) {
                            newDocument();
                        } else {
                            sRegManager.acquireLicense(FLPreferenceData.class);
                            if (isEditable()) {
                                newDocument();
                            } else {
                                openDocumentFromFile(
                                    new DocumentInfo("fl.filetype.native", FLRes.r)
                                );
                            }
                        }
                    } finally {
                        if (placeholderWindow != null) {
                            placeholderWindow.dispose();
                            placeholderWindow = null;
                        }
                    }
                }
            });
        }

        // profileAction exists only when the off-screen window was present during construction.
        if (profileAction != null) {
            profileAction.setEnabled(sRegManager.isRegistered() && sRegManager.isSubscription());
        }

        if (mSettings.getMCPEnabled()) {     // flip server on/off
            mSettings.setMCPEnabled(false);
            mSettings.setMCPEnabled(true);
        }
    }

    public boolean isDialogVisible() {
        // True means something other than the top document's frame is in front, or that document
        // lacks a controller or window; false when that frame is the top window or no document is
        // open. The dialogs below open only when this is false.
        RDocument doc =  getTopDocument(true);

        if (doc != null) {
            DocumentController dc = doc.documentController();
            if (dc == null) {
                return true;
            }
            DocumentWindow<?,?,?,?> dw = dc.topDocumentWindow();
            if (dw == null) {
                return true;
            }
            JFrame frame = ((FLDocumentWindow) dw).getFrame();

            Window topWindow = getTopWindow();
            if (topWindow instanceof JFrame && topWindow == frame) {
                return false;
            }
            return true;
        }

        return false;
    }

    public void showRegistrationRequiredDialog() {
        if (!isDialogVisible()) {
            new RegistrationRequiredDialog(null, sRegManager);
        }
    }

    public void showRequiresFeatureDialog(int featureSet) {
        if (!isDialogVisible()) {
            new FeatureRequiredDialog(null, featureSet);
        }
    }

    public static boolean checkNotCrippled() {
        FLApplication app = myApp();
        // While performingSync is above zero the check passes even without a license.
        if (!app.isEditable() && !app.isPerformingSync()) {
            app.showRegistrationRequiredDialog();
            return false;
        }

        return true;
    }

    public static boolean checkNotCrippled(int featureSet) {
        FLApplication app = myApp();
        // The check passes when editing is allowed with the feature set, or while syncing.
        // Otherwise an editable app without the feature shows the feature dialog and an unlicensed
        // one shows the registration dialog. Example: editable, no pro perk,
        // checkNotCrippled(FEATURES_PRO) shows the feature dialog and returns false.
        if ((app.isEditable() && app.hasFeatureSet(featureSet)) || app.isPerformingSync()) {
            return true;
        }

        if (app.isEditable()) {
            app.showRequiresFeatureDialog(featureSet);
        } else {
            app.showRegistrationRequiredDialog();
        }

        return false;
    }

    public boolean incrementPerformingSync() {
        // Returns the state before the increment, so the outermost caller gets false and nested
        // ones get true. Example: from 0 it returns false and the counter becomes 1; a second call
        // returns true with the counter at 2.
        boolean prevValue = isPerformingSync();
        performingSync++;
        return prevValue;
    }

    public void decrementPerformingSync() {
        // Each call must match an earlier incrementPerformingSync.
        assert(performingSync > 0) : "decrementPerformingSync called when performingSync is zero";
        performingSync--;
    }

    public boolean isPerformingSync() {
        return performingSync != 0;
    }

    public void addRecoveryEntry(int[] windowTabIndices, String filepath, int saveFeature) {
        if (recoveryData == null) {
            recoveryData = new HashMap<>();
        }

        // Only the first two indices are read, and a later entry for the same path replaces an
        // earlier one. Example: ({2, 1}, p, UNSAVED_DOC) stores {2, 1, 1} under p.
        recoveryData.put(filepath, new int[] {windowTabIndices[0], windowTabIndices[1], saveFeature});
    }

    /**
     * Does a cursory check of the argument by ensuring it begins with the
     * correct start of the URL scheme.
     * @param url URL to be validated
     * @return false if the string fails validation
     */
    @Override
    public boolean validateSessionURL(String url) {
        return url.startsWith("flyinglogicapp://");
    }

    /**
     * Hands off the base64 encoded session to the RegistrationManager
     * @param sessionData  Base64 string passed over by the protocol handler in
     *                      the App
     */
    @Override
    public void processBase64Session(String sessionData) {
        if (sRegManager != null) {
            // Without a registration manager the session is not processed and a warning dialog is
            // shown instead.
            sRegManager.processBase64Session(sessionData);
        } else {
            JOptionPane.showMessageDialog(null,
                FLRes.r.get("fl.complete.app.startup.first.before.login"),
                AppRes.r.get("app.login"),
                JOptionPane.WARNING_MESSAGE);
        }
    }

    private class FLFileMenu extends FileMenu {
        public FLFileMenu(FLDocumentWindow window) {
            super(window, true);
        }

        @Override
        public void addMenuActions(DocumentWindow<?, ?, ?, ?> window, boolean z) {
            // Base items come first. The examples action then goes in at the base class's
            // recent-menu index and new-from-selection at index 1, shifting later items, before
            // import, export and print are appended.
            super.addMenuActions(window, z);
            FLActions actions = ((FLDocumentWindow) window).getActions();
            insert(actions.getOpenExamplesAction(), mOpenRecentMenuIndex);
            insert(actions.getNewDocumentFromSelectionAction(), 1);
            addSeparator();
            add(FLApplication.this.makeImportMenu(actions));
            add(FLApplication.this.makeExportMenu(actions));
            addSeparator();
            add(actions.getPrintAction());
        }
    }

    /**
     * Frameless, always-on-top notice with purchase and close buttons; a global AWT listener
     * dismisses it on outside clicks and key presses.
     */
    public class FeatureRequiredDialog extends JDialog implements AWTEventListener {
        private Font mFont;
        public static final int textMargin = 5;
        private ResourceBundle bndl = AppRes.r.getBundle();
        private final FLApplication mApp = myApp();
        private JButton mPurchaseBtn;

        private final int mFeatureSet;

        public FeatureRequiredDialog(Frame parentFrame, int featureSet) {
            super(parentFrame, false);
            mFeatureSet = featureSet;
            showDialog();
        }

        public void showDialog() {
            setUndecorated(true);
            setAlwaysOnTop(true);
            // Not focusable, so showing it does not take focus away from the document window.
            setFocusableWindowState(false);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            Box hbox = new Box(BoxLayout.X_AXIS);
            Box iconBox = new Box(BoxLayout.Y_AXIS);
            iconBox.add(new JLabel(mApp.getDefaultIcon()));
            iconBox.add(Box.createVerticalGlue());
            hbox.add(iconBox);
            hbox.add(Box.createHorizontalStrut(10));
            Box vbox = new Box(BoxLayout.Y_AXIS);

            String perkText = FLRes.r.get("fl.feature.requires.0.license");
            vbox.add(new Label(MessageFormat.format(perkText, FLRes.r.get("fl.pro"))));
            vbox.add(Box.createVerticalStrut(10));
            mPurchaseBtn = new JButton(FLApplication.this.getPurchaseLabel());
            mPurchaseBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog is disposed before the purchase URL is launched.
                    dispose();
                    Platform.getPlatform().launchURL(FLApplication.this.getPurchaseURL());
                }
            });
            Box bb = new Box(BoxLayout.X_AXIS);
            bb.add(Box.createHorizontalGlue());
            bb.add(mPurchaseBtn);
            bb.add(Box.createHorizontalStrut(20));
            JButton closeBtn = new JButton(AppRes.r.get("app.close"));
            closeBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    dispose();
                }
            });
            bb.add(closeBtn);
            bb.add(Box.createHorizontalGlue());
            vbox.add(bb);
            hbox.add(vbox);
            BorderUtils.addEmptyBorder(hbox, 10);
            add(hbox);
            pack();

            // Center on the owner, or on the screen when there is none
            int w = this.getWidth();
            int h = this.getHeight();
            Dimension parentSize = getParent().getSize();
            Point parentPoint = getParent().getLocation();

            // A missing or off-screen owner is replaced by the whole screen as the centering area.
            if (getOwner() == null || Platform.getPlatform().isOffScreenWindow(getOwner())) {
                parentPoint = new Point(0, 0);
                parentSize = Toolkit.getDefaultToolkit().getScreenSize();
            }

            // Example: a 300x100 dialog over an owner of 1000x800 at (100,50) lands at x =
            // (1000-300)/2 + 100 = 450 and y = (800-100)/2 + 50 = 400.
            int x = (parentSize.width - w) / 2 + parentPoint.x;
            int y = (parentSize.height - h) / 2 + parentPoint.y;

            // If center of dialog would be off screen, just center on main screen
            if (x < 0 || y < 0) {
                parentPoint = new Point(0, 0);
                parentSize = Toolkit.getDefaultToolkit().getScreenSize();
                x = (parentSize.width - w) / 2 + parentPoint.x;
                y = (parentSize.height - h) / 2 + parentPoint.y;
            }

            setLocation(x, y);

            // Receives every mouse and key event in the application, not only this dialog's, from
            // the moment it is shown.
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);

            setVisible(true);
        }

        @Override
        public void eventDispatched(AWTEvent event) {
            int id = event.getID();

            if (id == MouseEvent.MOUSE_PRESSED) {
                // Any mouse press except on the purchase button dismisses the dialog, so the
                // button's own click still runs; any key press dismisses it too.
                if (((MouseEvent)event).getComponent() != mPurchaseBtn) {
                    dispose();
                }
            } else if (id == KeyEvent.KEY_PRESSED) {
                dispose();
            }
        }
    }

    private static class MacFileDialogFactory implements RFileDialog.FileDialogFactory {
        @Override
        public RFileDialog createFileDialog(JRootPane rootPane, String title, boolean isSave) {
            return new MacFileDialog(title, isSave);
        }

        private class MacFileDialog implements RFileDialog {
            private String title;
            private boolean isSave;
            private File saveFile;
            private File selectedFile;
            private DataFile.ExtensionFileFilter fileFilter;

            public MacFileDialog(String title, boolean isSave) {
                this.title = title;
                this.isSave = isSave;
            }

            @Override
            public void setDefaultPath(String defaultPath) {
                this.title = defaultPath;
            }

            @Override
            public void setFileFilter(DataFile.ExtensionFileFilter eff) {
                fileFilter = eff;
            }

            @Override
            public void askForLoadFile(JRootPane rootPane) {
                // A save dialog ignores load requests, and askForSaveFile ignores them on a load
                // dialog, leaving selectedFile unchanged.
                if (isSave) return;

                // Both flags are read as Boolean system properties inside a privileged block; the
                // package flag is inverted before it is passed to the native dialog.
                boolean shouldUseFileDialogPackage = !AccessController.doPrivileged(new OSAccess.GetBooleanAction("apple.awt.use-file-dialog-packages")).booleanValue();
                boolean allowMultiSelection = AccessController.doPrivileged(new OSAccess.GetBooleanAction("apple.awt.fileDialogForDirectories")).booleanValue();
                String filePath = OSAccess.instance().showFileDialog(title, false, shouldUseFileDialogPackage, allowMultiSelection, fileFilter, null);
                // A null path, as from a cancel, resets selectedFile to null, so an earlier choice
                // does not linger.
                if (filePath != null) {
                    selectedFile = new File(filePath);
                } else {
                    selectedFile = null;
                }
            }

            @Override
            public void askForSaveFile(JRootPane rootPane) {
                if (!isSave) return;

                boolean shouldUseFileDialogPackage = !AccessController.doPrivileged(new OSAccess.GetBooleanAction("apple.awt.use-file-dialog-packages")).booleanValue();
                boolean allowMultiSelection = AccessController.doPrivileged(new OSAccess.GetBooleanAction("apple.awt.fileDialogForDirectories")).booleanValue();
                // The save variant also passes the file given to setSaveFile.
                String save = OSAccess.instance().showFileDialog(title, true, shouldUseFileDialogPackage, allowMultiSelection, fileFilter, saveFile);
                if (save != null) {
                    selectedFile = new File(save);
                } else {
                    selectedFile = null;
                }
            }

            @Nullable
            @Override
            public File getSelectedFile() {
                // Null until a dialog returns a path, and again after a cancelled one.
                return selectedFile;
            }

            @Override
            public void setSaveFile(File saveFile) {
                this.saveFile = saveFile;
            }
        }
    }
}
