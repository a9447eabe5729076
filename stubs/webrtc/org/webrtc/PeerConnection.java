// Stand-in for the native WebRTC engine (org.webrtc, stubs/webrtc): carries no media.
// It runs the offer/answer state machine: offers and answers are SDP text built from this
// connection's own data (its ICE credentials, fingerprint, local track and stream, the constraints),
// local and remote descriptions are checked against the signalling state, setting a local
// description gathers one host candidate, and once both descriptions are set and a remote candidate
// has arrived the connection reports CONNECTED. Callbacks run on the factory's signalling thread.
package org.webrtc;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection in this stub runs only the offer/answer bookkeeping on text SDP it builds itself,
 * with no media, transport or DTLS, and reports CONNECTED as soon as both descriptions and one
 * remote candidate are set, where the WebRTC library only reports it after real ICE checks
 * succeed.
 */
public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) { return new Builder(List.of(url)); }
    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = new ArrayList<>(urls);
      }
      public Builder setUsername(String username) { this.username = username; return this; }
      public Builder setPassword(String password) { this.password = password; return this; }
      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    default void onConnectionChange(PeerConnectionState newState) {}
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private RTCConfiguration config;
  private final long sessionId = Math.abs(RANDOM.nextLong() >> 1);
  private int sessionVersion = 1;
  private final String ufrag = token(4);
  private final String pwd = token(22);
  private final String fingerprint = fingerprint();
  private AudioTrack localTrack;
  private String streamId = "";
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SignalingState signaling = SignalingState.STABLE;
  private IceConnectionState ice = IceConnectionState.NEW;
  private boolean gathered;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.config = config;
    this.observer = observer;
  }

  public synchronized boolean setConfiguration(RTCConfiguration config) {
    if (signaling == SignalingState.CLOSED) return false;
    this.config = config;
    return true;
  }

  public synchronized void addTrack(AudioTrack track, List<String> streamIds) {
    // Here addTrack returns nothing and refuses any second track, while the library's addTrack
    // returns an RtpSender and accepts further distinct tracks.
    if (signaling == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed.");
    if (localTrack != null) throw new IllegalStateException("Sender already exists.");
    localTrack = track;
    streamId = streamIds.isEmpty() ? "" : streamIds.get(0);
  }

  public synchronized SessionDescription getLocalDescription() { return localDescription; }

  public synchronized SignalingState signalingState() { return signaling; }

  public void createOffer(SdpObserver obs, MediaConstraints constraints) {
    post(() -> {
      synchronized (this) {
        if (signaling == SignalingState.CLOSED) { obs.onCreateFailure("CreateOffer called when PeerConnection is closed."); return; }
        boolean recv = "true".equalsIgnoreCase(constraint(constraints, "OfferToReceiveAudio")) || localTrack != null;
        obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass", localTrack != null, recv)));
      }
    });
  }

  public void createAnswer(SdpObserver obs, MediaConstraints constraints) {
    post(() -> {
      synchronized (this) {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) { obs.onCreateFailure("CreateAnswer called in wrong state: " + signaling); return; }
        String dir = attribute(remoteDescription.description, "sendrecv|sendonly|recvonly|inactive");
        if (dir.isEmpty()) dir = "sendrecv";
        boolean send = localTrack != null && (dir.equals("sendrecv") || dir.equals("recvonly"));
        boolean recv = dir.equals("sendrecv") || dir.equals("sendonly");
        obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active", send, recv)));
      }
    });
  }

  public void setLocalDescription(SdpObserver obs, SessionDescription desc) {
    post(() -> {
      synchronized (this) {
        String err = check(desc, true);
        if (err != null) { obs.onSetFailure("Failed to set local " + (desc == null ? "" : desc.type.canonicalForm()) + " sdp: " + err); return; }
        localDescription = desc;
        signal(desc.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        obs.onSetSuccess();
        if (!gathered) gather();
        maybeConnect();
      }
    });
  }

  public void setRemoteDescription(SdpObserver obs, SessionDescription desc) {
    post(() -> {
      synchronized (this) {
        String err = check(desc, false);
        if (err != null) { obs.onSetFailure("Failed to set remote " + (desc == null ? "" : desc.type.canonicalForm()) + " sdp: " + err); return; }
        remoteDescription = desc;
        signal(desc.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        obs.onSetSuccess();
        maybeConnect();
      }
    });
  }

  /** A candidate is accepted once a remote description is set, as in the engine. */
  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (this) {
      if (remoteDescription == null || signaling == SignalingState.CLOSED) return false;
      if (candidate == null || !candidate.sdp.startsWith("candidate:")) return false;
      remoteCandidates.add(candidate);
    }
    post(() -> { synchronized (this) { maybeConnect(); } });
    return true;
  }

  /** Stats of a connection without media: its inbound RTP stream has received nothing. */
  public void getStats(RTCStatsCollectorCallback callback) {
    post(() -> {
      // The report holds at most one inbound-rtp entry with zero bytes and packets, where the
      // library reports many stats types with live counters.
      Map<String, RTCStats> map = new HashMap<>();
      synchronized (this) {
        if (remoteDescription != null) {
          Map<String, Object> m = new HashMap<>();
          m.put("bytesReceived", 0L);
          m.put("packetsReceived", 0L);
          map.put("IT01A", new RTCStats("inbound-rtp", m));
        }
      }
      callback.onStatsDelivered(new RTCStatsReport(map));
    });
  }

  public synchronized void close() {
    signaling = SignalingState.CLOSED;
    ice = IceConnectionState.CLOSED;
  }

  public void dispose() { close(); }

  // —— internals —— //

  private void post(Runnable r) { factory.signaling.execute(r); }

  private void signal(SignalingState s) {
    if (signaling == s) return;
    signaling = s;
    observer.onSignalingChange(s);
  }

  /** Checks a description against the signalling state and its own text; null when it may be set. */
  private String check(SessionDescription desc, boolean local) {
    if (desc == null) return "SessionDescription is NULL.";
    // Only the leading "v=0", an audio m-line and an ice-ufrag attribute are checked here, not a
    // full SDP parse, and a PRANSWER or ROLLBACK always ends in the wrong-state error, though the
    // library accepts both in the matching states.
    if (signaling == SignalingState.CLOSED) return "Called in wrong state: closed";
    if (desc.description == null || !desc.description.startsWith("v=0") || !desc.description.contains("m=audio"))
      return "Failed to parse SessionDescription.";
    if (attribute(desc.description, "ice-ufrag:\\S+").isEmpty()) return "Failed to get the ICE credentials.";
    boolean offer = desc.type == SessionDescription.Type.OFFER, answer = desc.type == SessionDescription.Type.ANSWER;
    SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    if (offer && (signaling == SignalingState.STABLE || signaling == own)) return null;
    if (answer && signaling == other) return null;
    return "Called in wrong state: " + signaling;
  }

  private void gather() {
    gathered = true;
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    // The configured ICE servers are never contacted: gathering always yields exactly one loopback
    // host candidate on a random port, unlike the library, which gathers host, server-reflexive
    // and relay candidates.
    int port = 40000 + RANDOM.nextInt(20000);
    observer.onIceCandidate(new IceCandidate("0", 0,
        "candidate:" + (1000000 + RANDOM.nextInt(9000000)) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag));
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  private void maybeConnect() {
    if (ice != IceConnectionState.NEW || signaling != SignalingState.STABLE) return;
    if (localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) return;
    // CHECKING and CONNECTED are reported back to back with no connectivity check.
    ice = IceConnectionState.CHECKING;
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    ice = IceConnectionState.CONNECTED;
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  private String sdp(String setup, boolean send, boolean recv) {
    String dir = send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
    StringBuilder s = new StringBuilder()
        .append("v=0\r\n")
        .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
        .append("s=-\r\nt=0 0\r\n");
    if (config.bundlePolicy == BundlePolicy.MAXBUNDLE) s.append("a=group:BUNDLE 0\r\n");
    s.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n")
        .append("a=ice-ufrag:").append(ufrag).append("\r\n")
        .append("a=ice-pwd:").append(pwd).append("\r\n")
        .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
        .append("a=setup:").append(setup).append("\r\n")
        .append("a=mid:0\r\n")
        .append("a=").append(dir).append("\r\n");
    if (send) s.append("a=msid:").append(streamId).append(' ').append(localTrack.id()).append("\r\n");
    return s.append("a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n").toString();
  }

  private static String attribute(String sdp, String regex) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^a=(" + regex + ")\\r?$").matcher(sdp);
    return m.find() ? m.group(1) : "";
  }

  private static String constraint(MediaConstraints c, String key) {
    if (c == null) return "";
    for (MediaConstraints.KeyValuePair p : c.mandatory) if (p.getKey().equals(key)) return p.getValue();
    for (MediaConstraints.KeyValuePair p : c.optional) if (p.getKey().equals(key)) return p.getValue();
    return "";
  }

  private static String token(int n) {
    String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
    return b.toString();
  }

  private static String fingerprint() {
    byte[] key = new byte[32];
    // This fingerprint is a hash of random bytes, not of a DTLS certificate as in the library, so
    // no handshake could ever verify it.
    RANDOM.nextBytes(key);
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(key);
      StringBuilder b = new StringBuilder();
      for (byte x : d) b.append(b.length() == 0 ? "" : ":").append(String.format("%02X", x));
      return b.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
