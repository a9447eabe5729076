// Stand-in for the native WebRTC engine (org.webrtc, stubs/webrtc): carries no media.
// Each factory runs its connections' callbacks on one signalling thread, as the engine does.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Here initialize only sets a flag, where the library also loads and initializes its native code,
 * and createAudioSource ignores its constraints, which the library hands to the native audio
 * source.
 */
public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    final Context context;
    final boolean internalTracer;

    private InitializationOptions(Context context, boolean internalTracer) {
      this.context = context;
      this.internalTracer = internalTracer;
    }

    public static Builder builder(Context context) { return new Builder(context); }

    public static class Builder {
      private final Context context;
      private boolean internalTracer;

      Builder(Context context) { this.context = context; }
      public Builder setEnableInternalTracer(boolean on) { internalTracer = on; return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(context, internalTracer); }
    }
  }

  public static void initialize(InitializationOptions options) {
    if (options == null || options.context == null) throw new IllegalArgumentException("InitializationOptions without a context");
    initialized = true;
  }

  public static Builder builder() { return new Builder(); }

  public static class Builder {
    private JavaAudioDeviceModule adm;

    public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) { this.adm = adm; return this; }
    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      return new PeerConnectionFactory(adm);
    }
  }

  final JavaAudioDeviceModule adm;
  final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    return t;
  });

  private PeerConnectionFactory(JavaAudioDeviceModule adm) { this.adm = adm; }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id, source); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(this, config, observer);
  }
}
