package kr.misalix.podo;

final class ReleaseVersion {
  private ReleaseVersion() {}

  /**
   * Compares dotted numeric versions part by part, a missing part counting as 0, so "1.10.0" is
   * newer than "1.9.3" and "1.4.2" than "1.4". An empty or unparsable release is never newer.
   */
  static boolean isNewer(String release, String current) {
    if (release == null || !release.matches("[0-9]{1,9}(\\.[0-9]{1,9})*")) return false;
    String[] next = release.split("\\."), now = current == null ? new String[0] : current.split("\\.");
    for (int i = 0; i < Math.max(next.length, now.length); i++) {
      int a = i < next.length ? Integer.parseInt(next[i]) : 0;
      int b = i < now.length && now[i].matches("[0-9]{1,9}") ? Integer.parseInt(now[i]) : 0;
      if (a != b) return a > b;
    }
    return false;
  }
}
