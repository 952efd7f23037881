/*
 * Edits the time slots of a rate. TimeSlots keeps its slots list, the slotList panel and a
 * CardLayout of rate editors in step. Each slot's RateEditor sits in the layout under a unique
 * card name, and select highlights one day bar and shows its card. A Slot pairs a PeriodEditor day
 * bar with a RateEditor and keeps its title label and the rate's time text current. Its popup sets
 * times, cut mode, path mode (adjustments only), single or dual period and colour, and moves the
 * slot. Subclasses supply newRate, newLogic and the surrounding XML.
 */
package dksh.tariff.gui;

import dksh.guitool.AlphaColorChooser;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JTimeChooser;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffPeriod;
import dksh.tariff.TariffSlotCutMode;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Common part of the regular and adjustment editors: the tariff type and the list of time slots,
 * each slot a day bar (PeriodEditor) with its rate editor. Subclasses make the rate editors and
 * write the XML.
 */
public abstract class PaymentEditor extends JPanel
{
	final JIntegerChooser type = new JIntegerChooser(1, 0, 999, 1);
	final TimeSlots timeSlot = new TimeSlots();
	final JButton addSlot = new JButton(TariffLanguage.EDITOR_TIMESLOT_ADD);
	final JButton removeSlot = new JButton(TariffLanguage.EDITOR_TIMESLOT_REMOVE);
	final JButton addLogic = new JButton(TariffLanguage.EDITOR_LOGICSLOT_ADD);
	/**
	 * Listener of the slot buttons, apart from actionPerformed, which AdjustmentEditor uses for its
	 * type field.
	 */
	private final ActionListener slotButtons = new ActionListener()
	{
		public void actionPerformed(ActionEvent ae)
		{
			// addSlot ignores a null rate, so adding a logic slot does nothing where newLogic
			// returns null.
			if (ae.getSource() == addSlot)
				timeSlot.addSlot(newRate());
			else if (ae.getSource() == addLogic)
				timeSlot.addSlot(newLogic());
			else if (ae.getSource() == removeSlot)
				timeSlot.removeSlot(timeSlot.selected);
		}
	};

	PaymentEditor()
	{
		super(new BorderLayout(0, 5));
		setOpaque(false);
		setBorder(new EmptyBorder(5, 5, 5, 5));

		// The width is fixed at 100 pixels; the preferred height is kept.
		type.setPreferredSize(new Dimension(100, type.getPreferredSize().height));
		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		north.setOpaque(false);
		north.add(BorderTool.addTitledBorder(type, TariffLanguage.EDITOR_RATE_TYPE));
		north.add(addSlot);
		// logic slots only exist in adjustments
		if (this instanceof AdjustmentEditor)
			north.add(addLogic);
		north.add(removeSlot);

		add(north, BorderLayout.NORTH);
		add(timeSlot, BorderLayout.CENTER);

		addSlot.addActionListener(slotButtons);
		addLogic.addActionListener(slotButtons);
		removeSlot.addActionListener(slotButtons);
	}

	abstract RateEditor newRate();

	/**
	 * Editor for a logic slot (a rate with no step length); null where logic slots are not offered.
	 */
	RateEditor newLogic()
	{
		return null;
	}

	abstract String getXmlString();

	abstract void openProfile(String inputString);

	/**
	 * Lines for the printed tariff report: one per slot with its periods, amount and step.
	 */
	ArrayList<String> getStepValueReport()
	{
		ArrayList<String> lines = new ArrayList<String>();
		for (Slot slot : timeSlot.slots)
		{
			// One line per slot: rate title, period text, "$" amount, " / " step and "s", in slot
			// order.
			lines.add(slot.rate.rateTitle.getText() + " " + slot.period.getPeriodText() + " $" + slot.rate.amount.getValue() + " / "
					+ slot.rate.step.getValue() + "s");
		}
		return lines;
	}

	/**
	 * The slots of this rate, top one first (TariffRegularRate takes the first usable slot).
	 */
	class TimeSlots extends JPanel
	{
		final ArrayList<Slot> slots = new ArrayList<Slot>();
		final JPanel slotList = new JPanel();
		/**
		 * Cards are named "slot0", "slot1" and so on from cardCount, which is never reset, so a
		 * new slot never reuses the name of a removed one. The "none" card is an empty label shown
		 * when nothing is selected.
		 */
		final CardLayout rateCards = new CardLayout();
		final JPanel ratePanel = new JPanel(rateCards);
		Slot selected = null;
		private int cardCount = 0;

		TimeSlots()
		{
			super(new BorderLayout(0, 5));
			setOpaque(false);
			slotList.setLayout(new BoxLayout(slotList, BoxLayout.Y_AXIS));
			slotList.setOpaque(false);
			ratePanel.setOpaque(false);
			ratePanel.add(new JLabel(""), "none");

			JPanel holder = new JPanel(new BorderLayout());
			holder.setOpaque(false);
			holder.add(slotList, BorderLayout.NORTH);
			JScrollPane scroll = new JScrollPane(holder);
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);

			add(BorderTool.addTitledBorder(scroll, TariffLanguage.EDITOR_TIMESLOT_TITLE), BorderLayout.CENTER);
			add(ratePanel, BorderLayout.SOUTH);
		}

		Slot addSlot(RateEditor rate)
		{
			if (null == rate)
				return null;
			Slot slot = new Slot(rate);
			slot.card = "slot" + (cardCount++);
			ratePanel.add(rate, slot.card);
			slots.add(slot);
			slotList.add(slot);
			// A new slot becomes the selected one and its rate card is shown.
			select(slot);
			return slot;
		}

		void removeSlot(Slot slot)
		{
			if (null == slot)
				return;
			slots.remove(slot);
			slotList.remove(slot);
			ratePanel.remove(slot.rate);
			// After a removal the last remaining slot is selected, or none.
			select(slots.size() > 0 ? slots.get(slots.size() - 1) : null);
		}

		void moveSlot(Slot slot, int shift)
		{
			// Moving the top slot up gives index -1 and moving the bottom slot down gives index
			// size(); both are ignored.
			int index = slots.indexOf(slot) + shift;
			if (index < 0 || index >= slots.size())
				return;
			slots.remove(slot);
			slots.add(index, slot);
			// The panel is rebuilt from the list so the order on screen matches the order written
			// to XML.
			slotList.removeAll();
			for (Slot s : slots)
				slotList.add(s);
			select(slot);
		}

		void select(Slot slot)
		{
			selected = slot;
			for (Slot s : slots)
				s.period.setSelected(s == slot);
			rateCards.show(ratePanel, null == slot ? "none" : slot.card);
			revalidate();
			repaint();
		}

		void clear()
		{
			// Iterates over a copy because removeSlot shrinks slots; looping over slots itself
			// would throw ConcurrentModificationException.
			for (Slot slot : new ArrayList<Slot>(slots))
				removeSlot(slot);
		}

		/**
		 * The Slot elements, without the TimeSlot wrapper.
		 */
		String getXmlString()
		{
			String xml = "";
			for (Slot slot : slots)
			{
				String data = "";
				data += Xml.add(AlphaColorChooser.toXmlString(slot.period.color), "Color");
				data += Xml.add(slot.period.cutMode.toString(), "CutMode");
				// PathMode is written only for adjustments, matching the menu item that edits it.
				if (PaymentEditor.this instanceof AdjustmentEditor)
					data += Xml.add("" + slot.pathMode, "PathMode");
				data += slot.rate.getXmlString();
				for (TariffPeriod period : slot.period.getPeriods())
				{
					// Each period is stored as start and length in seconds, e.g. 07:00 to 19:00
					// gives Start 25200 and Duration 43200.
					data += Xml.add(Xml.add("" + period.getStart(), "Start") + Xml.add("" + period.getDuration(), "Duration"), "Period", 5);
				}
				xml += Xml.add(data, "Slot", 4);
			}
			return xml;
		}

		/**
		 * Replaces the slots with the Slot elements in the content of a TimeSlot element.
		 */
		void openProfile(String inputString)
		{
			clear();
			for (String slotxml : Xml.get(inputString, "Slot", -1))
			{
				String ratexml = Xml.get(slotxml, "Rate");
				if (null == ratexml)
					throw new NullPointerException("Rate");
				// a rate without step length is a logic slot
				RateEditor rate = null;
				// A StepLength of "0" marks a logic slot. In editors where newLogic returns null,
				// the next check falls back to a regular rate.
				if ("0".equals(Xml.get(ratexml, "StepLength")))
					rate = newLogic();
				if (null == rate)
					rate = newRate();
				Slot slot = addSlot(rate);
				rate.openProfile(ratexml);
				String data = Xml.get(slotxml, "Color");
				if (null != data)
					slot.period.setColor(AlphaColorChooser.parseColor(data));
				data = Xml.get(slotxml, "CutMode");
				if (null != data && null != TariffSlotCutMode.getEnum(data))
					slot.period.setCutMode(TariffSlotCutMode.getEnum(data));
				data = Xml.get(slotxml, "PathMode");
				if (null != data)
					slot.pathMode = Integer.parseInt(data);
				ArrayList<String> periods = Xml.get(slotxml, "Period", -1);
				// The slot is reduced to a single period first, so one Period element leaves it
				// single. Only the first two elements are read.
				slot.period.removePeriod(1);
				for (int i = 0; i < periods.size() && i < 2; i++)
				{
					int start = Integer.parseInt(Xml.get(periods.get(i), "Start"));
					int duration = Integer.parseInt(Xml.get(periods.get(i), "Duration"));
					// The end is start plus duration, e.g. Start 79200 and Duration 7200 end at
					// 86400 (24:00).
					slot.period.setPeriod(i, start, start + duration);
				}
			}
			// Each addSlot selected its own slot in turn, so selection is moved back to the top
			// slot.
			select(slots.size() > 0 ? slots.get(0) : null);
		}
	}

	/**
	 * One time slot: its day bar and its rate. A right click on the bar opens the slot settings.
	 */
	class Slot extends JPanel implements ActionListener
	{
		final RateEditor rate;
		final PeriodEditor period = new PeriodEditor(false);
		final JLabel title = new JLabel();
		/**
		 * 0 for multiple path and 1 for single path, as offered in the path mode menu.
		 */
		int pathMode = 0;
		String card;
		final JPopupMenu menu = new JPopupMenu();
		final JMenuItem setTime = new JMenuItem(TariffLanguage.EDITOR_TIMESLOT_CONFIG_TIME);
		final JMenuItem setCutMode = new JMenuItem(TariffLanguage.EDITOR_TIMESLOT_CONFIG_CUTMODE);
		final JMenuItem setPathMode = new JMenuItem(TariffLanguage.EDITOR_TIMESLOT_CONFIG_PATHMODE);
		final JMenuItem setPeriodMode = new JMenuItem(TariffLanguage.EDITOR_TIMESLOT_CONFIG_PERIOD_MODE);
		final JMenuItem setColor = new JMenuItem(TariffLanguage.EDITOR_TIMESLOT_CONFIG_COLOR);
		final JMenuItem moveUp = new JMenuItem(TariffLanguage.EDITOR_TIMESLOT_CONFIG_MOVE_UP);
		final JMenuItem moveDown = new JMenuItem(TariffLanguage.EDITOR_TIMESLOT_CONFIG_MOVE_DOWN);

		Slot(RateEditor rate)
		{
			super(new BorderLayout(5, 0));
			this.rate = rate;
			setOpaque(false);
			setBorder(new EmptyBorder(2, 2, 2, 2));
			// Random colour until openProfile sets the stored one.
			period.setColor(AlphaColorChooser.randomColor());
			add(period, BorderLayout.WEST);
			add(title, BorderLayout.CENTER);
			menu.add(setTime);
			menu.add(setCutMode);
			if (PaymentEditor.this instanceof AdjustmentEditor)
				menu.add(setPathMode);
			menu.add(setPeriodMode);
			menu.add(setColor);
			menu.addSeparator();
			menu.add(moveUp);
			menu.add(moveDown);
			for (JMenuItem item : new JMenuItem[] { setTime, setCutMode, setPathMode, setPeriodMode, setColor, moveUp, moveDown })
				item.addActionListener(this);
			MouseAdapter ma = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent me)
				{
					timeSlot.select(Slot.this);
					// Any press selects the slot; the platform popup trigger or the right button
					// also opens the menu.
					if (me.isPopupTrigger() || MouseEvent.BUTTON3 == me.getButton())
						menu.show(me.getComponent(), me.getX(), me.getY());
				}
			};
			period.addMouseListener(ma);
			title.addMouseListener(ma);
			period.addActionListener(this);
			// Enter in the title field, or losing focus below, refreshes the label and the rate's
			// time text.
			rate.rateTitle.addActionListener(this);
			rate.rateTitle.addFocusListener(new java.awt.event.FocusAdapter()
			{
				@Override
				public void focusLost(java.awt.event.FocusEvent fe)
				{
					update();
				}
			});
			update();
		}

		void update()
		{
			title.setText(rate.rateTitle.getText());
			rate.updateTime(period.getPeriodText());
		}

		public void actionPerformed(ActionEvent ae)
		{
			Object src = ae.getSource();
			if (src == period || src == rate.rateTitle)
				update();
			else if (src == setTime)
				setAbsoluteTime();
			else if (src == setCutMode)
			{
				JComboBox<String> modes = new JComboBox<String>(TariffSlotCutMode.getTags());
				modes.setSelectedItem(period.cutMode.getTag());
				if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(this, modes, TariffLanguage.EDITOR_TIMESLOT_CONFIG_CUTMODE,
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))
					period.setCutMode(TariffSlotCutMode.getEnum((String) modes.getSelectedItem()));
			}
			else if (src == setPathMode)
			{
				JComboBox<String> modes = new JComboBox<String>(new String[] { "0 - Multiple Path", "1 - Single Path" });
				// Any value other than 1 is shown as multiple path.
				modes.setSelectedIndex(pathMode == 1 ? 1 : 0);
				if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(this, modes, TariffLanguage.EDITOR_TIMESLOT_CONFIG_PATHMODE,
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))
					pathMode = modes.getSelectedIndex();
			}
			else if (src == setPeriodMode)
			{
				JComboBox<String> modes = new JComboBox<String>(new String[] { TariffLanguage.EDITOR_TIMESLOT_CONFIG_PERIOD_SINGLE,
						TariffLanguage.EDITOR_TIMESLOT_CONFIG_PERIOD_DUAL });
				modes.setSelectedIndex(period.isDual() ? 1 : 0);
				if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(this, modes, TariffLanguage.EDITOR_TIMESLOT_CONFIG_PERIOD_MODE,
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))
				{
					if (modes.getSelectedIndex() == 1 && !period.isDual())
					{
						// dual period: the second period starts the day, the first one ends it
						int first = period.starts[0] == 0 ? 22 * 3600 : period.starts[0];
						// A start of 00:00 becomes 22:00: the second period is 00:00 to 06:00 and
						// the first 22:00 to 24:00. A start of 08:00 gives 00:00 to 06:00 and
						// 08:00 to 24:00; a start of 03:00 gives 00:00 to 03:00 and 03:00 to
						// 24:00.
						period.setPeriod(1, 0, Math.min(first, 6 * 3600));
						period.setPeriod(0, first, 86400);
					}
					else if (modes.getSelectedIndex() == 0 && period.isDual())
						period.removePeriod(1);
				}
			}
			else if (src == setColor)
			{
				// null means the dialog was cancelled, and the colour stays.
				Color color = JColorChooser.showDialog(this, TariffLanguage.EDITOR_TIMESLOT_CONFIG_COLOR, period.color);
				if (null != color)
					period.setColor(color);
			}
			else if (src == moveUp)
				timeSlot.moveSlot(this, -1);
			else if (src == moveDown)
				timeSlot.moveSlot(this, 1);
		}

		private void setAbsoluteTime()
		{
			int count = period.isDual() ? 2 : 1;
			JTimeChooser[] starts = new JTimeChooser[count];
			JTimeChooser[] ends = new JTimeChooser[count];
			JPanel panel = new JPanel(new GridLayout(count, 2, 5, 5));
			for (int i = 0; i < count; i++)
			{
				starts[i] = new JTimeChooser(0, 0, 0);
				starts[i].setSecondsOfDay(period.starts[i]);
				ends[i] = new JTimeChooser(0, 0, 0);
				// An end of 86400 would be out of a day's range, so it is shown as 00:00.
				ends[i].setSecondsOfDay(period.ends[i] % 86400);
				panel.add(BorderTool.addTitledBorder(starts[i], TariffLanguage.EDITOR_TIMESLOT_CONFIG_TIME_START));
				panel.add(BorderTool.addTitledBorder(ends[i], TariffLanguage.EDITOR_TIMESLOT_CONFIG_TIME_END));
			}
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, panel, TariffLanguage.EDITOR_TIMESLOT_CONFIG_TIME,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))
				return;
			for (int i = 0; i < count; i++)
			{
				int start = starts[i].getSecondsOfDay();
				int end = ends[i].getSecondsOfDay();
				// an end at or before the start means midnight (24:00)
				if (end <= start)
					end = 86400;
				// Periods are applied in index order, the first period before the second.
				period.setPeriod(i, start, end);
			}
		}
	}
}
