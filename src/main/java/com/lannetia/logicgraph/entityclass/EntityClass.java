/*
 * EntityClass keeps all of an entity class's state in one Attributes map under the string keys
 * below. Typed getters cast stored values and supply defaults, and setters normalize values before
 * storing them, passing an optional UndoableEdit along. A drawn icon and a set of
 * project-management attributes are cached beside the map. Color and symbol changes drop the
 * cached icon, and IconChangeEdit drops it again on undo or redo. For XML, toElement writes either
 * the full attribute map or just a name and UUID reference, and fromElement tells the two apart by
 * whether a uuid attribute is present.
 */
package com.lannetia.logicgraph.entityclass;

import com.lorrerel.Attributes;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.Workweek;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EntityClass implements Cloneable, XMLElementOutput, XMLElementInput {
    /**
     * Static helpers below return NULL_NAME and NULL_COLOR when they are given a null class or a
     * null value.
     */
    public static final String NULL_NAME = "NULL";
    public static final ColorRGB NULL_COLOR = ColorRGB.RED.darken(0.5);

    /**
     * Every getter and setter reads and writes under these keys, so renaming one stops values
     * stored under the old key from being found.
     */
    private static final String NAME = "name";
    private static final String COLOR = "color";
    private static final String SYMBOL = "symbol";
    private static final String EDGE_WEIGHT = "edgeWeight";
    private static final String EFFORT = "effort";
    private static final String EFFORT_TIME = "efforttime";
    private static final String MILESTONE = "milestone";
    private static final String BUILT_IN = "builtIn";
    private static final String SHOWNAME = "showname";
    private static final String RESOURCE_ASSIGNMENT = "assignment";
    private static final String TAG = "tag";
    private static final String UUID_F = "uuid";
    private static final String FILTER_USER_DEFINED_ATTRS = "filteruserdefinedattrs";
    private static final String USER_DEFINED_ATTRS = "userdefinedattrs";

    public static final String TAG_DEFAULT = "default";
    public static final String TAG_PREVIEW = "preview";

    /**
     * attributes holds all state; editableAttributes and icon are lazily built caches that are not
     * stored in the map.
     */
    private Attributes attributes;
    private Attributes editableAttributes;
    private Icon icon;

    /**
     * Resolves the display names of built-in classes from resource keys.
     */
    private ResourceBundle bndl = FLRes.r.getBundle();

    /**
     * For a built-in class the key is a resource key: the name comes from the bundle, and the UUID
     * is derived from the key's bytes, so the same key yields the same UUID on every run. For a
     * user-defined class the key is the name itself and the UUID is random.
     */
    public EntityClass(ColorRGB color, Symbol symbol, double edgeWeight, boolean isMilestone, Object showName,
            ResourceAssignment resAssign, boolean builtIn, String key) {
        setup(new Attributes());
        String name;
        if (builtIn) {
            name = bndl.getString(key);
            setUUID(UUID.nameUUIDFromBytes(key.getBytes()), null);
        } else {
            name = key;
            setUUID(UUID.randomUUID(), null);
        }

        // Each setter gets a null edit, so setColor and setSymbol add no IconChangeEdit during
        // construction.
        setName(name, null);
        setColor(color, null);
        setSymbol(symbol, null);
        setEdgeWeight(edgeWeight, null);
        setMilestone(isMilestone, null);
        setShowName(showName, null);
        setResourceAssignment(resAssign, null);
        setIsBuiltIn(builtIn, null);
    }

    /**
     * Always builds a built-in class, with a caller-chosen UUID and a name looked up from the
     * bundle by key.
     */
    public EntityClass(UUID uuid, ColorRGB color, Symbol symbol, double edgeWeight, boolean isMilestone, Object showName,
            ResourceAssignment resAssign, String key) {
        setup(new Attributes());
        setUUID(uuid, null);
        setName(bndl.getString(key), null);
        setColor(color, null);
        setSymbol(symbol, null);
        setEdgeWeight(edgeWeight, null);
        setMilestone(isMilestone, null);
        setShowName(showName, null);
        setResourceAssignment(resAssign, null);
        setIsBuiltIn(true, null);
    }

    /**
     * Wraps an existing map as is; clone and fromElement use it, and setup still normalizes
     * effort.
     */
    private EntityClass(Attributes attributes) {
        setup(attributes);
    }

    /**
     * Builds a reference-only class from XML with just a name and UUID; every other getter falls
     * back to its default (edge weight 1.0, name shown, not a milestone, not built-in).
     */
    private EntityClass(UUID uuid, String name) {
        setup(new Attributes());
        setName(name, null);
        setUUID(uuid, null);
    }

    /**
     * Normalizes the effort value: a numeric effort of zero is set to null and the class is marked
     * as a milestone, so effort 0.0 becomes MILESTONE true, while effort 2 is left as it is. This
     * must run before anything else reads the map.
     */
    private void setup(Attributes attributes) {
        this.attributes = attributes;
        Object o = getAttribute(EFFORT);
        if (o instanceof Number) {
            Number n = (Number) o;
            if (n.doubleValue() == 0.0) {
                setAttribute(EFFORT, null, null);
                setAttribute(MILESTONE, true, null);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        super.clone();

        // The clone gets its own Attributes built from this one's and passes through setup again.
        // The icon is shared because it depends only on color and symbol, and editableAttributes
        // is left null so it is rebuilt on demand.
        EntityClass ec = new EntityClass(new Attributes(attributes));
        ec.icon = icon;

        return ec;
    }

    /**
     * Gives the clone a fresh random UUID, clears the built-in flag and uses a localized copy
     * name. Returns null if clone throws.
     */
    public EntityClass uniqueDuplicate() {
        EntityClass ec = null;
        try {
            ec = (EntityClass) this.clone();
            ec.setUUID(UUID.randomUUID(), null);
            ec.setIsBuiltIn(false, null);
            ec.setName(FLRes.r.get("fl.0.copy", getName()), null);
        } catch (CloneNotSupportedException e) {
            // Shouldn't happen
        }

        return ec;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value, UndoableEdit edit) {
        attributes.set(key, value, edit);
    }

    /**
     * Built on the first call only, so doc is used just then, and later changes to the milestone
     * flag or resource assignment are not reflected. A milestone gets zero effort; otherwise the
     * effort is one standard workday, for example 28800 seconds if the workweek reports 8 hours
     * per day.
     */
    public Attributes getProjectManagementEditableAttributes(FLDocument doc) {
        if (editableAttributes == null) {
            editableAttributes = new Attributes();
            Object o = getAttribute(MILESTONE);
            FLTimeInterval effortTime;
            if (o instanceof Boolean && (Boolean) o) {
                effortTime = new FLTimeInterval(0);
            } else {
                Workweek workweek = (Workweek) doc.getStandardWorkweek();
                effortTime = new FLTimeInterval(workweek.getHoursPerDayInSeconds());
            }
            editableAttributes.set(EFFORT_TIME, effortTime, null);

            o = this.getAttribute(RESOURCE_ASSIGNMENT);
            if (o != null) {
                editableAttributes.set(RESOURCE_ASSIGNMENT, o, null);
            }
        }
        return editableAttributes;
    }

    public String getName() {
        return (String) getAttribute(NAME);
    }

    void setName(String name, UndoableEdit edit) {
        setAttribute(NAME, name, edit);
    }

    public ColorRGB getColor() {
        return (ColorRGB) getAttribute(COLOR);
    }

    /**
     * A stored null stands for NO_SYMBOL, matching setSymbol, which stores noSymbolToNull.
     */
    public Symbol getSymbol() {
        Symbol symbol = (Symbol) getAttribute(SYMBOL);
        return Symbol.noSymbolFromNull(symbol);
    }

    /**
     * Stored as an attribute-name string and converted back here; null means no assignment.
     */
    public ResourceAssignment getResourceAssignment() {
        String attributeName = (String) getAttribute(RESOURCE_ASSIGNMENT);
        ResourceAssignment ra;
        if (attributeName != null) {
            ra = ResourceAssignment.fromAttributeName(attributeName);
        } else {
            ra = null;
        }

        return ra;
    }

    /**
     * Falls back to 1.0 when no weight is stored.
     */
    public double getEdgeWeight() {
        Double d = (Double) getAttribute(EDGE_WEIGHT);
        double edgeWeight;
        if (d != null) {
            edgeWeight = d.doubleValue();
        } else {
            edgeWeight = 1.0;
        }
        return edgeWeight;
    }

    public boolean isMilestone() {
        Object o = getAttribute(MILESTONE);
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else {
            return false;
        }
    }

    /**
     * Only false is ever stored, so a missing value reads as true.
     */
    public boolean getShowName() {
        Boolean b = (Boolean) getAttribute(SHOWNAME);
        return b != null ? b.booleanValue() : true;
    }

    public boolean getFilterUserDefinedAttrs() {
        Boolean b = (Boolean) getAttribute(FILTER_USER_DEFINED_ATTRS);
        return b != null ? b.booleanValue() : false;
    }

    /**
     * Returns whatever setUserDefinedAttrs stored, with no conversion or default.
     */
    public Object getUserDefinedAttrs() {
        return (Object) getAttribute(USER_DEFINED_ATTRS);
    }

    /**
     * The IconChangeEdit is added after the attribute change so that undoing or redoing the change
     * also drops the cached icon; invalidateIcon covers the change being made now.
     */
    void setColor(ColorRGB color, UndoableEdit edit) {
        setAttribute(COLOR, color, edit);
        if (edit != null) {
            edit.addEdit(new IconChangeEdit());
        }
        invalidateIcon();
    }

    void setSymbol(Symbol symbol, UndoableEdit edit) {
        setAttribute(SYMBOL, Symbol.noSymbolToNull(symbol), edit);
        if (edit != null) {
            edit.addEdit(new IconChangeEdit());
        }
        invalidateIcon();
    }

    /**
     * raObj must be a ResourceAssignment or null, since any other type fails the cast; null clears
     * the stored name.
     */
    void setResourceAssignment(Object raObj, UndoableEdit edit) {
        String attributeName = null;
        if (raObj != null) {
            ResourceAssignment ra = (ResourceAssignment) raObj;
            attributeName = ra.toAttributeName();
        }
        setAttribute(RESOURCE_ASSIGNMENT, attributeName, edit);
    }

    void setEdgeWeight(double edgeWeight, UndoableEdit edit) {
        setAttribute(EDGE_WEIGHT, edgeWeight, edit);
    }

    void setMilestone(boolean milestone, UndoableEdit edit) {
        setAttribute(MILESTONE, milestone, edit);
    }

    void setShowName(Object showNameObj, UndoableEdit edit) {
        // Only an explicit false is stored; showing the name is the default
        Boolean showName = null;
        if (showNameObj instanceof Boolean) {
            Boolean b = (Boolean) showNameObj;
            if (!b) {
                showName = Boolean.FALSE;
            }
        }
        setAttribute(SHOWNAME, showName, edit);
    }

    /**
     * Only true is stored; false or a non-Boolean value stores null, which the getter reads as
     * false.
     */
    void setFilterUserDefinedAttrs(Object obj, UndoableEdit edit) {
        Boolean b = false;
        if (obj instanceof Boolean) {
            b = (Boolean) obj;
        }
        setAttribute(FILTER_USER_DEFINED_ATTRS, b ? true : null, edit);
    }

    void setUserDefinedAttrs(Object attrs, UndoableEdit edit) {
        setAttribute(USER_DEFINED_ATTRS, attrs, edit);
    }

    public boolean isBuiltIn() {
        Boolean b = (Boolean) getAttribute(BUILT_IN);
        return b != null ? b.booleanValue() : false;
    }

    /**
     * Stored as a Boolean; uniqueDuplicate uses this to turn a copied built-in class into a
     * user-defined one.
     */
    public void setIsBuiltIn(boolean builtIn, UndoableEdit edit) {
        setAttribute(BUILT_IN, builtIn, edit);
    }

    public Object getTag() {
        return getAttribute(TAG);
    }

    public void setTag(Object tag, UndoableEdit edit) {
        setAttribute(TAG, tag, edit);
    }

    public UUID getUUID() {
        return (UUID) getAttribute(UUID_F);
    }

    void setUUID(UUID uuid, UndoableEdit edit) {
        setAttribute(UUID_F, uuid, edit);
    }

    @Override
    public String toString() {
        return super.toString() + "[" + getName() + ", " + getColor() + ", " + getUUID() + "]";
    }

    /**
     * A null class maps to NULL_COLOR so callers can always draw a background.
     */
    public static ColorRGB getBackgroundColor(EntityClass ec) {
        if (ec == null) {
            return NULL_COLOR;
        } else {
            return ec.getColor();
        }
    }

    public static ColorRGB getBackgroundColor(ColorRGB color) {
        if (color == null) {
            return NULL_COLOR;
        } else {
            return color;
        }
    }

    /**
     * The label color is chosen against the background, using the platform gamma.
     */
    public static ColorRGB getNameColor(EntityClass ec) {
        ColorRGB backgroundColor = getBackgroundColor(ec);
        ColorRGB nameColor = backgroundColor.labelColor(FLApplication.myApp().GAMMA_PLATFORM);
        return nameColor;
    }

    public static ColorRGB getNameColor(ColorRGB bg) {
        if (bg == null) {
            return NULL_COLOR.labelColor(FLApplication.myApp().GAMMA_PLATFORM);
        } else {
            return bg.labelColor(FLApplication.myApp().GAMMA_PLATFORM);
        }
    }

    public static String getName(EntityClass ec) {
        if (ec == null) {
            return NULL_NAME;
        } else {
            return ec.getName();
        }
    }

    public static String getName(String name) {
        if (name == null) {
            return NULL_NAME;
        } else {
            return name;
        }
    }

    /**
     * A null class shows its name, matching the instance default.
     */
    public static boolean getShowName(EntityClass ec) {
        if (ec == null) {
            return true;
        } else {
            return ec.getShowName();
        }
    }

    private void invalidateIcon() {
        this.icon = null;
    }

    /**
     * Sizes at 1x; drawIcon multiplies each by its scale factor, and the floor makes the swatch
     * width 19.
     */
    private static final int SWATCH_HEIGHT = 12;
    private static final int SWATCH_WIDTH = (int) Math.floor(19.41640786499874);
    private static final double LINE_WIDTH = 0.75;
    private static final double CORNER_DIAMETER = 8.0;
    private static final int SYMBOL_GAP = 3;
    private static final double SYMBOL_SCALE = 10.0;

    /**
     * With no symbol the image is a single swatch; with one it widens by a second swatch width
     * plus the gap. At scale 1 that is 19 wide or 19+19+3=41, by 12 high; at scale 2 it is 38 or
     * 82, by 24.
     */
    private BufferedImage drawIcon(int scale) {
        int swatchWidth = SWATCH_WIDTH * scale;
        int w = swatchWidth;
        int h = SWATCH_HEIGHT * scale;
        Symbol symbol = getSymbol();
        int symbolOffset = SYMBOL_GAP * scale;
        if (symbol != Symbol.NO_SYMBOL) {
            w += swatchWidth + symbolOffset;
        }
        double symbolSize = SYMBOL_SCALE * scale;
        double lineWidth = LINE_WIDTH * scale;
        double cornerDiameter = CORNER_DIAMETER * scale;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2D = (Graphics2D) bi.getGraphics();
        AWT.setHighQualityRenderingHints(g2D);
        Rect2 swatchRect = new Rect2(0.0, 0.0, swatchWidth, h);
        // Insetting by half the line width keeps the stroke, which is centered on the outline,
        // inside the image.
        swatchRect = swatchRect.inset(lineWidth / 2);
        RoundRectangle2D swatchShape = AWT.roundRectangleShape(swatchRect, cornerDiameter);
        ColorRGB color = getColor();
        AWT.setColor(g2D, color);
        AWT.fill(g2D, swatchShape);
        AWT.setColor(g2D, ColorRGB.BLACK);
        AWT.stroke(g2D, swatchShape, lineWidth);
        if (symbol != Symbol.NO_SYMBOL) {
            Delta2i size = new Delta2i(swatchWidth, h);
            // The symbol is centered in a swatch-sized box and then shifted right past the swatch
            // and the gap.
            symbol.draw(g2D, symbol.centeredDrawPoint(size, symbolSize).add(swatchWidth + symbolOffset, 0.0),
                    symbolSize);
        }

        return bi;
    }

    /**
     * Draws 1x and 2x images; base index 0 makes the 1x image the base, and the 2x one is
     * available for high-density displays. The result is cached until the color or symbol changes.
     */
    public Icon getIcon() {
        if (icon != null) {
            return icon;
        }

        BufferedImage bi1x = drawIcon(1);
        BufferedImage bi2x = drawIcon(2);

        BaseMultiResolutionImage mri = new BaseMultiResolutionImage(0, new Image[] { bi1x, bi2x });

        icon = new ImageIcon(mri);

        return icon;
    }

    /**
     * Added to a color or symbol edit so the icon is redrawn after that edit is undone or redone.
     */
    private class IconChangeEdit extends AbstractUndoableEdit {
        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            invalidateIcon();
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            invalidateIcon();
        }
    }

    public static final String ENTITY_CLASS_TAG = "entityClass";
    private static final String UUID_ATTR = "uuid";
    private static final String NAME_ATTR = "name";

    /**
     * A reference writes only the name and UUID as XML attributes; otherwise the whole attribute
     * map is nested as a child element.
     */
    @Override
    public Element toElement(Document doc, boolean referenceOnly) {
        Element element = XML.newElement(doc, ENTITY_CLASS_TAG);
        if (referenceOnly) {
            XML.setAttribute(element, NAME_ATTR, getName());
            XML.setAttribute(element, UUID_ATTR, getUUID());
        } else {
            element.appendChild(attributes.toElement(doc, false));
        }
        return element;
    }

    /**
     * A non-empty uuid attribute means a reference, whose name defaults to "Unknown"; otherwise
     * the class is rebuilt from the child attributes element. A malformed UUID string makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public static Object fromElement(Element element) throws IOException {
        EntityClass entityClass;
        String uuidString = XML.getAttribute(element, UUID_ATTR);
        if (uuidString.length() > 0) {
            UUID uuid = UUID.fromString(uuidString);
            entityClass = new EntityClass(uuid, XML.getAttribute(element, NAME_ATTR, "Unknown"));
        } else {
            Element attributesElement = XML.childElement(element, "attributes");
            entityClass = new EntityClass(new Attributes(attributesElement));
        }

        return entityClass;
    }
}
