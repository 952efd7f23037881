/*
 * Lists the SpaceCounterService instances it is given and shows the control panel of the one
 * selected. As a SpaceCounterListener it refreshes the service whose server port matches a change
 * event.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PLang;
import dksh.fieldnet.FieldNetServer;
import dksh.fieldnet.service.SpaceCounterListener;
import dksh.fieldnet.service.SpaceCounterService;
import dksh.guitool.BorderTool;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FieldNetSpacePanel extends AbstractPanel implements SpaceCounterListener, ListSelectionListener{
	/**
	 * services and model stay in step: list row i shows services.get(i).toString().
	 */
	private final ArrayList<SpaceCounterService> services = new ArrayList<>();
	private final DefaultListModel model = new DefaultListModel();
	private final JList servList = new JList(this.model);
	private final JScrollPane listScroll = new JScrollPane(this.servList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	
	public FieldNetSpacePanel(PBackPane backPane) {
		super(backPane);
		this.setPreferredSize(this.listScroll, BorderLayout.WEST);
		this.showTitle(PFunction.SPACE_MANAGEMENT.getTag());
		this.add(BorderTool.addTitledBorderDummy(this.listScroll), BorderLayout.WEST);
		this.servList.addListSelectionListener(this);
	}

	public void addService(SpaceCounterService service) {
		// A service that is already present is ignored, so it is not logged, listed or subscribed
		// twice.
		if(this.services.contains(service)) return;
		this.services.add(service);
		service.enableDailyLog();
		this.model.addElement(service.toString());
		service.addSpaceCounterListener(this);
	}
	
	public void valueChanged(ListSelectionEvent e) {
		if(e.getSource().equals(this.servList)) {
			int selected = this.servList.getSelectedIndex();
			// A cleared selection keeps the control panel that is already shown.
			if(selected == -1) return;
			SpaceCounterService service = this.services.get(selected);
			this.showTitle(service.toString());
			// The control panel gets five column headers, a title, a total label and a log title,
			// all taken from PLang.
			this.setPanel(service.getControlPanel(new String[]{PLang.FIELDNET_SPACE_HEADER_1, PLang.FIELDNET_SPACE_HEADER_2, PLang.FIELDNET_SPACE_HEADER_3, PLang.FIELDNET_SPACE_HEADER_4, PLang.FIELDNET_SPACE_HEADER_5}, PLang.FIELDNET_SPACE_TITLE, PLang.FIELDNET_SPACE_TOTAL, PLang.FIELDNET_SPACE_LOG_TITLE));
		}
	}
	
	@Override
	public boolean close() {
		// Home leaves the panel; the services keep running.
		return true;
	}
	
	public void spaceCounterChanged(FieldNetServer server, int cpno, int type, int occupied, int available) {
		for(SpaceCounterService service : this.services) {
			// Services are matched by server port; only the first match is updated.
			if(server.usePort == service.server.usePort) {
				service.update();
				return;
			}
		}
	}
}
