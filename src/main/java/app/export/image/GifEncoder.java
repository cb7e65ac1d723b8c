package app.export.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as GIF. The image is reduced to a palette of at most 256 colors; fully
 * transparent pixels become the transparent color.
 */
public class GifEncoder {
  private final BufferedImage image;
  private final OutputStream out;

  public GifEncoder(BufferedImage image, OutputStream out) {
    this.image = image;
    this.out = out;
  }

  public void encode() throws IOException {
    // ImageIO.write returns false instead of throwing when no writer handles the format, so that
    // case becomes an IOException here.
    if (!ImageIO.write(image, "gif", out)) {
      throw new IOException("no GIF writer available");
    }
  }
}
