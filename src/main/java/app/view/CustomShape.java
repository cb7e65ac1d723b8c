package app.view;

/**
 * An edge shape of a named custom configuration, with user data of its own. It is drawn as a
 * polyline.
 */
public class CustomShape extends PolylineShape {
  private String customConfiguration;
  private Object userData;

  public CustomShape() {
  }

  /**
   * Copies the base shape; the configuration name and user data come along only from another
   * CustomShape, and the user data object is shared, not copied.
   */
  public CustomShape(ShapeBase s) {
    super(s);
    if (s instanceof CustomShape) {
      customConfiguration = ((CustomShape) s).customConfiguration;
      userData = ((CustomShape) s).userData;
    }
  }

  public ShapeBase cloneShape(ShapeBase s) {
    return new CustomShape(s);
  }

  public String getCustomConfiguration() {
    return customConfiguration;
  }

  public void setCustomConfiguration(String name) {
    customConfiguration = name;
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object o) {
    userData = o;
  }
}
