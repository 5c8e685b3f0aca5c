/*
 * Sorts a request URL into ALLOW or one of three advertising kinds, VAST documents, scripts or
 * other resources. Hosts match a fixed list by exact name or subdomain, and two more script
 * locations are matched by exact host and path. URLs that are malformed, not HTTP or HTTPS, or
 * have no host are always allowed.
 */
package ru.bratator.zfilm;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/** Classifies request URLs as advertising resources or ordinary traffic. */
final class AdBlockPolicy {
  /**
   * A minimal VAST 3.0 document that contains no ads.
   */
  static final String EMPTY_VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"></VAST>";
  private static final Set<String> AD_HOSTS = Set.of("distribrey.com", "doubleclick.net", "googlesyndication.com",
      "franecki.net", "traffer.net");

  enum Kind { ALLOW, VAST, SCRIPT, OTHER }

  static Kind classify(String rawUrl) {
    try {
      var uri = URI.create(rawUrl);
      String scheme = uri.getScheme();
      if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return Kind.ALLOW;
      String host = uri.getHost();
      if (host == null) return Kind.ALLOW;
      // Lowercasing and removing one trailing dot lets "Ad.DoubleClick.NET." match the list.
      host = host.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
      String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
      for (String adHost : AD_HOSTS) {
        // The leading dot makes "ad.doubleclick.net" match but not "notdoubleclick.net".
        if (host.equals(adHost) || host.endsWith("." + adHost)) {
          // For a listed host, "/load-xml/7" gives VAST, "/tag.js" gives SCRIPT and "/pixel.gif"
          // gives OTHER.
          if (path.contains("/load-xml") || path.endsWith(".xml") || path.endsWith("/vast")) return Kind.VAST;
          return path.endsWith(".js") ? Kind.SCRIPT : Kind.OTHER;
        }
      }
      if (host.equals("cdn.jsdelivr.net") && path.matches("/npm/cdn4script@[^/]+/(?:linearvpaid|nonlinearvpaid)\\.js")) return Kind.SCRIPT;
      if (host.equals("imasdk.googleapis.com") && path.startsWith("/js/sdkloader/ima")) return Kind.SCRIPT;
      return Kind.ALLOW;
    } catch (IllegalArgumentException ignored) { return Kind.ALLOW; }
  }
}
