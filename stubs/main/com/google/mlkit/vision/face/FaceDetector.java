package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's on-device face detector, which does not run on this host: it hands the
 * image to Debian's facedetect and returns the faces it finds, none when it finds none.
 */
public final class FaceDetector {
  private static final Executor EXECUTOR =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "mlkit-stand-in-face"));

  private final FaceDetectorOptions options;

  FaceDetector(FaceDetectorOptions options) {
    this.options = options;
  }

  /** Detects on a worker thread; the task's listeners run on the main thread, as with ML Kit. */
  public Task<List<Face>> process(InputImage image) {
    return Tasks.call(EXECUTOR, () -> detect(image));
  }

  private List<Face> detect(InputImage image) throws Exception {
    // facedetect misses a face wider than half the image's geometric mean side, so the image
    // goes on a canvas twice its size.
    File png = image.writePng(2);
    String found;
    try {
      found = InputImage.run("facedetect", png.getPath());
    } finally {
      png.delete();
    }
    List<Face> faces = new ArrayList<>();
    for (String line : found.split("\n")) {
      String[] v = line.trim().split("\\s+");
      if (v.length != 4) continue;
      int x = Integer.parseInt(v[0]);
      int y = Integer.parseInt(v[1]);
      int w = Integer.parseInt(v[2]);
      if (w < options.minFaceSize * image.getWidth()) continue;
      faces.add(new Face(new Rect(x, y, x + w, y + Integer.parseInt(v[3]))));
    }
    return faces;
  }
}
