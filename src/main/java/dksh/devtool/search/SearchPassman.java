/*
 * Finds the serial port a card reader sits on by waiting for the user to present a card. Every
 * port not in the exclusion list is opened at 9600 8N1, then a small dialog asks for a card and
 * the background loop polls each open port. The loop stops when a buffered 14-byte frame begins
 * with 02 and ends with 030D0A, or when Cancel hides the dialog. Progress passes through the
 * SearchTask helpers in a fixed order: opening (30), monitoring (50), closing (80).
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

public class SearchPassman extends SearchTask {
	
	public SearchPassman(String[] portExcluded, JComponent component){
		super(portExcluded, component);
		type = DeviceType.TAGMASTER_PASSMAN;
	}
	
	@Override
	public Void doInBackground(){
		setProcess(-1);
		// An exclusion list as long as the port list is taken to mean that no port is left, so
		// nothing is opened.
		if(null!=portExcluded && availablePorts.length==portExcluded.length){
			dataportString =  "No Useable Port";
			setProcess(100);
			return null;
		}
		// The slots are indexed like availablePorts; excluded ports and ports that fail to open
		// stay null and are skipped by the polling loop.
		DataPort dps[] = new DataPort[availablePorts.length];
        setOpeningAllPorts();
        OUT: for (int i=0; i<availablePorts.length; i++){
            if(null!=portExcluded){
                for (int j=0; j<portExcluded.length; j++)
                    if(availablePorts[i].equals(portExcluded[j])) continue OUT;
            }
            Debug.setLog("Search-"+type, "Scanning "+availablePorts[i]+" for "+type.getTag()+"...");
            dps[i] = new DataPort("Search "+type.getTag());
            try{
                dps[i].openPort("serial-"+availablePorts[i]+",9600,8,n,1");
				dps[i].clearRx();
            }catch (Exception e){dps[i] = null;}
        }
		
		
		final JDialog dialog = 
            new JDialog(motherDialog, "Searching "+type.getTag());
        JLabel label = new JLabel("<html><center>"+
					"Present any <b>Tag Master Card</b> to the Reader"+
					"...</center></html>");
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
		// The polling loop below runs only while the dialog is visible, so this waits until it
		// reports visible before starting.
		while(!dialog.isVisible()){try{java.lang.Thread.sleep(100);}catch(Exception e){}}
		
		setSearchingAllPorts();
        int foundport = -1;
        while(dialog.isVisible()){
            for (int i=0; i<dps.length; i++){
                if(null!=dps[i]){
                    try{
                        dps[i].txData(0);
						dps[i].flush();
						// Only the hex text of the first 14 buffered bytes is tested; with fewer
						// bytes the port is simply polled again later.
						if(dps[i].length()>=14){
							String receData = dps[i].previewHex(14);
							// On a mismatch, rxData() is called before the next poll so the frame
							// test is not repeated on the same leading bytes.
							if(receData.startsWith("02") && receData.endsWith("030D0A")){
								dataportString = dps[i].getConnectionString();
								Debug.setLog("Search-"+type, dataportString);
								dialog.setVisible(false);
								foundport = i;
								// The break only leaves the port loop; the outer loop then ends
								// because the dialog was just hidden.
								break;
							}else
								dps[i].rxData();
						}
						java.lang.Thread.sleep(10);
                    }catch (Exception e){
						Debug.setLog("Search-"+type, e);
					}
                }
            }
        }
		// foundport stays -1 after Cancel, which makes the tooltip show "Closing Ports" rather
		// than a port name.
		setClosingAllPorts(foundport);
        for(int i=0; i<availablePorts.length; i++) if(null!=dps[i]) dps[i].closePort();
        dialog.dispose();
		return null;
	}
    
}
