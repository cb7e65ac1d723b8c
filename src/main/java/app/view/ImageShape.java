package app.view;

import java.awt.Graphics2D;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * A node figure drawn as an image loaded from a URL, scaled to the figure's box. Without alpha
 * the box is filled with the fill color first, so transparent parts of the image show it; with
 * alpha they show what lies behind the node.
 */
public class ImageShape extends Figure {
  private URL url;
  private Image image;
  private boolean alpha;

  public ImageShape() {
  }

  public ImageShape(Figure f) {
    super(f);
    if (f instanceof ImageShape) {
      url = ((ImageShape) f).url;
      image = ((ImageShape) f).image;
      alpha = ((ImageShape) f).alpha;
    }
  }

  public Figure createCopy(Figure f) {
    return new ImageShape(f);
  }

  public URL getUrl() {
    return url;
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  /** Loads the image from the URL and sizes the figure to it. */
  public void loadImage() {
    // ImageIcon waits for the image to load; a width of 0 or less leaves the figure's size as it
    // was.
    image = url == null ? null : new ImageIcon(url).getImage();
    if (image != null && image.getWidth(null) > 0) {
      setSize(image.getWidth(null), image.getHeight(null));
    }
  }

  public boolean isAlpha() {
    return alpha;
  }

  public void setAlpha(boolean alpha) {
    this.alpha = alpha;
  }

  protected void paintContent(Graphics2D gfx) {
    if (image != null) {
      if (!alpha && getFillColor() != null) {
        gfx.setColor(getFillColor());
        gfx.fill(getBounds());
      }
      // The image is stretched to the box, whatever its own aspect ratio.
      gfx.drawImage(image, (int) posX, (int) posY, (int) width, (int) height, null);
    } else {
      // Without an image the plain box is drawn; labels come after, over the content.
      paintBox(gfx);
    }
    paintLabels(gfx);
  }
}
