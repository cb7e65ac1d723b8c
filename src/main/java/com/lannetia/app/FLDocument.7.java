package com.lannetia.app;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.xml.XML;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.UserDefinedAttrsShape;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.symbol.SymbolManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import org.jetbrains.annotations.Nullable;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
    private DecisionGraph graph;

    private boolean noteNumbersVisible;
    private double entityTitleWidth = 1;
    private int projectManagementShown = 9;
    private GraphFontSpec entityTitleFont = EntityShape.getDefaultTitleFont();
    private GraphFontSpec entityClassFont = EntityShape.getDefaultClassFont();
    private GraphFontSpec groupTitleFont = GroupShape.getDefaultTitleFont();
    private GraphFontSpec defaultNoteFont = AnnotationShape.getDefaultNoteFont();
    private GraphFontSpec projectManagementFont = EntityShape.getDefaultDateFont();
    private GraphFontSpec userDefinedAttrsFont = UserDefinedAttrsShape.getDefaultUDAFont();
    private Set<EID> selection;
    private DomainManager domainManager;
    private SymbolManager symbolManager;
    private ResourceBundle bndl = FLRes.r.getBundle();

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
}
