/*
 * Classifies URLs against the single server origin from the build configuration: same origin, an
 * app page under /ui/, the login page, or a download ticket path. Input that URI cannot parse, or
 * a null string, counts as no match.
 */
package cn.zalrinix.eco;

import java.net.URI;

final class EcoSite {
  static final String ORIGIN = BuildConfig.ECO_ORIGIN;
  static final String LOGIN = ORIGIN + "/ui/index.html";
  private static final URI SERVER = URI.create(ORIGIN);

  private EcoSite() {}

  /** Exact equality forbids userinfo and subdomain confusion. */
  static boolean sameOrigin(String raw) {
    try {
      URI url = URI.create(raw);
      return url.getRawUserInfo() == null
          && SERVER.getScheme().equalsIgnoreCase(url.getScheme())
          && SERVER.getHost().equalsIgnoreCase(url.getHost())
          && port(url) == port(SERVER);
    } catch (IllegalArgumentException | NullPointerException ignored) {
      return false;
    }
  }

  static boolean isPage(String raw) {
    if (!sameOrigin(raw)) return false;
    String path = URI.create(raw).getRawPath();
    // Only /ui/ itself or one flat file name of letters, digits, underscores and dashes ending in
    // .html matches, so nested or dotted paths fail.
    return "/ui/".equals(path) || path.matches("/ui/[A-Za-z0-9_-]+\\.html");
  }

  static boolean isLogin(String raw) {
    if (!isPage(raw)) return false;
    String path = URI.create(raw).getRawPath();
    return path.equals("/ui/") || path.equals("/ui/index.html");
  }

  static boolean isTicket(String raw) {
    if (!sameOrigin(raw)) return false;
    URI url = URI.create(raw);
    return url.getRawQuery() == null && url.getRawFragment() == null
        && url.getRawPath().matches("/v1/chat/download/[A-Za-z0-9_-]{43}");
  }

  private static int port(URI uri) {
    return uri.getPort() >= 0 ? uri.getPort()
        : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }
}
