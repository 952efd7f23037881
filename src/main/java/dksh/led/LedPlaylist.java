/*
 * Models one playlist as a list of regions that hold items. Regions come from one of two sources:
 * the playlist's own config, parsed by the file constructor, or addGlobalRegion, called when the
 * workspace shares one region set with every playlist. getBounds merges all region rectangles into
 * one enclosing box. getRegion and getRegionList identify regions by their toString text. As a
 * Watchable it never reports its watch as ended.
 */
package dksh.led;

import dksh.debug.Debug;
import dksh.util.Ini;
import dksh.util.Watchable;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;

public class LedPlaylist implements Watchable {
  final int index;
  final ArrayList<LedRegion> regions = new ArrayList<LedRegion>();

  public LedPlaylist(int index) throws Exception {
    this.index = index;
  }

  public LedPlaylist(int index, File playlistConfig) throws Exception {
    this(index, playlistConfig, false);
  }

  /**
   * With useGlobalRegions set, no file is read and the region list stays empty until the workspace
   * fills it through addGlobalRegion.
   */
  public LedPlaylist(int index, File playlistConfig, boolean useGlobalRegions) throws Exception {
    this.index = index;
    if (useGlobalRegions) {
      return;
    }

    // Every parse failure is logged and swallowed, so a broken file gives a playlist with fewer
    // regions or none, never an exception.
    try {
      String config = Ini.read(playlistConfig);
      // Only section Program1 is read, because p stays 1.
      int p = 1;
      int screenCount = Integer.parseInt(Ini.get(config, "Program" + p, "Screen", "0"));
      // Screens are numbered from 1 up to the Screen count (default 0), and a screen without a
      // Position entry is skipped.
      for (int i = 1; i <= screenCount; i++) {
        String position = Ini.get(config, "Program" + p + "_Screen" + i, "Position");
        if (null == position) {
          continue;
        }
        String[] data = position.split(LedParameter.SEPARATOR);
        // The first four comma-separated values go to LedRegion as integers. Any extra values are
        // ignored, and fewer than four skip the screen.
        if (data.length >= 4) {
          try {
            LedRegion region = new LedRegion(this, i, Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2]), Integer.parseInt(data[3]));
            regions.add(region);
            // The region is added before its items are parsed, so a missing or non-numeric
            // ItemCount leaves the region in place with no items.
            int itemCount = Integer.parseInt(Ini.get(config, "Program" + p + "_Screen" + i, "ItemCount"));
            for (int t = 1; t <= itemCount; t++) {
              String[] itemData = Ini.get(config, "Program" + p + "_Screen" + i, "Item" + t).split(LedParameter.SEPARATOR);
              // An item needs at least five fields: field 1 is its title and field 4 its timeout.
              if (itemData.length >= 5) {
                try {
                  region.addItem(new LedItem(itemData[1], Integer.parseInt(itemData[4])));
                } catch (Exception e) {
                  Debug.setLog(e);
                }
              }
            }
          } catch (Exception e) {
            Debug.setLog(e);
          }
        }
      }
    } catch (Exception e) {
      Debug.setLog(e);
    }
  }

  public int getIndex() {
    return index;
  }

  public String toString() {
    return "P" + index;
  }

  /**
   * The box starts at x and y equal to MAX_VALUE with zero size, and the MAX_VALUE checks stop the
   * first region from widening it by that huge gap. Example: regions (10,0,20,8) and then
   * (0,0,5,8) give (10,0,20,8) and then (0,0,30,8). With no regions the box stays at MAX_VALUE
   * with zero size.
   */
  public Rectangle getBounds() {
    Rectangle programBounds = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
    Rectangle regionBounds;
    for (LedRegion region : regions) {
      regionBounds = region.getBounds();
      if (regionBounds.x < programBounds.x) {
        if (programBounds.x != Integer.MAX_VALUE) {
          programBounds.width += programBounds.x - regionBounds.x;
        }
        programBounds.x = regionBounds.x;
      }
      if (regionBounds.y < programBounds.y) {
        if (programBounds.y != Integer.MAX_VALUE) {
          programBounds.height += programBounds.y - regionBounds.y;
        }
        programBounds.y = regionBounds.y;
      }
      if (regionBounds.x + regionBounds.width > programBounds.x + programBounds.width) {
        programBounds.width = regionBounds.x + regionBounds.width - programBounds.x;
      }
      if (regionBounds.y + regionBounds.height > programBounds.y + programBounds.height) {
        programBounds.height = regionBounds.y + regionBounds.height - programBounds.y;
      }
    }
    return programBounds;
  }

  void addGlobalRegion(LedRegion region) {
    regions.add(region);
  }

  public ArrayList<LedRegion> getRegions() {
    return regions;
  }

  /**
   * Linear search that returns the first region whose toString equals title, or null.
   */
  public LedRegion getRegion(String title) {
    for (int i = 0; i < regions.size(); i++) {
      if (title.equals(regions.get(i).toString())) {
        return regions.get(i);
      }
    }
    return null;
  }

  public String[] getRegionList() {
    String[] regionList = new String[regions.size()];
    for (int i = 0; i < regions.size(); i++) {
      regionList[i] = regions.get(i).toString();
    }
    return regionList;
  }

  public String getGroup() {
    return "LED Playlist";
  }

  @Override
  public boolean isWatchEnded() {
    return false;
  }

  @Override
  public int replyRefreshRate() {
    return 10000;
  }
}
