package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit's face detector options. The host's detector has one speed, so the
 * performance mode changes nothing; the minimum face size is kept.
 */
public final class FaceDetectorOptions {
  public static final int PERFORMANCE_MODE_ACCURATE = 2;

  final float minFaceSize;

  private FaceDetectorOptions(float minFaceSize) {
    this.minFaceSize = minFaceSize;
  }

  public static final class Builder {
    private float minFaceSize = 0.1f;

    public Builder setPerformanceMode(int performanceMode) {
      return this;
    }

    /** The smallest face to report, as its width over the image's width. */
    public Builder setMinFaceSize(float minFaceSize) {
      this.minFaceSize = minFaceSize;
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions(minFaceSize);
    }
  }
}
