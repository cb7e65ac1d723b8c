package app.view;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import app.io.FormatException;
import app.geom.Dimension2;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.model.Node2;

/**
 * The label model used with nodes.
 */
public class NodeLabel extends LabelModelBase
    implements app.graph.layout.NodeLabel {
  //position specifiers for the positions beloning to the DiscreteLayoutModel. You
  //must not change these!
  /**
   * Position: center.
   */
  public static final byte CENTER = 100;

  /**
   * Position: bottom center.
   */
  public static final byte BOTTOM = 101;

  /**
   * Position: top center.
   */
  public static final byte TOP = 102;
  /**
   * Position: top left.
   */
  public static final byte TOP_LEFT = 117;
  /**
   * Position: top right.
   */
  public static final byte TOP_RIGHT = 118;
  /**
   * Position: bottom left.
   */
  public static final byte BOTTOM_LEFT = 119;
  /**
   * Position: bottom right.
   */
  public static final byte BOTTOM_RIGHT = 120;
  /**
   * Position: left.
   */
  public static final byte LEFT = 115;
  /**
   * Position: right.
   */
  public static final byte RIGHT = 116;
  /**
   * Position: center x.
   */
  public static final byte CENTER_X = 103;
  /**
   * Position: northwest.
   */
  public static final byte NORTH_WEST = 104;
  /**
   * Position: northeast.
   */
  public static final byte NORTH_EAST = 105;
  /**
   * Position: southeast.
   */
  public static final byte SOUTH_EAST = 106;
  /**
   * Position: southwest.
   */
  public static final byte SOUTH_WEST = 107;
  /**
   * Position: north.
   */
  public static final byte NORTH = 108;
  /**
   * Position: south.
   */
  public static final byte SOUTH = 109;
  /**
   * Position: east.
   */
  public static final byte EAST = 110;
  /**
   * Position: west.
   */
  public static final byte WEST = 111;
  /**
   * Position: dynamic.
   */
  public static final byte DYNAMIC = 112;
  /**
   * Position: anywhere.
   */
  public static final byte ANYWHERE = 114;
  /**
   * Position: undefined.
   */
  public static final byte UNDEFINED = 113;

  /**
   * Model type: corner positioner.
   */
  public static final byte CORNERS = 0;

  /**
   * Model type: middle positioner.
   */
  public static final byte INTERNAL = 1;

  /**
   * Model type: top and bottom sandwich positioner.
   */
  public static final byte SANDWICH = 2;

  /**
   * Model type: All-side positioning.
   */
  public static final byte SIDES = 3;

  /**
   * Model type: free positioning.
   */
  public static final byte FREE = 4;

  /**
   * Model type: eight positions.
   */
  public static final byte EIGHT_POSITION = 5;

  /**
   * Model type: edge opposite positioner.
   */
  public static final byte EDGE_OPPOSITE = 6;

  /**
   * These have the same values as INTERNAL, SIDES and SANDWICH.
   */
  public static final byte MODEL_INTERNAL = 1;
  public static final byte MODEL_SIDES = 3;
  public static final byte MODEL_SANDWICH = 2;

  private static final byte EDGE_OPPOSITE_MODEL = 6;

  // the standart positions for each model
  private static final byte[][] MODEL_POSITIONS = {
      {
      NORTH_WEST, NORTH_EAST, SOUTH_EAST, SOUTH_WEST}, {
      CENTER, TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT,
      TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT}, {
      NORTH, SOUTH}, {
      NORTH, SOUTH, WEST, EAST}, {
      ANYWHERE}, {
      NORTH, SOUTH, EAST, WEST, NORTH_WEST, NORTH_EAST, SOUTH_WEST,
      SOUTH_EAST}, {
      DYNAMIC}};

  //~ Instance fields ----------------------------------------------------------

  /**
   * the Node that owns this label.
   */
  Figure owner;

  /**
   * the layoutmodel for this label.
   */
  private NodeLabelModel layoutModel;

  /**
   * if this label is NOT free layoutable, the modelParameter is used to
   * store the internal position number. The value of modelParameter is one
   * of the available positions (e.g. NORTH etc.) INTEGER
   * If the label is free layoutable, then modelParameter is used for storing
   * the relative offset to the origin of the owner node. FreeLayoutParamter
   */
  private Object modelParameter = new Integer(1);

  /**
   * the distance the label has to the owner's bounding box. DOUBLE
   */
  private double modelDistance = 4.0;

  static Class painterClass;
  static Class boundsProviderClass;
  static Class layoutClass;
  static Class userDataHandlerClass;

  //~ Constructors -------------------------------------------------------------

  public void setModelBits(byte newBits) {
	    super.setModelBits(newBits);
	  }

	
	  public void setConfiguration(String name) {
		  getPainterRegistry().applyTo(this, name);
	  }

	  public static LabelRegistry getPainterRegistry() {
		  return painterRegistry;
	  }

  /**
   * Creates a new NodeLabel object.
   */
  public NodeLabel(String v, byte modelType) {
    // The default inside model and its parameter exist before setModelType, which compares against
    // them and may keep that parameter.
    layoutModel = new DiscreteLayoutModel(0x1FF00, modelDistance);
    modelParameter = layoutModel.createModelParameter();
    setModelType(modelType);
    setLabelText(v);
  }


  /**
   * Creates a new NodeLabel object.
   */
  public NodeLabel(String v) {
    this(v, INTERNAL);
  }

  /**
   * Creates a new NodeLabel object.
   */
  public NodeLabel() {
    this("");
  }

  //~ Methods ------------------------------------------------------------------

  /**
   * Creates a new instance of this label model based on the properties of
   * this one. The returned object is a specialization of
   * <code>Object.clone</code> in that it always returns the precise type.
   *
   * @return the clone.
   */
  public Object clone() {
    // Builds through the constructor and copyFrom, so the result is always exactly a NodeLabel.
    NodeLabel clone = new NodeLabel();
    clone.copyFrom(this);
    return clone;
  }

  /**
   * Copies all properties of the given label model into this instance.
   */
  public void copyFrom(LabelModelBase d) {
    super.copyFrom(d);
    if (d instanceof NodeLabel) {
      NodeLabel n = (NodeLabel) d;
      setDistance(n.getDistance());
      // The layout model is only copied when the source has an owner, because getBoundingBox reads
      // the owner's coordinates.
      if (n.getOwner() != null) {
        setLayoutModel(n.getLayoutModel().createFor(n.getBoundingBox(),
            n.getOwner()));
      }
    }
  }

  /**
   * Updates the position of the label. The (x,y) coordinates should
   * represent the top-left corner of the label's bounding box.
   */
  @Override
public void setPosition(double x, double y) {
    super.setPosition(x, y);

    // Keeps a free model's stored position in step with the label offset.
    if (layoutModel instanceof FreeLayoutModel) {
      ((FreeLayoutModel) layoutModel).setPosition(getOffsetX(), getOffsetY());
    }
  }

  /**
   * Invalidates the label, i.e. the label will be updated upon the next
   * repaint.
   */
  public void invalidateLabel() {
    // size policies that depend on the owner's size
    if (
        (sizePolicy == 2) ||
        (sizePolicy == 1) ||
        (sizePolicy == 3)) {
      refreshLayout();
    }
    super.invalidateLabel();
  }

  LabelModelSet getDefaultHooks(){
	  return defaultHooks;
  }

  /**
   * Resets the label text.
   */
  public void setLabelText(String v) {
    String text = getText();
    // Unchanged text returns without firing an event. A null argument throws NullPointerException.
    if (v.equals(text)) {
      return;
    }
    super.setLabelText(v);
    RealizedGraph g = getRealizedGraph();
    if (g != null) {
      // Fires with the old text and the text as stored, only once the owner node belongs to a
      // graph.
      g.firePropertyChanged(this, "text", text, getText());
    }
  }

  /**
   * set the distance to the border of the owner.
   */
  public void setDistance(double d) {
    modelDistance = d;
    // Only discrete models take the distance, but it is stored anyway and passed to any discrete
    // model made later by setModelType.
    if (layoutModel instanceof DiscreteLayoutModel) {
      ((DiscreteLayoutModel) layoutModel).setDistance(modelDistance);
    }

    invalidateLabel();
  }

  public double getDistance() {
    return modelDistance;
  }


  public NodeLabelModel getLayoutModel() {
    return layoutModel;
  }

  public void setLayoutModel(NodeLabelModel v) {
    layoutModel = v;
    invalidateLabel();
  }

  public Object getModelParameter() {
    return modelParameter;
  }

  /**
   * Specify the model parameter directly.
   *
   * @param type a layout model parameter.
   */
  public void setModelParameter(Object type) {
    modelParameter = type;
    position = getPosition();
    invalidateLabel();
  }


  /**
   * Specify the layout model in a convenient way. The value may be one of
   * the layout model type descriptor constants provided by this class.
   *
   * @param modelType an identifier for the type of model to use.
   */
  public void setModelType(byte modelType) {
    // Values outside 0..6 (CORNERS to EDGE_OPPOSITE) are ignored silently, and the current model
    // stays.
    if ((modelType < 0) || (modelType > 6)) {
      return;
    }
    this.modelType = modelType;

    //remember the current layout model
    NodeLabelModel oldModel = layoutModel;

    // The label is invalidated while the old layout model is still in place.
    invalidateLabel();

    switch (this.modelType) {
      case INTERNAL:
        // 0x1FF00 is bits 8 to 16, CENTER through BOTTOM_RIGHT.
        this.layoutModel = new DiscreteLayoutModel(0x1FF00, modelDistance);
        break;

      case CORNERS:
        // Each mask holds the position bits that setPosition uses: 0xC6 is bits 1, 2, 6 and 7 (the
        // four corners). It matches the CORNERS row of MODEL_POSITIONS.
        this.layoutModel = new DiscreteLayoutModel(0xC6, modelDistance);
        break;

      case SANDWICH:
        // 0x21 is bits 0 and 5, NORTH and SOUTH.
        this.layoutModel = new DiscreteLayoutModel(0x21, modelDistance);
        break;

      case SIDES:
        // 0x39 is bits 0, 3, 4 and 5, NORTH, EAST, WEST and SOUTH.
        this.layoutModel = new DiscreteLayoutModel(0x39, modelDistance);
        break;

      case EIGHT_POSITION:
        // 0xFF is bits 0 to 7, the eight outside positions.
        this.layoutModel = new DiscreteLayoutModel(0xFF, modelDistance);
        break;

      case FREE:
        this.layoutModel = new FreeLayoutModel();
        break;

      case EDGE_OPPOSITE:
        // The graph and owner node are both null when the label has no owner yet.
        this.layoutModel = new EdgeOppositeLayoutModel(getRealizedGraph(),
            getOwnerNode());

        break;

      default:
        break;
    }

    // When switching between two discrete models, an accepted parameter is kept and the method
    // returns without refreshing the position field.
    if (
        (oldModel instanceof DiscreteLayoutModel) &&
        (layoutModel instanceof DiscreteLayoutModel)) {
      //if both are of the same type
      if (
          ((DiscreteLayoutModel) layoutModel).accepts(this.modelParameter)) {
        //and the modelParameter is valid
        return;
      }
    }

    //if the layoutModel is a free layout model: store the current position
    if (layoutModel instanceof FreeLayoutModel) {
      ((FreeLayoutModel) layoutModel).setPosition(boxX, boxY);
    }

    // Otherwise the parameter is replaced by the new model's default. A free model was first
    // seeded with the current box offset, so the label stays where it is.
    modelParameter = layoutModel.createModelParameter();

    this.position = getPosition();
  }

  /**
   * Returns true if this label model is a free one. False otherwise.
   */
  public boolean isFreePositionable() {
    // Decided by modelType, so setLayoutModel alone does not change the answer.
    return modelType == FREE;
  }

  /**
   * Specify the model parameter at some suggested position. If the layout
   * model does not accept this position, the request is ignored and an
   * error message is printed.
   *
   * @param position a standard position supported by NodeLabel. (e.g.
   *        NORTHWEST etc.)
   */
  public void setPosition(byte position) {
    //a freelabel does not support this
    if (!(layoutModel instanceof DiscreteLayoutModel)) {
      // Free and edge-opposite models ignore fixed positions without any message.
      return;
    }

    DiscreteLayoutModel dlm = (DiscreteLayoutModel) layoutModel;

    // Bits 8 to 16 are the inside positions and bits 0 to 7 the outside ones. getPosition must
    // decode with this same mapping, and the masks in setModelType are unions of these bits.
    Integer bitMask = new Integer(0);

    switch (position) {
      case CENTER:
        bitMask = new Integer(1 << 8);
        break;

      case BOTTOM:
        bitMask = new Integer(1 << 9);
        break;

      case TOP:
        bitMask = new Integer(1 << 10);
        break;

      case LEFT:
        bitMask = new Integer(1 << 11);
        break;

      case RIGHT:
        bitMask = new Integer(1 << 12);
        break;

      case TOP_LEFT:
        bitMask = new Integer(1 << 13);
        break;

      case TOP_RIGHT:
        bitMask = new Integer(1 << 14);
        break;

      case BOTTOM_LEFT:
        bitMask = new Integer(1 << 15);
        break;

      case BOTTOM_RIGHT:
        bitMask = new Integer(1 << 16);
        break;

      case NORTH:
        bitMask = new Integer(1 << 0);
        break;

      case SOUTH:
        bitMask = new Integer(1 << 5);
        break;

      case EAST:
        bitMask = new Integer(1 << 3);
        break;

      case WEST:
        bitMask = new Integer(1 << 4);
        break;

      case NORTH_WEST:
        bitMask = new Integer(1 << 1);
        break;

      case NORTH_EAST:
        bitMask = new Integer(1 << 2);
        break;

      case SOUTH_WEST:
        bitMask = new Integer(1 << 6);
        break;

      case SOUTH_EAST:
        bitMask = new Integer(1 << 7);
        break;
    }

    // A rejected position leaves the parameter unchanged and only prints to stderr.
    if (dlm.accepts(bitMask)) {
      modelParameter = bitMask;
      invalidateLabel();
    } else {
      //the position is not valid for the current model
      System.err.println("NLabel::setPos: ERROR: pos " + position +
      " not valid for model " + modelType);
    }
  }

  /**
   * Return the standard position which this NodeLabel supports
   */
  public byte getPosition() {
    if (layoutModel instanceof DiscreteLayoutModel) {
      // This assumes a discrete model's parameter is an Integer. Values with no matching bit fall
      // through to the checks below and end in UNDEFINED.
      switch (((Integer) modelParameter).intValue()) {
        case 1 << 8:
          return CENTER;

        case 1 << 9:
          return BOTTOM;

        case 1 << 10:
          return TOP;

        case 1 << 11:
          return LEFT;

        case 1 << 12:
          return RIGHT;

        case 1 << 13:
          return TOP_LEFT;

        case 1 << 14:
          return TOP_RIGHT;

        case 1 << 15:
          return BOTTOM_LEFT;

        case 1 << 16:
          return BOTTOM_RIGHT;

        case 1 << 0:
          return NORTH;

        case 1 << 5:
          return SOUTH;

        case 1 << 3:
          return EAST;

        case 1 << 4:
          return WEST;

        case 1 << 1:
          return NORTH_WEST;

        case 1 << 2:
          return NORTH_EAST;

        case 1 << 6:
          return SOUTH_WEST;

        case 1 << 7:
          return SOUTH_EAST;
      }
    }

    if (layoutModel instanceof FreeLayoutModel) {
      return ANYWHERE;
    }

    if (layoutModel instanceof EdgeOppositeLayoutModel) {
      return DYNAMIC;
    }

    return UNDEFINED;
  }

  /**
   * sets the relative offset position
   */
  public void setFreeOffset(double x, double y) {
    if (modelType != FREE) {
      System.err.println("WARNING: cannot set label offset directly. " +
      "Label is not freely positionable.");

      return;
    }

    FreeLayoutModel flm = (FreeLayoutModel) layoutModel;

    // The offset object held as the parameter is changed in place.
    FreeLayoutModel.Offset off = (FreeLayoutModel.Offset) modelParameter;
    off.setOffset(x, y);

    invalidateLabel();
  }


  public Point3 getLayoutBox() {
    return new Point3(owner.getX() + getOffsetX(),
                         owner.getY() + getOffsetY());
  }

  /**
   * Returns a map of all available model types. The map contains (Byte,
   * String) pairs, where the key identifies the model type and the value is a
   * string that gives a verbal description of the model
   */
  public static Map getModelNames() {
    Map m = new HashMap(11);
    m.put(new Byte(INTERNAL), "Internal");
    m.put(new Byte(CORNERS), "Corners");
    m.put(new Byte(SANDWICH), "Sandwich");
    m.put(new Byte(SIDES), "Sides");
    m.put(new Byte(FREE), "Free");
    m.put(new Byte(EIGHT_POSITION), "8-Pos");
    m.put(new Byte(EDGE_OPPOSITE), "Edge Opposite");
    return m;
  }

  /**
   * Returns a map of all positions. The map contains (Byte, String) pairs.
   */
  public static Map getPositionNames() {
    Map m = new Hashtable(21);

    m.put(new Byte(CENTER), "Center");
    m.put(new Byte(BOTTOM), "Bottom");
    m.put(new Byte(TOP), "Top");
    m.put(new Byte(TOP_LEFT), "Topleft");
    m.put(new Byte(TOP_RIGHT), "Topright");
    m.put(new Byte(BOTTOM_LEFT), "Bottomleft");
    m.put(new Byte(BOTTOM_RIGHT), "Bottomright");
    m.put(new Byte(LEFT), "Left");
    m.put(new Byte(RIGHT), "Right");
    m.put(new Byte(CENTER_X), "Center X");
    m.put(new Byte(NORTH_WEST), "NorthWest");
    m.put(new Byte(NORTH_EAST), "NorthEast");
    m.put(new Byte(SOUTH_EAST), "SouthEast");
    m.put(new Byte(SOUTH_WEST), "SouthWest");
    m.put(new Byte(NORTH), "North");
    m.put(new Byte(SOUTH), "South");
    m.put(new Byte(EAST), "East");
    m.put(new Byte(WEST), "West");
    m.put(new Byte(UNDEFINED), "Undefined");
    m.put(new Byte(DYNAMIC), "Dynamic");
    m.put(new Byte(ANYWHERE), "Anywhere");

    return m;
  }

  /**
   * Returns the preferred candidates for a given layout model.
   *
   * @param modelType the layout model used. the constant that identifies the model.
   * @return an array of byte values with the preferred candidates for this model type
   */
  public static byte[] getPositionCandidates(byte modelType) {
    // The index is the model type; a value outside 0..6 throws ArrayIndexOutOfBoundsException.
    return MODEL_POSITIONS[modelType];
  }

  /**
   * Returns the positions that are sensful in conjunction with a given layout
   * model. In contrast to
   * {@link NodeLabel#getPositionCandidates(byte)} the returned vector holds
   * <code>Byte</code> objects.
   *
   * @param modelType the model for which the positions a asked
   */
  public static Vector getPositionVector(Byte modelType) {
    Vector preferred = new Vector(10);

    // A null type yields a vector holding only UNDEFINED.
    if (modelType != null) {
      byte[] positions = getPositionCandidates(modelType.byteValue());
      for (int i = 0; i < positions.length; i++) {
        preferred.add(new Byte(positions[i]));
      }
    } else { // just return UNDEFINED
      preferred.add(new Byte(UNDEFINED));
    }

    return preferred;
  }


  public boolean isDirty(){
    // An edge-opposite label always reports dirty, so its layout is recomputed on every intersects
    // and addToBounds call.
    if(modelType==EDGE_OPPOSITE){
      return true;
    } else {
      return dirty;
    }
  }

  /**
   * The model returns an absolute location, but positions are stored relative to the owner.
   * Example: owner at (100,50) and location (120,40) give the offset (20,-10).
   */
  public void updateLayout(){
    //the owner node
    Figure node = owner;

    //the layout model stores the dimension of the owner's box.
    NodeLabelModel lm = getLayoutModel();

    //give the model a label box to score possible places to set the
    //position
    Point3 loc = lm.computeLocation(
        new Dimension2(getWidth(), getHeight()),node,
       getModelParameter());

    //correct parameters for the labels since setPosition() works in
    //relative coordinates
    setPosition(loc.getX() - node.getX(),
               loc.getY() - node.getY());

  }

  public NodeBox box() {
    return getBoundingBox();
  }

  public NodeLabelModel layoutModel() {
    return layoutModel;
  }

  public Object offset() {
    return modelParameter;
  }

  public void setOffset(Object offset) {
    setModelParameter(offset);
  }

  /**
   * Returns the node that owns the label.
   */
  public Node2 getOwnerNode() {
    if (owner != null) {
      return owner.getNode();
    } else {
      return null;
    }
  }

  public Figure getOwner() {
    return owner;
  }

  public RealizedGraph getRealizedGraph() {
    Node2 ownerNode = getOwnerNode();
    if (ownerNode != null) {
      return (RealizedGraph) ownerNode.getGraph();
    } else {
      return null;
    }
  }

  /**
   * Sets the owner of the label.
   */
  public void setOwner(Figure owner) {
    this.owner = owner;
    invalidateLabel();
  }

  public NodeBox getBoundingBox(){
    // Requires an owner; the box is the stored offset added to the owner's origin.
    return new NodeBox(getOffsetX()+owner.getX(),
                        getOffsetY()+owner.getY(),
                        getWidth(),
                        getHeight());
  }

  /**
   * Repaints the region that this label represents.
   */
  public void notifyBoundsChanged(){
    if (owner != null && owner.getView()!=null) {
      NodeBox region = getBoundingBox();
      owner.getView().repaintViewsRegion(region.getX(), region.getY(), region.getWidth(),
                      region.getHeight());
    }
  }

  /**
   * Checks whether the label intersects the specified region of the canvas.
   * @param left the CanvasX-coordinate of the left edge fo the region.
   * @param top the CanvasY-coordinate of the top edge fo the region.
   * @param width the width of the region.
   * @param height the height of the region.
   * @return <code>true</code> if the region intersects this label's bounding box,
   *   <code>false</code> otherwise.
   */
  public boolean intersects(double left, double top, double width, double height){
    // Stale data is revalidated and a dirty layout recomputed before the box fields are read, so
    // the test uses current bounds.
    if(isStale()){
      revalidate();
    }
    if(isDirty()){
      updateLayout();
    }
   double minX = boxX+owner.getX();
   double minY = boxY+owner.getY();
   double maxX = minX+boxWidth;
   double maxY = minY+boxHeight;

   // Edges that only touch count as intersecting.
   return maxX >= left && minX <= left + width && maxY >= top && minY <= top + height;
  }

  /**
   * Calculates the bounds of this label and appends it to the
   * specified bounds geometry. If the given bounds have a negative width
   * they are replaced by the bounds of this label.
   * @param bounds the bounds geometry.
   */
  public void addToBounds(Rectangle2D bounds){
    if(isStale()){
      revalidate();
    }
    if(isDirty()){
      updateLayout();
    }
    double minX = boxX+owner.getX();
    double minY = boxY+owner.getY();
   // A negative width marks empty bounds, which are replaced by this label's box; otherwise the
   // union is taken. Example: bounds (0,0,10,10) and a box (5,5,10,10) give (0,0,15,15).
   if(bounds.getWidth() < 0){
       bounds.setFrame(minX,minY,boxWidth,boxHeight);
   } else {
    double maxX = minX+boxWidth;
    double maxY = minY+boxHeight;
    bounds.setFrameFromDiagonal(Math.min(minX,bounds.getX()),
                                Math.min(minY,bounds.getY()),
                                Math.max(maxX,bounds.getX()+bounds.getWidth()),
                                Math.max(maxY,bounds.getY()+bounds.getHeight()));
   }
  }
  //~ Methods ------------------------------------------------------------------

  /**
   * Serializes this instance.
   */
  public void writeExternal(ObjectOutputStream out) throws IOException {
    // The layout is a version byte, then the superclass data, then the distance. readExternal must
    // read in the same order.
    out.writeByte(2);
    super.writeExternal(out);
    out.writeDouble(getDistance());
  }

  /**
   * Deserializes an instance of this class.
   */
  public void readExternal(ObjectInputStream in)
                    throws IOException, ClassNotFoundException {
    byte o = in.readByte();

    // Version 0 has no distance. Version 1 adds model bits after the distance. Any other version
    // throws FormatException.
    switch (o) {
      case 0:
        super.readExternal(in);
        break;

      case 1:
        super.readExternal(in);
        setDistance(in.readDouble());
        setModelBits(in.readByte());
        break;

      case 2:
        super.readExternal(in);
        setDistance(in.readDouble());
        break;

      default:
        throw new FormatException();
    }
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfx) {
      // A missing hook interface is turned into an error, since labels cannot work without it.
      throw new NoClassDefFoundError(cnfx.getMessage());
    }
  }

  @SuppressWarnings("rawtypes")
static final class CroppingLabelLayout implements LabelModelBase.Layout {
      public void calculateSize(LabelModelBase model, FontRenderContext frc) {
        if(model instanceof NodeLabel){
          NodeLabel label = (NodeLabel)model;
          label.sizeInvalid = false;
          // Cropping sets the size to the owner's exact dimension under size policies 1 to 3, even
          // below the text's minimum. The growing layout below takes the larger of the two
          // instead.
          LabelAligner.INSTANCE.align(model, frc, label.sizePolicy);
          double height = label.minHeight;
          double width = label.minWidth;
          switch(label.sizePolicy){
            case 2:{ // node height
              Figure owner = label.getOwner();
              if(owner != null){
                height = owner.getHeight();
              }
            } break;
            case 1:{ // node width
              Figure owner = label.getOwner();
              if(owner != null){
                width = owner.getWidth();
              }
            } break;
            case 3:{ // node size
              Figure owner = label.getOwner();
              if(owner != null){
                width = owner.getWidth();
                height = owner.getHeight();
              }
            } break;
          }
          label.setSize(width,height);
        }
      }
      public boolean contains(LabelModelBase model, double canvasX, double canvasY){
        NodeBox b = model.getBoundingBox();
        return canvasX >= b.getX() && canvasY >= b.getY()
            && canvasX <= b.getX()+b.getWidth() && canvasY <= b.getY()+b.getHeight();
      }
    }

  @SuppressWarnings("rawtypes")
static final class GrowingLabelLayout implements LabelModelBase.Layout {
      public void calculateSize(LabelModelBase model, FontRenderContext frc) {
        if(model instanceof NodeLabel){
          NodeLabel label = (NodeLabel)model;
          LabelSizer.INSTANCE.update(model, frc);
          label.sizeInvalid = false;
          double height = label.minHeight;
          double width = label.minWidth;
          switch(label.sizePolicy){
            case 2:{ // node height
              Figure owner = label.getOwner();
              if(owner != null){
                height = Math.max(height, owner.getHeight());
              }
            } break;
            case 1:{ // node width
              Figure owner = label.getOwner();
              if(owner != null){
                width = Math.max(width, owner.getWidth());
              }
            } break;
            case 3:{ // node size
              Figure owner = label.getOwner();
              if(owner != null){
                width = Math.max(width, owner.getWidth());
                height = Math.max(height, owner.getHeight());
              }
            } break;
          }
          label.setSize(width,height);
        }
      }
      public boolean contains(LabelModelBase model, double canvasX, double canvasY){
        NodeBox b = model.getBoundingBox();
        return canvasX >= b.getX() && canvasY >= b.getY()
            && canvasX <= b.getX()+b.getWidth() && canvasY <= b.getY()+b.getHeight();
      }
    }

    @SuppressWarnings("unchecked")
	private static final LabelModelSet defaultHooks;

   private static final LabelRegistry painterRegistry;

    static{
      Map hooks = new HashMap();
      // Default hooks use LabelSizer for painting and bounds and the growing layout for sizing.
      // The same map serves both arguments below and seeds the registry.
      hooks.put(painterClass == null ? (painterClass = loadClass("app.view.LabelModelBase$Painter")) : painterClass, LabelSizer.INSTANCE);
      hooks.put(boundsProviderClass == null ? (boundsProviderClass = loadClass("app.view.LabelModelBase$BoundsProvider")) : boundsProviderClass, LabelSizer.INSTANCE);
      hooks.put(layoutClass == null ? (layoutClass = loadClass("app.view.LabelModelBase$Layout")) : layoutClass, new GrowingLabelLayout());
      hooks.put(userDataHandlerClass == null ? (userDataHandlerClass = loadClass("app.view.UserDataDefaults")): userDataHandlerClass, new UserDataDefaults((byte) 0));
      defaultHooks = new LabelModelSet(hooks, hooks, null);

      painterRegistry = new LabelRegistry(hooks);

      // A fresh map leaves the default hooks untouched. The CroppingLabel configuration overrides
      // only the layout and painter.
      hooks = new HashMap();
      hooks.put(layoutClass == null ? (layoutClass = loadClass("app.view.LabelModelBase$Layout")) : layoutClass, new CroppingLabelLayout());
      hooks.put(painterClass == null ? (painterClass = loadClass("app.view.LabelModelBase$Painter")) : painterClass, new LabelAligner());
      painterRegistry.register("CroppingLabel",hooks);
    }
}
