package org.tensorflow.lite;

/** Stand-in for a TFLite tensor; without a model its shape is unknown and reads as empty. */
public final class Tensor {
  public int[] shape() {
    return new int[0];
  }
}
