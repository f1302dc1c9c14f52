package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Stand-in for ML Kit's InputImage, which does not run on this host: it holds the bitmap handed to
 * a detector and lets the stand-in detectors give its pixels to the host's own tools.
 */
public final class InputImage {
  private final Bitmap bitmap;
  private final int rotationDegrees;

  private InputImage(Bitmap bitmap, int rotationDegrees) {
    this.bitmap = bitmap;
    this.rotationDegrees = rotationDegrees;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap, rotationDegrees);
  }

  /** Width of the upright image, in pixels. */
  public int getWidth() {
    return rotationDegrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
  }

  /**
   * Writes the upright image to a temporary PNG on a canvas [scale] times its size, the image at
   * the top left and the rest black.
   */
  public File writePng(int scale) throws IOException {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    BufferedImage source = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    source.setRGB(0, 0, w, h, pixels, 0, w);

    int uprightW = getWidth();
    int uprightH = w * h / uprightW;
    BufferedImage canvas =
        new BufferedImage(uprightW * scale, uprightH * scale, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas.createGraphics();
    AffineTransform upright = new AffineTransform();
    upright.translate(uprightW / 2.0, uprightH / 2.0);
    upright.rotate(Math.toRadians(rotationDegrees));
    upright.translate(-w / 2.0, -h / 2.0);
    g.drawImage(source, upright, null);
    g.dispose();

    File file = File.createTempFile("inputimage", ".png");
    ImageIO.write(canvas, "png", file);
    return file;
  }

  /** Runs a host command and returns what it printed; a non-zero exit throws. */
  public static String run(String... command) throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
    builder.environment().put("OMP_THREAD_LIMIT", "1");
    Process process = builder.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      in.transferTo(out);
    }
    if (process.waitFor() != 0) {
      throw new IOException(command[0] + " exited with " + process.exitValue());
    }
    return out.toString(StandardCharsets.UTF_8);
  }
}
