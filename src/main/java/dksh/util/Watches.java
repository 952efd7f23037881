/*
 * Shows registered Watchable objects in a frame that pairs a searchable tree with a table of each
 * object's field values, read by reflection. The static helpers create one shared instance on
 * first use and forward adds, pausing and ending to it, and add files each watch under a top-level
 * group node matched by group name. Selecting a node puts that node's panel on the right. A
 * background thread then refreshes only the selected node's table and sleeps for the watch's
 * refresh rate, and after each pass it prunes ended watches and empty groups. The killed and pause
 * flags, and the selected node, are shared between the event thread and that refreshing thread.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.guitool.tree.JSearchTree;
import dksh.guitool.tree.JSearchTreeListener;
import dksh.guitool.tree.JTreeDatabase;
import dksh.guitool.tree.JTreeResource;
import dksh.guitool.tree.JTreeResourceContainer;
import dksh.guitool.tree.JTreeViewConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeCellRenderer;

public class Watches extends JFrame implements SysTrayable, JSearchTreeListener{
	/**
	 * WIDTH and TREE_WIDTH size the table columns when each node panel is built, so changes made
	 * after add only affect later nodes; WIDTH and HEIGHT size the frame when the tray item is
	 * clicked.
	 */
	public static int WIDTH = 800;
	public static int HEIGHT = 600;
	public static int TREE_WIDTH = JTreeViewConstants.TREE_VIEW_PREFERRED_WIDTH;
	/**
	 * A value of -1 in either POSX or POSY means no fixed position, and the tray item centers the
	 * frame on the screen instead.
	 */
	public static int POSX = -1;
	public static int POSY = -1;
	public static boolean ONTOP = true;
	
	/**
	 * Formats both the refresh time label and long fields shown as dates; every use is inside the
	 * block that refreshObjects runs on the event thread, so calls never overlap.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Default Tree Cell Renderer for Watchables
	 */
	public final static DefaultTreeCellRenderer RENDERER = new DefaultTreeCellRenderer();
	
	
	/**
	 * Stays null until commonWatches first runs; endWatch checks it so that ending never builds a
	 * frame and starts its thread just to stop them.
	 */
	private static Watches watches;
	
	/**
	 * Building the instance also starts its refreshing thread, so the first call of any static
	 * helper starts background work.
	 */
	public static Watches commonWatches(){
		if(null == watches){
			watches = new Watches();
		}
		return watches;
	}
	
	/**
	 * Creates the shared frame if none exists yet, even when pausing.
	 */
	public static void pauseWatch(boolean pause){
		commonWatches().setPause(pause);
	}
	
	/**
	 * The reference is not cleared after end, so a later commonWatches call returns this same
	 * frame, whose refreshing loop has already been told to stop.
	 */
	public static void endWatch(){
		if(null != watches){
			commonWatches().end();
		}
	}
	
	public static void addWatch(Watchable watch){
		commonWatches().add(watch);
	}
	
	/**
	 * Adds the elements in list order; each add swallows its own failures, so one bad element does
	 * not stop the rest.
	 */
	public static void addWatch(ArrayList<Watchable> watches){
		for(Watchable watch : watches){
			commonWatches().add(watch);
		}
	}
	
	public static void addWatch(Watchable[] watches){
		for(Watchable watch : watches){
			commonWatches().add(watch);
		}
	}
	
	/**
	 * Top-level tree node for one group name; its children are root-level WatchableResource nodes
	 * whose previousLevel is null.
	 */
	private class WatchableGroup extends JTreeResourceContainer{
		final String myName;
		
		WatchableGroup(String groupName){
			myName = groupName;
		}
		
		@Override
		public String toString(){
			return myName;
		}
		
		/**
		 * Walks the children from the end so that a removal does not shift indices not yet
		 * visited. Once no child is left, the group removes itself from the database. For example,
		 * with two children where one has ended, size drops to 1 and the method returns true,
		 * which tells the refreshing thread to redraw the tree.
		 */
		boolean checkWatchEnd(){
			boolean anyRemove = false;
			for(int i = resources.size()-1; i >= 0; i--){
				if(((WatchableResource)resources.get(i)).checkEnded(this))
					anyRemove = true;
			}
			if(resources.size() == 0){
				db.remove(this);
				anyRemove = true;
			}
			return anyRemove;
		}
	}
	
	/**
	 * One tree node per watched object, with its own table model and panel. previousLevel links a
	 * child node to the node whose field holds it, and contains walks those links to find repeated
	 * instances.
	 */
	private class WatchableResource extends JTreeResourceContainer{
		final WatchableResource previousLevel;
		final Watchable watch;
		final JPanel panel;
		final JLabel refreshOn;
		
		/**
		 * Scratch values for the field being handled, rewritten by each refreshObjects pass on the
		 * event thread.
		 */
		Field[] fields;
		String fName;
		String nName;
		Object obj;
		
		/**
		 * Takes Object because child nodes are built straight from reflected field values. The
		 * cast to Watchable throws for any other type.
		 */
		WatchableResource(Object watch, WatchableResource previousLevel){
			this.previousLevel = previousLevel;
			this.watch = (Watchable)watch;
			
			panel = new JPanel(new BorderLayout(5,5));
			panel.setOpaque(false);
			
			JPanel detail = new JPanel(new GridLayout(2,2,3,3));
			detail.setOpaque(false);
			JLabel classLabel = new JLabel("Class : "+watch.getClass().getCanonicalName());
			classLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
			detail.add(classLabel);
			refreshOn = new JLabel("Refresh On : -");
			refreshOn.setFont(classLabel.getFont());
			detail.add(refreshOn);
			
			panel.add(detail, BorderLayout.NORTH);
			
			// tableModel is declared lower down, but instance field initializers run before the
			// constructor body, so the model already exists here.
			JTable table = new JTable(tableModel);
			table.setFont(classLabel.getFont());
			table.setBorder(new LineBorder(Color.LIGHT_GRAY));
			table.getTableHeader().setReorderingAllowed(false);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Widths are fixed when the node is built. With WIDTH 800, Variable gets a max of 266
			// and a min and preferred width of 160, and Value gets a min of 534 minus TREE_WIDTH.
			table.getColumn("Variable").setMaxWidth(WIDTH/3);
			table.getColumn("Variable").setMinWidth(WIDTH/5);
			table.getColumn("Variable").setPreferredWidth(WIDTH/5);
			table.getColumn("Value").setMinWidth(WIDTH - WIDTH/3 - TREE_WIDTH);
			table.getColumn("Value").setPreferredWidth(2*WIDTH);
			table.setFillsViewportHeight(true);
			
			final JScrollPane scroll = new JScrollPane(table);
			scroll.getViewport().setOpaque(false);
			scroll.setViewportBorder(BorderFactory.createEmptyBorder());
			// Scrolls vertically by 20 per wheel notch when the vertical bar is shown, and
			// otherwise horizontally by 30. Both apply an extra -1, so one notch down from 100
			// gives 119 and one notch up gives 79.
			scroll.addMouseWheelListener(new MouseWheelListener(){
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					if(scroll.getVerticalScrollBar().isVisible())
						scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getValue() + 20*mwe.getWheelRotation() - 1);
					else
						scroll.getHorizontalScrollBar().setValue(scroll.getHorizontalScrollBar().getValue() + 30*mwe.getWheelRotation() - 1);
				}
			});
			panel.add(scroll, BorderLayout.CENTER);
			panel.setBorder(new EmptyBorder(2,2,2,2));
		}
		
		/**
		 * Joins element toString values with commas and shows null elements as "null". At index
		 * 100 it returns early, appending "...]" directly after the 100th element, so long arrays
		 * stay short.
		 */
		String getArrayString(Object[] objs){
			String str = "[";
			for(int i = 0; i < objs.length; i++){
				if(i == 100)
					return str+"...]";
				if(i != 0)
					str += ",";
				if(null == objs[i])
					str += "null";
				else
					str += objs[i].toString();
			}
			return str+"]";
		}
		
		/**
		 * Check the watch has been ended or not. If yes, remove it.
		 * @param parent parent of previous level
		 * @return true if node(s) of this level are removed
		 */
		boolean checkEnded(JTreeResourceContainer parent){
			// Handles children first and from the end, so ended descendants are removed even when
			// this node stays. Returns true if anything was removed at this level or deeper.
			boolean anyRemove = false;
			for(int i = resources.size()-1; i >= 0; i--){
				if(((WatchableResource)resources.get(i)).checkEnded(this))
					anyRemove = true;
			}
			if(watch.isWatchEnded()){
				parent.removeResource(this);
				anyRemove = true;
			}
			return anyRemove;
		}
		
		/**
		 * Check the same instance of watchable 
		 * @param check
		 * @return null -> couldn't find and it should be newly created. name -> the name of node that has same instance. empty string -> same as previous level
		 */
		String contains(Watchable check){
			// Root nodes return null, so every Watchable field of a root becomes a child node.
			// Otherwise the walk checks the parent's watch (""), then the parent's children,
			// including this node, then repeats one level up. Matching uses equals. For example, a
			// field in C that points back to parent B yields "", and the table shows B as the
			// upper node instead of making a new node, which stops endless nesting.
			if(null == previousLevel)
				return null;
			if(previousLevel.watch.equals(check))
				return "";
			
			for(JTreeResource resource : previousLevel.resources){
				if(resource instanceof WatchableResource && ((WatchableResource)resource).watch.equals(check))
					return ((WatchableResource)resource).toString();
			}
			
			return previousLevel.contains(check);
		}
		
		/**
		 * Two columns, with at most one row per field, keyed by the fName text in column 0 and
		 * found by a linear scan. No cell can be edited.
		 */
		private final DefaultTableModel tableModel = new DefaultTableModel(new String[][]{}, new String[]{"Variable", "Value"}){
			@Override
			public boolean isCellEditable(int row, int column){
				return false;
			}
		};
		
		/**
		 * Get values(variables) of the watch and refresh the variables table.
		 * <br>Also, it will delay for the refresh rate from the watch.
		 * @throws InterruptedException if some nodes were interrupted while sleeping.
		 */
		void refreshObjects() throws InterruptedException, InvocationTargetException{
			// An ended watch is left to the pruning in the refreshing loop; it gets neither a
			// table update nor a sleep.
			if(watch.isWatchEnded())
				return;
			// The table, the tree and the panel are changed on the event thread; only the pause
			// after the pass runs on the refreshing thread.
			SwingUtilities.invokeAndWait(() -> {
				// getDeclaredFields lists only the fields declared by the watch's own class, so
				// inherited fields never show.
				fields = watch.getClass().getDeclaredFields();
				boolean added = false;
			
				// The label lets the inner row scans jump straight to the next field.
				nextField:
				for(Field f : fields){
					try{
						if(Modifier.isFinal(f.getModifiers()) && Modifier.isStatic(f.getModifiers()))
							continue; //Don't show static final values
						else if(Modifier.isVolatile(f.getModifiers()))
							continue; //in java, just a synchronization. this variable will not show
					
						// If setAccessible throws, the empty catch at the end of the loop skips
						// only this field.
						f.setAccessible(true);
						if(!f.isAccessible())
							continue;
						obj = f.get(watch);
						// The type's simple name plus the field name, for example "int count". It
						// is both the row key and text that search matches.
						fName = f.getType().getSimpleName() + " " + f.getName();
						// A row that holds anything other than "null" is kept as it is, so a node
						// or link made once is not rebuilt. A "null" row is removed so that the
						// field, now holding a Watchable, can be re-added below.
						if(obj instanceof Watchable){
							for(int i = 0; i < tableModel.getRowCount(); i++){
								if(!tableModel.getValueAt(i, 0).equals(fName))
									continue;
							
								if(!("null".equals((String)tableModel.getValueAt(i, 1))))
									continue nextField; //already shown
								tableModel.removeRow(i);
								break;
							}
							nName = contains((Watchable)obj);
							if(null == nName){ //Add object to tree as "child object" of this watch
								//the node shows the field name instead of the class name
								final String ffName = fName;
								// The anonymous subclass names the child node after the field
								// rather than its class. Passing this as previousLevel lets the
								// child's contains search upward from here.
								addResource(new WatchableResource(obj, this){
									@Override
									public String toString(){
										return ffName;
									}
								});
							
								// Marks the pass so the tree is redrawn once after the loop, not
								// once per new child.
								added = true;
								tableModel.addRow(new String[]{fName, "< Showing as Node >"});
								continue;
							}
							// Reuses the field's row if it exists, otherwise adds one: "" from
							// contains links to the parent node, and any other name links to that
							// ancestor-level node.
							for(int i = 0; i < tableModel.getRowCount(); i++){
								if(!tableModel.getValueAt(i, 0).equals(fName))
									continue;
							
								if("".equals(nName))
									tableModel.setValueAt("< Upper Node : "+previousLevel.toString()+" >", i, 1);
								else
									tableModel.setValueAt("< Showing in Upper Node : "+nName+" >", i, 1);
								continue nextField;
							}
							if("".equals(nName))
								tableModel.addRow(new String[]{fName, "< Upper Node : "+previousLevel.toString()+" >"});
							else
								tableModel.addRow(new String[]{fName, "< Showing in Upper Node : "+nName+" >"});
							continue;
						}
						// Updates the field's existing row. Null shows as "null", each primitive
						// array type goes through its own Arrays.toString overload, and object
						// arrays go through getArrayString. Only primitive long fields, whose
						// simple name is "long", above the threshold also show a formatted date in
						// parentheses; boxed Long fields fall to plain toString.
						for(int i = 0; i < tableModel.getRowCount(); i++){
							if(!tableModel.getValueAt(i, 0).equals(fName))
								continue;
						
							if(null == obj){
								tableModel.setValueAt("null", i, 1);
								break;
							}
						
							if(f.getType().isArray()){
								Class cType = f.getType().getComponentType();
								if(cType == int.class){
									tableModel.setValueAt(Arrays.toString((int[])obj), i, 1);
									break;
								}
								if(cType == boolean.class){
									tableModel.setValueAt(Arrays.toString((boolean[])obj), i, 1);
									break;
								}
								if(cType == long.class){
									tableModel.setValueAt(Arrays.toString((long[])obj), i, 1);
									break;
								}
								if(cType == double.class){
									tableModel.setValueAt(Arrays.toString((double[])obj), i, 1);
									break;
								}
								if(cType == byte.class){
									tableModel.setValueAt(Arrays.toString((byte[])obj), i, 1);
									break;
								}
								if(cType == short.class){
									tableModel.setValueAt(Arrays.toString((short[])obj), i, 1);
									break;
								}
								if(cType == float.class){
									tableModel.setValueAt(Arrays.toString((float[])obj), i, 1);
									break;
								}
								if(cType == char.class){
									tableModel.setValueAt(Arrays.toString((char[])obj), i, 1);
									break;
								}
								tableModel.setValueAt(getArrayString((Object[])obj), i, 1);
								break;
							}
							else if("long".equals(f.getType().getSimpleName()) && (Long)obj > 946684800000L){//>946684800000L -> after 2000/01/01 00:00:00
								tableModel.setValueAt(obj.toString()+" ( "+sdf.format(new Date((Long)obj))+" )", i, 1);
								break;
							}
							else{
								tableModel.setValueAt(obj.toString(), i, 1);
								break;
							}
						}
					
						// The bound is inclusive: reaching i equal to the row count means no row
						// matched fName, so one is added. For example, on an empty model i starts
						// at 0, which equals the count, so a row is added at once. A row already
						// updated above stops the scan at its index.
						for(int i = 0; i <= tableModel.getRowCount(); i++){
							if(i == tableModel.getRowCount()){ //no row for this field yet
								if(null == obj)
									tableModel.addRow(new String[]{fName, "null"});
								else{
									if(f.getType().isArray()){
										Class cType = f.getType().getComponentType();
										if(cType == int.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((int[])obj)});
											break;
										}
										if(cType == boolean.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((boolean[])obj)});
											break;
										}
										if(cType == long.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((long[])obj)});
											break;
										}
										if(cType == double.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((double[])obj)});
											break;
										}
										if(cType == byte.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((byte[])obj)});
											break;
										}
										if(cType == short.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((short[])obj)});
											break;
										}
										if(cType == float.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((float[])obj)});
											break;
										}
										if(cType == char.class){
											tableModel.addRow(new String[]{fName, Arrays.toString((char[])obj)});
											break;
										}
										tableModel.addRow(new String[]{fName, getArrayString((Object[])obj)});
										break;
									}
									else if("long".equals(f.getType().getSimpleName()) && (Long)obj > 946684800000L)//>946684800000L -> after 2000/01/01 00:00:00
										tableModel.addRow(new String[]{fName, obj.toString()+" ( "+sdf.format(new Date((Long)obj))+" )"});
									else
										tableModel.addRow(new String[]{fName, obj.toString()});
								}
								break;
							}
							if(tableModel.getValueAt(i, 0).equals(fName))
								break;
						}
					} catch (Exception e) { }
				}

				if(added)
					tree.refreshTree(RENDERER);
			
				// The label shows the time of the pass. The whole window is validated and
				// repainted when the panel sits in one, and only the panel otherwise.
				refreshOn.setText("Refresh On : "+sdf.format(new Date()));
				if(null != panel.getTopLevelAncestor()){
					panel.getTopLevelAncestor().validate();
					panel.getTopLevelAncestor().repaint();
				}
				else{
					panel.validate();
					panel.repaint();
				}
			});
			
			// The sleep runs on the refreshing thread after invokeAndWait returns, so the event
			// thread is never held. A rate of zero or less falls back to 100 ms. An interrupt from
			// setPause or the tray item cuts the sleep short.
			if(watch.replyRefreshRate() > 0)
				Thread.sleep(watch.replyRefreshRate());
			else
				Thread.sleep(100);
		}
		
		@Override
		public int search(String text){
			if(toString().equals(text))
				return 9;
			else if(toString().toLowerCase().equals(text.toLowerCase()))
				return 8;
			else if(toString().startsWith(text))
				return 5;
			else if(toString().toLowerCase().startsWith(text.toLowerCase()))
				return 4;
			else if(toString().contains(text))
				return 1;
			else if(toString().toLowerCase().contains(text.toLowerCase()))
				return 0;
			
			for(int i = 0; i < tableModel.getRowCount(); i++){
				String toString = (String)tableModel.getValueAt(i, 0);
				if(toString.equals(text))
					return 9;
				else if(toString.toLowerCase().equals(text.toLowerCase()))
					return 8;
				else if(toString.startsWith(text))
					return 5;
				else if(toString.toLowerCase().startsWith(text.toLowerCase()))
					return 4;
				else if(toString.contains(text))
					return 1;
				else if(toString.toLowerCase().contains(text.toLowerCase()))
					return 0;
			}
			return -1;
		}
		
		public JPanel getPanel(){ return panel; }
		
		/**
		 * Anonymous classes have an empty simple name and show as "Unknown". Child nodes override
		 * this with their field name.
		 */
		@Override
		public String toString(){
			try{
				String name = watch.getClass().getSimpleName();
				if(null == name || "".equals(name))
					name = "Unknown";
				return name;
			}catch(Exception e){
				return "Unknown";
			}
		}
	}
	
	/**
	 * Holds only WatchableGroup entries, because add inserts nothing else; the refreshing loop
	 * relies on that when it casts each entry.
	 */
	private final JTreeDatabase db = new JTreeDatabase();
	private final JSearchTree tree = new JSearchTree(db);
	private final JPanel rightPanel;
	
	private final JSplitPane split = new JSplitPane();
	/**
	 * Set on the event thread by resourceSelected and read by the refreshing thread; null leaves
	 * the thread idle.
	 */
	private WatchableResource lastWatchable;
	
	private boolean killed = false;
	private boolean pause = false;
	
	private final Thread refreshingThread;
	
	public Watches(){
		super("Watches");
		setLayout(new BorderLayout());
		
		tree.setBorder(new EmptyBorder(3,3,3,3));
		// RENDERER is static, so every constructed instance sets the font on the same shared
		// renderer.
		RENDERER.setFont(new Font("SansSerif", Font.PLAIN, 10));
		tree.setFont(new Font("SansSerif", Font.PLAIN, 10));
		tree.getTree().setCellRenderer(RENDERER);
		tree.setOpaque(false);
		
		split.setLeftComponent(tree);
		rightPanel = new JPanel(new BorderLayout());
		rightPanel.setOpaque(false);
		rightPanel.setBorder(new EmptyBorder(3,0,3,3));
		split.setRightComponent(rightPanel);
		add(split, BorderLayout.CENTER);
		
		// Closing only hides the frame; the refreshing thread runs until end is called.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		// Refreshes the selected node while the frame is not paused, the panel is visible and a
		// node is selected; otherwise it sleeps for 10 s. Interrupts and any other exceptions are
		// swallowed, so an interrupt only ends the current wait early and the loop checks killed
		// again.
		refreshingThread = new Thread(Debug.THREAD_GROUP, "Watches Refreshing Thread"){
			@Override
			public void run(){
				setPriority(NORM_PRIORITY);
				while(!killed){
					try{
						if(!pause && rightPanel.isVisible() && null != lastWatchable)
							lastWatchable.refreshObjects();
						else
							sleep(10000);
					}catch(Exception e){
					}finally{
						// The prune runs after every pass, including the idle ones. It goes from
						// the end because a group that empties removes itself from db. The tree
						// redraw is queued to the event thread.
						boolean anyRemove = false;
						for(int i = db.size()-1; i >= 0; i--){
							if(((WatchableGroup)db.get(i)).checkWatchEnd()) //check the resources have been ended or not
								anyRemove = true;
						}
						if(anyRemove){
							SwingUtilities.invokeLater(() -> tree.refreshTree(RENDERER));
						}
					}
				}
			}
		};
		refreshingThread.start();
		
		tree.addSearchListener(this);
	}
	
	public JComponent getLeftComponent(){
		return tree;
	}
	
	public JComponent getRightComponent(){
		return rightPanel;
	}
	
	/**
	 * Clearing the pause interrupts the thread so a 10 s idle sleep ends and a refresh starts at
	 * once.
	 */
	public void setPause(boolean pause){
		this.pause = pause;
		if(!pause)
			refreshingThread.interrupt();
	}
	
	/**
	 * Sets the flag before interrupting so the woken loop sees it and exits. The join waits at
	 * most one second.
	 */
	public void end(){
		killed = true;
		refreshingThread.interrupt(); // let the thread rejoin
		try{ refreshingThread.join(1000); }catch(Exception e){ } //wait to end Refreshing Thread
	}
	
	@Override
	public void resourceSelected(JTreeResource resource) {
		rightPanel.removeAll();
		if(null == resource || !(resource instanceof WatchableResource)){
			lastWatchable = null;
		}
		else{
			lastWatchable = (WatchableResource)resource;
			rightPanel.add(lastWatchable.getPanel(), BorderLayout.CENTER);
			setPause(false);
		}
		
		if(null != rightPanel.getTopLevelAncestor()){
			rightPanel.getTopLevelAncestor().validate();
			rightPanel.getTopLevelAncestor().repaint();
		}
		else{
			rightPanel.validate();
			rightPanel.repaint();
		}
	}

	/**
	 * Enable a tray icon to system tray
	 */
	public void enableTrayIcon(){
		MenuItem watches = new MenuItem("Watches");
		watches.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				Watches.this.tree.setPreferredSize(new Dimension(TREE_WIDTH, Watches.this.getPreferredSize().height));
				Watches.this.setSize(WIDTH, HEIGHT);
				GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice screen = env.getDefaultScreenDevice();
				GraphicsConfiguration config = screen.getDefaultConfiguration();
				Rectangle rect = config.getBounds();
				if(Watches.this.getBounds().width >= rect.width
						&& Watches.this.getBounds().height >= rect.height)
					Watches.this.setExtendedState(JFrame.MAXIMIZED_BOTH);
				if(POSX != -1 && POSY != -1)
					Watches.this.setLocation(POSX, POSY);
				else{
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					int w = (int)Watches.this.getBounds().getWidth();
					int h = (int)Watches.this.getBounds().getHeight();
					Watches.this.setLocation((screenSize.width - w)/2, (screenSize.height - h)/2);
				}
				Watches.this.setAlwaysOnTop(ONTOP);
				Watches.this.setVisible(true);
				
				//refresh at first
				Watches.this.refreshingThread.interrupt();
			}
		});
		SysTray.add(watches);
	}

	/**
	 * Add watchable resource under its group resource. If its group has not been made yet, creates newly.
	 * @param watch adding watchable resource
	 */
	public void add(Watchable watch) {
		try{
			Iterator iterator = db.iterator();
			while(iterator.hasNext()){
				JTreeResource resource = (JTreeResource)iterator.next();
				if(resource.toString().equals(watch.getGroup())){ //found the group
					((WatchableGroup)resource).addResource(new WatchableResource(watch, null));
					tree.refreshTree(Watches.RENDERER);
					return;
				}
			}
			WatchableGroup group = new WatchableGroup(watch.getGroup());
			group.addResource(new WatchableResource(watch, null));
			db.add(group);
			tree.refreshTree(Watches.RENDERER);
		}catch(Exception e){
		}
	}


	/**
	 * Set constants for PMS3000(640x240) resolution
	 */
	public static void setPMS3000Resolution(){
		WIDTH = 640;
		HEIGHT = 240;
		TREE_WIDTH = 200;
		POSX = 0;
		POSY = 240;
		ONTOP = false;
	}

	@Override
	public void addToTray() {
		enableTrayIcon();
	}
}
