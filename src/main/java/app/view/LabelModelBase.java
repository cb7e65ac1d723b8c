package app.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Icon;

import app.geom.NodeBox;
import app.geom.Point3;
import app.io.FormatException;

/**
 * The base of node and edge labels: text, font, colors, icon and a box whose size follows the
 * text (or the owner, as the size policy says) and whose place the subclass's model computes.
 * The box position is kept relative to the owner. How a label is sized, painted and hit is
 * looked up by hook interface in the label's configuration.
 */
public abstract class LabelModelBase {
  /** Paints the label inside its box. */
  public interface Painter {
    void paintContent(LabelModelBase label, Graphics2D gfx);
  }

  /** Adds the painted area of the label to the bounds. */
  public interface BoundsProvider {
    void calculateUnionRect(LabelModelBase label, Rectangle2D bounds);
  }

  /** Sizes the label and tests whether a point hits it. */
  public interface Layout {
    void calculateSize(LabelModelBase label, FontRenderContext frc);

    boolean contains(LabelModelBase label, double x, double y);
  }

  /**
   * The default hooks in one stateless object: the box takes the size of the text and icon, is
   * hit inside, and is painted with fill and border under icon and text.
   */
  public static final class DefaultHandler implements Painter, BoundsProvider, Layout {
    /**
     * Stateless, so one instance serves all labels.
     */
    public static final DefaultHandler INSTANCE = new DefaultHandler();

    private DefaultHandler() {
    }

    public void calculateUnionRect(LabelModelBase label, Rectangle2D bounds) {
      LabelSizer.INSTANCE.calculateUnionRect(label, bounds);
    }

    public void paintContent(LabelModelBase label, Graphics2D gfx) {
      LabelSizer.INSTANCE.paintContent(label, gfx);
    }

    /** Fills and outlines a band of the box: from y plus the offset, the height high, the width wide. */
    public void paintBackground(LabelModelBase label, Graphics2D gfx, double y, double offset,
        double height, double width) {
      // The band starts at the box's left edge and is as wide as given.
      LabelSizer.paintBox(label, gfx, new Rectangle2D.Double(label.getBoundingBox().x, y + offset, width, height));
    }

    /** Draws the text from x plus the offset, aligned within the label width; the total width is not used. */
    public void paintForeground(LabelModelBase label, Graphics2D gfx, double x, double offset,
        double width, double totalWidth) {
      LabelSizer.paintText(label, gfx, x + offset, label.getBoundingBox().y + LabelSizer.INSET, width);
    }

    /** The upper left corner of the box. */
    public Point3 getLocation(LabelModelBase label) {
      NodeBox b = label.getBoundingBox();
      return new Point3(b.x, b.y);
    }

    /** Where the content starts, inside the inset of the box. */
    public Point3 getContentLocation(LabelModelBase label) {
      NodeBox b = label.getBoundingBox();
      return new Point3(b.x + LabelSizer.INSET, b.y + LabelSizer.INSET);
    }

    public void calculateSize(LabelModelBase label, FontRenderContext frc) {
      LabelSizer.INSTANCE.update(label, frc);
      // The box takes minWidth and minHeight as they stand after update.
      label.setSize(label.minWidth, label.minHeight);
    }

    public boolean contains(LabelModelBase label, double x, double y) {
      NodeBox b = label.getBoundingBox();
      // Points on the border count as inside.
      return x >= b.x && y >= b.y && x <= b.x + b.width && y <= b.y + b.height;
    }
  }

  /**
   * Identity transform, antialiased, fractional metrics; sizes are measured with it whatever a
   * view's zoom.
   */
  static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private String text = "";
  String configuration;
  LabelModelSet painterSet;
  private Color fillColor;
  private Color borderColor;
  private Color textColor = Color.black;
  private Font font = new Font("Dialog", Font.PLAIN, 12);
  private byte alignment = 1;
  private double rotationAngle;
  private boolean visible = true;
  private Icon icon;
  private byte horizontalTextPosition = 2;
  private byte verticalTextPosition = 4;
  private byte iconTextGap = 4;
  private boolean underlineText;
  private Object userData;

  /** The box, relative to the owner, and its size. */
  protected double boxX, boxY, boxWidth, boxHeight;
  /** The size of the content (text and icon), or the size set when the policy is 4 (none). */
  protected double minWidth, minHeight;
  /** 0 content, 1 owner width, 2 owner height, 3 owner size, 4 none (content size as set). */
  protected byte sizePolicy;
  protected byte modelType;
  protected byte position;
  /** The place of the box must be computed again. */
  protected boolean dirty = true;
  /** The size of the box must be computed again. */
  protected boolean sizeInvalid = true;

  public void copyFrom(LabelModelBase d) {
    text = d.text;
    configuration = d.configuration;
    // The hook set is shared with the source, not copied.
    painterSet = d.painterSet;
    fillColor = d.fillColor;
    borderColor = d.borderColor;
    textColor = d.textColor;
    font = d.font;
    alignment = d.alignment;
    rotationAngle = d.rotationAngle;
    visible = d.visible;
    icon = d.icon;
    horizontalTextPosition = d.horizontalTextPosition;
    verticalTextPosition = d.verticalTextPosition;
    iconTextGap = d.iconTextGap;
    underlineText = d.underlineText;
    userData = d.userData;
    sizePolicy = d.sizePolicy;
    modelType = d.modelType;
    position = d.position;
    minWidth = d.minWidth;
    minHeight = d.minHeight;
    boxX = d.boxX;
    boxY = d.boxY;
    // The box size is not copied; both marks make size and place computed again from the copied
    // state.
    refreshLayout();
    invalidateLabel();
  }

  /** The hooks the label uses when its configuration does not name others. */
  abstract LabelModelSet getDefaultHooks();

  /** Computes the place of the box from the label model and stores it by setPosition. */
  public abstract void updateLayout();

  /** The box in world coordinates. */
  public abstract NodeBox getBoundingBox();

  public abstract void setModelType(byte modelType);

  public abstract void setPosition(byte position);

  public void setModelBits(byte bits) {
    // Writes the model bits directly, bypassing setModelType; only the place is marked out of
    // date.
    modelType = bits;
    invalidateLabel();
  }

  public byte getModelType() {
    return modelType;
  }

  Object hook(Class type) {
    // The configured set is asked first, per hook type; a type it lacks falls back to the
    // defaults.
    Object h = painterSet != null ? painterSet.get(type) : null;
    return h != null ? h : getDefaultHooks().get(type);
  }

  // ---- text and style

  public String getText() {
    return text;
  }

  public void setLabelText(String text) {
    // Null is stored as the empty string, so the text is never null.
    this.text = text == null ? "" : text;
    refreshLayout();
    invalidateLabel();
  }

  public String getConfiguration() {
    return configuration;
  }

  public void setConfiguration(String name) {
    configuration = name;
    // Only the size is marked; the place stays until something invalidates it.
    refreshLayout();
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color c) {
    // Colors change neither size nor place, so nothing is marked.
    fillColor = c;
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(Color c) {
    borderColor = c;
  }

  public Color getTextColor() {
    return textColor;
  }

  public void setTextColor(Color c) {
    textColor = c;
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font f) {
    // A new font changes the size, and so the place, since the model places the box by its size.
    font = f;
    refreshLayout();
    invalidateLabel();
  }

  public int getFontSize() {
    return font.getSize();
  }

  public void setFontSize(int size) {
    // The float overload sets the size; deriveFont(int) would set the style.
    setFont(font.deriveFont((float) size));
  }

  public int getFontStyle() {
    return font.getStyle();
  }

  public void setFontStyle(int style) {
    setFont(font.deriveFont(style));
  }

  public String getFontName() {
    return font.getName();
  }

  public void setFontName(String name) {
    setFont(new Font(name, font.getStyle(), font.getSize()));
  }

  /** 0 left, 1 center, 2 right. */
  public byte getAlignment() {
    return alignment;
  }

  public void setAlignment(byte a) {
    alignment = a;
  }

  public double getRotationAngle() {
    return rotationAngle;
  }

  public void setRotationAngle(double angle) {
    rotationAngle = angle;
    refreshLayout();
    invalidateLabel();
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean v) {
    visible = v;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    refreshLayout();
    invalidateLabel();
  }

  public byte getHorizontalTextPosition() {
    return horizontalTextPosition;
  }

  public void setHorizontalTextPosition(byte p) {
    horizontalTextPosition = p;
  }

  public byte getVerticalTextPosition() {
    return verticalTextPosition;
  }

  public void setVerticalTextPosition(byte p) {
    verticalTextPosition = p;
  }

  public byte getIconTextGap() {
    return iconTextGap;
  }

  public void setIconTextGap(byte gap) {
    iconTextGap = gap;
    refreshLayout();
  }

  public boolean isUnderlineText() {
    return underlineText;
  }

  public void setUnderlineText(boolean u) {
    underlineText = u;
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object o) {
    userData = o;
  }

  public byte getAutoSizePolicy() {
    return sizePolicy;
  }

  public void setAutoSizePolicy(byte policy) {
    sizePolicy = policy;
    refreshLayout();
    invalidateLabel();
  }

  /** Sets the content size; it stays as set while the size policy is 4 (none). */
  public void setContentSize(double w, double h) {
    minWidth = w;
    minHeight = h;
    refreshLayout();
    invalidateLabel();
  }

  public double getContentWidth() {
    return minWidth;
  }

  public double getContentHeight() {
    return minHeight;
  }

  // ---- size and place

  /** Marks the place of the box as out of date. */
  public void invalidateLabel() {
    dirty = true;
  }

  /** Marks the size of the box as out of date. */
  public void refreshLayout() {
    sizeInvalid = true;
  }

  public boolean isStale() {
    return sizeInvalid;
  }

  public boolean isDirty() {
    return dirty;
  }

  /** Computes the size of the box again through the layout hook. */
  public void revalidate() {
    ((Layout) hook(Layout.class)).calculateSize(this, FRC);
    sizeInvalid = false;
  }

  public void setSize(double w, double h) {
    boxWidth = w;
    boxHeight = h;
  }

  public double getWidth() {
    if (isStale()) {
      revalidate();
    }
    return boxWidth;
  }

  public double getHeight() {
    if (isStale()) {
      revalidate();
    }
    return boxHeight;
  }

  /** Places the box at the given offset from the owner. */
  public void setPosition(double x, double y) {
    boxX = x;
    boxY = y;
    // Setting the place clears the dirty mark, so the model is not asked again until invalidated.
    dirty = false;
  }

  public double getOffsetX() {
    validate();
    return boxX;
  }

  public double getOffsetY() {
    validate();
    return boxY;
  }

  private void validate() {
    // Size first, since the model computes the place from the size.
    if (isStale()) {
      revalidate();
    }
    if (isDirty()) {
      updateLayout();
    }
  }

  public boolean contains(double x, double y) {
    validate();
    return ((Layout) hook(Layout.class)).contains(this, x, y);
  }

  public void paint(Graphics2D gfx) {
    // Invisible labels and labels with neither text nor icon are neither painted nor laid out.
    if (!visible || (text.length() == 0 && icon == null)) {
      return;
    }
    validate();
    ((Painter) hook(Painter.class)).paintContent(this, gfx);
  }

  // ---- persistence

  public void writeExternal(ObjectOutputStream out) throws IOException {
    // Format version; readExternal refuses any other. The order must match readExternal; icon,
    // text positions, gap and user data are not in the stream.
    out.writeByte(0);
    out.writeUTF(text);
    out.writeObject(configuration);
    out.writeObject(fillColor);
    out.writeObject(borderColor);
    out.writeObject(textColor);
    out.writeObject(font);
    out.writeByte(alignment);
    out.writeDouble(rotationAngle);
    out.writeBoolean(visible);
    out.writeBoolean(underlineText);
    out.writeByte(sizePolicy);
    out.writeByte(modelType);
    // The position byte comes from the subclass.
    out.writeByte(getPosition());
    out.writeDouble(minWidth);
    out.writeDouble(minHeight);
    out.writeDouble(boxX);
    out.writeDouble(boxY);
  }

  public abstract byte getPosition();

  public void readExternal(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (in.readByte() != 0) {
      throw new FormatException();
    }
    setLabelText(in.readUTF());
    // A null configuration keeps the current one.
    String config = (String) in.readObject();
    if (config != null) {
      setConfiguration(config);
    }
    fillColor = (Color) in.readObject();
    borderColor = (Color) in.readObject();
    textColor = (Color) in.readObject();
    font = (Font) in.readObject();
    alignment = in.readByte();
    rotationAngle = in.readDouble();
    visible = in.readBoolean();
    underlineText = in.readBoolean();
    sizePolicy = in.readByte();
    // Through setModelType, so the subclass sees the change.
    setModelType(in.readByte());
    byte pos = in.readByte();
    minWidth = in.readDouble();
    minHeight = in.readDouble();
    double x = in.readDouble(), y = in.readDouble();
    // The position byte first, then the stored offsets, which win and leave the place valid.
    setPosition(pos);
    setPosition(x, y);
    // The box size is computed again, on first use, from the restored content size and policy.
    refreshLayout();
  }
}
