/*
 * Builds and picks apart XML-like text by plain string search, without a parser. The add overloads
 * wrap a value in an opening and closing tag and can pad it with line breaks and tabs. get and
 * getIgnoreTagCase return the text between the first closing tag and the opening tag before it.
 * The list form of get calls the single-tag get in a loop, and the read methods load a whole file
 * into one string for get to search.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Xml {
  /**
   * add a XML Tag<br>
   * @param source
   * @param xml
   * @return Xml Added String
   */
  public static String add(String source, String xml) {
    return "<" + xml + ">" + source + "</" + xml + ">";
  }
  
  public static String add(String source, String xml, int level) {
    return add(source, xml, level, false);
  }
  
  /**
   * With end set, the result also ends with a line break and one tab fewer than level, so text
   * that follows starts at the parent's indent.
   */
  public static String add(String source, String xml, int level, boolean end) {
    if(end) {
      return add(source, xml, 1, level , 1, level - 1);
    }
    return add(source, xml, 1, level);
  }
  
  public static String add(String source, String xml, int rTime, int tTime) {
    return add(source, xml, rTime, tTime, 0, 0);
  }
  
  /**
   * Tabs are prefixed first and line breaks after, so the breaks land before the indent. For rTime
   * 1 and tTime 2, value "v" in tag "k" becomes "\r\n\t\t<k>v</k>".
   */
  public static String add(String source, String xml, int rTime, int tTime, int rtTime, int ttTime) {
    String xmlWithTag = "<" + xml + ">" + source + "</" + xml + ">";
    for(int i = 0; i < tTime; i++) {
      xmlWithTag = "\t" + xmlWithTag;
    }
    for(int i = 0; i < rTime; i++) {
      xmlWithTag = "\r\n" + xmlWithTag;
    }
    for(int i = 0; i < rtTime; i++) {
      xmlWithTag = xmlWithTag + "\r\n";
    }
    for(int i = 0; i < ttTime; i++) {
      xmlWithTag = xmlWithTag + "\t";
    }
    return xmlWithTag;
  }
  
  /**
   * get a XML Tag Content<br>
   * @param source
   * @param xml
   * @return 1. Tag not found return <b>null</b>.<br>
   *         2. Tag found but with no content return <b>""</b>.<br>
   *         3. Tag found with content return <b>content</b>.
   */
  public static String get(String source, String xml) {
    String temp = "";
    try {
      if(!source.contains("<" + xml + ">")) return null;
      if(!source.contains("</" + xml + ">")) return null;
      // Keeps everything before the first closing tag plus one space, then only what follows the
      // first opening tag in that prefix. "<a>xy</a>" gives "xy ", and the space is stripped
      // before returning, so "<a></a>" leaves " " and returns "".
      temp = source.substring(0, source.indexOf("</" + xml + ">")) + " ";
      temp = temp.substring(temp.indexOf("<" + xml + ">") + ("<" + xml + ">").length());
      if(temp.length() == 1) return "";
      return temp.substring(0, temp.length() - 1);
    } catch(Exception e) {
      Debug.setLog(DebugItem.UTIL, "Xml", e);
      Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source String : " + temp);
      return null;
    }
  }
  
  /**
   * get a XML Tag Content<br>
   * @param source
   * @param xml
   * @return 1. Tag not found return <b>null</b>.<br>
   *         2. Tag found but with no content return <b>""</b>.<br>
   *         3. Tag found with content return <b>content</b>.
   */
  public static String getIgnoreTagCase(String source, String xml) {
    String temp = "";
    try {
      if(!source.toLowerCase().contains("<" + xml.toLowerCase() + ">")) return null;
      if(!source.toLowerCase().contains("</" + xml.toLowerCase() + ">")) return null;
      temp = source.substring(0, source.toLowerCase().indexOf("</" + xml.toLowerCase() + ">")) + " ";
      temp = temp.substring(temp.toLowerCase().indexOf("<" + xml.toLowerCase() + ">") + ("<" + xml.toLowerCase() + ">").length());
      if(temp.length() == 1) return "";
      return temp.substring(0, temp.length() - 1);
    } catch(Exception e) {
      Debug.setLog(DebugItem.UTIL, "Xml", e);
      Debug.setLog(DebugItem.UTIL, 9, "Xml", "Source String : " + temp);
      return null;
    }
  }
  
  /**
   * A non-negative startIndex reads numbered tags such as item0, item1 for xml "item" and 0,
   * stopping at the first missing number. A negative one reads repeated tags of the same name in
   * order.
   */
  public static ArrayList <String> get(String source, String xml, int startIndex) {
    ArrayList <String> elements = new ArrayList <String> ();
    String eleStr;
    if(startIndex >= 0) {
      while(null != (eleStr = get(source, xml + startIndex++))) {
        elements.add(eleStr);
      }
    } else {
      if(source.contains("<" + xml + ">") && source.contains("</" + xml + ">")) {
        String allElementStr = source.substring(source.indexOf("<" + xml + ">"));
        while(allElementStr.contains("<" + xml + ">") && allElementStr.contains("</" + xml + ">")) {
          // Each pass takes the text through the next closing tag and drops it from the remainder,
          // so "<i>a</i><i>b</i>" yields "a", then "b".
          eleStr = allElementStr.substring(0, allElementStr.indexOf("</" + xml + ">") + ("</" + xml + ">").length());
          if(null == eleStr) break;
          allElementStr = allElementStr.substring(eleStr.length());
          eleStr = get(eleStr, xml);
          elements.add(eleStr);
        }
      }
    }
    return elements;
  }
  
  public static String read(String xmlFile) throws IOException {
    return read(new File(xmlFile));
  }
  
  public static String read(File xmlFile) throws IOException {
    return read(xmlFile, true);
  }
  
  public static String read(File xmlFile, boolean xmlAdjust) throws IOException {
    if(!xmlFile.exists()) return "";
    String xmlData = "";
    String linedata = "";
    RandomAccessFile raf = new RandomAccessFile(xmlFile, "r");
    while(null != linedata) {
      if(xmlAdjust) {
        linedata = StringTool.replaceAll(linedata, "\t", "");
      }
      // RandomAccessFile.readLine turns each byte into one char, so taking the ISO8859_1 bytes
      // back and decoding them as UTF-8 restores multi-byte characters.
      linedata = new String(linedata.getBytes("ISO8859_1"), "UTF8");
      xmlData += linedata;
      linedata = raf.readLine();
      // Without adjustment, tabs are kept and lines are rejoined with CRLF, but no break is added
      // while nothing has been collected yet.
      if(!xmlAdjust && (null != linedata && !"".equals(xmlData))) {
        xmlData += "\r\n";
      }
    }
    raf.close();
    return xmlData;
  }
  
  public static String readEncoded(String xmlFile, byte key) throws IOException {
    return readEncoded(new File(xmlFile), key);
  }
  
  /**
   * Every byte goes through FileOperation.decode with the key, and the text is built with the
   * platform default charset before tabs and line feeds are removed.
   */
  public static String readEncoded(File xmlFile, byte key) throws IOException {
    if(!xmlFile.exists()) return "";
    RandomAccessFile raf = new RandomAccessFile(xmlFile, "r");
    byte[] rawData = new byte[(int) raf.length()];
    int data = raf.read(), i = 0;
    while(data != -1) {
      rawData[i] = FileOperation.decode((byte) (data & 0x00ff), key);
      i++;
      data = raf.read();
    }
    raf.close();
    String xmlData = new String(new String(rawData));
    xmlData = StringTool.replaceAll(xmlData, "\t", "");
    xmlData = StringTool.replaceAll(xmlData, "\n", "");
    return xmlData;
  }
}
