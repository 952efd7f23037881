/*
 * Base class for the device searches: a SwingWorker that subclasses run by overriding
 * doInBackground. It reads the serial port list once when created and keeps the exclusion list and
 * a component whose tooltip and progress show search status. The search writes its results, the
 * data port string and information, for callers to read after isTaskEnd() turns true. done() runs
 * once doInBackground returns and marks the end.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

public abstract class SearchTask extends SwingWorker<Void, Void> {
	protected DeviceType type;
	protected String dataportString = "";
	protected String information = null;
	/**
	 * Fetched once per task, when the task is created; ports that appear later are not seen by
	 * that task.
	 */
	protected final String[] availablePorts = DataPort.getSerialPortList();
	protected final String[] portExcluded;
	protected final JComponent component;
	protected JFrame motherDialog;
	protected boolean taskEnd = false;
	
	public SearchTask(String[] portExcluded, JComponent component){
		this.portExcluded = portExcluded;
		this.component = component;
	}
	
	public DeviceType getType(){return type;}
	public String getDataPortString(){return dataportString;}
	public String getInformation(){return information;}
	
	public void setMotherDialog(JFrame frame){motherDialog = frame;}
	public void setDeviceType(DeviceType type){this.type = type;}
	public void setInformation(String info){information = info;}
	
	public boolean isTaskEnd(){return taskEnd;}
	
	/**
	 * A value of -1 marks the start and Integer.MAX_VALUE the finish; any other value is the index
	 * of a port just handled. With 3 ports, index 0 gives (0+1)/3*100 truncated to 33 and shows
	 * the next port's name, while index 2 gives 100 and shows "Finished".
	 */
	protected void setProcess(int port){
		if(-1==port){
			setProgress(1);
			if(availablePorts.length>=1)	component.setToolTipText(availablePorts[0]);
			else							component.setToolTipText("Starting...");
		}else if(Integer.MAX_VALUE==port){
			setProgress(100);
			component.setToolTipText("Finished");
		}else{
			++port;
			double percent = (double)port / availablePorts.length;
			percent *= 100;
			int progress = (int) percent;
			setProgress(progress);
			if(port<availablePorts.length)
				component.setToolTipText(availablePorts[port]);
			else
				component.setToolTipText("Finished");
		}
	}
	
	protected void setOpeningAllPorts(){
		setProgress(30);
		component.setToolTipText("Opening Ports...");
	}
	
	protected void setSearchingAllPorts(){
		setProgress(50);
		component.setToolTipText("Monitoring Ports...");
	}
	
	/**
	 * -1, meaning nothing was found, or an index beyond the list shows "Closing Ports"; a valid
	 * index shows that port's name.
	 */
	protected void setClosingAllPorts(int port){
        setProgress(80);
        if(-1==port || port>=availablePorts.length)
            component.setToolTipText("Closing Ports");
        else
            component.setToolTipText(availablePorts[port]);
	}
	
	@Override
	public Void doInBackground(){
		return null;
	}
	
	@Override
	public void done(){
		setProgress(100);
		component.setToolTipText("Finished");
		taskEnd = true;
	}
}
