/*
 * Finds the serial port of a reader that sends plain text lines by opening every non-excluded port
 * at 9600 8N1 and asking the user to present any medium. While the dialog stays visible, each open
 * port is polled for a complete line, ended either as a normal line or by CR alone. The first port
 * that delivers non-blank text is kept. Cancel hides the dialog and ends the search with no port
 * found. Progress passes through opening (30), monitoring (50) and closing (80).
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.guitool.BorderTool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SearchSerialPlainTextReader extends SearchTask {
	/**
	 * The prompt shown in the search dialog.
	 */
	String searchString = "<html><center>"+
				"Present any <b>Media</b> to the Reader"+
				"...</center></html>";
	
	public SearchSerialPlainTextReader(String[] portExcluded, JComponent component){
		super(portExcluded, component);
		type = DeviceType.SERIAL_PLAINTEXT_READER;
	}
	
	@Override
	public Void doInBackground(){
		setProcess(-1);
		if(null!=portExcluded && availablePorts.length==portExcluded.length){
			dataportString =  "No Useable Port";
			setProcess(100);
			return null;
		}
		DataPort dps[] = new DataPort[availablePorts.length];
        setOpeningAllPorts();
        OUT: for (int i=0; i<availablePorts.length; i++){
            if(null!=portExcluded){
                for (int j=0; j<portExcluded.length; j++)
                    if(availablePorts[i].equals(portExcluded[j])) continue OUT;
            }
            Debug.setLog("Scanning "+availablePorts[i]+" for "+type.getTag()+"...");
            dps[i] = new DataPort("Search "+type.getTag());
            try{
                dps[i].openPort("serial-"+availablePorts[i]+",9600,8,n,1");
				dps[i].clearRx();
            }catch (Exception e){dps[i] = null;}
        }
		
		final JDialog dialog = 
            new JDialog(motherDialog, "Searching "+type.getTag());
        JLabel label = new JLabel(searchString);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        JButton button = new JButton("Cancel");
        button.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent ae){dialog.setVisible(false);}
        });

        dialog.setLayout(new BorderLayout(10,10));
        dialog.add(label, BorderLayout.CENTER);
        dialog.add(BorderTool.getFixedSizeItem(button), BorderLayout.SOUTH);
        ((JPanel)dialog.getContentPane()).setBorder(new EmptyBorder(10,20,10,20));
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(motherDialog);
		
		dialog.setVisible(true);
		// The polling loop only runs while the dialog is visible, so this waits until it reports
		// visible.
		while(!dialog.isVisible()){try{java.lang.Thread.sleep(100);}catch(Exception e){}}
		
		setSearchingAllPorts();
        int foundport = -1;
        while(dialog.isVisible()){
            for (int i=0; i<dps.length; i++){
                if(null!=dps[i]){
                    try{
                        dps[i].txData(0);
						dps[i].flush();
						// When no full line has arrived, receData stays null and the port is
						// polled again on the next pass.
						String receData = null;
						if(dps[i].lineready()) receData = dps[i].rxString(true);
						else if(dps[i].crready()) receData = dps[i].rxStringCR();
						if(null!=receData){
							// CR and LF are stripped so that a bare line ending does not count;
							// "ABC\r\n" becomes "ABC" and is accepted, while "\r\n" becomes "" and
							// is ignored.
							receData = receData.replaceAll("\r","");
							receData = receData.replaceAll("\n","");
							if(!"".equals(receData)){
								dataportString = dps[i].getConnectionString();
								Debug.setLog(dataportString);
								dialog.setVisible(false);
								foundport = i;
								// Leaves only the port loop; the while loop then ends because the
								// dialog is hidden.
								break;
							}
						}
						java.lang.Thread.sleep(10);
                    }catch (Exception e){
						Debug.setLog(e);
					}
                }
            }
        }
		// foundport is -1 after Cancel, which makes the tooltip show "Closing Ports".
		setClosingAllPorts(foundport);
        for(int i=0; i<availablePorts.length; i++) if(null!=dps[i]) dps[i].closePort();
        dialog.dispose();
		return null;
	}
}
