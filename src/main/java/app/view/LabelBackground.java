package app.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.net.URL;

import javax.swing.ImageIcon;

import app.util.DebugLog;

/**
 * Paints a background color and an optional background image in one of
 * several rendering modes.
 */


public class LabelBackground implements LabelPainter {

  /** Indicates background rendering where the background image is stretched to the view size. */
  public static final byte STRETCH_MODE = 0;
  /** Indicates background rendering where the background image is repeated to cover the visible area. */
  public static final byte TILE_MODE = 1;
  /** Indicates background rendering where the background image is repeated in a brick pattern. */
  public static final byte BRICK_MODE = 2;
  /** Indicates background rendering where the background image is centered in the view. */
  public static final byte CENTER_MODE = 3;
  /** Indicates background rendering where the background image is drawn at its offset in view coordinates. */
  public static final byte VIEW_OFFSET_MODE = 4;
  /** Indicates background rendering where the background image is drawn at its offset without the view transform. */
  public static final byte WORLD_OFFSET_MODE = 5;

  protected GridContext owner;
  private Image image;
  private Color color;
  private Point offset;
  private URL url;
  /**
   * New backgrounds draw the image at its offset in view coordinates.
   */
  private byte mode = VIEW_OFFSET_MODE;

  public LabelBackground(GridContext owner){
    this.owner = owner;
    color = Color.white;
    offset = new Point(0,0);
  }


  /**
   * Returns the URL of the source of the background image.
   */
  public URL getUrl()
  {
    return url;
  }

  public void setOwner(GridContext owner){
    this.owner = owner;
  }

  /**
   * Specifies the URL of the source of the background image.
   * @param url the Uniform Resource Locator of the image file.
   */
  public void setUrl(URL url)
  {
    // A null url throws NullPointerException here. An equal url keeps the loaded image instead of
    // reloading it.
    if (! url.equals(this.url)){
      this.url = url;
      this.image = new ImageIcon(url).getImage();
    }
  }


  /**
   * Sets the background image.
   * @param image the image to use for the background
   */
  public void setImage(Image image)
  {
    this.image = image;
    // Clears the url so getUrl never reports a source that no longer matches the image.
    url = null;
  }

  /**
   * Returns the background image.
   */
  public Image getImage()
  {
    return image;
  }

  /**
   * Specifies a color used for filling this background.
   * @param c a color.
   */
  public void setColor(Color c)
  {
    this.color = c;
  }

  /**
   * Returns the color used for filling this background.
   * @return the color used for filling this background.
   */
  public Color getColor()
  {
    return this.color;
  }

  /**
   * Sets the position of the background image.
   * @param x the X-offset of the image. This may be positive or negative.
   * @param y the Y-offset of the image. This may be positive or negative.
   */
  public void setOffset(double x, double y){
    offset = new Point((int)x, (int)y);
  }

  /**
   * Returns the position of the background image.
   */
  public Point getOffset(){
    return offset;
  }

  public void setMode(byte mode)
  {
    this.mode = mode;
  }

  public byte getMode()
  {
    return mode;
  }



  /**
   * The x, y, width and height arguments are not used; the fill covers the clip bounds. Color and
   * transform are saved so the mode methods can change them freely.
   */
  public void paint(Graphics2D gfx, int x, int y, int width, int height) {
    Color oldColor = gfx.getColor();
    AffineTransform oldTransform = gfx.getTransform();

    // The color is filled first so the image is drawn over it.
    paintColorFill(gfx);

    //------ paint the image
    if (image != null){
      switch (mode){
        case STRETCH_MODE:paintScaled(gfx);
          break;
        case TILE_MODE:paintTiled(gfx);
          break;
        case BRICK_MODE:paintBrick(gfx);
          break;
        case CENTER_MODE:paintCenteredInView(gfx);
          break;
        case VIEW_OFFSET_MODE:  paintAtViewOffset(gfx);
          break;
        case WORLD_OFFSET_MODE:paintAtWorldOffset(gfx);
          break;
        default:
          DebugLog.log((Object) ("Unknown background rendering mode: "+mode));
      }
    }
    // Restoring both keeps the view transform applied by most modes from reaching later painters
    // on the same Graphics2D.
    gfx.setColor(oldColor);
    gfx.setTransform(oldTransform);
  }



  void paintColorFill(Graphics2D gfx){
    if(color != null){
      // This needs a clip set on gfx, because the whole clip rectangle is filled.
      Rectangle clip = gfx.getClipBounds();
      gfx.setColor(color);
      gfx.fillRect(clip.x,clip.y,clip.width,clip.height);
    }
  }

  void paintAtWorldOffset(Graphics2D gfx){
    int iWidth = image.getWidth(null);
    int iHeight = image.getHeight(null);
    // No view transform is applied, so the offset is in the incoming coordinates of gfx.
    gfx.drawImage(image, offset.x,offset.y,null);
  }

  void paintAtViewOffset(Graphics2D gfx){
    applyViewTransform(gfx);
    int iWidth = image.getWidth(null);
    int iHeight = image.getHeight(null);
    gfx.drawImage(image, offset.x,offset.y,null);
  }

  void paintCenteredInView(Graphics2D gfx){
    applyViewTransform(gfx);
    int iWidth = image.getWidth(null);
    int iHeight = image.getHeight(null);
    int vWidth = owner.getWidth();
    int vHeight = owner.getHeight();

    // Example: a view 800 wide and an image 200 wide put the image at x=300.
    gfx.drawImage(image,(vWidth-iWidth)/2,(vHeight-iHeight)/2,null);
  }

  void paintTiled(Graphics2D gfx){
    applyViewTransform(gfx);
    Rectangle clip = gfx.getClipBounds();
    int iWidth = image.getWidth(null);
    int iHeight = image.getHeight(null);
    //translate the clip bounds into the image coordinate system
    int imageStartX = -offset.x +clip.x;
    int imageStartY = -offset.y +clip.y;
    //align the tile positioning to the visible output
    imageStartX = clip.x -(imageStartX %iWidth) - ((imageStartX%iWidth) == 0 ? 0 : iWidth);
    imageStartY = clip.y -(imageStartY %iHeight) - ((imageStartY%iHeight) == 0 ? 0 : iHeight);

    for(int tiley = imageStartY; tiley<clip.y+clip.height; tiley+=iHeight){
      for(int tilex = imageStartX; tilex<clip.x+clip.width; tilex+=iWidth){
        gfx.drawImage(image,tilex,tiley,null);
      }
    }
  }

  void paintBrick(Graphics2D gfx){
    applyViewTransform(gfx);
    Rectangle clip = gfx.getClipBounds();
    int iWidth = image.getWidth(null);
    int iHeight = image.getHeight(null);
    boolean switchOffset= true;
    // Rows start at 0 and ignore the offset. Every second row is shifted left by half an image
    // width, for example -50 for a 100 px image.
    for(int tiley = 0; tiley<clip.y+clip.height; tiley+=iHeight){
      for(int tilex = (switchOffset ? 0 : -(iWidth/2)); tilex<clip.x+clip.width; tilex+=iWidth){
        gfx.drawImage(image,tilex,tiley,null);
      }
      switchOffset = switchOffset ? false : true;
    }
  }

  void paintScaled(Graphics2D gfx){
    applyViewTransform(gfx);
    int width = owner.getWidth();
    int height = owner.getHeight();
    // The image is stretched to the owner's width and height after the view transform.
    gfx.drawImage(image,0, 0, width, height, null);
  }


  /**
   * Translates first and then scales by 1/zoom, so the view point is applied in unscaled units;
   * applyInverseTransform does the same steps in reverse order and opposite sense, so applying
   * both in turn gives the identity.
   */
  protected void applyViewTransform(Graphics2D gfx){
    Point2D origin = owner.getViewPoint();
    double scale = 1/owner.getZoom();
    gfx.translate(origin.getX(),origin.getY());
    gfx.scale(scale,scale);
  }


  protected void applyInverseTransform(Graphics2D gfx){
    Point origin = owner.getViewPoint();
    double scale = owner.getZoom();
    gfx.scale(scale,scale);
    gfx.translate(-origin.getX(),-origin.getY());
  }
}
