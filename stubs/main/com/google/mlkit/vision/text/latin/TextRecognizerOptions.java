package com.google.mlkit.vision.text.latin;

/** Stand-in for ML Kit's Latin-script recognizer options; the stand-in reads French and English. */
public final class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

  private TextRecognizerOptions() {}
}
