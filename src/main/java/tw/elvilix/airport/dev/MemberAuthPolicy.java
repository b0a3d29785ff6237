package tw.elvilix.airport.dev;

/**
 * The member API requests the app may send: the three that the web layer asks for through
 * Members.request, and those of the native login screen.
 */
final class MemberAuthPolicy {
  private MemberAuthPolicy() {}

  static boolean allowedRequest(String method, String path) {
    return ("GET".equals(method) && ("/state".equals(path) || "/google/start".equals(path)))
        || ("POST".equals(method) && ("/logout".equals(path) || "/otp/start".equals(path) || "/otp/verify".equals(path)))
        || ("PUT".equals(method) && "/preferences".equals(path));
  }
}
