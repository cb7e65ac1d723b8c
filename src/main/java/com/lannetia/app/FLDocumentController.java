/*
 * Connects one FLDocument to its windows and tabs. It creates the document and window instances
 * and decides at setup whether the document opens in its own window or as a tab in the top
 * document's window. View operations such as selection, warnings, layout and updates are forwarded
 * to the window from anyDocumentWindow. Saving can switch to Save As, regenerates the instance
 * UUID and deletes recovery copies keyed by the old UUID, while closing during exit records
 * recovery entries instead of prompting. Export and import methods get settings from the caller or
 * a dialog, keep them in user preferences, and hand an exporter or importer to shared helpers that
 * choose the file, open the stream lazily and report errors in dialogs.
 */
package com.lannetia.app;

import com.lorrerel.LazyOpenInputStream;
import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.RKey;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.OpenRecentMenu;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.TabbedDocumentOption;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.ui.DataCodec;
import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.DocumentInfo;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.ui.TabBar;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.classes.FLClassOperations;
import com.lannetia.app.classes.FLDomainCodec;
import com.lannetia.app.export.ConcertoExporter;
import com.lannetia.app.export.DiagramDOTExporter;
import com.lannetia.app.export.DiagramJPEGExporter;
import com.lannetia.app.export.DiagramMermaidExporter;
import com.lannetia.app.export.DiagramPDFExporter;
import com.lannetia.app.export.DiagramPNGExporter;
import com.lannetia.app.export.DiagramSVGExporter;
import com.lannetia.app.export.Exporter;
import com.lannetia.app.export.ImageExportAttributes;
import com.lannetia.app.export.ImageExportSettingsDialog;
import com.lannetia.app.export.MSProjectExportAttributes;
import com.lannetia.app.export.NotesPDFExporter;
import com.lannetia.app.export.NotesTextExporter;
import com.lannetia.app.export.OPMLExportAttributes;
import com.lannetia.app.export.OPMLExportSettingsDialog;
import com.lannetia.app.export.OPMLExporter;
import com.lannetia.app.export.PDFExportSettingsDialog;
import com.lannetia.app.export.ProjectExportSettingsDialog;
import com.lannetia.app.export.ProjectExporter;
import com.lannetia.app.importing.CSVImportAttributes;
import com.lannetia.app.importing.CSVImportSettingsDialog;
import com.lannetia.app.importing.CSVImporter;
import com.lannetia.app.importing.DiagramImportAttributes;
import com.lannetia.app.importing.DiagramImportSettingsDialog;
import com.lannetia.app.importing.Importer;
import com.lannetia.app.importing.ProjectImporter;
import com.lannetia.app.importing.XSLImporter;
import com.lannetia.display.CanvasComponent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Set;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

import org.jetbrains.annotations.Nullable;

public class FLDocumentController
    extends            DocumentController<FLDocument, FLDocumentController, FLDocumentWindow, EID>
    implements         TabBar.Proxy
{
    /**
     * File-type descriptors built from FLRes resource keys; the export and import helpers use them
     * to suggest a primary extension and to test whether a remembered path has a matching
     * extension.
     */
    public static final DocumentInfo    PDF_INFO = new DocumentInfo("fl.filetype.pdf", FLRes.r);
    public static final DocumentInfo    TXT_INFO = new DocumentInfo("fl.filetype.text", FLRes.r);
    public static final DocumentInfo    JPEG_INFO = new DocumentInfo("fl.filetype.jpg", FLRes.r);
    public static final DocumentInfo    PNG_INFO = new DocumentInfo("fl.filetype.png", FLRes.r);
    public static final DocumentInfo    XML_INFO = new DocumentInfo("fl.filetype.any.xml", FLRes.r);
    public static final DocumentInfo    MPX_INFO = new DocumentInfo("fl.filetype.project.mpx", FLRes.r);
    public static final DocumentInfo    OPML_INFO = new DocumentInfo("fl.filetype.opml", FLRes.r);
    public static final DocumentInfo    MP_XML_INFO = new DocumentInfo("fl.filetype.project.xml", FLRes.r);
    public static final DocumentInfo    DOT_INFO = new DocumentInfo("fl.filetype.dot", FLRes.r);
    public static final DocumentInfo    SVG_INFO = new DocumentInfo("fl.filetype.svg", FLRes.r);
    public static final DocumentInfo    MP_ALL_INFO = new DocumentInfo("fl.filetype.project.all", FLRes.r);
    public static final DocumentInfo    JSON_INFO = new DocumentInfo("fl.filetype.json", FLRes.r);
    public static final DocumentInfo    CSV_INFO = new DocumentInfo("fl.filetype.csv", FLRes.r);
    public static final DocumentInfo    MMD_INFO = new DocumentInfo("fl.filetype.mmd", FLRes.r);

    public static final int             EXPORT_SHOW_IMAGE_SETTINGS_DIALOG = 0x10000;

    /**
     * Pair of {windowIndex, tabIndex} passed to addRecoveryEntry when the app exits with
     * auto-recovery on; it stays null until setWindowTabIndices is called.
     */
    private int[]                       mWindowTabIndices;
    /**
     * Built during field initialization, after the superclass constructor has run, so
     * makeBackupListener's getInputFile() calls see whatever that constructor set up; the instance
     * is kept so destroyOverride can unregister exactly this listener.
     */
    private PropertyChangeListener      mKeepBackupListener = makeBackupListener();

    private boolean                     mUpdateMessageNeeded = false;

    /**
     * Cached export settings, null until the matching getter or a settings dialog fills them; the
     * getters re-read preferences into the cache on each later call.
     */
    private ImageExportAttributes       exportAttrs;
    private OPMLExportAttributes        opmlExportAttrs;
    private MSProjectExportAttributes   msprojectExportAttrs;

    @Override
    protected FLDocument newDocumentInstance(DocumentController<FLDocument, FLDocumentController, FLDocumentWindow, EID> documentController) {
        return new FLDocument(documentController);
    }

    /**
     * The controller argument is cast to FLDocumentController, so passing any other
     * DocumentController subclass throws ClassCastException.
     */
    @Override
    public FLDocumentWindow newDocumentWindowInstance(
        DocumentController<FLDocument, FLDocumentController, FLDocumentWindow, EID> documentController
    )
    {
        return new FLDocumentWindow((FLDocumentController)documentController);
    }

    /**
     * Can return null when the controller has no window; some forwarders below check for null and
     * others only assert.
     */
    public @Nullable FLDocumentWindow myWindow() {
        return (FLDocumentWindow)anyDocumentWindow();
    }

    public FLDocument myDocument() {
        return document();
    }

    /**
     * Stores a new two-element array on each call; getWindowTabIndices returns that same array,
     * not a copy.
     */
    public void setWindowTabIndices(int windowIndex, int tabIndex) {
        mWindowTabIndices = new int[] {windowIndex, tabIndex};
    }

    public int[] getWindowTabIndices() {
        return mWindowTabIndices;
    }

    /**
     * During an exit with auto-recovery on, the user is never prompted and true is always
     * returned: a non-empty document gets a recovery entry, and an empty one is just closed. In
     * every other case the superclass decides, and a confirmed close removes the recovery copies
     * stored under this document's UUID.
     */
    @Override
    public boolean windowShouldClose(DocumentWindow window) {
        boolean result = false;

        FLDocument doc = myDocument();
        UUID      uuid = doc.getInstanceUUID();

        FLApplication app = FLApplication.myApp();

        if (FLApplication.myApp().isEditable() && app.isExiting() && app.getSettings().getAutoRecovery()) {
            if (!isEmptyDocument()) {
                // doctype 0 means the document is titled and does not need Save As, so it is
                // recovered from its recovery path; 1 means it is treated as unnamed.
                int doctype = (!documentShouldSaveAs() && isDocumentTitled()) ? 0 : 1;
                
                if (doc.isModified() || doc.getScrollPosOrZoomChanged()) {
                    // Still need to manually save the doc for recovery
                    String path = doctype == 0 ? FLApplication.pathToRecoveryDoc(doc) : FLApplication.pathToUnnamedDoc(doc);
                    
                    if (null != path) {
                        // Entry type codes: a titled and modified document gets 1, a titled
                        // document with only a scroll or zoom change gets 4, and an untitled one
                        // gets 2. For example, a titled file whose only change is its zoom has
                        // doctype 0 and isModified false, so it gets type 4.
                        final int type = (doctype == 0) ? doc.isModified() ? 1 : 4
                                                        : 2;
                        // When the chosen path is null, no entry is added and no auto-save runs
                        // for this document.
                        app.addRecoveryEntry(mWindowTabIndices, path, type);

                        FLApplication.myApp().performAutoSave(doc);
                    }
                }
                else {
                    // Unmodified document: record its existing file, or auto-save it if it has none.

                    String path = getInputFile().getPath();
                    // Type 3 marks an unmodified document that can be reopened from its own file,
                    // so its stale recovery copies are deleted. When getPath() is null, the
                    // document is auto-saved and recorded like an untitled one with type 2.
                    int type = 3;

                    if (null != path) {
                        // Remove any recovery files left for this document's UUID.
                        String unnamedPath = FLApplication.pathToUnnamedDoc(uuid);
                        if (unnamedPath != null) {
                            new File(unnamedPath).delete();
                        }
                        
                        String recoveryPath = FLApplication.pathToRecoveryDoc(uuid);
                        if (recoveryPath != null) {
                            new File(recoveryPath).delete();
                        }
                    }
                    else {
                        path = FLApplication.myApp().performAutoSave(doc);
                        type = 2;
                    }

                    app.addRecoveryEntry(mWindowTabIndices, path, type);
                }
            }

            result = true;
        }
        else {
            result = super.windowShouldClose(window);

            if (result) {
                // Runs only after the superclass has approved the close; both recovery locations
                // for this UUID are deleted.
                String path = FLApplication.pathToUnnamedDoc(uuid);
                new File(path).delete();
                path = FLApplication.pathToRecoveryDoc(uuid);
                new File(path).delete();
            }
        }

        return result;
    }

    /**
     * Does nothing when no window is attached.
     */
    public void layout(boolean forceRecursive, int generations) {
        FLDocumentWindow window = myWindow();
        
        if (window != null) {
            window.layout(forceRecursive, generations);
        }
    }

    /**
     * ASK is treated here as WINDOW, so the document never waits on a choice. For TAB, the window
     * of the current top document is registered with this controller before the tab is added, so
     * the tab is backed by a window this controller already knows.
     */
    @Override
    public void setupDocument() {
        super.createDocumentInstance(this);

        TabbedDocumentOption tabOption = FLApplication.myApp().getTabbedDocumentOptionChoice();

        if (tabOption == TabbedDocumentOption.ASK) {
            tabOption = TabbedDocumentOption.WINDOW;
        }

        if (tabOption == TabbedDocumentOption.TAB) {
            // Add this document as a tab of the top document's window
            DocumentWindow dw = FLApplication.myApp().getTopDocument(true).documentController().topDocumentWindow();
            addDocumentWindow((FLDocumentWindow)dw, false);
            ((FLDocumentWindow)dw).addTab(this);
        }
        else if (tabOption == TabbedDocumentOption.WINDOW) {
            newDocumentWindow();
        }
    }

    /**
     * Opening a file that matches a template sets regenDocumentUUID, so the loaded document gets
     * its own UUID instead of the template's. lastModified is supplied only when the path is an
     * existing regular file.
     */
    @Override
    protected void setCodecOptions(DataCodec codec, File inputFile) {
        codec.putCodecOption("regenDocumentUUID", isMatchWithTemplate(inputFile));
        if (inputFile.isFile()) {
            codec.putCodecOption("lastModified", inputFile.lastModified());
        }
    }
    
    @Override
    protected boolean loadDocumentFromFile(File inputFile) throws Exception {
        // Files with the domain extension go through FLDomainCodec on a freshly created document
        // and are marked untitled. I/O and other errors are shown in dialogs and give false. Every
        // other file type uses the superclass loader.
        if (FLClassOperations.DOC_DOMAIN_INFO.isMatchWithExtension(inputFile)) {
            super.createDocumentInstance(this);

            FLDocument document = document();
            FLDomainCodec codec = new FLDomainCodec(document);

            try {
                loadDomain(inputFile, codec);
                setDocumentIsTitled(false);
                return true;
            }
            catch (IOException e) {
                DataFile.showIOError(e);
            }
            catch (Exception e) {
                e.printStackTrace();
                DataFile.showUnknownError(e);
            }

            return false;
        }
        else {
            return super.loadDocumentFromFile(inputFile);
        }
    }

    /**
     * importing(null) runs the conversion first, and only then is a new document instance created
     * and filled from the importer's output stream. A failed load, a failed setUpView or any
     * exception gives false. On success the document is flagged as imported, which later makes
     * saveDocument rename the file and force Save As.
     */
    public boolean loadFromImporter(XSLImporter importer) {
        boolean result = false;

        try {
            if (importer.importing(null)) {
                super.createDocumentInstance(this);
                
                FLDocument document = (FLDocument)myDocument();
                DataCodec codec = document.getDataCodec();
                
                result = codec.loadFromStream(importer.getInputStream());
                
                if (result) {
                    if (FLApplication.myApp().setUpView(this)) {
                        setDocumentWasImported(true);
                    }
                    else {
                        result = false;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The stream is closed in finally even when the codec throws, and the exception still reaches
     * loadDocumentFromFile's handlers.
     */
    private void loadDomain(
        File inputFile,
        DataCodec codec
    ) throws Exception
    {
        InputStream stream = null;
        
        try {
            stream = new BufferedInputStream(new FileInputStream(inputFile));
            codec.loadFromStream(stream);
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Returns false at once if checkNotCrippled fails. Before delegating, the target file may be
     * changed and saveAs forced: for imported documents, for documents flagged for Save As, and
     * for files stored inside the examples folder. If the save fails, the old file is put back.
     * Whatever the result, the document is marked titled, the recovery copy under the old UUID is
     * deleted and a new UUID is assigned.
     */
    @Override
    public boolean saveDocument(RDocument rdoc, DocumentWindow window, boolean saveAs) {
        if (!FLApplication.checkNotCrippled()) {
            return false;
        }

        File oldFile = null;
        DataFile inputFile = getInputFile();
        UUID lastUUID = ((FLDocument)rdoc).getInstanceUUID();
        
        if (inputFile != null) {
            oldFile = inputFile.getFile();
            if (oldFile != null) {
                if (wasDocumentImported()) {
                    // Replace the imported file's extension with the default document extension.
                    StringBuffer sb = new StringBuffer();
                    sb.append(inputFile.getPath());
                    sb.append(File.separator);
                    String name = inputFile.getName();
                    int index = name.lastIndexOf('.');
                    sb.append(index != -1 ? name.substring(0, index) : name);
                    sb.append('.');
                    sb.append(FLRes.r.get("fl.default.ext"));
                    inputFile.setFile(new File(sb.toString()));
                    saveAs = true;
                }
                else if (documentShouldSaveAs()) {
                    // Reducing the file to its bare name and forcing saveAs makes the superclass
                    // ask where to save it.
                    inputFile.setFile(new File(inputFile.getName()));
                    saveAs = true;
                }
                
                // A file counts as an example when its grandparent directory equals
                // <user.dir>/<examples folder>. For example, <user.dir>/<examples
                // folder>/basics/demo.ext matches, so saving goes through Save As and does not
                // write into the examples folder.
                File parent = oldFile.getParentFile();
                if (parent != null) {
                    File grandparent = parent.getParentFile();
                    if (grandparent != null) {
                        File examplesDir = new File(
                            System.getProperty("user.dir") + File.separator + FLRes.r.get("fl.examples.folder")
                        );

                        if (grandparent.equals(examplesDir)) {
                            inputFile.setFile(new File(inputFile.getName()));
                            saveAs = true;
                        }
                    }
                }
            }
        }

        // A Save As of a non-imported document sets regenDocumentUUID so the new copy gets a
        // different UUID from the file it came from. Imported documents keep the UUID they were
        // loaded with.
        if (saveAs && !wasDocumentImported()) {
            document().putCodecOption("regenDocumentUUID", Boolean.TRUE);
        }

        boolean result = super.saveDocument(rdoc, window, saveAs);

        // After a successful Save As, the remembered export path and the imported and
        // should-save-as flags are cleared. A failed save points the DataFile back at the original
        // file so later saves go to the same place as before.
        if (result && saveAs) {
            myDocument().setExportPath(null);
            setDocumentWasImported(false);
            setDocumentShouldSaveAs(false);
        }
        else if (!result) {
            // Restore the previous file if the save failed.
            if (null != oldFile) {
                getInputFile().setFile(oldFile);
            }
        }

        setDocumentIsTitled(true);

        if (lastUUID != null) {
            String path;
            
            // Any case without a prior titled file stores its recovery copy under the unnamed-doc
            // path. A plain save of an existing file uses the recovery-doc path. The new UUID is
            // assigned even when the save failed.
            if (saveAs || inputFile == null || oldFile == null) {
                path = FLApplication.pathToUnnamedDoc(lastUUID);
            }
            else {
                path = FLApplication.pathToRecoveryDoc(lastUUID);
            }
            
            new File(path).delete();
        }
        
        myDocument().changeInstanceUUID();
        
        return result;
    }
    
    /**
     * Saves to a given path without a file dialog. The default extension is appended when missing,
     * and an empty file is created first when none exists; if createNewFile fails, false is
     * returned before any state changes. fireDocumentNeedsData runs before the codec is taken so
     * the codec writes current data. With no DataFile, false is returned and nothing happens.
     */
    public boolean saveDocument(
        RDocument rdoc,
        String fileName
    )
    {
        if (!FLApplication.checkNotCrippled()) {
            return false;
        }

        boolean result = false;
        DataFile inputFile = getInputFile();
        UUID lastUUID = ((FLDocument)rdoc).getInstanceUUID();

        if (inputFile != null) {
            if (!fileName.endsWith("." + FLRes.r.get("fl.default.ext"))) {
                fileName += "." + FLRes.r.get("fl.default.ext");
            }

            File newFile = new File(fileName);

            if (!newFile.exists()) {
                try {
                    newFile.createNewFile();
                }
                catch (IOException ex) {
                    return false;
                }
            }

            File oldFile = inputFile.getFile();
            inputFile.setFile(newFile);
            rdoc.fireDocumentNeedsData();
            DataCodec codec = rdoc.getDataCodec();
            result = inputFile.doSaveOrSaveAs(rdoc.documentController().topDocumentWindow().
                getRootPaneContainer(), false, codec);

            // On success the undo change count is reset, which clears the modified state, the
            // title is refreshed and the file is added to the recent-documents menu.
            if (result) {
                rdoc.getUndoSystem().resetChangeCount();
                setWindowTitle();
                OpenRecentMenu.addRecentDocument(this);
                setDocumentWasImported(false);
                setDocumentShouldSaveAs(false);
            }
            else if (!result && null != oldFile) {
                getInputFile().setFile(oldFile);
            }

            setDocumentIsTitled(true);
            
            // Only the recovery-doc copy is deleted on this path, not the unnamed-doc one. The
            // recent-change marker is also reset before a new UUID is assigned.
            if (lastUUID != null) {
                String path = FLApplication.pathToRecoveryDoc(lastUUID);
                new File(path).delete();

                myDocument().getUndoSystem().resetChangeRecent();
            }
            
            myDocument().changeInstanceUUID();
        }

        return result;
    }

    @Override
    protected void setWindowTitle() {
        super.setWindowTitle();
    }

    /**
     * Template saving is allowed only when checkNotCrippled passes; otherwise false is returned.
     */
    @Override
    public boolean saveAsTemplate() {
        boolean result = false;
        
        if (FLApplication.checkNotCrippled()) {
            result = super.saveAsTemplate();
        }

        return result;
    }

    /**
     * Only file: URLs are handled. A path ending in the default extension opens that document
     * after RHTMLEditorKit.decodeComponent; any other path stays on the current document. True is
     * returned only when a document and a fragment are both present. For example,
     * file:/docs/a.<ext>#t1 opens a and highlights t1. Without a fragment the method returns
     * false, and exceptions from highlighting are ignored without changing the result.
     */
    @Override
    public boolean openURLInternally(URL url) {

        boolean result = false;
        String protocol = null;
        String path     = null;
        String ref      = null;
        if (url != null) {
            protocol = url.getProtocol();
            path     = url.getPath();
            ref      = url.getRef();
            if (protocol != null && protocol.equals("file")) {
                // It's probably a link to another document
                FLDocument doc = myDocument();

                if (path != null && path.endsWith("." + FLRes.r.get("fl.default.ext"))) {
                    doc = FLApplication.myApp().openDocumentFromFile(RHTMLEditorKit.decodeComponent(path));
                }

                if (doc != null && ref != null) {
                    try {
                        // highlight the selected topic within the document
                        doc.highlightFromURLFragment(ref);
                    }
                    catch (Exception ex) {
                    }
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Writes the current data to a template DataFile derived from the input file, with autolocking
     * off and the file created empty when missing. regenDocumentUUID is set on the shared codec so
     * documents later created from the template get their own UUID. On success the undo change
     * count is reset.
     */
    public boolean saveAsTemplate(String name) {
        myDocument().fireDocumentNeedsData();
        DocumentWindow docWindow = topDocumentWindow();
        RootPaneContainer rootContainer = docWindow.getRootPaneContainer();
        DataCodec codec = myDocument().getDataCodec();
        DataFile inputFile = getInputFile();
        DataFile templateInputFile = inputFile.createTemplateDataFile(name);
        templateInputFile.enableAutolocking(false);
        File tempFile = new File(templateInputFile.getName());

        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            }
            catch (IOException ex) {
                return false;
            }
        }

        templateInputFile.setFile(tempFile);
        codec.putCodecOption("regenDocumentUUID", Boolean.TRUE);
        boolean result = templateInputFile.doSaveOrSaveAs(rootContainer, false, codec);

        if (result) {
            myDocument().getUndoSystem().resetChangeCount();
        }

        return result;
    }

    /**
     * Needs a window: the assert only guards when assertions are enabled, and otherwise a missing
     * window causes a NullPointerException on the next line.
     */
    public Set<RKey> displayedKeys() {
        FLDocumentWindow window = myWindow();
        assert window != null;
        
        return window.displayedKeys();
    }

    /**
     * The null-checked forwarders such as this one do nothing without a window. The ones that only
     * assert, such as the warning methods and getCanvasComponent, require a window to exist.
     */
    public void setSelected(EID eid, boolean selected) {
        FLDocumentWindow window = myWindow();
        
        if (window != null) {
            window.setSelected(eid, selected);
        }
    }

    public void setIsConnectTarget(RKey key, boolean eligible, boolean invitation) {
        FLDocumentWindow window = myWindow();
        
        if (window != null) {
            window.setIsConnectTarget(key, eligible, invitation);
        }
    }

    public void setIsInCopyset(EID key, boolean eligible, boolean invitation) {
        FLDocumentWindow window = myWindow();
        if (window != null) {
            window.setIsInCopyset(key, eligible, invitation);
        }
    }

    public void update(RKey key) {
        FLDocumentWindow window = myWindow();
        if (window != null) {
            window.update(key);
        }
    }

    public void setWarning(String message) {
        FLDocumentWindow window = myWindow();
        assert window != null;
        
        window.setWarning(message);
    }

    public void setWarning(String message, int id, boolean userInvoked) {
        FLDocumentWindow window = myWindow();
        assert window != null;
        
        window.setWarning(message, id, userInvoked);
    }

    public void clearWarning() {
        FLDocumentWindow window = myWindow();
        assert window != null;
        
        window.clearWarning();
    }

    public void clearWarning(int id) {
        FLDocumentWindow window = myWindow();
        assert window != null;
        
        window.clearWarning(id);
    }

    public void updateAll() {
        FLDocumentWindow window = myWindow();
        
        if (window != null) {
            window.updateAll();
        }
    }

    /**
     * Returns null both when no window is attached and when the window itself reports no bounds.
     */
    @Nullable
    public Rect2 selectionBounds() {
        FLDocumentWindow window = myWindow();
        
        if (window != null) {
            return window.selectionBounds();
        }
        else {
            return null;
        }
    }

    public void syncWindowControlsToDocument() {
        FLDocumentWindow window = myWindow();
        assert window != null;
        
        window.syncControlsToDocument();
    }

    public CanvasComponent getCanvasComponent() {
        FLDocumentWindow window = myWindow();
        assert window != null;
        
        return window.getCanvasComponent();
    }

    /**
     * The superclass creates and registers the window first, so the layout and sync calls below
     * can reach it through myWindow(). Without feature set 2, every top-level menu is scanned so
     * that actions requiring pro show a marker icon.
     */
    @Override
    public FLDocumentWindow newDocumentWindow() {
        FLDocumentWindow window = super.newDocumentWindow();
        final FLApplication app = FLApplication.myApp();

        if (!app.hasFeatureSet(2)) {
            JMenuBar menuBar = window.getRootPane().getJMenuBar();

            for (int menuIndex = 0; menuIndex < menuBar.getMenuCount(); ++menuIndex) {
                JMenu menu = menuBar.getMenu(menuIndex);
                addProMarkers(menu);
            }
        }
        
        window.setEditMenu(app.getEditMenu());

        layout(false, 0);
        syncWindowControlsToDocument();

        return window;
    }
    
    /**
     * Recurses into submenus. Only components that are JMenuItems with an Action whose "Feature
     * Required" value is the string "pro" are changed; separators, other components and items
     * without an Action are skipped.
     */
    private void addProMarkers(JMenu menu) {
        for (int menuCompIndex = 0; menuCompIndex < menu.getMenuComponentCount(); ++menuCompIndex) {
            Component menuComponent = menu.getMenuComponent(menuCompIndex);

            if (menuComponent instanceof JMenu) {
                addProMarkers((JMenu)menuComponent);
            }
            else if (menuComponent instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem)menuComponent;
                Action action = mi.getAction();
                
                if (action != null) {
                    Object value = action.getValue("Feature Required");
                    if (value instanceof String && value.equals("pro")) {
                        action.putValue("Show Icon", true);
                        mi.setIcon(FLApplication.getProMarkerIcon());
                    }
                }
            }
        }
    }

    /**
     * Dialogs opened by export and import are parented to the top window's frame root pane.
     */
    private JRootPane fileDialogPane() {
        return topDocumentWindow().getFrame().getRootPane();
    }

    /**
     * Removes, in order, the " - <application name>" suffix (on platforms that show the app name
     * in the title), a leading modified indicator, and everything from the last dot. For example,
     * if the indicator were "*", "*Plan.v2.ext - App" becomes "*Plan.v2.ext", then "Plan.v2.ext",
     * then "Plan.v2".
     */
    public String getDocumentTitleWithNoExt() {
        String title = topDocumentWindow().getFrame().getTitle();
        Platform platform = Platform.getPlatform();
        
        if (platform.isApplicationNameInTitle()) {
            int len = title.lastIndexOf(" - " + AbstractApplication.app().getApplicationName());
            if (len >= 0) {
                title = title.substring(0, len);
            }
        }

        String mark = platform.getDocumentModifiedIndicator();
        
        if (mark != null && title.indexOf(mark) == 0) {
            title = title.substring(mark.length());
        }
        
        int period = title.lastIndexOf('.');

        if (period >= 0) {
            title = title.substring(0, period);
        }

        return title;
    }
    
    /**
     * The document's last export path is offered again only when its extension matches the
     * requested type. Otherwise the dialog suggests the window title plus the type's primary
     * extension. A null result makes export skip writing.
     */
    private @Nullable File getOutputFile(DocumentInfo documentInfo) {
        File file = null;
        String filePath = document().getExportPath();
        
        if (filePath != null) {
            file = new File(filePath);
        }

        if (file == null || !documentInfo.isMatchWithExtension(file)) {
            String title = getDocumentTitleWithNoExt();
            file = DataFile.askForOutputFile(fileDialogPane(), title + documentInfo.getPrimaryExtension(), documentInfo);
        }
        else {
            file = DataFile.askForOutputFile(fileDialogPane(), file, documentInfo);
        }

        return file;
    }

    /**
     * Overloads the inherited getInputFile() and uses the import path remembered by the
     * application rather than by the document, so the last import location is shared across all
     * documents.
     */
    private @Nullable File getInputFile(DocumentInfo documentInfo) {
        File file = null;
        String filePath = FLApplication.myApp().getImportPath();
        
        if (filePath != null) {
            file = new File(filePath);
        }

        if (file == null || !documentInfo.isMatchWithExtension(file)) {
            file = DataFile.askForInputFile(myWindow().getRootPane(), documentInfo);
        }
        else {
            file = DataFile.askForInputFile(myWindow().getRootPane(), documentInfo, file);
        }

        return file;
    }

    /**
     * Callback used by the project export methods to run their settings-dialog step and the export
     * call in one object; an early return from it skips the export.
     */
    private interface ExporterProxy {
        void export(FLDocumentController docController, File file);
    }

    boolean isUpdateMessageNeeded() {
        return mUpdateMessageNeeded;
    }

    void setUpdateMessageNeeded(boolean flag) {
        mUpdateMessageNeeded = flag;
    }

    /**
     * Tabs are labelled with the document's file name.
     */
    @Override
    public String getTabTitle() {
        return getFileName();
    }

    /**
     * Not null-checked; a window must exist.
     */
    public void setCanvasMode(String mode) {
        myWindow().setCanvasMode(this, mode);
    }

    /**
     * Brings the document's layout up to date before exporting and asks for a file when none is
     * given. The output file is opened only when the exporter first asks for the stream, and the
     * export path is remembered only after the exporter returns without error. Errors are shown
     * with the exception message, or the class name when there is none. The menu bar is refreshed
     * whether or not anything was written.
     */
    private boolean export(
        final Exporter exporter,
        DocumentInfo exportType,
        File file
    ) {
        // getOutputStream opens the FileOutputStream once and returns that same stream afterwards.
        // close clears the field before closing, so a second close does nothing and a later
        // getOutputStream would open and truncate the file again.
        class ExportLazyOpenOutputStream implements LazyOpenOutputStream {
            File file;
            OutputStream stream;
            
            public ExportLazyOpenOutputStream(File file) {
                this.file = file;
            }
            
            @Override
            public OutputStream getOutputStream() throws IOException {
                if (stream == null) {
                    stream = new FileOutputStream(file);
                }
                return stream;
            }
            
            @Override
            public void close() throws IOException {
                OutputStream localStream = stream;
                stream = null;
                
                if (null != localStream) {
                    localStream.close();
                }
            }
        }
        
        boolean result = false;
        myDocument().layoutIfNeeded(false);
        
        if (file == null) {
            file = getOutputFile(exportType);
        }

        if (file != null) {
            ExportLazyOpenOutputStream exportStream = null;
            
            try {
                exportStream = new ExportLazyOpenOutputStream(file);
                exporter.export(exportStream);
                document().setExportPath(file.getPath());
                result = true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
                String message = exception.getMessage();
                if (message == null) {
                    message = exception.getClass().getCanonicalName();
                }
                // Any exception from the exporter, including runtime ones, is reported here.
                // result stays false, so the export path is not updated.
                JOptionPane.showMessageDialog(fileDialogPane(), message, DataFile.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            }
            finally {
                if (exportStream != null) {
                    try {
                        exportStream.close();
                    }
                    catch (IOException ex) {
                        JOptionPane.showMessageDialog(
                            fileDialogPane(), ex.getMessage(), DataFile.TITLE_STRING, JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        }
        refreshMenuBar();
        return result;
    }

    /**
     * Exports with a caller-built exporter and no file type.
     */
    public boolean exportDiagram(
        final Exporter exporter,
        File file
    ) {
        return export(exporter, null, file);
    }

    /**
     * The first call loads settings from user preferences and caches them. Later calls pass the
     * cached object to refreshFromPreferences and return that same object. The OPML and MS Project
     * getters below follow the same scheme.
     */
    public ImageExportAttributes getImageExportAttrs() {
        if (exportAttrs != null) {
            ImageExportAttributes.refreshFromPreferences(
                AbstractApplication.app().getUserPreferenceNode(), exportAttrs
            );
        } else {
            exportAttrs = ImageExportAttributes.loadFromPreferences(AbstractApplication.app().getUserPreferenceNode());
        }
        return exportAttrs;
    }

    public OPMLExportAttributes getOPMLExportAttrs() {
        if (opmlExportAttrs != null) {
            OPMLExportAttributes.refreshFromPreferences(
                AbstractApplication.app().getUserPreferenceNode(), opmlExportAttrs
            );
        } else {
            opmlExportAttrs = OPMLExportAttributes.loadFromPreferences(AbstractApplication.app().getUserPreferenceNode());
        }
        return opmlExportAttrs;
    }

    public MSProjectExportAttributes getMSProjectExportAttrs() {
        if (msprojectExportAttrs != null) {
            MSProjectExportAttributes.refreshFromPreferences(
                AbstractApplication.app().getUserPreferenceNode(), msprojectExportAttrs
            );
        } else {
            msprojectExportAttrs = MSProjectExportAttributes.loadFromPreferences(
                AbstractApplication.app().getUserPreferenceNode()
            );
        }
        return msprojectExportAttrs;
    }

    // On Mac, re-sets the window's menu bar.
    public void refreshMenuBar() {
        // myWindow() is not null-checked, so on Mac this needs an attached window. It is called
        // after every modal settings dialog here and at the end of each export and import.
        if (Platform.getPlatform().isMac()) {
            JMenuBar menuBar = myWindow().getRootPane().getJMenuBar();
            myWindow().getRootPane().setJMenuBar(menuBar);
        }
    }

    /**
     * Header and footer text are computed before any dialog opens. Null settings open the PDF
     * settings dialog; cancelling (a null result) returns without exporting, and a choice is
     * cached in exportAttrs. Settings passed by the caller are saved to preferences but not
     * cached. The JPEG, PNG and SVG methods below follow the same steps.
     */
    public void exportDiagramAsPDF(
        File file,
        ImageExportAttributes settings
    ) {
        String[] header = document().getHeaderReplaced(1, 1);
        String[] footer = document().getFooterReplaced(1, 1);
        
        if (settings == null) {
            PDFExportSettingsDialog dlg = new PDFExportSettingsDialog(this, false);
            dlg.setVisible(true);
            
            settings = dlg.getExportAttributes();

            refreshMenuBar();

            if (settings == null) {
                return;
            }

            exportAttrs = settings;
        }
        ImageExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), settings);

        export(new DiagramPDFExporter(getCanvasComponent(), settings, header, footer), PDF_INFO, file);
    }

    public void exportDiagramAsJPEG(
        File file,
        ImageExportAttributes settings
    ) {
        if (settings == null) {
            ImageExportSettingsDialog dlg = new ImageExportSettingsDialog(this);
            dlg.setVisible(true);

            settings = dlg.getExportAttributes();

            refreshMenuBar();

            if (settings == null) {
                return;
            }

            exportAttrs = settings;
        }
        ImageExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), settings);

        export(new DiagramJPEGExporter(getCanvasComponent(), settings), JPEG_INFO, file);
    }

    public void exportDiagramAsPNG(
        File file,
        ImageExportAttributes settings
    ) {
        if (settings == null) {
            ImageExportSettingsDialog dlg = new ImageExportSettingsDialog(this);
            dlg.setVisible(true);

            settings = dlg.getExportAttributes();

            refreshMenuBar();

            if (settings == null) {
                return;
            }

            exportAttrs = settings;
        }
        ImageExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), settings);

        export(new DiagramPNGExporter(getCanvasComponent(), settings), PNG_INFO, file);
    }

    public void exportDiagramAsSVG(
        File file,
        ImageExportAttributes settings
    ) {
        String[] header = document().getHeaderReplaced(1, 1);
        String[] footer = document().getFooterReplaced(1, 1);

        if (settings == null) {
            // SVG reuses the PDF settings dialog, with its second argument true instead of false.
            PDFExportSettingsDialog dlg = new PDFExportSettingsDialog(this, true);
            dlg.setVisible(true);

            settings = dlg.getExportAttributes();

            refreshMenuBar();

            if (settings == null) {
                return;
            }

            exportAttrs = settings;
        }
        ImageExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), settings);

        export(new DiagramSVGExporter(getCanvasComponent(), settings, header, footer), SVG_INFO, file);
    }

    /**
     * DOT and Mermaid exports have no settings step and build their text from the document model
     * instead of the canvas.
     */
    public void exportDiagramAsDOT(File file) {
        export(new DiagramDOTExporter(myDocument()), DOT_INFO, file);
    }

    public void exportDiagramAsMermaid(File file) {
        export(new DiagramMermaidExporter(myDocument()), MMD_INFO, file);
    }

    /**
     * Same settings scheme as the image exports, using the OPML dialog, the OPML cache and the
     * OPML preference keys.
     */
    public void exportAsOPML(
        File file,
        OPMLExportAttributes settings
    ) {
        if (settings == null) {
            OPMLExportSettingsDialog dlg = new OPMLExportSettingsDialog(this);
            dlg.setVisible(true);

            settings = dlg.getExportAttributes();

            refreshMenuBar();

            if (settings == null) {
                return;
            }

            opmlExportAttrs = settings;
        }
        OPMLExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), settings);

        export(new OPMLExporter(myDocument(), settings), OPML_INFO, file);
    }

    /**
     * Note exports reuse the PDF and text file types but take content from the document instead of
     * the canvas.
     */
    public void exportNotesAsPDF(File file) {
        export(new NotesPDFExporter(myDocument()), PDF_INFO, file);
    }

    public void exportNotesAsText(File file) {
        export(new NotesTextExporter(myDocument()), TXT_INFO, file);
    }

    /**
     * Null attrs open the project settings dialog, whose result is cached and saved to
     * preferences. Cancelling returns from the proxy before export is called, so no file dialog
     * appears.
     */
    public void exportAsProjectXML(
        File file,
        final MSProjectExportAttributes attrs
    ) {
        new ExporterProxy() {
            @Override
            public void export(
                FLDocumentController controller,
                File file
            ) {
                MSProjectExportAttributes settings = attrs;
                if (settings == null) {
                    ProjectExportSettingsDialog dlg = new ProjectExportSettingsDialog(FLDocumentController.this);
                    dlg.setVisible(true);

                    settings = dlg.getExportAttributes();

                    if (settings == null) {
                        return;
                    }

                    msprojectExportAttrs = settings;
                }
                MSProjectExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), settings);

                controller.export(new ProjectExporter(myDocument(), ProjectExporter.ProjectFormat.XML, settings), MP_XML_INFO, file);
            }
        }.export(this, file);
    }

    public void exportAsProjectMPX
        (
            File file,
            final MSProjectExportAttributes attrs
        )
    {
        // A notice is shown before the MPX settings step, and it can be turned off through the
        // given preference key. Unlike the XML export, the chosen MPX settings are cached but not
        // written to preferences.
        UiUtils.showAlertWithPreferenceSuppression(
            myWindow().getRootPane(),
            FLRes.r.get("fl.export"),
            FLRes.r.get("fl.mpx.export.alert.message"),
            FLRes.getIcon("AppIcon-64.png", FLRes.class),
            FLRes.r.get("fl.mpx.export.alert.key"),
            FLPreferenceData.class
        );

        new ExporterProxy() {
            @Override
            public void export(
                FLDocumentController controller,
                File file
            ) {
                MSProjectExportAttributes settings = attrs;
                if (settings == null) {
                    ProjectExportSettingsDialog dlg = new ProjectExportSettingsDialog(FLDocumentController.this);
                    dlg.setVisible(true);

                    settings = dlg.getExportAttributes();

                    if (settings == null) {
                        return;
                    }

                    msprojectExportAttrs = settings;
                }

                controller.export(new ProjectExporter(myDocument(), ProjectExporter.ProjectFormat.MPX, settings), MPX_INFO, file);
            }
        }.export(this, file);
    }

    public void exportAsConcerto(File file) {
        export(new ConcertoExporter(myDocument()), JSON_INFO, file);
    }

    /**
     * Besides registering for changes, the current stored value is applied at once, because the
     * listener only reacts to later changes. Boolean.parseBoolean gives false for null or any text
     * other than "true" in any letter case. Event values are cast to Boolean.
     */
    private PropertyChangeListener makeBackupListener() {
        PropertyChangeListener listener
            = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    getInputFile().setPreserveBackup((Boolean)event.getNewValue());
                }
            };
    
        FLPreferenceData.MakeBackupOnSave.addPropertyChangeListener(listener, false);
        getInputFile().setPreserveBackup(Boolean.parseBoolean(FLPreferenceData.MakeBackupOnSave.loadStringValue()));
    
        return listener;
    }
    
    /**
     * Same lazy pattern as the export stream. FileInputStream raises FileNotFoundException only
     * when the importer first asks for the stream, so a missing file is reported through
     * importing's error dialog.
     */
    public class ImportLazyOpenInputStream implements LazyOpenInputStream {
        File file;
        InputStream stream;
        
        public ImportLazyOpenInputStream(File file) {
            this.file = file;
        }
        
        public File getFile() {
            return file;
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            if (stream == null) {
                stream = new FileInputStream(file);
            }
            return stream;
        }
        
        @Override
        public void close() throws IOException {
            InputStream localStream = stream;
            stream = null;
            
            if (null != localStream) {
                localStream.close();
            }
        }
    }

    /**
     * The reverse of export: a file is asked for when none is given, the importer runs against a
     * lazily opened stream, and the app-wide import path is updated only on success. Errors are
     * shown in dialogs and give false; no exception leaves this method.
     */
    private boolean importing(
        Importer importer,
        final DocumentInfo importType,
        File file
    )
    {
        boolean result = false;

        if (file == null) {
            file = getInputFile(importType);
        }

        if (file!= null) {
            ImportLazyOpenInputStream importStream = null;
            
            try {
                importStream = new ImportLazyOpenInputStream(file);
                importer.importing(importStream);
                FLApplication.myApp().setImportPath(file.getPath());
                result = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(fileDialogPane(), e.getMessage(), DataFile.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
            }
            finally {
                if (importStream != null) {
                    try {
                        importStream.close();
                    }
                    catch (IOException ex) {
                        JOptionPane.showMessageDialog(
                            fileDialogPane(), ex.getMessage(), DataFile.TITLE_STRING, JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        }

        return result;
    }

    /**
     * A null attrs opens the import dialog, whose choice is saved to preferences; cancelling
     * returns null. The "NewDocument" setting chooses between a new document and the current one.
     * Because importing reports its own failures, a failed import still returns the target
     * document. A missing "NewDocument" entry throws on unboxing, is caught, and leaves the result
     * null.
     */
    public FLDocument importDiagramFromProject(
        File file,
        DiagramImportAttributes attrs
    )
    {
        FLDocument iDoc = null;

        try {
            DiagramImportAttributes settings = attrs;
            if (settings == null) {
                DiagramImportSettingsDialog dlg = new DiagramImportSettingsDialog(myWindow().getFrame(), true);

                dlg.setVisible(true);

                settings = dlg.getImportAttributes();

                refreshMenuBar();

                if (settings == null) {
                    return null;
                }
                
                DiagramImportAttributes.saveToPreferences(FLApplication.myApp().getUserPreferenceNode(), settings);
            }

            boolean newDocument = false;
            if (settings != null) {
                newDocument = (Boolean)settings.get("NewDocument");
            }

            if (newDocument) {
                iDoc = (FLDocument)FLApplication.app().newDocument();
            }
            else {
                iDoc = (FLDocument)myDocument();
            }

            importing(new ProjectImporter(iDoc, settings), MP_ALL_INFO, file);
        }
        catch (Exception e) {
            // Return whatever document was set up before the failure.
        }
        finally {
            refreshMenuBar();
        }

        return iDoc;
    }

    /**
     * Like the project import but with the "new.document" key. CSVImporter is told whether the
     * settings came from the dialog. If an exception reaches the catch after a new document was
     * created, that document is closed with false passed to closeDocument and null is returned.
     * Failures inside importing are reported there and do not reach this catch.
     */
    public FLDocument importDiagramFromCSV(
        File file,
        CSVImportAttributes attrs
    )
    {
        FLDocument iDoc = null;
        boolean newDocument = false;

        CSVImportSettingsDialog dlg = null;
        try {
            CSVImportAttributes settings = attrs;
            
            if (settings == null) {
                dlg = new CSVImportSettingsDialog(this, null);

                dlg.setVisible(true);
                settings = dlg.getImportAttributes();

                if (settings == null) {
                    return null;
                }
                
                CSVImportAttributes.saveToPreferences(FLApplication.myApp().getUserPreferenceNode(), settings);
            }

            if (settings != null) {
                newDocument = (Boolean)settings.get("new.document");
            }

            if (newDocument) {
                iDoc = (FLDocument)FLApplication.app().newDocument();
            }
            else {
                iDoc = (FLDocument)myDocument();
            }

            importing(new CSVImporter(iDoc, settings, dlg != null), CSV_INFO, file);
        }
        catch (Exception e) {
            if (newDocument) {
                iDoc.closeDocument(false);
                iDoc = null;
            }
        } finally {
            refreshMenuBar();
        }

        return iDoc;
    }

    /**
     * Unregisters the backup preference listener added at construction.
     */
    @Override
    protected void destroyOverride() {
        FLPreferenceData.MakeBackupOnSave.removePropertyChangeListener(mKeepBackupListener);
    }

    /**
     * Closes the domain class tree's node editor; myWindow() is not null-checked, so a window must
     * exist.
     */
    @Override
    protected void closeAboveAllWindows() {
        myWindow().getDomainClassTreeControl().closeNodeEditor();
    }
}
