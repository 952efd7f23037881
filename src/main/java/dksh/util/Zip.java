/*
 * Creates and extracts zip archives through the zip4j library and keeps a limited set of dated
 * backups of a config folder. zipCarkParkConfig names the archive after the newest change time in
 * the folder. It skips work when an archive of that name already sits in the backup folder, zips
 * through the general zip method, then deletes the oldest matching archives beyond the count to
 * keep.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class Zip {
  
  public static boolean zipCarkParkConfig(String folderToBackup, String carParkName, int carParkNumber, int fieldunitID, int keepCopy) {
    long maxLastModified = 0;
    File[] chkFile = new File(folderToBackup).listFiles();
    if(null == chkFile) {
      Debug.setLog(DebugItem.UTIL, 4, "Backup failed");
      return false;
    }
    for(File file : chkFile) {
      if(file.lastModified() > maxLastModified) {
        maxLastModified = file.lastModified();
      }
    }
    // The prefix groups all backups of one car park, field unit and folder. The date part comes
    // from the newest file time, so the full name changes only when some file in the folder gets a
    // newer modification time.
    String fileStart = carParkName + " CP" + carParkNumber + " FU" + fieldunitID + " " + folderToBackup;
    String fileCheck = fileStart + " " + UtilConstants.CARPARK_CONFIG_ZIP_DATE_FORMAT.format(new Date(maxLastModified)) + ".zip";
    File[] files = new File("backup").listFiles();
    if(null != files) {
      for(File file : files) {
        if(file.getName().equals(fileCheck)) {
          Debug.setLog(DebugItem.UTIL, 6, "Backup is up to date , skip zipping");
          return true;
        }
      }
    }
    boolean result =  zip(new File(folderToBackup), new File("backup/" + fileStart + " " + UtilConstants.CARPARK_CONFIG_ZIP_DATE_FORMAT.format(new Date(maxLastModified)) + ".zip"), null);
    if(result) {
      Debug.setLog(DebugItem.UTIL, 6, "Backup success");
    } else {
      Debug.setLog(DebugItem.UTIL, 4, "Backup failed");
    }
    // Pruning runs only if the backup folder already existed before this call, and it runs whether
    // or not zipping succeeded.
    if(null != files) {
      files = new File("backup").listFiles();
      ArrayList <File> configBackup = new ArrayList <File> ();
      ArrayList <Long> configBackupLastModify = new ArrayList <Long> ();
      for(File file : files) {
        if(file.getName().startsWith(fileStart)) {
          configBackup.add(file);
          configBackupLastModify.add(file.lastModified());
        }
      }
      // Keep only the newest keepCopy backups, delete the oldest ones
      if(configBackupLastModify.size() > keepCopy) {
        Long[] lastModifies = configBackupLastModify.toArray(new Long[configBackupLastModify.size()]);
        Arrays.sort(lastModifies);
        
        // Times are sorted oldest first, so with 5 matching archives and keepCopy 3 the loop
        // deletes the first 2.
        for(int i = 0; i < lastModifies.length - keepCopy; i++) {
          Debug.setLog(DebugItem.UTIL, 6, "Delete extra copy : " + configBackup.get(configBackupLastModify.indexOf(lastModifies[i])).getName());
          configBackup.get(configBackupLastModify.indexOf(lastModifies[i])).delete();
        }
      }
    }
    return result;
  }
  
  public static boolean zip(String src, String dest, String password) {
    return zip(new File(src), new File(dest), password);
  }
  
  public static boolean zip(File src, File dest, String password) {
    return zip(new File[] { src }, dest, password);
  }
  
  public static boolean zip(File[] src, File dest, String password) {
    if(null != dest && null != dest.getParentFile() && !(dest.getParentFile().exists() && dest.getParentFile().isDirectory())) {
      dest.getParentFile().mkdirs();
    }
    // An existing archive is removed first so entries go into a fresh file instead of being added
    // to the old one.
    if(dest.exists()) {
      dest.delete();
    }
    try {
      ZipParameters parameters = new ZipParameters();
      // deflate, normal level
      parameters.setCompressionMethod(8);
      parameters.setCompressionLevel(5);
      if(null != password) {
        parameters.setEncryptFiles(true);
        // standard zip encryption
        parameters.setEncryptionMethod(0);
        parameters.setPassword(password);
      }
      ZipFile zipFile = new ZipFile(dest);
      for(File file : src) {
        if(file.isDirectory()) {
          // Only the folder's name is passed, so the folder is looked up relative to the working
          // directory.
          zipFile.addFolder(file.getName(), parameters);
        } else {
          zipFile.addFile(file, parameters);
        }
      }
      return true;
    } catch(ZipException ze) {
      Debug.setLog(DebugItem.UTIL, ze);
      // A partly written archive is removed so a failed run leaves no file that looks like a
      // finished backup.
      if(dest.exists()) {
        dest.delete();
      }
      return false;
    }
  }
  
  public static boolean unzip(File src, File dest, String password) {
    try {
      ZipFile zipFile = new ZipFile(src);
      if(zipFile.isEncrypted()) {
        zipFile.setPassword(password);
      }
      // For a directory target every entry is extracted into it. Otherwise the target names one
      // entry, which is extracted into the target's parent folder, and false means no entry had
      // that name.
      if(dest.isDirectory()) {
        zipFile.extractAll(dest.getPath());
        return true;
      } else {
        List <?> fileHeaderList = zipFile.getFileHeaders();
        for(int i = 0; i < fileHeaderList.size(); i++) {
          FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
          if(fileHeader.getFileName().equals(dest.getName())) {
            zipFile.extractFile(fileHeader, dest.getParent());
            return true;
          }
        }
      }
      return false;
    } catch(ZipException ze) {
      Debug.setLog(DebugItem.UTIL, ze);
      return false;
    }
  }
  
  public static void main(String[] args) {
    zip(new File("D:/carpark_all_optin.xlsx"), new File("D:/CarPark_All_OPTIN.zip"), "<password>");
  }
  
}
