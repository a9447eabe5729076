// Stand-in for the native WebRTC engine (org.webrtc, stubs/webrtc): carries no media.
// The track only keeps its id and whether it is enabled (unmuted).
package org.webrtc;

public class AudioTrack {
  private final String id;
  private final AudioSource source;
  private volatile boolean enabled = true;
  private boolean disposed;

  AudioTrack(String id, AudioSource source) { this.id = id; this.source = source; }

  public String id() { return id; }
  public boolean enabled() { return enabled; }
  public boolean setEnabled(boolean enable) {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    enabled = enable;
    return true;
  }
  public void dispose() { disposed = true; }
}
