/*
 * Loads the LED workspace in folder led/<name> under the working directory. CONFIG.LY supplies
 * fonts and the startup playlist index. Playlists follow one of two layouts. If region.ini exists,
 * numbered empty playlists are created, every shared region is copied into each one, and more
 * fonts come from font.ini. Otherwise each numbered playlist folder that holds PLAYLIST.LY becomes
 * a playlist that parses its own regions. Parse errors are logged and skipped, so only a missing
 * folder makes the constructor throw. close empties all lists and clears the startup and showing
 * playlists.
 */
package dksh.led;

import dksh.debug.Debug;
import dksh.util.Ini;
import dksh.util.StringTool;
import dksh.util.Watchable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class LedWorkspace implements Watchable {
  public static final String CUSTOM_REGION = "region.ini";
  public static final String CUSTOM_FONT = "font.ini";
  public static final String CONFIG = "CONFIG.LY";
  public static final String PLAYLIST = "PLAYLIST.LY";

  private final File workspaceFolder;
  /**
   * The playlist whose index equals Program_Index from CONFIG.LY, or null when none matches.
   */
  LedPlaylist startupPlaylist = null;
  protected final ArrayList<LedFont> fonts = new ArrayList<LedFont>();
  protected final ArrayList<LedPlaylist> playlists = new ArrayList<LedPlaylist>();
  final ArrayList<LedText> showingTexts = new ArrayList<LedText>();
  /**
   * Set only in the region.ini layout, where it becomes playlist 0.
   */
  LedPlaylist showingPlaylist;

  public LedWorkspace(String workspace) throws FileNotFoundException {
    // check led workspace (LED sub-folder)
    workspaceFolder = new File("led", workspace);
    if (!workspaceFolder.exists()) {
      throw new FileNotFoundException("LED Workspace not found : " + workspaceFolder.getAbsolutePath());
    }

    File globalRegionList = new File(workspaceFolder, CUSTOM_REGION);
    String startup = null;
    if (new File(workspaceFolder, CONFIG).exists()) {
      try {
        String config = Ini.read(new File(workspaceFolder, CONFIG));
        startup = Ini.get(config, "Startup", "Program_Index");
        // Each FontN holds comma-separated fields: 0 is the file name and title, 2 is "C" for a
        // Chinese font, 3 is the width and 4 the height. Field 1 is not read. The index keeps the
        // config number i, and missing entries leave gaps.
        int fontCount = Integer.parseInt(Ini.get(config, "Font", "FontCount", "0"));
        for (int i = 1; i <= fontCount; i++) {
          String fontData = Ini.get(config, "Font", "Font" + i);
          if (null == fontData) {
            continue;
          }
          String[] data = fontData.split(LedParameter.SEPARATOR);
          if (data.length >= 5) {
            try {
              LedFont font = new LedFont(i, data[0], Integer.parseInt(data[3]), Integer.parseInt(data[4]), data[2].equals("C"));
              fonts.add(font);
              // The file keeps the full name, so "big.fnt" gets title "big" but file
              // led/<name>/big.fnt.
              File fontFile = new File(workspaceFolder, data[0]);
              font.setFontFile(fontFile);
            } catch (Exception e) {
              Debug.setLog(e);
            }
          }
        }
      } catch (Exception e) {
        Debug.setLog(e);
      }
    }
    // region.ini takes priority: when it is present, playlist folders are not scanned at all.
    if (globalRegionList.exists() && !globalRegionList.isDirectory()) {
      // regions are defined once and shared by all playlists
      try {
        String config = Ini.read(globalRegionList);
        // lastindex N creates N+1 playlists numbered 0 to N, so lastindex 2 gives three. A missing
        // lastindex gives one playlist.
        int lastIndex = Integer.parseInt(Ini.get(config, "VIRTUAL_PLAYLIST", "lastindex", "0"));
        for (int i = 0; i <= lastIndex; i++) {
          LedPlaylist playlist = new LedPlaylist(i);
          playlists.add(playlist);
          // Compared as decimal strings, so a Program_Index of "01" never matches playlist 1. Only
          // the first match is kept.
          if (null != startup && null == startupPlaylist && startup.equals(i + "")) {
            startupPlaylist = playlist;
          }
          if (null == showingPlaylist) {
            showingPlaylist = playlist;
          }
        }

        // Shared regions R1 to R99 are scanned, and missing ones are skipped. Each playlist
        // receives its own LedRegion built with the same number and geometry.
        for (int r = 1; r <= 99; r++) {
          String position = Ini.get(config, "GLOBAL_REGION", "R" + r);
          if (null == position) {
            continue;
          }
          String[] data = position.split(LedParameter.SEPARATOR);
          if (data.length >= 4) {
            try {
              // A non-numeric coordinate throws while building the first copy, so that region is
              // skipped for every playlist.
              for (LedPlaylist playlist : playlists) {
                LedRegion region = new LedRegion(playlist, r, Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2]), Integer.parseInt(data[3]));
                playlist.addGlobalRegion(region);
              }
            } catch (Exception e) {
              Debug.setLog(e);
            }
          }
        }
      } catch (Exception e) {
        Debug.setLog(e);
      }

      // font.ini fonts are appended after the CONFIG.LY fonts without a font file, so getFontFile
      // returns null for them and their indexes can repeat those of CONFIG.LY.
      File globalFontList = new File(workspaceFolder, CUSTOM_FONT);
      if (globalFontList.exists() && !globalFontList.isDirectory()) {
        try {
          String config = Ini.read(globalFontList);
          for (int f = 1; f <= 99; f++) {
            String fontData = Ini.get(config, "FONT", "Font" + f);
            if (null == fontData) {
              continue;
            }
            String[] data = fontData.split(LedParameter.SEPARATOR);
            if (data.length >= 5) {
              try {
                LedFont font = new LedFont(f, data[0], Integer.parseInt(data[3]), Integer.parseInt(data[4]), data[2].equals("C"));
                fonts.add(font);
              } catch (Exception e) {
                Debug.setLog(e);
              }
            }
          }
        } catch (Exception e) {
          Debug.setLog(e);
        }
      }
    } else {
      // playlist folder(Pxx) &    playlist script(playlist.ly)
      loadLoop:
      for (int i = 0; i <= 99; i++) {
        // Folders for indexes 0 to 99 are tried, and absent ones or plain files are skipped. The
        // playlist index is the loop index, and showingPlaylist is not set in this layout.
        File playlistFolder = new File(workspaceFolder, "P" + StringTool.adjustLength(i + "", 2, 0, "0"));
        if (!playlistFolder.exists() || !playlistFolder.isDirectory()) {
          continue loadLoop;
        }
        File playlistPlaylist = new File(playlistFolder, PLAYLIST);
        if (playlistPlaylist.exists() && !playlistPlaylist.isDirectory()) {
          try {
            LedPlaylist playlist = new LedPlaylist(i, playlistPlaylist);
            playlists.add(playlist);
            if (null != startup && null == startupPlaylist && startup.equals(i + "")) {
              startupPlaylist = playlist;
            }
          } catch (Exception e) {
            Debug.setLog(e);
          }
        }
      }
    }
  }

  public void close() {
    playlists.clear();
    fonts.clear();
    showingTexts.clear();
    startupPlaylist = null;
    showingPlaylist = null;
  }

  /**
   * Lists the subfolders of led that contain CONFIG.LY or region.ini. A folder with both is listed
   * twice. Returns null when led is missing or nothing matches.
   */
  public static String[] getWorkSpaces() {
    File workspaceFolder = new File("led");
    if (!workspaceFolder.exists()) {
      return null;
    }
    ArrayList<String> list = new ArrayList<String>();
    File[] workspaces = workspaceFolder.listFiles();
    for (File workspace : workspaces) {
      if (workspace.isDirectory() && new File(workspace, CONFIG).exists()) {
        list.add(workspace.getName());
      }
      if (workspace.isDirectory() && new File(workspace, CUSTOM_REGION).exists()) {
        list.add(workspace.getName());
      }
    }
    if (list.size() == 0) {
      return null;
    }
    return list.toArray(new String[list.size()]);
  }

  public String getGroup() {
    return "LED Drive";
  }

  @Override
  public boolean isWatchEnded() {
    return false;
  }

  @Override
  public int replyRefreshRate() {
    return 1000;
  }
}
