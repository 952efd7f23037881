/*
 * Edits a tariff profile as a split pane: the left side shows the profile information and the
 * program list, and the right side shows one card per program. Loading parses TariffProfile and
 * Program elements into Program panels. Saving serialises each Program back into the same tags and
 * writes the result encoded with a one-byte key. The list, the programs array, the day type
 * chooser array and the card panel are kept in step by ProgramEditor; each edit updates all four
 * in matching order.
 */
package dksh.tariff.gui;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.BorderTool;
import dksh.tariff.TariffDayType;
import dksh.tariff.TariffLanguage;
import dksh.util.FileOperation;
import dksh.util.StringTool;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Profile editor: on the left (vert) the profile information and the program list, on the right the
 * selected program (day types, regular rate, adjustments). Reads and writes the TariffProfile file
 * that TariffProfile parses.
 */
public class ProfileEditor extends JSplitPane
{
	final TariffEditor editor;
	final ProfileInfo info = new ProfileInfo();
	final ProgramEditor progEditor = new ProgramEditor();
	final JPanel vert = new JPanel(new BorderLayout(0, 5));

	ProfileEditor(TariffEditor editor)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		this.editor = editor;
		setOpaque(false);
		vert.setOpaque(false);
		vert.add(info, BorderLayout.NORTH);
		vert.add(progEditor.listPanel, BorderLayout.CENTER);
		setLeftComponent(vert);
		setRightComponent(progEditor.rightPanel);
		// The divider starts at the editor's default left width; the user can move it afterwards.
		setDividerLocation(TariffEditor.DEFAULT_SPLIT_LEFT_WIDTH);
	}

	/**
	 * Empties the profile: no programs, information fields unset ("-").
	 */
	void newProfile()
	{
		// Clearing programs first also resets the right side to the empty "none" card.
		progEditor.clear();
		info.clear();
		// the left and right parts may have been moved into the tariff editor panel
		if (null == vert.getParent())
			setLeftComponent(vert);
		if (null == progEditor.rightPanel.getParent())
			setRightComponent(progEditor.rightPanel);
	}

	/**
	 * Loads the programs of a profile file; a file named *.xml is read as plain text, any other is
	 * decoded with the key.
	 */
	void openProfile(File file, byte key)
	{
		// New programs are appended to any already listed. Any failure is handled in one place:
		// the catch clears all programs, including ones added before the error, so a damaged file
		// never leaves a partial profile behind.
		try
		{
			String data;
			if (file.getName().toLowerCase().endsWith(".xml"))
				data = Xml.read(file);
			else
				data = Xml.readEncoded(file, key);
			// Only the content inside TariffProfile is kept. A null result means the element was
			// not found and is turned into an exception, so the catch below can handle it.
			data = Xml.get(data, "TariffProfile");
			if (null == data)
				throw new NullPointerException("TariffProfile");
			for (String programxml : Xml.get(data, "Program", -1))
				progEditor.addProgram(programxml);
			// Selecting the first program shows its card. Loading leaves the last added program
			// selected otherwise.
			if (progEditor.programs.size() > 0)
				progEditor.list.setSelectedIndex(0);
		}
		catch (Exception e)
		{
			Debug.setLog(DebugItem.TARIFF, e);
			progEditor.clear();
			// The message names the file and the key as two hex digits, so a wrong key can be told
			// apart from a damaged file.
			JOptionPane.showMessageDialog(this,
					TariffLanguage.PROFILE_DAMAGED.replace("%file%", file.getName()).replace("%key%", StringTool.getHexString(key, 2)),
					TariffLanguage.EDITOR_PROFILE_OPEN_ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Report lines for the printed tariff summary.
	 */
	ArrayList<String> getStepValueReport()
	{
		ArrayList<String> lines = new ArrayList<String>();
		for (ProgramEditor.Program program : progEditor.programs)
		{
			// Each program contributes a title line, then its regular rate type and step values,
			// then each adjustment's type and step values, in list and tab order.
			lines.add("Program [ " + program.dayType.getTitle() + " ]");
			lines.add(TariffLanguage.EDITOR_REGULAR + " " + program.regular.type.getValue());
			lines.addAll(program.regular.getStepValueReport());
			for (AdjustmentEditor adjustment : program.adjustments)
			{
				lines.add(TariffLanguage.EDITOR_ADJUSTMENT + " " + adjustment.type.getValue());
				lines.addAll(adjustment.getStepValueReport());
			}
		}
		return lines;
	}

	/**
	 * Car park, number, tariff class and effective date of the profile being edited; "-" when unset.
	 */
	class ProfileInfo extends JPanel
	{
		final JLabel carParkName = new JLabel("-");
		final JLabel carParkNo = new JLabel("-");
		final JLabel tariffClass = new JLabel("-");
		final JLabel effectivedate = new JLabel("-");

		ProfileInfo()
		{
			super(new GridLayout(4, 1, 0, 2));
			setOpaque(false);
			add(BorderTool.addTitledBorder(carParkName, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NAME));
			add(BorderTool.addTitledBorder(carParkNo, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NUMBER));
			add(BorderTool.addTitledBorder(tariffClass, TariffLanguage.EDITOR_PROFILE_TARIFF_CLASS));
			add(BorderTool.addTitledBorder(effectivedate, TariffLanguage.EDITOR_PROFILE_EFFECTIVE_DATE));
		}

		void clear()
		{
			carParkName.setText("-");
			carParkNo.setText("-");
			tariffClass.setText("-");
			effectivedate.setText("-");
		}

		/**
		 * The key a profile of this car park, number and class is encoded with; the same sum that
		 * TariffParameter builds for reading it.
		 */
		byte getEncodeKey()
		{
			// Both numbers are parsed from label text. While a label still shows "-", parseInt
			// throws NumberFormatException.
			return ProfileEditor.getEncodeKey(carParkName.getText(), Integer.parseInt(carParkNo.getText()), Integer.parseInt(tariffClass.getText()));
		}
	}

	static byte getEncodeKey(String carPark, int carParkNo, int tariffClass)
	{
		// The key is a byte sum that starts from a fixed seed and wraps modulo 256. For example,
		// carPark "A" (65), number 1 and class 2 give 202 + 65 + 1 + 2 = 270, which wraps to 14.
		byte key = (byte) 0xCA;
		for (int i = 0; i < carPark.length(); i++)
			key += carPark.charAt(i);
		key += carParkNo;
		key += tariffClass;
		key &= 0xFF;
		return key;
	}

	/**
	 * The programs of the profile, in file order (TariffProfile takes the first program whose day
	 * types match).
	 */
	class ProgramEditor implements ActionListener, ListSelectionListener
	{
		final ArrayList<Program> programs = new ArrayList<Program>();
		/**
		 * day type choosers of the programs, in the same order
		 */
		final ArrayList<DayTypeChooser> dayTypes = new ArrayList<DayTypeChooser>();
		final DefaultListModel<String> listModel = new DefaultListModel<String>();
		final JList<String> list = new JList<String>(listModel);
		final JButton add = new JButton(TariffLanguage.EDITOR_PROGRAM_ADD);
		final JButton remove = new JButton(TariffLanguage.EDITOR_PROGRAM_REMOVE);
		final JButton up = new JButton(TariffLanguage.EDITOR_PROGRAM_MOVE_UP);
		final JButton down = new JButton(TariffLanguage.EDITOR_PROGRAM_MOVE_DOWN);
		final JPanel listPanel = new JPanel(new BorderLayout(0, 5));
		final CardLayout cards = new CardLayout();
		final JPanel rightPanel = new JPanel(cards);
		/**
		 * Card names are built from this counter. clear never resets it, so names stay unique
		 * across loads.
		 */
		private int cardCount = 0;

		ProgramEditor()
		{
			listPanel.setOpaque(false);
			rightPanel.setOpaque(false);
			// The "none" card is the blank right side shown when no program is selected. clear has
			// to add it again after removeAll.
			rightPanel.add(new JLabel(""), "none");
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JPanel buttons = new JPanel(new GridLayout(4, 1, 3, 3));
			buttons.setOpaque(false);
			buttons.add(add);
			buttons.add(remove);
			buttons.add(up);
			buttons.add(down);
			listPanel.add(BorderTool.addTitledBorder(new JScrollPane(list), TariffLanguage.EDITOR_PROGRAM), BorderLayout.CENTER);
			listPanel.add(buttons, BorderLayout.SOUTH);
			add.addActionListener(this);
			remove.addActionListener(this);
			up.addActionListener(this);
			down.addActionListener(this);
			list.addListSelectionListener(this);
		}

		void clear()
		{
			programs.clear();
			dayTypes.clear();
			listModel.clear();
			rightPanel.removeAll();
			rightPanel.add(new JLabel(""), "none");
			cards.show(rightPanel, "none");
			rightPanel.revalidate();
			rightPanel.repaint();
		}

		Program addProgram()
		{
			// The program is added to programs before its list entry. The later setSelectedIndex
			// then fires valueChanged with an index that programs already covers, so the new card
			// is shown.
			Program program = new Program("program" + (cardCount++));
			programs.add(program);
			dayTypes.add(program.dayType);
			listModel.addElement(program.getTitle());
			rightPanel.add(program, program.card);
			list.setSelectedIndex(programs.size() - 1);
			return program;
		}

		/**
		 * Adds a program read from the content of a Program element.
		 */
		Program addProgram(String inputString)
		{
			Program program = addProgram();
			// A missing Available or Regular element throws here, and the caller's catch clears
			// the whole profile.
			program.openProfile(inputString);
			return program;
		}

		/**
		 * The program a new profile starts with: daily, one regular slot over the whole day.
		 */
		void addDefaultProgram()
		{
			Program program = addProgram();
			program.dayType.addType(TariffDayType.DAILY);
			program.regular.timeSlot.addSlot(program.regular.newRate());
			// The daily type is set after the list entry was created with the old title, so the
			// list text is refreshed explicitly.
			program.titleChanged();
		}

		void saveProfile(File file, byte key) throws Exception
		{
			String xml = "";
			for (Program program : programs)
				xml += Xml.add(program.getXmlString(), "Program", 1, true);
			// Each program is wrapped in its own Program element and then in a single
			// TariffProfile element. This is the layout openProfile reads back.
			xml = Xml.add(xml, "TariffProfile");
			if (null != file.getParentFile() && !file.getParentFile().exists())
				file.getParentFile().mkdirs();
			// The file is always written encoded with the key, even when its name ends in .xml.
			FileOperation.writeEncodedFile(file, xml, key);
		}

		public void actionPerformed(ActionEvent ae)
		{
			int index = list.getSelectedIndex();
			if (ae.getSource() == add)
			{
				Program program = addProgram();
				program.regular.timeSlot.addSlot(program.regular.newRate());
			}
			else if (ae.getSource() == remove && index >= 0)
			{
				// Removal asks for confirmation and shows the program's list title. Anything other
				// than OK leaves everything unchanged.
				if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(rightPanel, TariffLanguage.EDITOR_PROGRAM_REMOVE_CONFIRM + "\n"
						+ listModel.get(index), TariffLanguage.EDITOR_PROGRAM_REMOVE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE))
					return;
				Program program = programs.remove(index);
				dayTypes.remove(program.dayType);
				rightPanel.remove(program);
				listModel.remove(index);
				// The next program moves up into the removed slot. For example, removing index 2
				// of 3 selects index 1. Removing the only program selects -1, which valueChanged
				// ignores, so the "none" card is shown explicitly below.
				list.setSelectedIndex(Math.min(index, programs.size() - 1));
				if (programs.size() == 0)
					cards.show(rightPanel, "none");
			}
			else if ((ae.getSource() == up && index > 0) || (ae.getSource() == down && index >= 0 && index < programs.size() - 1))
			{
				// The up and down buttons swap the program with its neighbour. For example, down
				// on index 1 gives target 2. The button is ignored at the matching end of the
				// list.
				int target = index + (ae.getSource() == up ? -1 : 1);
				Program program = programs.remove(index);
				programs.add(target, program);
				// dayTypes is removed by object and reinserted at the target, so it keeps the same
				// order as programs.
				dayTypes.remove(program.dayType);
				dayTypes.add(target, program.dayType);
				listModel.remove(index);
				listModel.add(target, program.getTitle());
				list.setSelectedIndex(target);
			}
		}

		public void valueChanged(ListSelectionEvent lse)
		{
			int index = list.getSelectedIndex();
			// The range check skips the -1 and the transient indexes that list model changes fire
			// while the list and programs are out of step.
			if (index >= 0 && index < programs.size())
			{
				cards.show(rightPanel, programs.get(index).card);
				// The tariff editor is told the title of the program being shown, when there is
				// one.
				if (null != editor)
					editor.showProgram(programs.get(index).getTitle());
			}
		}

		/**
		 * One program: its day types, regular rate and adjustments as tabs.
		 */
		class Program extends JPanel implements ActionListener
		{
			final String card;
			final JTabbedPane tabs = new JTabbedPane();
			/**
			 * Each change of day types refreshes this program's title in the list.
			 */
			final DayTypeChooser dayType = new DayTypeChooser(new Runnable()
			{
				public void run()
				{
					titleChanged();
				}
			});
			final RegularEditor regular = new RegularEditor();
			final ArrayList<AdjustmentEditor> adjustments = new ArrayList<AdjustmentEditor>();
			final JButton addAdjustment = new JButton(TariffLanguage.EDITOR_ADJUSTMENT_ADD);
			final JButton removeAdjustment = new JButton(TariffLanguage.EDITOR_ADJUSTMENT_REMOVE);

			Program(String card)
			{
				super(new BorderLayout(0, 5));
				this.card = card;
				setOpaque(false);
				tabs.addTab(TariffLanguage.EDITOR_DAYTYPE, dayType);
				tabs.addTab(TariffLanguage.EDITOR_REGULAR, regular);
				// The regular tab opens first; addAdjustment later moves the selection to each new
				// adjustment tab.
				tabs.setSelectedComponent(regular);
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
				buttons.setOpaque(false);
				buttons.add(addAdjustment);
				buttons.add(removeAdjustment);
				add(buttons, BorderLayout.NORTH);
				add(tabs, BorderLayout.CENTER);
				addAdjustment.addActionListener(this);
				removeAdjustment.addActionListener(this);
			}

			String getTitle()
			{
				return "Program [ " + dayType.getTitle() + " ]";
			}

			void titleChanged()
			{
				// indexOf is -1 until the program has been added to programs, and the list is left
				// alone in that case.
				int index = programs.indexOf(this);
				if (index >= 0)
					listModel.set(index, getTitle());
			}

			AdjustmentEditor addAdjustment(int tariffType)
			{
				AdjustmentEditor adjustment = new AdjustmentEditor(tabs, tariffType);
				adjustments.add(adjustment);
				tabs.addTab(TariffLanguage.EDITOR_ADJUSTMENT + " " + tariffType, adjustment);
				tabs.setSelectedComponent(adjustment);
				return adjustment;
			}

			public void actionPerformed(ActionEvent ae)
			{
				if (ae.getSource() == addAdjustment)
				{
					// New adjustments take the next tariff type after the regular one. For
					// example, with regular type 1 and two adjustments, the new one gets type 4.
					AdjustmentEditor adjustment = addAdjustment(regular.type.getValue() + adjustments.size() + 1);
					adjustment.timeSlot.addSlot(adjustment.newRate());
				}
				else if (ae.getSource() == removeAdjustment && tabs.getSelectedComponent() instanceof AdjustmentEditor)
				{
					AdjustmentEditor adjustment = (AdjustmentEditor) tabs.getSelectedComponent();
					adjustments.remove(adjustment);
					tabs.remove(adjustment);
				}
			}

			String getXmlString()
			{
				String xml = "";
				// The element order is Available, Regular, then each Adjustment. openProfile reads
				// back the same tag names.
				xml += Xml.add(dayType.getXmlString(), "Available", 2, true);
				xml += Xml.add(regular.getXmlString(), "Regular", 2);
				for (AdjustmentEditor adjustment : adjustments)
					xml += Xml.add(adjustment.getXmlString(), "Adjustment", 2);
				return xml;
			}

			void openProfile(String inputString)
			{
				String data = Xml.get(inputString, "Available");
				if (null == data)
					throw new NullPointerException("Available");
				dayType.openProfile(data);
				data = Xml.get(inputString, "Regular");
				if (null == data)
					throw new NullPointerException("Regular");
				regular.openProfile(data);
				for (String adjxml : Xml.get(inputString, "Adjustment", -1))
					addAdjustment(1).openProfile(adjxml);
				// Each addAdjustment selected its own tab, so the regular tab is selected again at
				// the end.
				tabs.setSelectedComponent(regular);
			}
		}
	}
}
