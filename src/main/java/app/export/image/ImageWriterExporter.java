/*
 * Exports images through whichever javax.imageio ImageWriter it holds: the writer's provider
 * supplies the file extension and description, each image is drawn into an opaque RGB buffer, and
 * writeImage streams it out with the current write parameters. Writer and parameters are linked,
 * because switching to another writer resets the parameters to that writer's defaults.
 */
package app.export.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * This single-format image exporter exports using any
 * {@link javax.imageio.ImageWriter}.
 */
public class ImageWriterExporter extends Layers {
    private ImageWriter writer;
    private ImageWriteParam writeParam;

    /**
     * Create a new exporter that uses the given writer.
     */
    public ImageWriterExporter(ImageWriter writer) {
        setWriter(writer);
    }

    public void setWriter(ImageWriter writer) {
        if (writer == null)
            throw new NullPointerException();

        // Setting the same writer again keeps a customised writeParam; only a different writer
        // replaces it.
        if (this.writer != writer) {
            this.writer = writer;
            this.writeParam = writer.getDefaultWriteParam();
        }
    }

    public ImageWriter getWriter() {
        return writer;
    }

    protected void writeImage(BufferedImage outputImage,
            OutputStream out) throws IOException {
        ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(imageOut);

            // Only pixels and the write parameters are passed; no stream metadata, thumbnails or
            // image metadata.
            writer.write(null, new IIOImage(outputImage, null, null), getWriteParam());
        } finally {
            // Closed even when write fails; closing flushes any cached bytes into out.
            imageOut.close();
        }
    }

    public String getFileExtension() {
        String[] fileSuffixes = writer.getOriginatingProvider().getFileSuffixes();
        // Falls back to "bin" when the provider lists no suffixes.
        return (fileSuffixes != null && fileSuffixes.length >= 1) ? fileSuffixes[0] : "bin";
    }

    public String getDescription() {
        return writer.getOriginatingProvider().getDescription(Locale.getDefault());
    }

    protected BufferedImage createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public ImageWriteParam getWriteParam() {
        return writeParam;
    }

    /**
     * Allows alteration of the writer parameters.
     */
    public void setWriteParam(ImageWriteParam writeParam) {
        if (writeParam == null)
            throw new NullPointerException();
        this.writeParam = writeParam;
    }
}
