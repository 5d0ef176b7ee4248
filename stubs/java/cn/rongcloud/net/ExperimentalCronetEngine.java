// Stand-in for the Cronet-style engine's experimental builder (see CronetEngine): options have no effect.
package cn.rongcloud.net;

import android.content.Context;

public class ExperimentalCronetEngine extends CronetEngine {

  public static class Builder extends CronetEngine.Builder {
    public Builder(Context context) {
      super(context);
    }

    public Builder setExperimentalOptions(String options) {
      return this;
    }
  }
}
