/*
 * Turns a ScreenLayout into an interactive designer: it builds an EditorScreen either empty or
 * from an XML file, adds panels and objects, and writes the layout back to XML. Mouse presses and
 * right-clicks set lastClickJC, outline it in red and show a popup whose items report to eventL.
 * The *LastClick methods then act on that one shared selection: delete, cut, copy, paste, reorder
 * and hide. The selection must exist before they run. Every add goes through the overridden add
 * methods, so a per-type counter rises and the panel is refreshed whether the object came from a
 * file, a paste or the caller.
 */
package dksh.screen;

import dksh.guitool.AlphaColorChooser;
import dksh.guitool.JFontChooser;
import dksh.guitool.LookAndFeel;
import dksh.guitool.ObjectMovingThread;
import dksh.util.FileOperation;
import dksh.util.StringTool;
import dksh.util.Xml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Date;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;
import javax.swing.event.InternalFrameListener;

public class ScreenLayoutEditor extends ScreenLayout implements MouseListener {
    
    /**
     * It is cast to ActionListener here, to InternalFrameListener when a screen is created and to
     * MouseListener on every press, so the object passed in must implement all three or a
     * ClassCastException follows.
     */
    private EventListener eventL;   // control function invoke
    /**
     * The current selection is set by a left press, a right click or selectPanel. It stays null
     * until one of these happens, and it still points at a component after that component is
     * deleted.
     */
    private JComponent lastClickJC; // last clicked object
    /**
     * Cut stores the removed component itself and copy stores a clone. Paste reads this field
     * without clearing it, so the same content can be pasted again.
     */
    private JComponent clipboardJC; // clipbaord object
    
    /**
     * Each counter starts at 1 and is raised only after the matching add call returns, including
     * adds made while loading or pasting. After loading a file with three buttons, getNextButton
     * returns 4. Deleting an object does not lower the counter.
     */
    private int buttonCount = 1;    // start from 1
    private int labelCount = 1;
    private int clockCount = 1;
    private int indicatorCount = 1;
    private int editorpaneCount = 1;
    private int modbusRegisterCount = 1;
    
    // popup menu item
    public JMenuItem remove;
    /**
     * These items are created once and shared by every popup mouseClicked builds. Adding a Swing
     * component to a new menu removes it from its old one, so each popup takes the items it needs
     * afresh.
     */
    public JMenuItem prop;
    public JMenuItem hide;
    public JMenuItem cut;
    public JMenuItem copy;
    public JMenuItem paste;
    public JMenuItem movFor;
    public JMenuItem movBck;
    
    /**
     * No screen exists after construction, so setEditorScreen or openEditorScreen must run before
     * any method that touches screen.
     */
    public ScreenLayoutEditor (EventListener eventL) {
        
        super();
        this.eventL = eventL;
        
        remove = new JMenuItem("Delete");
        // Every menu item reports its action to the same eventL, which must tell them apart by
        // event source.
        remove.addActionListener((ActionListener)eventL);
        prop = new JMenuItem("Properites");
        prop.addActionListener((ActionListener)eventL);
        hide = new JMenuItem("Hide");
        hide.addActionListener((ActionListener)eventL);
        cut = new JMenuItem("Cut");
        cut.addActionListener((ActionListener)eventL);
        copy = new JMenuItem("Copy");
        copy.addActionListener((ActionListener)eventL);
        paste = new JMenuItem("Paste");
        paste.addActionListener((ActionListener)eventL);
        movFor = new JMenuItem("Move Forward");
        movFor.addActionListener((ActionListener)eventL);
        movBck = new JMenuItem("Move Backward");
        movBck.addActionListener((ActionListener)eventL);
    }
    
    /**
     * Factory method to set editable screen
     * 
     * @param String title
     * @param ScreenRectangle rect 
     * @return EditorScreen
     */
    public EditorScreen setEditorScreen (String title, ScreenRectangle rect) {
        
        // The new screen replaces any earlier one. Only this screen gets eventL as its
        // internal-frame listener.
        screen = new EditorScreen(title, rect);
        ((JInternalFrame)screen).addInternalFrameListener((InternalFrameListener)eventL);
        return (EditorScreen)screen;
    }
    
    /**
     * Factory method to open exist screen
     * 
     * @param String xmlFile
     * @return EditorScreen
     * @throws Exception 
     */
    public EditorScreen openEditorScreen (String xmlFile)
        throws Exception
    {
        // (1) set caption, default font and title of screen
        String xmlData = Xml.read(xmlFile);
        // Everything before the first "<ScreenObjects>" tag is the screen header. If the tag is
        // missing, indexOf returns -1 and substring throws before the try block, so the exception
        // reaches the caller.
        String screenInfo=xmlData.substring(0,xmlData.indexOf("<ScreenObjects>"));
        // The caption is applied only when the tag exists and is not empty, so an empty Caption
        // written by saveLayout is skipped on reload.
        if (null!=Xml.get(screenInfo,"Caption")&&!"".equals(Xml.get(screenInfo,"Caption")))
            setCaption(Xml.get(screenInfo,"Caption"));
        setDefaultFont(JFontChooser.parseFont(Xml.get(screenInfo,"Font")));
        // The screen must be assigned here, before steps 2 and 3, because setEditorBackgroundImage
        // and setEditorBackgroundColor call methods on screen.
        screen = new EditorScreen(Xml.get(screenInfo,"Title"),
                                  new ScreenRectangle(Xml.get(screenInfo,"PosSize")));
        // (2) set background image
        if (null != Xml.get(screenInfo,"Image") && !"".equals(Xml.get(screenInfo,"Image")))
            setEditorBackgroundImage(Xml.get(screenInfo,"Image"));
        // (3) Set background color
        setEditorBackgroundColor(AlphaColorChooser.parseColor(Xml.get(screenInfo,"Color")));
        // (4) parse panels
        xmlData = Xml.get(xmlData,"ScreenObjects");
        // Panels are read as Panel1, Panel2 and so on until the first missing number. With Panel1
        // and Panel3 only, Panel3 is never read. Objects inside a panel follow the same rule.
        int searchPanel = 1, searchObject;
        // Only NullPointerException is caught. It stops all further parsing but still returns the
        // screen with whatever was added so far. A NumberFormatException from a missing or bad
        // alignment or size value escapes to the caller.
        try {
        while (true) {
            String panelData = Xml.get(xmlData, "Panel"+(searchPanel));
            if (null == panelData ) break;
            // The panel header is the text before its "<PanelObjects>" tag, and screenInfo is
            // reused to hold it.
            screenInfo=panelData.substring(0,panelData.indexOf("<PanelObjects>"));
            // This calls the override below, which also registers this editor as the panel's mouse
            // listener and shows the panel.
            addScreenPanel(
                    Xml.get(screenInfo,"Title"),
                    new ScreenRectangle(Xml.get(screenInfo,"PosSize")),
                    AlphaColorChooser.parseColor(Xml.get(screenInfo,"Color")));
        // (5) parse objects in panel
            searchObject = 1;
            // screenInfo now holds the panel title. The add calls below use it as panelName to
            // place each object into the panel just created.
            screenInfo = Xml.get(screenInfo,"Title");
            panelData = Xml.get(panelData, "PanelObjects");
            while (true) {
                String objData = Xml.get(panelData, "Object"+(searchObject));
                if (null == objData ) break;
                // An unrecognised type adds nothing, but the object number still advances, so
                // later objects are still read.
                String objType = Xml.get(objData, "Type");
                if ("Button".equals(objType)) {
                    // Alignment and image size values go through Integer.parseInt, so each of
                    // these tags must hold a valid integer.
                    addScreenButton(screenInfo,
                                Xml.get(objData,"Title"),
                                Xml.get(objData,"Text"),
                                new ScreenRectangle(Xml.get(objData,"PosSize")),
                                JFontChooser.parseFont(Xml.get(objData,"Font")),
                                AlphaColorChooser.parseColor(Xml.get(objData,"FontColor")),
                                Integer.parseInt(Xml.get(objData,"H_Align")),
                                Integer.parseInt(Xml.get(objData,"V_Align")),
                                Xml.get(objData,"ImageNormal"),Xml.get(objData,"ImagePress"),
                                Integer.parseInt(Xml.get(objData,"ImageWidth")),
                                Integer.parseInt(Xml.get(objData,"ImageHeight")));
                }
                else if ("Label".equals(objType)) {
                    addScreenLabel(screenInfo,
                                Xml.get(objData,"Title"),
                                Xml.get(objData,"Text"),
                                new ScreenRectangle(Xml.get(objData,"PosSize")),
                                AlphaColorChooser.parseColor(Xml.get(objData,"Color")),
                                JFontChooser.parseFont(Xml.get(objData,"Font")),
                                AlphaColorChooser.parseColor(Xml.get(objData,"FontColor")),
                                Integer.parseInt(Xml.get(objData,"H_Align")),
                                Integer.parseInt(Xml.get(objData,"V_Align")),
                                Xml.get(objData,"ImageNormal"),Xml.get(objData,"ImagePress"),
                                Integer.parseInt(Xml.get(objData,"ImageWidth")),
                                Integer.parseInt(Xml.get(objData,"ImageHeight")),
                                Boolean.parseBoolean(Xml.get(objData,"Action")));
                }
                else if ("Clock".equals(objType)) {
                    addScreenClock(screenInfo,
                                Xml.get(objData,"Title"),
                                Xml.get(objData,"Text"),
                                new ScreenRectangle(Xml.get(objData,"PosSize")),
                                AlphaColorChooser.parseColor(Xml.get(objData,"Color")),
                                JFontChooser.parseFont(Xml.get(objData,"Font")),
                                AlphaColorChooser.parseColor(Xml.get(objData,"FontColor")),
                                Integer.parseInt(Xml.get(objData,"H_Align")),
                                Integer.parseInt(Xml.get(objData,"V_Align")),
                                Boolean.parseBoolean(Xml.get(objData,"Action")));
                }
                else if ("Indicator".equals(objType)) {
                    addScreenIndicator(screenInfo,
                                Xml.get(objData,"Title"),
                                Xml.get(objData,"Text"),
                                new ScreenRectangle(Xml.get(objData,"PosSize")),
                                Boolean.parseBoolean(Xml.get(objData,"Action")));
                }
                else if ("EditorPane".equals(objType)) {
                    addScreenEditorPane(screenInfo,
                                Xml.get(objData,"Title"),
                                Xml.get(objData,"Text"),
                                new ScreenRectangle(Xml.get(objData,"PosSize")),
                                AlphaColorChooser.parseColor(Xml.get(objData,"Color")),
                                JFontChooser.parseFont(Xml.get(objData,"Font")),
                                AlphaColorChooser.parseColor(Xml.get(objData,"FontColor")),
                                Boolean.parseBoolean(Xml.get(objData,"Action")));
                }
                
                // Advances to the next numbered Object tag in this panel.
                searchObject++;                
            }
            searchPanel++;
        }
        }
        catch (java.lang.NullPointerException npe) {
            // The stack trace is printed and the partly built screen is returned as if loading had
            // succeeded.
            npe.printStackTrace();
        }
        ((JInternalFrame)screen).addInternalFrameListener((InternalFrameListener)eventL);
        return (EditorScreen)screen;
    }
    
    public EditorScreen getEditorScreen () {
        
        return (EditorScreen)screen;
    }
    
    
    public void setEditorBackgroundImage (String imagepath) {
        
        screen.setBackgroundImage(imagepath);
    }
    
    public String getEditorBackgroundImage () {
        
        // These getters read EditorScreen fields directly and cast screen, so they require a
        // screen created by this class.
        return ((EditorScreen)screen).imagePath;
    }
    
    public void setEditorBackgroundColor (Color color) {
        
        screen.setBackgroundColor(color);
    }
    
    public Color getEditorBackgroundColor () {
        
        return ((EditorScreen)screen).backgroundColor;
    }
    
    public String getEditorTitle () {
        
        return ((EditorScreen)screen).getTitle();
    }
    
    public ScreenRectangle getEditorBounds () {
        
        return ((EditorScreen)screen).rect;
    }
    
    public void setDefaultFont (java.awt.Font font) {
        
        defaultFont = font;
    }
    
    public java.awt.Font getDefaultFont () {
        
        return defaultFont;
    }
    
    public String getCaptionPath () {
        
        // Returns an empty string when there is no caption or the caption has no file.
        if ((null!=caption)&&(null!=caption.capFile)) {
            String absolutePath = caption.capFile.getAbsolutePath();
            // Path separators are normalised, then everything before the first case-sensitive
            // "screenlayout" is dropped. For the path /home/u/proj/screenlayout/cap.xml the result
            // is screenlayout/cap.xml. A path without that word is returned absolute.
            absolutePath = StringTool.replaceAll(absolutePath, "\\", "/");
            if (absolutePath.contains("screenlayout"))
                absolutePath = absolutePath.substring(absolutePath.indexOf("screenlayout"));
            return absolutePath;
        }
        return "";
    }
    
    /**
     * These getters return the number the next object of each type would receive, read from the
     * counters above.
     */
    public int getNextButton () {
        
        return buttonCount;
    }
    
    public int getNextLabel () {
        
        return labelCount;
    }
    
    public int getNextClock () {
        
        return clockCount;
    }
    
    public int getNextIndicator () {
        
        return indicatorCount;
    }
    
    public int getNextEditorPane () {
        
        return editorpaneCount;
    }
    
    public int getNextModbusRegister () {
        
        return modbusRegisterCount;
    }
    
    /**
     * Add a ScreenPanel whose mouse events are handled by
     * ScreenLayoutEditor, then show it.
     * 
     * @param panelName
     * @param rect
     * @param backgroundColor
     * @throws Exception 
     */
    @Override
    public void addScreenPanel (String panelName, ScreenRectangle rect,
                                Color backgroundColor) throws Exception {
        
        // The next line takes the last entry of panels, so it relies on the base method appending
        // the new panel to the end of that list.
        super.addScreenPanel(panelName, rect, backgroundColor);
        panels.get(panels.size()-1).addMouseListener(this);
        // The panel is shown right away so the designer sees it, whether it was added by hand or
        // during loading.
        showPanel(panelName);
    }
    
    /**
     * 
     * @param panelName
     * @param name
     * @param text
     * @param rect
     * @param font
     * @param fontColor
     * @param horAlign
     * @param vertAlign
     * @param img1
     * @param img2
     * @param imgwidth
     * @param height 
     */
    @Override
    public void addScreenButton (String panelName, String name, String text,
                                ScreenRectangle rect, Font font, Color fontColor,
                                int horAlign, int vertAlign,
                                String img1, String img2, int imgwidth, int height) {
        
        // The counter and refresh run only after the base add returns. If it throws, the count is
        // unchanged.
        super.addScreenButton(panelName, name, text, rect, font, fontColor,
                              horAlign, vertAlign,
                              img1, img2,imgwidth, height);
        buttonCount ++;
        // Refreshing the named panel makes the new object appear without a full screen repaint.
        refreshPanel(panelName);
    }
    
    /**
     * 
     * @param panelName
     * @param name
     * @param text
     * @param rect
     * @param backgroundColor
     * @param font
     * @param fontColor
     * @param horAlign
     * @param vertAlign
     * @param img1
     * @param img2
     * @param imgwidth
     * @param height 
     * @param withAction
     */
    @Override
    public void addScreenLabel (String panelName, String name, String text,
                        ScreenRectangle rect, Color backgroundColor,
                        Font font, Color fontColor, int horAlign, int vertAlign,
                        String img1, String img2, int imgwidth, int height, boolean withAction) {
        
        super.addScreenLabel(panelName, name, text, rect, backgroundColor, font,
                             fontColor, horAlign, vertAlign,
                             img1, img2, imgwidth, height, withAction);
        labelCount ++;
        refreshPanel(panelName);
    }
    
    /**
     * 
     * @param panelName
     * @param name
     * @param text
     * @param rect
     * @param backgroundColor
     * @param font 
     * @param fontColor 
     * @param horAlign 
     * @param vertAlign 
     * @param withAction
     */
    @Override
    public void addScreenClock (String panelName, String name, String text,
                ScreenRectangle rect, Color backgroundColor,
                Font font, Color fontColor, int horAlign, int vertAlign,
                boolean withAction) {
        
        super.addScreenClock(panelName, name, text, rect, backgroundColor,
                             font, fontColor, horAlign, vertAlign, withAction);
        clockCount ++;
        refreshPanel(panelName);
    }
    
    /**
     * 
     * @param panelName
     * @param name
     * @param text
     * @param rect
     * @param withAction 
     */
    @Override
    public void addScreenIndicator (String panelName, String name, String text,
                ScreenRectangle rect, boolean withAction) {
        
        super.addScreenIndicator(panelName, name, text, rect, withAction);
        indicatorCount ++;
        refreshPanel(panelName);
    }
    
    /**
     * Add Editor Pane into certain panel on screen.
     * 
     * @param panelName
     * @param name
     * @param text
     * @param rect
     * @param backgroundColor
     * @param font
     * @param fontColor
     * @param withAction
     */
    @Override
    public void addScreenEditorPane (String panelName, String name, String text,
                ScreenRectangle rect, Color backgroundColor,
                Font font, Color fontColor, boolean withAction) {
        
        super.addScreenEditorPane(panelName, name, text, rect,
                                  backgroundColor, font, fontColor, withAction);
        editorpaneCount ++;
        refreshPanel(panelName);
    }
    
    /**
     * Reset object location on the named panel.
     * @param panelName
     * @param object 
     */
    public void resetLocation (String panelName, int object) {
        
        // An unknown panel name is ignored. validate runs before repaint so the layout is
        // recalculated before drawing.
        if (panelnames.contains(panelName)) {
            panels.get(panelnames.indexOf(panelName)).resetObject(object);
            ((Container)screen).validate();
            ((Container)screen).repaint();
        }
    }
    
    /**
     * Delete last clicked component. If it is ScreenPanel, its
     * contents will be deleted too; if others, just delete itself.
     */
    public void deleteLastClick () {
        
        // A panel is emptied first and then removed through removePanel, which keeps the base
        // class's panel records in step. Any other component is only detached from its parent.
        // Neither path changes the counters.
        if (lastClickJC instanceof ScreenPanel) {
            ((ScreenPanel)lastClickJC).removeAll();
            removePanel((ScreenPanel)lastClickJC);
        }
        else {
            // lastClickJC must be non-null and still attached, or getParent() yields null and this
            // line throws.
            lastClickJC.getParent().remove(lastClickJC);
        }
        ((EditorScreen)screen).repaint();
    }
    
    /**
     * Move last clicked component to clipboard, delete it from parent.
     */
    public void cutLastClick () {
        
        // Only types that paste can re-add are cut; any other selection stays in place.
        if (!(lastClickJC instanceof ScreenButton || lastClickJC instanceof ScreenClock
              || lastClickJC instanceof ScreenLabel || lastClickJC instanceof ScreenIndicator))
            return;
        // The live component is stored, not a clone, so pasting it back re-adds the same object's
        // name, bounds and settings.
        clipboardJC = lastClickJC;
        deleteLastClick();
    }
    
    /**
     * Copy last clicked component into clipboard.
     */
    public void copyLastClick () {
        
        // Copy clones the component so that later edits to the original do not change the
        // clipboard. Any other selection, such as a panel, leaves the clipboard as it was.
        if (lastClickJC instanceof ScreenButton) {
            clipboardJC = ((ScreenButton)lastClickJC).clone();
        }
        else if (lastClickJC instanceof ScreenClock) {
            clipboardJC = ((ScreenClock)lastClickJC).clone();
        }
        else if (lastClickJC instanceof ScreenLabel) {
            clipboardJC = ((ScreenLabel)lastClickJC).clone();
        }
        else if (lastClickJC instanceof ScreenIndicator) {
            clipboardJC = ((ScreenIndicator)lastClickJC).clone();
        }
    }
    
    /**
     * Paste item in clipboard to last clicked panel.
     */
    public void pasteLastCut () {
        
        // Paste works only when a panel is selected. The panel's name is found at the same index
        // in panelnames as the panel's index in panels, so the two lists must stay parallel.
        if (lastClickJC instanceof ScreenPanel) {
            String panelname = panelnames.get(panels.indexOf((ScreenPanel)lastClickJC));
        
            if (clipboardJC instanceof ScreenButton) {
                ScreenButton button = (ScreenButton)clipboardJC;
                // The pasted object keeps the source's name and bounds. A copy pasted into its own
                // panel therefore lands exactly over the original under the same name. Going
                // through addScreenButton also raises the button counter.
                addScreenButton(panelname, button.objectName, button.text,
                                new ScreenRectangle(button.getBounds()), button.getFont(), button.getForeground(),
                                button.getHorizontalAlignment(), button.getVerticalAlignment(),
                                button.image1, button.image2, button.imageW, button.imageH);
            }
            else if (clipboardJC instanceof ScreenClock) {
                ScreenClock clock = (ScreenClock)clipboardJC;
                // Clock, label and indicator follow the same pattern, passing each type's own
                // fields to the matching add method.
                addScreenClock(panelname, clock.objectName, clock.text,
                               new ScreenRectangle(clock.getBounds()), clock.getBackground(), clock.getFont(), clock.getForeground(),
                               clock.getHorizontalAlignment(), clock.getVerticalAlignment(),
                               clock.withAction);
            }
            else if (clipboardJC instanceof ScreenLabel) {
                ScreenLabel label = (ScreenLabel)clipboardJC;
                addScreenLabel(panelname, label.objectName, label.text, new ScreenRectangle(label.getBounds()),
                               label.getBackground(), label.getFont(), label.getForeground(),
                               label.getHorizontalAlignment(), label.getVerticalAlignment(),
                               label.image1, label.image2, label.imageW, label.imageH,label.withAction);
            }
            else if (clipboardJC instanceof ScreenIndicator) {
                ScreenIndicator label = (ScreenIndicator)clipboardJC;
                addScreenIndicator(panelname, label.objectName, label.text, new ScreenRectangle(label.getBounds()),
                                   label.withAction);
            }
            ((EditorScreen)screen).repaint();
        }
    }
    
    /**
     * Move last clicked component forward (less ordered sequence)
     */
    public void moveForwardLastClick () {
        
        // In Swing, z-order index 0 is painted on top. Moving forward therefore lowers the index:
        // an object at 2 is removed and re-added at 1. Index 0 is already at the front.
        Container c = lastClickJC.getParent();
        int index = c.getComponentZOrder(lastClickJC);
        if (index == 0) return;
        c.remove(lastClickJC);
        c.add(lastClickJC, --index);
        ((EditorScreen)screen).repaint();
    }
    
    /**
     * Move named ScreenPanel forward (less ordered sequence)
     */
    public void moveForwardPanel (String panelName) {
        
        // An unknown panel name does nothing. Otherwise this uses the same one-step reorder as
        // moveForwardLastClick, but within the screen's content pane.
        if (!panelnames.contains(panelName)) return;
        ScreenPanel panel = panels.get(panelnames.indexOf(panelName));
        Container c = panel.getParent();
        int index = c.getComponentZOrder(panel);
        if (index == 0) return;
        c.remove(panel);
        c.add(panel, --index);
        ((EditorScreen)screen).repaint();
    }
    
    /**
     * Move last clicked component backward (bigger ordered sequence)
     */
    public void moveBackwardLastClick () {
        
        // Moving back raises the index. With 4 children and the object at 2, removing it leaves 3
        // children, and adding it at 3 puts it last, one step further back. An object already at
        // the last index stays put.
        Container c = lastClickJC.getParent();
        int index = c.getComponentZOrder(lastClickJC);
        if (index == (c.getComponentCount()-1)) return;
        c.remove(lastClickJC);
        c.add(lastClickJC, ++index);
        ((EditorScreen)screen).repaint();
    }
    
    /**
     * Move named ScreenPanel backward (bigger ordered sequence)
     */
    public void moveBackwardPanel (String panelName) {
        
        if (!panelnames.contains(panelName)) return;
        ScreenPanel panel = panels.get(panelnames.indexOf(panelName));
        Container c = panel.getParent();
        int index = c.getComponentZOrder(panel);
        if (index == (c.getComponentCount()-1)) return;
        c.remove(panel);
        c.add(panel, ++index);
        ((EditorScreen)screen).repaint();
    }
    
    /**
     * Set last click panel to be invisible.
     */
    public void hideLastClickPanel () {
        
        // Only panels can be hidden, and nothing here makes them visible again. Any other
        // selection is left as it is.
        if (lastClickJC instanceof ScreenPanel)
            ((ScreenPanel)lastClickJC).setVisible(false);
    }
    
    /**
     * Select defined panel, need to do a fake click.
     * @param panelName
     */
    public void selectPanel (String panelName) {
        
        if (!panelnames.contains(panelName)) return;
        // selectPanel repeats what a left press does, except that it starts no ObjectMovingThread,
        // so the panel is selected without being dragged.
        lastClickJC = panels.get(panelnames.indexOf(panelName));
        refreshAllPanel(); // must refresh panels, else >1 panel are selected
        lastClickJC.setBorder(new LineBorder(Color.RED));
        // a fake click on screen to refresh panels and buttons
        MouseEvent fake = new MouseEvent(lastClickJC, 0,
            new Date().getTime(), MouseEvent.BUTTON1_DOWN_MASK, 0, 0, 0, 0 , 1, false,
                            MouseEvent.BUTTON1);
        // The event is passed to super.mousePressed, not this class's override, which would start
        // a moving thread. eventL then sees it like a real press.
        super.mousePressed(fake);
        ((MouseListener)eventL).mousePressed(fake);
    }

    /**
     * Get last clicked component object.
     * @return 
     */
    public JComponent getLastClickComponent () {
        
        return lastClickJC;
    }
    
    /**
     * Save screen layout to xml file.
     * @param xmlFile
     */
    public void saveLayout (String xmlFile) {
        
        // The XML is built by string concatenation: each child tag starts on a new CRLF line
        // indented by a tab.
        String line = "\r\n\t";
        String screenData = line;
        // (1) caption path
        if (null != caption) screenData += Xml.add(getCaptionPath(), "Caption")+line;
        else screenData += Xml.add("","Caption")+line;
        // (2) default font
        screenData += Xml.add(JFontChooser.toXmlString(defaultFont),"Font")+line;
        // (3) object include editor screen
        screenData += ((EditorScreen)screen).getXmlString();
        // (4) all panels
        String screenObjects = line;
        // Children are walked from the highest z-order index, drawn at the back, down to index 0.
        // Only ScreenPanel children take a number, so panels are numbered Panel1, Panel2 and so on
        // with no gaps, which the reader's stop-at-first-gap loop needs.
        Component[] cs = ((EditorScreen)screen).getContentPane().getComponents();
        for (int i=cs.length-1,panelCounter=1; i>=0; i--) {
            if (cs[i] instanceof ScreenPanel) {
                screenObjects += "\t";
                String panelData = ((ScreenPanel)cs[i]).getXmlString();
                screenObjects += Xml.add(panelData, "Panel"+(panelCounter++))+line;
            }
        }
        screenData += Xml.add(screenObjects, "ScreenObjects")+"\r\n";

        // (5) xml tag for screen
        screenData = Xml.add(screenData, "Screen");
        // A write failure is printed and shown in an error dialog over LookAndFeel.MAINUI and is
        // not rethrown, so callers cannot detect it.
        try {
            FileOperation.writeFile(new File(xmlFile), screenData);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "Error : "+e.getMessage(),
                                          "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    

    @Override
    public void mouseExited(MouseEvent me) {

    }

    @Override
    public void mouseReleased(MouseEvent me) {
        
        // Releases go only to the base class. eventL is not told about them.
        super.mouseReleased(me);
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        
        // Only a right click opens a popup. The panel menu offers hide and paste, and the object
        // menu offers cut and copy, to match what those actions accept.
        if (me.getButton() == MouseEvent.BUTTON3) {
            lastClickJC = (JComponent)me.getSource();
            refreshAllPanel(); // must refresh panels, else >1 panel are selected
            // Previous red outlines are cleared first, and the new selection is then outlined.
            lastClickJC.setBorder(new LineBorder(Color.RED));
            if (lastClickJC instanceof ScreenPanel) {
                JPopupMenu popup = new JPopupMenu();
                popup.add(hide);
                popup.addSeparator();
                popup.add(paste);
                popup.add(remove);
                popup.addSeparator();
                popup.add(movFor);
                popup.add(movBck);
                popup.addSeparator();
                popup.add(prop);
                popup.show(lastClickJC, me.getX(),me.getY());
            }
            else {
                JPopupMenu popup = new JPopupMenu();
                popup.add(cut);
                popup.add(copy);
                popup.add(remove);
                popup.addSeparator();
                popup.add(movFor);
                popup.add(movBck);
                popup.addSeparator();
                popup.add(prop);
                popup.show(lastClickJC, me.getX(),me.getY());
            }
            // The whole top-level window is repainted so that both the cleared borders and the new
            // outline appear.
            lastClickJC.getTopLevelAncestor().repaint();
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {

    }

    @Override
    public void mousePressed(MouseEvent me) {
        
        // The base class sees every press first. Selection and dragging happen only for the left
        // button, but eventL is told about presses of any button.
        super.mousePressed(me);
        if (me.getButton() == MouseEvent.BUTTON1) {
            lastClickJC = (JComponent)me.getSource();
            refreshAllPanel(); // must refresh panels, else >1 panel are selected
            lastClickJC.setBorder(new LineBorder(Color.RED));
            // (1) user can move ScreenPanel on Screen
            if (lastClickJC instanceof ScreenPanel)
                new ObjectMovingThread((JComponent)((JInternalFrame)screen).getContentPane(),
                                   lastClickJC).start();
            // (2) user can move other objects on ScreenPanel
            else new ObjectMovingThread((JPanel)lastClickJC.getParent(),
                                   lastClickJC).start();
            lastClickJC.getTopLevelAncestor().repaint();
        }
        ((MouseListener)eventL).mousePressed(me);
    }
}
