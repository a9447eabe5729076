// Stand-in for the native WebRTC engine (org.webrtc, stubs/webrtc): carries no media.
// The device module keeps the options it was built with; no audio device is opened.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
  public final boolean hardwareAec;
  public final boolean hardwareNs;

  private JavaAudioDeviceModule(boolean aec, boolean ns) { hardwareAec = aec; hardwareNs = ns; }

  public static Builder builder(Context context) { return new Builder(); }

  public static class Builder {
    private boolean aec;
    private boolean ns;

    public Builder setUseHardwareAcousticEchoCanceler(boolean on) { aec = on; return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean on) { ns = on; return this; }
    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(aec, ns); }
  }
}
