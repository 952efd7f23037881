/*
 * Loads one file, plain or decoded with a key, and keeps only the content of its main tag. It
 * answers lookups by a path of nested tag names, each searched inside the content found for the
 * one before. Constructors fail if the file or main tag is missing or empty. The typed getters
 * also refuse an empty value at any step and convert the final text.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.io.File;
import java.io.IOException;

public class XmlConfig {
  /**
   * Content of the main tag only; every lookup starts from here, and the file is not read again
   * after construction.
   */
  private final String xmlData;
  private final String fileName;
  
  public XmlConfig(String filename, String mainTag) throws IOException {
    this(new File(filename), mainTag);
  }
  
  public XmlConfig(String filename, String mainTag, byte decodeKey) throws IOException {
    this(new File(filename), mainTag, decodeKey);
  }
  
  public XmlConfig(File filename, String mainTag) throws IOException {
    // Checked first because Xml.read returns an empty string for a missing file, which would
    // otherwise surface as a misleading missing-main-tag error.
    if(!filename.exists()) throw new IOException("File not found : " + filename.getAbsolutePath());
    this.fileName = filename.getName();
    String xmlDataTemp = Xml.read(filename);
    xmlDataTemp = Xml.get(xmlDataTemp, mainTag);
    if(null == xmlDataTemp) throw new IOException("Main Tag <" + mainTag + "> not found in " + this.fileName + ".");
    if("".equals(xmlDataTemp)) throw new IOException("Main Tag <" + mainTag + "> no content in " + this.fileName + ".");
    this.xmlData = xmlDataTemp;
  }
  
  public XmlConfig(File filename, String mainTag, byte decodeKey) throws IOException {
    if(!filename.exists()) throw new IOException("File not found : " + filename.getAbsolutePath());
    this.fileName = filename.getName();
    String xmlDataTemp = Xml.readEncoded(filename, decodeKey);
    xmlDataTemp = Xml.get(xmlDataTemp, mainTag);
    if(null == xmlDataTemp) throw new IOException("Main Tag <" + mainTag + "> not found in " + this.fileName + ".");
    if("".equals(xmlDataTemp)) throw new IOException("Main Tag <" + mainTag + "> no content in " + this.fileName + ".");
    this.xmlData = xmlDataTemp;
  }
  
  public String get(String... tags) throws IOException {
    return this.getString(tags);
  }
  
  /**
   * For tags "db", "port" on content "<db><port>80</port></db>", the walk yields "<port>80</port>"
   * and then "80". An empty final value is returned as is, and with no tags the whole main content
   * comes back.
   */
  public String getString(String... tags) throws IOException {
    String xmlParam = this.xmlData;
    for(int i = 0; i < tags.length; i++) {
      xmlParam = Xml.get(xmlParam, tags[i]);
      if(null == xmlParam) {
        Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source : " + this.xmlData);
        throw new IOException("Tag <" + tags[i] + "> not found in " + this.fileName + ".");
      }
    }
    return xmlParam;
  }
  
  public File getFile(String... tags) throws IOException {
    String xmlParam = this.xmlData;
    for(int i = 0; i < tags.length; i++) {
      xmlParam = Xml.get(xmlParam, tags[i]);
      if(null == xmlParam) {
        Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source : " + this.xmlData);
        throw new IOException("Tag <" + tags[i] + "> not found in " + this.fileName + ".");
      } else if("".equals(xmlParam)) {
        Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source : " + this.xmlData);
        throw new IOException("Tag <" + tags[i] + "> no content in " + this.fileName + ".");
      }
    }
    return new File(xmlParam);
  }
  
  public int getInt(String... tags) throws IOException {
    String xmlParam = this.xmlData;
    for(int i = 0; i < tags.length; i++) {
      xmlParam = Xml.get(xmlParam, tags[i]);
      if(null == xmlParam) {
        Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source : " + this.xmlData);
        throw new IOException("Tag <" + tags[i] + "> not found in " + this.fileName + ".");
      } else if("".equals(xmlParam)) {
        Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source : " + this.xmlData);
        throw new IOException("Tag <" + tags[i] + "> no content in " + this.fileName + ".");
      }
    }
    try {
      // parseInt accepts no surrounding spaces, so "80" works but " 80" ends in the IOException
      // below naming the last tag.
      return Integer.parseInt(xmlParam);
    } catch(Exception e) {
      throw new IOException("Tag <" + tags[tags.length - 1] + "> can't parse to integer value in " + this.fileName + ".");
    }
  }
  
  public boolean getBoolean(String... tags) throws IOException {
    String xmlParam = this.xmlData;
    for(int i = 0; i < tags.length; i++) {
      xmlParam = Xml.get(xmlParam, tags[i]);
      if(null == xmlParam) {
        Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source : " + this.xmlData);
        throw new IOException("Tag <" + tags[i] + "> not found in " + this.fileName + ".");
      } else if("".equals(xmlParam)) {
        Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source : " + this.xmlData);
        throw new IOException("Tag <" + tags[i] + "> no content in " + this.fileName + ".");
      }
    }
    try {
      // Boolean.parseBoolean gives true only for "true" in any letter case and false for every
      // other text, including "yes".
      return Boolean.parseBoolean(xmlParam);
    } catch(Exception e) {
      throw new IOException("Tag <" + tags[tags.length - 1] + "> can't parse to boolean in " + this.fileName + ".");
    }
  }
}
