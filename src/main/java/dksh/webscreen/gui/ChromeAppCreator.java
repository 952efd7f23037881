/*
 * Swing panel that collects an app name, homepage, window position and size; createApp then builds
 * a Chrome app folder from the files in chrome/_template. The first three template files are
 * copied line by line, with %name%, %host%, %width%, %height%, %xpos% and %ypos% replaced by the
 * field values. The remaining files are copied unchanged. The target folder under chrome is named
 * after the app name and size and is deleted first if it exists. A placeholder batch/WebKiosk.bat
 * is written when absent, and a dialog reports the folder created.
 */
package dksh.webscreen.gui;

import dksh.ServicesPortRegister;
import dksh.debug.Debug;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.util.FileOperation;

import java.awt.GridLayout;
import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ChromeAppCreator extends JPanel {
	/**
	 * Relative path, resolved against the process working directory.
	 */
	public static final File template=new File("chrome","_template");
	/**
	 * Order matters: only files before RUN_REPLACE_BEFORE_INDEX get placeholder replacement, here
	 * background_main.js, config.js and manifest.json.
	 */
	public static final File []templateFiles=new File[]{
		new File(template,"background_main.js"),
		new File(template,"config.js"),
		new File(template,"manifest.json"),
		new File(template,"filesystem.js"),
		new File(template,"webscreen_view.html"),
		new File(template,"128.png"),
		new File(template,"cab.css"),
			new File(template,"foam.css"),
			new File(template,"cab.js"),
			new File(template,"foam.js"),
	};
	
	//number flag for replace.setting file before this index.  
	private static final int RUN_REPLACE_BEFORE_INDEX=3;
	
	JTextField name=new JTextField("Unknown");
	/**
	 * The default homepage points at the port registered for the web screen service.
	 */
	JTextField host=new JTextField("http://localhost:"+ServicesPortRegister.WEB_SCREEN.getPort());
	JIntegerChooser xpos=new JIntegerChooser(0,0,9999,1);
	JIntegerChooser ypos=new JIntegerChooser(0,0,9999,1);
	JIntegerChooser width=new JIntegerChooser(1920,0,9999,1);
	JIntegerChooser height=new JIntegerChooser(1080,0,9999,1);
	public ChromeAppCreator(){
		// Four titled fields are added, which fill the first two rows of this 3 by 2 grid.
		super(new GridLayout(3,2,5,5));
		JPanel panelpos=new JPanel(new GridLayout(1,2,5,5));panelpos.add(xpos);panelpos.add(ypos);
		JPanel panelsize=new JPanel(new GridLayout(1,2,5,5));panelsize.add(width);panelsize.add(height);
		add(BorderTool.addTitledBorder(name, "App Name"));
		add(BorderTool.addTitledBorder(host, "Homepage"));
		add(BorderTool.addTitledBorder(panelpos, "Location"));
		add(BorderTool.addTitledBorder(panelsize, "Size"));
	}
	public void createApp() throws Exception{
		// All template files are checked before anything is deleted or written, so a missing file
		// leaves the old app folder intact.
		if(!template.exists() || !template.isDirectory())
			throw new Exception("Template folder not found.");
		//check all setting file existing.
		for(File file:templateFiles){
			if(!file.exists() || file.isDirectory())
				throw new Exception(file+" not found");
		}
		
		// For example, name 'Lobby' with size 1920 by 1080 gives the folder chrome/Lobby
		// 1920x1080.
		File applocation=new File("chrome",name.getText()+" "+width.getField().getValue()+"x"+height.getField().getValue());
		// An existing folder is removed whole, so files from an earlier build do not remain.
		if(applocation.exists() && applocation.isDirectory()){
			FileOperation.delFile(applocation);
		}
		applocation.mkdirs();
		
		for(int i=0;i<templateFiles.length;i++){
			File copyfile=new File(applocation,templateFiles[i].getName());
			Debug.setLog("Copying "+templateFiles[i].getAbsolutePath()+" to "+copyfile.getAbsolutePath());
			if(i<RUN_REPLACE_BEFORE_INDEX){
				if(copyfile.exists()) copyfile.delete();
				if(null!=copyfile.getParentFile())
					copyfile.getParentFile().mkdirs();
				copyfile.createNewFile();
				RandomAccessFile wraf=new RandomAccessFile(copyfile,"rw");
				RandomAccessFile raf=new RandomAccessFile(templateFiles[i].getAbsolutePath(),"r");
				String linedata="";
				// linedata starts empty, so the first pass writes a blank line before the
				// template's first line; the loop ends when readLine returns null at end of file.
				while(null!=linedata){
					// replaceAll treats the first argument as a regex and gives '$' and '\'
					// special meaning in the replacement text.
					linedata=linedata.replaceAll("%name%",ChromeAppCreator.this.name.getText());
					linedata=linedata.replaceAll("%host%",ChromeAppCreator.this.host.getText());
					linedata=linedata.replaceAll("%width%",""+ChromeAppCreator.this.width.getField().getValue());
					linedata=linedata.replaceAll("%height%",""+ChromeAppCreator.this.height.getField().getValue());
					linedata=linedata.replaceAll("%xpos%",""+ChromeAppCreator.this.xpos.getField().getValue());
					linedata=linedata.replaceAll("%ypos%",""+ChromeAppCreator.this.ypos.getField().getValue());
					// writeBytes keeps only the low byte of each char and adds a CRLF ending to
					// every line.
					wraf.writeBytes(linedata+"\r\n");
					linedata=raf.readLine();
				}
				wraf.close();
				raf.close();
			}else{
				FileOperation.copyFile(templateFiles[i],new File(applocation,templateFiles[i].getName()));
			}
		}
		
		File batch=new File("batch","WebKiosk.bat");
		// An existing batch file is kept, so any path already entered there is preserved.
		if(!batch.exists()){
			FileOperation.writeFile(batch, "@ECHO Place Chrome App execute path here.\r\n@PAUSE");			
		}
		JOptionPane.showMessageDialog(this, "Chrome App : "+applocation.getName()+" created.\r\nInstall and set batch.","Chrome App Creator",JOptionPane.INFORMATION_MESSAGE);
	}
}
