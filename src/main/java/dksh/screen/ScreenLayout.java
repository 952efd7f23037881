package dksh.screen;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.AlphaColorChooser;
import dksh.guitool.ChangeCursor;
import dksh.guitool.FileChooserFileFilter;
import dksh.guitool.JFontChooser;
import dksh.guitool.LookAndFeel;
import dksh.util.TaskScheduler;
import dksh.util.Xml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class is the core of this package. It is used to generate a screen layout. With this class, a screen layout can be
 * dynamically build up and change during runtime.<br>
 * Using the caption function can enable language changing at runtime.<br>
 * <br>
 * A screen contains several panels as well as a full window with (background) color and (background) image.<br>
 * A panel contains several screen object. It covers a rectangular area in the screen with background color and no background
 * image. Panel can be individually turned on and off during runtime. The object in the panel can be turned on and off with the
 * panel during runtime.<br>
 * To allow same panel to be used for many times, the panel can be turned to blank screen.<br>
 * Several popup panels may be created for different purpose. They can be shown by the function {@linkplain #showPanel(String, int)
 * showPanel()} with timer function.<br>
 * <br>
 * Static function, {@linkplain #loadImage(String, int, int) loadImage()}, is provided to enable same image being only loaded for
 * one time.<br>
 * <br>
 * This package supports mouse press and release actions and time-out action, which are passed to the registered
 * {@linkplain ScreenListener screen listeners}.<br>
 * <br>
 * For parameter passing, the following separators and reference should be followed:<br>
 * <li>^ - Indicate a caption index start or end; the string between two ^s is the caption index name.
 * <li>% - Indicate a variable address start and end; the string between two %s is the variable address of the layout. The
 * variable is set using {@linkplain #setVariableContent(String, String) setVariableContent()}.
 * <li>&lt;NULL&gt; - When the return value is "&lt;NULL&gt;", the address is not found in the layout.
 * <li>[NULL] - When the return value is "[NULL]", the caption function in the layout is not in use.</br>
 * <br>
 * To enable the layout, one has an XML-based layout file. It is easy to understand and produce.<br>
 * <br>
 * An example for the object in the panel is shown below:<br>
 * <br>
 * &lt;Object1&gt;</br>
 * &lt;Type&gt;Label&lt;/Type&gt;</br>
 * &lt;Title&gt;ATMA&lt;/Title&gt;</br>
 * &lt;Action&gt;true&lt;/Action&gt;</br>
 * &lt;PosSize&gt;70,0,180,35&lt;/PosSize&gt;</br>
 * &lt;Font&gt;Serif,BOLD,29&lt;/Font&gt;</br>
 * &lt;H_Align&gt;0&lt;/H_Align&gt;</br>
 * &lt;V_Align&gt;2&lt;/V_Align&gt;</br>
 * &lt;FontColor&gt;255,0,0&lt;/FontColor&gt;</br>
 * &lt;ImageNormal&gt;&lt;/ImageNormal&gt;</br>
 * &lt;ImagePress&gt;&lt;/ImagePress&gt;</br>
 * &lt;ImageWidth&gt;180&lt;/ImageWidth&gt;</br>
 * &lt;ImageHeight&gt;20&lt;/ImageHeight&gt;</br>
 * &lt;Text&gt;Self-Service Payment Terminal&lt;/Text&gt;</br>
 * &lt;Color&gt;255,255,255&lt;/Color&gt;</br>
 * &lt;/Object1&gt;</br>
 */
public class ScreenLayout implements MouseListener, KeyListener {
	/** This string is used when no caption database is in use. */
	public static final String CAPERR = "[NULL]";
	/** This string is used when a variable is not defined before. */
	public static final String VARERR = "<NULL>";

	protected ScreenBackPane screen;
	protected Font defaultFont = new Font("SansSerif", Font.PLAIN, 24);
	protected ScreenCaptionFile caption;
	protected ArrayList<String> panelnames, variables, contents;
	protected ArrayList<ScreenPanel> panels;
	protected ArrayList<ScreenListener> listeners;
	/** internal use */
	protected static final ArrayList<Image> bufferedImages = new ArrayList<Image>();
	protected static final ArrayList<String> imagePaths = new ArrayList<String>();
	protected TaskScheduler tasks;
	/**
	 * escCount and topCount count consecutive Q and T presses. Each is reset by any other key.
	 */
	protected int escCount = 0, topCount = 0;
	protected final Debug debug = new Debug(DebugItem.SCREEN);

	/**
	 * Initialize the layout. This is for user to manually generate the layout programatically.
	 * @see #addScreen(String, ScreenRectangle, Color, String)
	 * @see #addScreenPanel(String, ScreenRectangle, Color)
	 * @see #addScreenButton(String, String, String, ScreenRectangle, Font, Color, int, int, String, String, int, int)
	 * @see #addScreenLabel(String, String, String, ScreenRectangle, Color, Font, Color, int, int, String, String, int, int,
	 *      boolean)
	 * @see #addScreenClock(String, String, String, ScreenRectangle, Color, Font, Color, int, int, boolean)
	 * @see #addScreenIndicator(String, String, String, ScreenRectangle, boolean)
	 * @see #addScreenEditorPane(String, String, String, ScreenRectangle, Color, Font, Color, boolean)
	 */
	public ScreenLayout() {
		// set look and feel
		LookAndFeel.setDefault();
		tasks = TaskScheduler.commonScheduler();
		panelnames = new ArrayList<String>();
		panels = new ArrayList<ScreenPanel>();
		variables = new ArrayList<String>();
		contents = new ArrayList<String>();
		listeners = new ArrayList<ScreenListener>();
	}

	/**
	 * Initialize the screen layout from a file pathname. The file is an XML-based format.
	 * @param xmlFile The file pathname to the XML-based layout file.
	 * @throws Exception When the layout file is not found or invalid format.
	 */
	public ScreenLayout(String xmlFile) throws Exception {
		this();
		String xmlData = Xml.read(xmlFile);
		// Screen-level settings are read only from the text before <ScreenObjects>, so tags of the
		// same name inside panels cannot override them. A file without <ScreenObjects> makes
		// indexOf return -1 and substring throw, which fails the whole constructor.
		String screenInfo = xmlData.substring(0, xmlData.indexOf("<ScreenObjects>"));
		// set caption
		if(null != Xml.get(screenInfo, "Caption") && !"".equals(Xml.get(screenInfo, "Caption"))) setCaption(Xml.get(screenInfo, "Caption"));
		// set default font
		defaultFont = JFontChooser.parseFont(Xml.get(screenInfo, "Font"));
		addScreen(Xml.get(screenInfo, "Title"), new ScreenRectangle(Xml.get(screenInfo, "PosSize")),
				AlphaColorChooser.parseColor(Xml.get(screenInfo, "Color")), Xml.get(screenInfo, "Image"));
		((Container)screen).setVisible(true);
		// parsing the input xml file, assume the first one is screen definition and others are panel
		xmlData = Xml.get(xmlData, "ScreenObjects");
		// Panels must be numbered Panel1, Panel2 and so on. The first missing number ends the
		// search, so any panel after a gap is ignored.
		int searchPanel = 1;
		try {
			while(true) {
				String panelData = Xml.get(xmlData, "Panel" + (searchPanel));

				if(null != panelData) {
					// Only the text before <PanelObjects> describes the panel itself. This keeps
					// object tags such as Title from being read as the panel's own.
					String panelInfo = panelData.substring(0, panelData.indexOf("<PanelObjects>"));
					// create panel
					addScreenPanel(Xml.get(panelInfo, "Title"), new ScreenRectangle(Xml.get(panelInfo, "PosSize")),
							AlphaColorChooser.parseColor(Xml.get(panelInfo, "Color")));
					// parsing objects in the panel
					panelInfo = Xml.get(panelInfo, "Title");
					panelData = Xml.get(panelData, "PanelObjects");
					int searchObject = 1;
					// Objects follow the same Object1, Object2 numbering and stop at the first
					// gap. An unknown Type is skipped but still counted, so the objects after it
					// are still read.
					while(true) {
						String objData = Xml.get(panelData, "Object" + (searchObject));
						if(null != objData) {
							String objType = Xml.get(objData, "Type");
							if("Button".equals(objType))
								addScreenButton(panelInfo, Xml.get(objData, "Title"), Xml.get(objData, "Text"),
										new ScreenRectangle(Xml.get(objData, "PosSize")), JFontChooser.parseFont(Xml.get(objData, "Font")),
										AlphaColorChooser.parseColor(Xml.get(objData, "FontColor")), Integer.parseInt(Xml.get(objData, "H_Align")),
										Integer.parseInt(Xml.get(objData, "V_Align")), Xml.get(objData, "ImageNormal"), Xml.get(objData, "ImagePress"),
										Integer.parseInt(Xml.get(objData, "ImageWidth")), Integer.parseInt(Xml.get(objData, "ImageHeight")));
							else if("Label".equals(objType))
								addScreenLabel(panelInfo, Xml.get(objData, "Title"), Xml.get(objData, "Text"),
										new ScreenRectangle(Xml.get(objData, "PosSize")), AlphaColorChooser.parseColor(Xml.get(objData, "Color")),
										JFontChooser.parseFont(Xml.get(objData, "Font")), AlphaColorChooser.parseColor(Xml.get(objData, "FontColor")),
										Integer.parseInt(Xml.get(objData, "H_Align")), Integer.parseInt(Xml.get(objData, "V_Align")),
										Xml.get(objData, "ImageNormal"), Xml.get(objData, "ImagePress"),
										Integer.parseInt(Xml.get(objData, "ImageWidth")), Integer.parseInt(Xml.get(objData, "ImageHeight")),
										Boolean.parseBoolean(Xml.get(objData, "Action")));
							else if("Clock".equals(objType))
								addScreenClock(panelInfo, Xml.get(objData, "Title"), Xml.get(objData, "Text"),
										new ScreenRectangle(Xml.get(objData, "PosSize")), AlphaColorChooser.parseColor(Xml.get(objData, "Color")),
										JFontChooser.parseFont(Xml.get(objData, "Font")), AlphaColorChooser.parseColor(Xml.get(objData, "FontColor")),
										Integer.parseInt(Xml.get(objData, "H_Align")), Integer.parseInt(Xml.get(objData, "V_Align")),
										Boolean.parseBoolean(Xml.get(objData, "Action")));
							else if("Indicator".equals(objType))
								addScreenIndicator(panelInfo, Xml.get(objData, "Title"), Xml.get(objData, "Text"),
										new ScreenRectangle(Xml.get(objData, "PosSize")), Boolean.parseBoolean(Xml.get(objData, "Action")));
							else if("EditorPane".equals(objType))
								addScreenEditorPane(panelInfo, Xml.get(objData, "Title"), Xml.get(objData, "Text"),
										new ScreenRectangle(Xml.get(objData, "PosSize")), AlphaColorChooser.parseColor(Xml.get(objData, "Color")),
										JFontChooser.parseFont(Xml.get(objData, "Font")), AlphaColorChooser.parseColor(Xml.get(objData, "FontColor")),
										Boolean.parseBoolean(Xml.get(objData, "Action")));
							searchObject++;
						} else break; // finish searching for object
					}
					searchPanel++;
				} else break; // finish searching for panel
			}
		} catch(NullPointerException npe) {
			debug.log(npe);
		}
		// Unless debug level 8 is accepted, the main screen hides the cursor and stays above other
		// windows, as a kiosk-style display.
		if(screen instanceof Screen) {
			if(DebugItem.SCREEN.accept(8)) {
				ChangeCursor.normal((Screen)screen);
			} else {
				ChangeCursor.blank((Screen)screen);
				((Screen)screen).setAlwaysOnTop(true);
			}
		}
	}

	/**
	 * Test program of this programme. If no argument is provided in this program, the program will ask for a layout file using
	 * an JFileChooser dialog window.
	 * @param args The first argument is treated as the XML layout database filepath.
	 */
	public static void main(String args[]) {
		LookAndFeel.setDefault();
		if(null != args && args.length != 0) {
			try {
				final ScreenLayout layout = new ScreenLayout(args[0]);
				layout.addScreenListener(new ScreenListener() {
					public void screenPressAction(String object) {
						System.out.println(object + " pressed");
					}

					public void screenReleaseAction(String object) {
						System.out.println(object + " released");
					}

					public void screenPanelTimeout(String object) {
						System.out.println(object + " panel timeout");
					}

					public void screenQuitAction() {
						System.out.println("Quit");
						System.exit(0);
					}
				});
				final String[] panels = layout.getPanelNames();
				// Test cycle: each panel is shown alone in turn, then all panels together, then it
				// starts again. With panels A and B, the screens are A, B, all, A, and so on,
				// beginning after 1 s and changing every 3 s.
				layout.tasks.schedule(new TimerTask() {
					@Override
					public void run() {
						if(panels.length == 0) {
							cancel();
							return;
						}
						layout.hideAllPanel();
						if(index == -1)
							layout.showAllPanel();
						else layout.showPanel(panels[index]);
						index++;
						// -1 marks the "show all" step between the last panel and the first.
						if(index == panels.length) index = -1;
					}

					int index = 0;
				}, 1000, 3000);
			} catch(Exception e) {
				JOptionPane.showMessageDialog(null, "Error when opening file : " + e.getMessage(), "Screen Test", JOptionPane.ERROR_MESSAGE);
				Debug.setLog(DebugItem.SCREEN, e);
			}
		} else { // no argument provided, prompt user to open a XML-based layout file
			// The dialog starts in a folder named "screenlayout" relative to the working
			// directory.
			JFileChooser chooser = new JFileChooser(new File("screenlayout"));
			chooser.setDialogTitle("Select Layout File");
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(new FileChooserFileFilter(".xml", "Screen Layout XML"));
			if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
			if(null == chooser.getSelectedFile()) return;
			try {
				final ScreenLayout layout = new ScreenLayout(chooser.getSelectedFile().getAbsolutePath());
				layout.addScreenListener(new ScreenListener() {
					public void screenPressAction(String object) {
						System.out.println(object + " pressed");
					}

					public void screenReleaseAction(String object) {
						System.out.println(object + " released");
					}

					public void screenPanelTimeout(String object) {
						System.out.println(object + " panel timeout");
					}

					public void screenQuitAction() {
						System.out.println("Quit");
						System.exit(0);
					}
				});
				final String[] panels = layout.getPanelNames();
				layout.tasks.schedule(new TimerTask() {
					@Override
					public void run() {
						if(panels.length == 0) {
							cancel();
							return;
						}
						layout.hideAllPanel();
						if(index == -1)
							layout.showAllPanel();
						else layout.showPanel(panels[index]);
						index++;
						if(index == panels.length) index = -1;
					}

					int index = 0;
				}, 1000, 3000);
			} catch(Exception e) {
				JOptionPane.showMessageDialog(null, "Error when opening file : " + e.getMessage(), "Screen Test", JOptionPane.ERROR_MESSAGE);
				Debug.setLog(DebugItem.SCREEN, e);
			}
		}
	}

	/**
	 * Get the JFrame used for the main screen of this layout
	 * @return the JFrame used for the layout, <code>null</code> when the JFrame is not created in this layout.
	 */
	public JFrame getJFrame() {
		if(screen instanceof JFrame) return (JFrame)screen;
		return null;
	}

	/**
	 * Get the screen title of this layout
	 * @return the title string
	 */
	public String getTitle() {
		if(screen instanceof JFrame) return ((JFrame)screen).getTitle();
		if(screen instanceof JInternalFrame) return ((JInternalFrame)screen).getTitle();
		return "";
	}

	/**
	 * Internally used. a static function to load a image file into the program. If the image had already been loaded, it will
	 * use the image already loaded. In addition, the image will be re-sized to the requested size.
	 * @param path The image pathname
	 * @param width the requested width of the image; 0 to keep the original size.
	 * @param height the requested height of the image; 0 to keep the original size.
	 * @return An ImageIcon instance
	 */
	protected static ImageIcon loadImage(String path, int width, int height) {
		try {
			int index = imagePaths.indexOf(path);
			ImageIcon icon;
			if(index == -1) {
				Image img = (new ImageIcon(path)).getImage();
				bufferedImages.add(img);
				imagePaths.add(path);
				// Scaling happens only when both width and height are non-zero. A single zero
				// keeps the original size in both directions.
				if(width != 0 && height != 0) {
					// GIF files use default scaling, while all other images use smooth scaling.
					if(path.toLowerCase().endsWith(".gif")) img = img.getScaledInstance(width, height, Image.SCALE_DEFAULT);
					else img = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
				}
				icon = new ImageIcon(img);
			} else {
				Image img = bufferedImages.get(index);
				if(width != 0 && height != 0) {
					if(path.toLowerCase().endsWith(".gif")) img = img.getScaledInstance(width, height, Image.SCALE_DEFAULT);
					else img = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
				}
				icon = new ImageIcon(img);
			}
			return icon;
		} catch(Exception e) {
			Debug.setLog(DebugItem.SCREEN, e);
			return null;
		}
	}

	/**
	 * Create a screen with background color and image.
	 * @param name the screen title
	 * @param rect the screen position and size
	 * @param backgroundColor the background color
	 * @param backgroundImage the background image
	 */
	public void addScreen(String name, ScreenRectangle rect, Color backgroundColor, String backgroundImage) {
		// Replaces any screen made before. Panels already added stay attached to the old screen.
		screen = new Screen(name, rect);
		screen.setBackgroundColor(backgroundColor);
		screen.setBackgroundImage(backgroundImage);
		((Component)screen).addKeyListener(this); // in order to exit the application for test purpose
	}

	/**
	 * Add a screen panel to the layout
	 * @param name Panel name for further reference
	 * @param rect The position and size of the panel on the screen.
	 * @param backgroundColor The panel background color
	 * @throws Exception If the panel cannot be created. When the <code>name</code> had already been used by another panel, the
	 *         panel is not added.
	 */
	public void addScreenPanel(String name, ScreenRectangle rect, Color backgroundColor) throws Exception {
		// A duplicate name is reported on standard output and ignored, unlike the overload below,
		// which throws.
		if(panelnames.contains(name)) {
			System.out.println("Panel \"" + name + "\" already exists.");
			return;
		} else {
			ScreenPanel panel = new ScreenPanel(name, rect, backgroundColor);
			panelnames.add(name);
			panels.add(panel);
			((Container)screen).add(panel, 0);
		}
	}

	/**
	 * Add a screen panel to the layout.
	 * @param panel A panel instance
	 * @throws Exception If the <code>name</code> had already been used by another panel
	 */
	public void addScreenPanel(ScreenPanel panel) throws Exception {
		if(panelnames.contains(panel.getTitle())) {
			throw new Exception("Panel \"" + panel.getTitle() + "\" already exists.");
		} else {
			panelnames.add(panel.getTitle());
			panels.add(panel);
			((Container)screen).add(panel, 0);
		}
	}

	/**
	 * Add a screen button to a created panel
	 * @param panelName The panel name for this button to be added.
	 * @param name The object name for further reference. User may change its appearance
	 * @param text The button content
	 * @param rect The position and size of the button on the screen.
	 * @param font The font of the text
	 * @param fontColor The color of the text.
	 * @param horAlign Horizontal Alignment of text on the button.
	 * @param vertAlign Vertical Alignment of text on the button.
	 * @param img1 Image Path when the button is not pressed
	 * @param img2 Image Path when the button is pressed
	 * @param imgwidth Image width
	 * @param height Image height
	 */
	public void addScreenButton(String panelName, String name, String text, ScreenRectangle rect, Font font, Color fontColor, int horAlign, int vertAlign,
			String img1, String img2, int imgwidth, int height) {
		ScreenButton button = new ScreenButton(this, name, text, rect);
		button.setFontFormat(font, fontColor, horAlign, vertAlign);
		button.setImage(img1, img2, imgwidth, height);
		// An object whose panel name is unknown is still built but never added to any panel, and
		// nothing reports it.
		if(panelnames.contains(panelName)) panels.get(panelnames.indexOf(panelName)).add(button, 0);
	}

	/**
	 * Add a screen label to a created panel
	 * @param panelName The panel name for this label to be added.
	 * @param name The object name for further reference. User may change its appearance
	 * @param text The label content
	 * @param rect The position and size of the label on the screen.
	 * @param backgroundColor The label background color
	 * @param font The font of the text
	 * @param fontColor The color of the text.
	 * @param horAlign Horizontal Alignment of text on the label.
	 * @param vertAlign Vertical Alignment of text on the label.
	 * @param img1 Image Path when the label is not pressed
	 * @param img2 Image Path when the label is pressed
	 * @param imgwidth Image width
	 * @param height Image height
	 * @param withAction Is button press action active?
	 */
	public void addScreenLabel(String panelName, String name, String text, ScreenRectangle rect, Color backgroundColor, Font font, Color fontColor,
			int horAlign, int vertAlign, String img1, String img2, int imgwidth, int height, boolean withAction) {
		ScreenLabel label = new ScreenLabel(this, name, text, rect, withAction);
		label.setColor(backgroundColor);
		label.setFontFormat(font, fontColor, horAlign, vertAlign);
		label.setImage(img1, img2, imgwidth, height);
		if(panelnames.contains(panelName)) panels.get(panelnames.indexOf(panelName)).add(label, 0);
		// In an editor screen, objects without their own action get the layout as mouse listener,
		// so pressing them still fires events.
		if(screen instanceof EditorScreen && !withAction) label.addMouseListener(this);
	}

	/**
	 * Add a screen clock to a created panel
	 * @param panelName The panel name for this clock to be added.
	 * @param name The object name for further reference. User may change its appearance
	 * @param text The clock text
	 * @param rect The position and size of the clock on the screen.
	 * @param backgroundColor The clock background color
	 * @param font The font of the text
	 * @param fontColor The color of the text.
	 * @param horAlign Horizontal Alignment of text on the clock.
	 * @param vertAlign Vertical Alignment of text on the clock.
	 * @param withAction Is clock action active?
	 */
	public void addScreenClock(String panelName, String name, String text, ScreenRectangle rect, Color backgroundColor, Font font, Color fontColor,
			int horAlign, int vertAlign, boolean withAction) {
		ScreenClock clock = new ScreenClock(this, name, text, rect, withAction);
		clock.setColor(backgroundColor);
		clock.setFontFormat(font, fontColor, horAlign, vertAlign);
		if(panelnames.contains(panelName)) panels.get(panelnames.indexOf(panelName)).add(clock, 0);
		if(screen instanceof EditorScreen && !withAction) clock.addMouseListener(this);
	}

	/**
	 * Add a screen indicator to a created panel
	 * @param panelName The panel name for this indicator to be added.
	 * @param name The object name for further reference. User may change its appearance
	 * @param text The indicator text
	 * @param rect The position and size of the indicator on the screen.
	 * @param withAction Is indicator action active?
	 */
	public void addScreenIndicator(String panelName, String name, String text, ScreenRectangle rect, boolean withAction) {
		ScreenIndicator indi = new ScreenIndicator(this, name, text, rect, withAction);
		if(panelnames.contains(panelName)) panels.get(panelnames.indexOf(panelName)).add(indi, 0);
		if(screen instanceof EditorScreen && !withAction) indi.addMouseListener(this);
	}

	/**
	 * Add a screen editor pane to a created panel.
	 * @param panelName The panel name for this editor pane to be added.
	 * @param name The object name for further reference. User may change its appearance
	 * @param text the content, which may contain the variable address in the format %address%.
	 * @param rect The position and size of the viewer on the screen.
	 * @param backgroundColor The viewer background color
	 * @param font The default font of the content
	 * @param fontColor The default font color of the content.
	 * @param withAction Is editor pane action active?
	 */
	public void addScreenEditorPane(String panelName, String name, String text, ScreenRectangle rect, Color backgroundColor, Font font, Color fontColor,
			boolean withAction) {
		ScreenEditorPane editor = new ScreenEditorPane(this, name, text, rect, withAction);
		editor.setColor(backgroundColor);
		// An editor pane always uses alignment 0, 0. Its alignment is not configurable.
		editor.setFontFormat(font, fontColor, 0, 0);
		if(panelnames.contains(panelName)) panels.get(panelnames.indexOf(panelName)).add(editor, 0);
		if(screen instanceof EditorScreen && !withAction) editor.addMouseListener(this);
	}

	/**
	 * Returning the number of panels currently available in the layout
	 * @return the size of the panel array
	 */
	public int panelSize() {
		return panelnames.size();
	}

	/**
	 * Get panel names already been added to the layout.
	 * @return a String array of panel names; an empty String array when no panel has been added.
	 */
	public String[] getPanelNames() {
		ArrayList<String> names = new ArrayList<String>();
		Component[] cs;
		if(screen instanceof Screen)
			cs = ((Screen)screen).getContentPane().getComponents();
		else cs = ((EditorScreen)screen).getContentPane().getComponents();
		for(int i = 0; i < cs.length; i++)
			if(cs[i] instanceof ScreenPanel) names.add(((ScreenPanel)cs[i]).getTitle());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Get a panel in this layout
	 * @param panelName the name of the panel
	 * @return the panel if found
	 */
	public JPanel getPanel(String panelName) {
		if(panelnames.contains(panelName)) return panels.get(panelnames.indexOf(panelName));
		else return null;
	}

	/**
	 * Get object names in a panel.
	 * @param panelName the panel name for the objects
	 * @return a String array of objects in the panel; null if the panel is not in the layout.
	 */
	public String[] getObjectNames(String panelName) {
		if(!panelnames.contains(panelName)) return null;
		else return panels.get(panelnames.indexOf(panelName)).getObjectNames();
	}

	/**
	 * Hide a panel already added in the layout
	 * @param panelName The panel name for the panel to be hidden.
	 * @return false if the panel does not exist, otherwise true.
	 */
	public boolean hidePanel(String panelName) {
		if(panelnames.contains(panelName)) {
			// A panel that is already hidden still counts as success, and the screen is not
			// repainted.
			if(!panels.get(panelnames.indexOf(panelName)).isVisible()) return true;
			panels.get(panelnames.indexOf(panelName)).setVisible(false);
			((Container)screen).validate();
			((Container)screen).repaint();
			return true;
		} else return false;
	}

	/**
	 * Hide all visible panels.
	 */
	public void hideAllPanel() {
		for(int i = 0; i < panels.size(); i++)
			if(panels.get(i).isVisible()) panels.get(i).setVisible(false);
		((Container)screen).validate();
		((Container)screen).repaint();
	}

	/**
	 * Invoke a panel caption changing function
	 * @param panelName The panel name for the panel to be refreshed.
	 * @return false if the panel does not exist, otherwise true.
	 */
	public boolean refreshPanel(String panelName) {
		if(panelnames.contains(panelName)) {
			panels.get(panelnames.indexOf(panelName)).refreshAll();
			return true;
		} else return false;
	}

	/**
	 * Invoke a caption changing function in all visible panel.
	 */
	public void refreshAllPanel() {
		for(int i = 0; i < panels.size(); i++)
			if(panels.get(i).isVisible()) panels.get(i).refreshAll();
	}

	/**
	 * Show a panel already added to the layout.
	 * @param panelName The panel name for the panel to be shown.
	 * @return false if the panel does not exist, otherwise true.
	 */
	public boolean showPanel(String panelName) {
		if(panelnames.contains(panelName)) {
			// A panel that is already visible returns true without calling showPanel on it again.
			if(panels.get(panelnames.indexOf(panelName)).isVisible()) return true;
			panels.get(panelnames.indexOf(panelName)).showPanel();
			((Container)screen).validate();
			((Container)screen).repaint();
			return true;
		} else return false;
	}

	/**
	 * Show the panel as a blank panel.
	 * @param panelName The panel name for the panel to be blanked.
	 * @return false if the panel does not exist, otherwise true.
	 */
	public boolean showBlankPanel(String panelName) {
		if(panelnames.contains(panelName)) {
			// This runs even when the panel is already visible, so an open panel can be blanked
			// again.
			panels.get(panelnames.indexOf(panelName)).showBlankPanel();
			((Container)screen).validate();
			((Container)screen).repaint();
			return true;
		} else return false;
	}

	/**
	 * Show all hidden panels.
	 */
	public void showAllPanel() {
		for(int i = 0; i < panels.size(); i++)
			if(!panels.get(i).isVisible()) panels.get(i).showPanel();
		((Container)screen).validate();
		((Container)screen).repaint();
	}

	/**
	 * Remove a panel from this layout.
	 * @param panel The panel to be removed.
	 * @return false if the panel does not exist, otherwise true.
	 */
	public boolean removePanel(ScreenPanel panel) {
		// The name is looked up by the panel's position, so the hide and the name removal must
		// happen before the panel is removed from the list. The two lists have to stay
		// index-aligned.
		if(panels.contains(panel)) {
			hidePanel(panelnames.get(panels.indexOf(panel)));
			panelnames.remove(panels.indexOf(panel));
			panelnames.trimToSize();
			panels.remove(panel);
			panels.trimToSize();
			((Container)screen).remove(panel);
			return true;
		} else return false;
	}

	/**
	 * Show a panel in a scheduled task, hide it again after <code>time</code> seconds and then notify the listeners of the
	 * panel timeout.
	 */
	public void showPanel(String panelName, int time) {
		// The 10 ms delay moves the work off the caller's thread onto the scheduler.
		tasks.schedule(new PopupTimer(panelName, time), 10);
	}

	/**
	 * Runs on the shared scheduler thread and sleeps there for the whole display time, so other
	 * tasks on that scheduler can wait behind it.
	 */
	private class PopupTimer extends TimerTask {
		private final String panelName;
		private final int sleepTime;

		public PopupTimer(String _panelName, int _sleepTime) {
			panelName = _panelName;
			sleepTime = _sleepTime;
		}

		@Override
		public void run() {
			try {
				// The timeout is fired only when the panel name exists. showPanel also returns
				// true when the panel was already visible, so the panel is still hidden and the
				// timeout fired after the delay.
				if(showPanel(panelName)) {
					// sleepTime is in seconds. Any exception, including an interrupt during the
					// sleep, skips the hide and the timeout but still removes the task.
					Thread.sleep(sleepTime * 1000);
					hidePanel(panelName);
					firePanelTimeout(panelName);
				}
			} catch(Exception e) {}
			tasks.removeTask(this);
		}
	}

	/**
	 * Show a certain object in the panel.
	 * @param panelName The panel name containing the panel.
	 * @param objectName The object name to be shown.
	 * @return false if the panel or the object does not exist, otherwise true.
	 */
	public boolean showObject(String panelName, String objectName) {
		if(panelnames.contains(panelName) && panels.get(panelnames.indexOf(panelName)).setObjectVisible(objectName, true)) {
			((Container)screen).validate();
			((Container)screen).repaint();
			return true;
		} else return false;
	}

	/**
	 * Refresh a certain object in the panel. That object needs to support caption objects.
	 * @param panelName The panel name containing the panel.
	 * @param objectName The object name to be refreshed.
	 * @return false if the panel or the object does not exist, or the object does not support caption objects. Otherwise true.
	 */
	public boolean refreshObject(String panelName, String objectName) {
		if(panelnames.contains(panelName) && panels.get(panelnames.indexOf(panelName)).refreshObject(objectName))
			return true;
		else return false;
	}

	/**
	 * Show all objects in the panel.
	 * @param panelName The panel name containing the panel.
	 * @return false if the panel does not exist, otherwise true.
	 */
	public boolean showAllObject(String panelName) {
		if(panelnames.contains(panelName)) {
			// showPanel(true) on the panel makes every object in it visible again.
			panels.get(panelnames.indexOf(panelName)).showPanel(true);
			((Container)screen).validate();
			((Container)screen).repaint();
			return true;
		} else return false;
	}

	/**
	 * Hide a certain object from the panel.
	 * @param panelName The panel name containing the panel.
	 * @param objectName The object name to be hidden.
	 * @return false if the panel or the object does not exist, otherwise true.
	 */
	public boolean hideObject(String panelName, String objectName) {
		if(panelnames.contains(panelName) && panels.get(panelnames.indexOf(panelName)).setObjectVisible(objectName, false)) {
			((Container)screen).validate();
			((Container)screen).repaint();
			return true;
		} else return false;
	}

	/**
	 * Get the screen size of a certain object in the panel.
	 * @param panelName The panel name containing the panel.
	 * @param objectName The object name.
	 * @return a Dimension instance containing the size of a certain object; <b>null</b> if the panel or the object does not
	 *         exist.
	 */
	public Dimension getObjectSize(String panelName, String objectName) {
		if(panelnames.contains(panelName))
			return panels.get(panelnames.indexOf(panelName)).getObjectSize(objectName);
		else return null;
	}

	/**
	 * Get a certain object in the panel
	 * @param panelName The panel name containing the panel.
	 * @param objectName The object name.
	 * @return an instance of the object; <b>null</b> if the panel or the object is not in the layout.
	 */
	public JComponent getComponent(String panelName, String objectName) {
		if(panelnames.contains(panelName))
			return panels.get(panelnames.indexOf(panelName)).getObject(objectName);
		else return null;
	}

	/**
	 * Record a variable content.
	 * @param variableName The variable name (or variable address)
	 * @param variableContent a String representing the variable inside the caption and indicator states.
	 */
	public void setVariableContent(String variableName, String variableContent) {
		// variables and contents are parallel lists, and an existing name keeps its index. A null
		// name is stored like any other key.
		if(variables.contains(variableName)) contents.set(variables.indexOf(variableName), variableContent);
		else {
			variables.add(variableName);
			contents.add(variableContent);
		}
	}

	/**
	 * Get a variable content.
	 * @param variableName The variable name (or variable address)
	 * @return a String representing the variable content; {@linkplain #VARERR} when the variable is not defined.
	 */
	public String getVariableContent(String variableName) {
		if(!variables.contains(variableName)) return VARERR;
		else return contents.get(variables.indexOf(variableName));
	}

	/**
	 * Add a caption database to the screen layout. All objects in the screen will be changed according to the new caption
	 * @param captionFileName The file pathname to the caption database.
	 */
	public void setCaption(String captionFileName) {
		// A null or empty file name turns captions off, and getCaption then returns CAPERR. The
		// panels are not refreshed in that case.
		if(null == captionFileName || "".equals(captionFileName)) caption = null;
		else {
			try {
				caption = new ScreenCaptionFile(captionFileName);
				// refresh all
				refreshAllPanel();
			} catch(Exception e) {
				debug.log(e);
			}
		}
	}

	/**
	 * Get a caption database entry. See {@linkplain ScreenCaptionFile} for the caption file.
	 * @param captionIndexName The caption index name
	 * @return the caption entry; or {@linkplain #CAPERR} when the caption database is not used in this screen layout.
	 */
	public String getCaption(String captionIndexName) {
		if(null == caption) return CAPERR;
		else return caption.get(captionIndexName);
	}

	/**
	 * Parsing a text content, replacing caption indexes and variables with its corresponding translated text.
	 * @param obj an object on the screen, where the text will be set to and the font size of the text will be calculated
	 * @param text The String containing the text being parsed
	 * @return The parsed text.
	 */
	public String refreshText(ScreenObject obj, String text) {
		if(null == text) return "";
		if("".equals(text)) return "";
		int level = 0;
		// Each marker is found as a pair. The first ^ or % opens a marker and the next one of the
		// same kind closes it. A lone marker with no partner is left in the text as it is.
		int firstSt = text.indexOf("^"), secondSt = text.indexOf("^", firstSt + 1);
		int firstDy = text.indexOf("%"), secondDy = text.indexOf("%", firstDy + 1);
		int size = -1; // if size is -1, it means font size is not changed
		String indexString = "";

		// variables are replaced before captions
		while((secondSt != -1 || secondDy != -1) && level < 999) {
			while(-1 != secondDy && -1 != firstDy && level < 1000) {
				text = text.substring(0, firstDy) + getVariableContent(text.substring(firstDy + 1, secondDy))
						+ text.substring(secondDy + 1);
				firstSt = text.indexOf("^");
				secondSt = text.indexOf("^", firstSt + 1);
				firstDy = text.indexOf("%");
				secondDy = text.indexOf("%", firstDy + 1);
				level++;
			}
			while(-1 != secondSt && -1 != firstSt) {
				indexString = text.substring(firstSt + 1, secondSt);
				text = text.substring(0, firstSt) + getCaption(indexString) + text.substring(secondSt + 1);
				// Only the last caption replaced decides the font size. With no caption database
				// the size stays -1, which leaves the object's font size unchanged.
				size = null == caption ? -1 : caption.getSize(indexString);
				firstSt = text.indexOf("^");
				secondSt = text.indexOf("^", firstSt + 1);
				firstDy = text.indexOf("%");
				secondDy = text.indexOf("%", firstDy + 1);
				level++;
			}
		}
		// Too many replacements returns VARERR instead of partly expanded text, and the object's
		// font size is left as it was.
		if(level >= 1000) return VARERR; // too many replacements
		// The font size is applied to the object before the text is returned, so the caller sets
		// the text after its size is already fixed.
		obj.setFontSize(size);
		return text;
	}

	/**
	 * Start a periodic language toggle. The variables with address <code>Lang1</code>, <code>Lang2</code>...
	 * <code>Langn</code> are set to the given languages, and the variable with address <code>Lang</code> cycles through them
	 * at each interval while the screen is visible. The task stops once the screen is not visible.
	 */
	public void autoLanguageToggle(final String[] langs, long interval) {
		// The task rewrites Lang1 to Langn on every tick, so a value the caller sets for those
		// names lasts only until the next tick. With langs {"EN","FR"}, Lang takes the values EN,
		// FR, EN and so on.
		if(langs.length == 0) return;
		tasks.schedule(new TimerTask() {
			int index = 0;

			@Override
			public void run() {
				for(int i = 0; i < langs.length; i++)
					setVariableContent("Lang" + (i + 1), langs[i]);
				// Once the screen is hidden, the task removes itself and does not resume when the
				// screen is shown again.
				if(((Component)screen).isVisible()) {
					setVariableContent("Lang", langs[index++]);
					refreshAllPanel();
					if(index >= langs.length) index = 0;
				} else tasks.removeTask(this);
			}
		}, 0, interval);
	}

	public void keyReleased(KeyEvent e) {}

	public void keyTyped(KeyEvent e) {}

	public void keyPressed(KeyEvent e) {
		if(KeyEvent.VK_Q == e.getKeyCode()) {
			escCount++;
			topCount = 0;
			// The Q key must be pressed three times in a row. Any other key in between resets the
			// count. Always-on-top is turned off first so the confirm dialog can appear above the
			// screen.
			if(escCount >= 3) { // to avoid keys being pressed by mistake
				escCount = 0;
				// unlock the top mode of the screen
				((Frame)e.getComponent()).setAlwaysOnTop(false);
				// With no listeners the application exits with no confirmation.
				if(listeners.size() == 0) System.exit(0); // quit immediately when no listener exists
				if(0 == JOptionPane.showConfirmDialog(e.getComponent(), "Confirm Quit?", ((Frame)e.getComponent()).getTitle(), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE))
					fireScreenQuit();
				// lock the top mode of the screen
				((Frame)e.getComponent()).setAlwaysOnTop(true);
			}
		} else if(KeyEvent.VK_T == e.getKeyCode()) {
			topCount++;
			escCount = 0;
			// Three T presses in a row drop always-on-top and show the cursor. Continuing to six
			// restores the kiosk mode, unless debug level 8 is accepted. This path assumes the
			// screen is a Screen.
			if(topCount == 3) { // remove top mode screen
				((Frame)e.getComponent()).setAlwaysOnTop(false);
				ChangeCursor.normal((Screen)screen);
			} else if(topCount >= 6) {
				topCount = 0;
				if(!DebugItem.SCREEN.accept(8)) {
					ChangeCursor.blank((Screen)screen);
					((Screen)screen).setAlwaysOnTop(true);
				}
			}
		} else {
			escCount = 0;
			topCount = 0;
		}
	}

	public void mouseExited(MouseEvent me) {}

	public void mouseClicked(MouseEvent me) {}

	public void mouseEntered(MouseEvent me) {}

	public void mouseReleased(MouseEvent me) {
		// After each release the pointer is moved just past the bottom-right corner of the screen
		// bounds, which keeps it out of view. This is skipped in an editor screen or when debug
		// level 6 is accepted.
		if(!(screen instanceof EditorScreen) && !DebugItem.SCREEN.accept(6)) {
			Rectangle screenSize = ((Component)screen).getBounds();
			try {
				Robot robot = new Robot();
				robot.mouseMove(screenSize.width + 1, screenSize.height + 1);
			} catch(Exception e) {
				debug.log(e);
			}
		}
		if(me.getSource() instanceof ScreenButton)
			fireReleaseAction(((ScreenButton)me.getSource()).getObjectName());
		else if(me.getSource() instanceof ScreenLabel) {
			((ScreenLabel)me.getSource()).setEnabled(true);
			fireReleaseAction(((ScreenLabel)me.getSource()).getObjectName());
		} else if(me.getSource() instanceof ScreenIndicator)
			fireReleaseAction(((ScreenIndicator)me.getSource()).getObjectName());
	}

	public void mousePressed(MouseEvent me) {
		if(me.getSource() instanceof ScreenButton)
			firePressAction(((ScreenButton)me.getSource()).getObjectName());
		else if(me.getSource() instanceof ScreenLabel) {
			((ScreenLabel)me.getSource()).setEnabled(false);
			firePressAction(((ScreenLabel)me.getSource()).getObjectName());
		} else if(me.getSource() instanceof ScreenIndicator)
			firePressAction(((ScreenIndicator)me.getSource()).getObjectName());
	}

	/**
	 * Add a screen listener to this layout to receive user's reaction
	 * @param listener The screen listener
	 */
	public void addScreenListener(ScreenListener listener) {
		// Adding the same listener twice has no effect, so each listener is notified once per
		// event.
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * Remove a screen listener from this layout in order to stop receiving user's reaction
	 * @param listener The screen listener
	 */
	public void removeScreenListener(ScreenListener listener) {
		if(listeners.contains(listener)) {
			listeners.remove(listener);
			listeners.trimToSize();
		}
	}

	/**
	 * Notify all listeners of a press action. To prevent a listener from blocking the caller, each listener is invoked in its
	 * own thread.
	 */
	public void firePressAction(String objectName) {
		// Listeners run at the same time on separate threads, so neither the order nor the timing
		// of their calls is defined between listeners.
		for(int i = 0; i < listeners.size(); i++)
			new ListenerNotifyThread(i, ListenerNotifyThread.AWT_PRESS, objectName).start();
	}

	/** This function is exactly the same as {@linkplain #firePressAction(String)}, but only releaseAction is employed. */
	public void fireReleaseAction(String objectName) {
		for(int i = 0; i < listeners.size(); i++)
			new ListenerNotifyThread(i, ListenerNotifyThread.AWT_RELEASE, objectName).start();
	}

	/** This function is exactly the same as {@linkplain #firePressAction(String)}, but only panelTimeout is employed. */
	public void firePanelTimeout(String panelName) {
		for(int i = 0; i < listeners.size(); i++)
			new ListenerNotifyThread(i, ListenerNotifyThread.AWT_TIMEOUT, panelName).start();
	}

	/** This function is exactly the same as {@linkplain #firePressAction(String)}, but only screenQuitAction is employed. */
	public void fireScreenQuit() {
		for(int i = 0; i < listeners.size(); i++)
			new ListenerNotifyThread(i, ListenerNotifyThread.AWT_QUIT, null).start();
	}

	/**
	 * This thread notifies a single listener of one event, so that a listener does not block the layout.
	 */
	private class ListenerNotifyThread extends Thread {
		public static final int AWT_QUIT = 0, AWT_PRESS = 1, AWT_RELEASE = 2, AWT_TIMEOUT = 3;
		private final int type, listenerIndex;
		private String objectName;

		ListenerNotifyThread(int listenerIndex, int type, String objectName) {
			this.listenerIndex = listenerIndex;
			this.type = type;
			this.objectName = objectName;
		}

		/**
		 * The listener is looked up by position when the thread runs, not when it is created.
		 * Adding or removing listeners in between changes which listener receives the event, or
		 * the lookup can fall outside the list.
		 */
		public void run() {
			switch(type) {
				case AWT_PRESS:
					listeners.get(listenerIndex).screenPressAction(objectName);
					break;
				case AWT_RELEASE:
					listeners.get(listenerIndex).screenReleaseAction(objectName);
					break;
				case AWT_TIMEOUT:
					listeners.get(listenerIndex).screenPanelTimeout(objectName);
					break;
				// AWT_QUIT and any unknown type both end here and call screenQuitAction.
				default:
					listeners.get(listenerIndex).screenQuitAction();
			}
		}
	}
}
