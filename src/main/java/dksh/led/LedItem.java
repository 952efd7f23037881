/*
 * Holds one playlist item: the title and timeout parsed from an ItemN entry of a playlist config,
 * with toString showing only the title.
 */
package dksh.led;

public class LedItem {
  final String title;
  final int timeout;

  public LedItem(String title, int timeout) {
    this.title = title;
    this.timeout = timeout;
  }

  public String getTitle() {
    return title;
  }

  public int getTimeout() {
    return timeout;
  }

  @Override
  public String toString() {
    return getTitle();
  }
}
