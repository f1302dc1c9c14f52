package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's on-device text recognizer, which does not run on this host: it hands the
 * image to Debian's Tesseract and returns the lines it reads, with their boxes. Lines holding a
 * word read with a confidence under 60 are dropped, which removes the noise read in photos.
 */
public final class TextRecognizer {
  private static final float MIN_WORD_CONFIDENCE = 60f;
  private static final Executor EXECUTOR =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "mlkit-stand-in"));

  TextRecognizer() {}

  /** Reads on a worker thread; the task's listeners run on the main thread, as with ML Kit. */
  public Task<Text> process(InputImage image) {
    return Tasks.call(EXECUTOR, () -> read(image));
  }

  private static Text read(InputImage image) throws Exception {
    File png = image.writePng(1);
    String tsv;
    try {
      tsv = InputImage.run("tesseract", png.getPath(), "stdout", "-l", "fra+eng", "--psm", "11",
          "-c", "thresholding_method=2", "tsv");
    } finally {
      png.delete();
    }
    // TSV rows: level page block paragraph line word left top width height confidence text.
    // Level 4 rows are lines with their box, level 5 rows their words.
    Map<String, Rect> lineBoxes = new LinkedHashMap<>();
    Map<String, StringBuilder> lineWords = new HashMap<>();
    Map<String, Float> lowestConfidence = new HashMap<>();
    for (String row : tsv.split("\n")) {
      String[] c = row.split("\t", -1);
      if (c.length < 12 || !c[0].matches("\\d+")) continue;
      String line = c[1] + "/" + c[2] + "/" + c[3] + "/" + c[4];
      if (c[0].equals("4")) {
        int left = Integer.parseInt(c[6]);
        int top = Integer.parseInt(c[7]);
        lineBoxes.put(line, new Rect(left, top,
            left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])));
      } else if (c[0].equals("5") && !c[11].isBlank()) {
        lineWords.computeIfAbsent(line, k -> new StringBuilder()).append(' ').append(c[11].trim());
        lowestConfidence.merge(line, Float.parseFloat(c[10]), Math::min);
      }
    }
    Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
    for (Map.Entry<String, Rect> entry : lineBoxes.entrySet()) {
      String line = entry.getKey();
      StringBuilder words = lineWords.get(line);
      if (words == null || lowestConfidence.get(line) < MIN_WORD_CONFIDENCE) continue;
      String block = line.substring(0, line.indexOf('/', line.indexOf('/') + 1));
      blocks.computeIfAbsent(block, k -> new ArrayList<>())
          .add(new Text.Line(words.toString().trim(), entry.getValue()));
    }
    List<Text.TextBlock> textBlocks = new ArrayList<>();
    for (List<Text.Line> lines : blocks.values()) textBlocks.add(new Text.TextBlock(lines));
    return new Text(textBlocks);
  }
}
