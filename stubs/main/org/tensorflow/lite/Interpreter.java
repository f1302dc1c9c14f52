package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for TFLite's Interpreter. Its native runtime runs only on Android devices and the
 * trained models are not here, so it computes nothing: it takes the model it is given, has one
 * output, and leaves every output as the caller passed it in.
 */
public final class Interpreter implements AutoCloseable {

  public static class Options {
    public Options setNumThreads(int numThreads) {
      return this;
    }
  }

  public Interpreter(ByteBuffer model, Options options) {}

  public Tensor getInputTensor(int index) {
    return new Tensor();
  }

  public Tensor getOutputTensor(int index) {
    return new Tensor();
  }

  public int getOutputTensorCount() {
    return 1;
  }

  public void run(Object input, Object output) {}

  public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {}

  @Override
  public void close() {}
}
