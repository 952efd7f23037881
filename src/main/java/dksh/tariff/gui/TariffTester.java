/*
 * A test panel that runs TariffCalculator on saved profiles and shows the results. The car park,
 * number and class combos chain like the open panel: a park change refills the numbers and
 * classes, and a number change refills the classes. The lists are read again whenever the panel is
 * added to a visible hierarchy. Coupons build up in two parallel lists shown in a JList. Calculate
 * builds a TariffParameter on the event thread, runs the calculation on a worker thread with
 * optional debug logging, and passes the result back to showResult on the event thread.
 */
package dksh.tariff.gui;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.debug.DebugTextArea;
import dksh.guitool.BorderTool;
import dksh.guitool.JDateTimeChooser;
import dksh.guitool.JDoubleField;
import dksh.tariff.TariffCalculator;
import dksh.tariff.TariffCouponType;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffParameter;
import dksh.tariff.TariffProfileStore;
import dksh.tariff.TariffResult;
import dksh.tariff.TariffResultStep;
import dksh.tariff.TariffRoundUpMode;
import dksh.tariff.TariffSpecialDayList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Tries a stay on the saved profiles: choose car park, number and class, entry and payment time and
 * coupons, then Calculate runs TariffCalculator and shows the result with its steps (and, with the
 * debug box ticked, the calculation log).
 */
public class TariffTester extends JPanel implements ActionListener
{
	final JComboBox<String> carPark = new JComboBox<String>();
	final JComboBox<String> carParkNo = new JComboBox<String>();
	final JComboBox<String> tariffClass = new JComboBox<String>();
	final JDateTimeChooser entry = new JDateTimeChooser();
	final JDateTimeChooser payment = new JDateTimeChooser();
	/**
	 * The round mode tags are turned back into a TariffRoundUpMode with getEnum in getParameter.
	 */
	final JComboBox<String> roundMode = new JComboBox<String>(TariffRoundUpMode.getTags());
	final JComboBox<String> couponType = new JComboBox<String>(TariffCouponType.getFilteredTags());
	final JDoubleField couponValue = new JDoubleField(0.0);
	final JButton couponAdd = new JButton(TariffLanguage.EDITOR_TESTER_CALCULATE_COUPON_ADD);
	final JButton couponClear = new JButton(TariffLanguage.EDITOR_TESTER_CALCULATE_COUPON_CLEAR);
	/**
	 * couponModel, couponTypes and couponValues stay index-aligned: entry i of each describes the
	 * same coupon, because they are only ever appended together or cleared together.
	 */
	final DefaultListModel<String> couponModel = new DefaultListModel<String>();
	final ArrayList<TariffCouponType> couponTypes = new ArrayList<TariffCouponType>();
	final ArrayList<Double> couponValues = new ArrayList<Double>();
	final JButton calculate = new JButton(TariffLanguage.EDITOR_TESTER_CALCULATE);
	/**
	 * shows the calculation log of the next calculations while ticked
	 */
	final JCheckBox calcStep = new JCheckBox(TariffLanguage.EDITOR_TESTER_DEBUG_ENABLE, false);
	final JLabel message = new JLabel(" ");
	final JPanel resultPanel = new JPanel();
	/**
	 * Collects the TARIFF debug output while a debug calculation is running.
	 */
	final DebugTextArea debugText = new DebugTextArea(DebugItem.TARIFF, true);
	final JTabbedPane resultTabs = new JTabbedPane();

	/**
	 * The editor holding the tester (null in the tariff calculator panel) is not needed.
	 */
	public TariffTester(TariffEditor editor)
	{
		super(new BorderLayout(5, 5));
		setOpaque(false);
		setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanel profile = new JPanel(new GridLayout(3, 1, 3, 3));
		profile.setOpaque(false);
		profile.add(BorderTool.addTitledBorder(carPark, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NAME));
		profile.add(BorderTool.addTitledBorder(carParkNo, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NUMBER));
		profile.add(BorderTool.addTitledBorder(tariffClass, TariffLanguage.EDITOR_PROFILE_TARIFF_CLASS));

		// The time is cut to whole minutes; for example 10:15:42.5 becomes 10:15:00, and the entry
		// time is set 3600000 ms (one hour) before it.
		long now = System.currentTimeMillis() / 60000 * 60000;
		entry.setDateTime(now - 3600000L);
		payment.setDateTime(now);
		JPanel times = new JPanel(new GridLayout(1, 2, 3, 3));
		times.setOpaque(false);
		times.add(BorderTool.addTitledBorder(entry, TariffLanguage.EDITOR_TESTER_ENTRY));
		times.add(BorderTool.addTitledBorder(payment, TariffLanguage.EDITOR_TESTER_PAYMENT));

		JPanel couponInput = new JPanel(new GridLayout(2, 2, 3, 3));
		couponInput.setOpaque(false);
		couponInput.add(BorderTool.addTitledBorder(couponType, TariffLanguage.EDITOR_TESTER_CALCULATE_COUPON_TITLE1));
		couponInput.add(BorderTool.addTitledBorder(couponValue, TariffLanguage.EDITOR_TESTER_CALCULATE_COUPON_TITLE2));
		couponInput.add(couponAdd);
		couponInput.add(couponClear);
		JPanel coupons = new JPanel(new BorderLayout(3, 3));
		coupons.setOpaque(false);
		coupons.add(couponInput, BorderLayout.NORTH);
		coupons.add(new JScrollPane(new JList<String>(couponModel)), BorderLayout.CENTER);

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		actions.setOpaque(false);
		actions.add(BorderTool.addTitledBorder(roundMode, "Round Time"));
		actions.add(calcStep);
		calcStep.setOpaque(false);
		calcStep.setToolTipText(TariffLanguage.EDITOR_TESTER_DEBUG_TIP);

		JPanel input = new JPanel(new BorderLayout(5, 5));
		input.setOpaque(false);
		input.add(profile, BorderLayout.NORTH);
		input.add(times, BorderLayout.CENTER);
		input.add(BorderTool.addTitledBorder(coupons, TariffLanguage.EDITOR_TESTER_CALCULATE_COUPON), BorderLayout.SOUTH);

		JPanel left = new JPanel(new BorderLayout(5, 5));
		left.setOpaque(false);
		left.add(input, BorderLayout.CENTER);
		JPanel south = new JPanel(new GridLayout(3, 1, 3, 3));
		south.setOpaque(false);
		south.add(actions);
		south.add(calculate);
		south.add(message);
		left.add(south, BorderLayout.SOUTH);

		resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
		resultPanel.setOpaque(false);
		JPanel resultHolder = new JPanel(new BorderLayout());
		resultHolder.setOpaque(false);
		resultHolder.add(resultPanel, BorderLayout.NORTH);
		resultTabs.addTab(TariffLanguage.EDITOR_TESTER_CALCULATE_RESULT, new JScrollPane(resultHolder));
		resultTabs.addTab(TariffLanguage.EDITOR_TESTER_CALCULATE_DEBUG_STEP, new JScrollPane(debugText));

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(left), resultTabs);
		split.setOpaque(false);
		add(split, BorderLayout.CENTER);

		couponAdd.addActionListener(this);
		couponClear.addActionListener(this);
		calculate.addActionListener(this);
		// tariffClass gets no listener, because no other list depends on it.
		carPark.addActionListener(this);
		carParkNo.addActionListener(this);

		// the profile lists are read again each time the tester is shown, so new saves appear
		addAncestorListener(new AncestorListener()
		{
			public void ancestorAdded(AncestorEvent event)
			{
				refreshProfiles();
			}

			public void ancestorRemoved(AncestorEvent event)
			{}

			public void ancestorMoved(AncestorEvent event)
			{}
		});
		refreshProfiles();
	}

	void refreshProfiles()
	{
		// The current park is remembered across the refill; on a non-editable combo,
		// setSelectedItem ignores a value that is no longer listed, so the first park stays
		// selected in that case.
		Object selected = carPark.getSelectedItem();
		// The listener is detached so that refilling the list does not trigger fillNumbers once
		// per change; fillNumbers is called once at the end.
		carPark.removeActionListener(this);
		carPark.removeAllItems();
		String[] parks = TariffProfileStore.listAllParks();
		if (null != parks)
		{
			for (String park : parks)
				carPark.addItem(park);
		}
		if (null != selected)
			carPark.setSelectedItem(selected);
		carPark.addActionListener(this);
		// Numbers and classes are always rebuilt from scratch, so their earlier selections are not
		// kept.
		fillNumbers();
	}

	private void fillNumbers()
	{
		carParkNo.removeActionListener(this);
		carParkNo.removeAllItems();
		if (null != carPark.getSelectedItem())
		{
			for (Integer no : TariffProfileStore.listCPNo((String) carPark.getSelectedItem()))
				carParkNo.addItem("" + no);
		}
		carParkNo.addActionListener(this);
		fillClasses();
	}

	private void fillClasses()
	{
		// tariffClass has no listener, so it can be cleared and refilled without a detach.
		tariffClass.removeAllItems();
		if (null != carParkNo.getSelectedItem())
		{
			for (Integer cl : TariffProfileStore.listTariffClass((String) carPark.getSelectedItem(), Integer.parseInt((String) carParkNo.getSelectedItem())))
				tariffClass.addItem("" + cl);
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == carPark)
			fillNumbers();
		else if (ae.getSource() == carParkNo)
			fillClasses();
		else if (ae.getSource() == couponAdd)
		{
			// The chosen tag is mapped back to its enum; its type and value are then appended to
			// all three coupon lists together.
			TariffCouponType type = TariffCouponType.getEnum((String) couponType.getSelectedItem());
			couponTypes.add(type);
			couponValues.add(couponValue.getValue());
			couponModel.addElement(type.getTag() + " : " + couponValue.getValue());
		}
		else if (ae.getSource() == couponClear)
		{
			couponTypes.clear();
			couponValues.clear();
			couponModel.clear();
		}
		else if (ae.getSource() == calculate)
			calculate();
	}

	/**
	 * The parameter for the chosen profile, times, rounding and coupons.
	 */
	TariffParameter getParameter()
	{
		// Throws if a time or a selection cannot be used; calculate turns any such exception into
		// the time check message.
		TariffParameter para = new TariffParameter((String) carPark.getSelectedItem(), Integer.parseInt((String) carParkNo.getSelectedItem()),
				Integer.parseInt((String) tariffClass.getSelectedItem()), new Date(entry.getTime()), new Date(payment.getTime()));
		TariffRoundUpMode mode = TariffRoundUpMode.getEnum((String) roundMode.getSelectedItem());
		// Entry and payment times are both rounded with the same chosen mode before any coupons
		// are added.
		para.roundEntryTime(mode);
		para.roundPaymentTime(mode);
		for (int i = 0; i < couponTypes.size(); i++)
		{
			// A daily time coupon is passed by value only, through addDailyCoupon; every other
			// type goes through addCoupon with its type.
			if (TariffCouponType.DAILY_TIME_COUPON == couponTypes.get(i))
				para.addDailyCoupon(couponValues.get(i));
			else
				para.addCoupon(couponTypes.get(i), couponValues.get(i));
		}
		return para;
	}

	/**
	 * Runs the calculation off the event thread and shows the result when done.
	 */
	void calculate()
	{
		// All three profile selections must be present; otherwise the parse calls in getParameter
		// would fail.
		if (null == carPark.getSelectedItem() || null == carParkNo.getSelectedItem() || null == tariffClass.getSelectedItem())
		{
			message.setText(TariffLanguage.EDITOR_TESTER_CALCULATE_PROFILE_NOT_SELECTED);
			return;
		}
		final TariffParameter para;
		try
		{
			para = getParameter();
		}
		catch (Exception e)
		{
			message.setText(TariffLanguage.EDITOR_TESTER_CALCULATE_PROFILE_TIME_CHECK);
			return;
		}
		// The button stays disabled until showResult enables it again, so this panel runs only one
		// calculation at a time.
		calculate.setEnabled(false);
		message.setText("...");
		// The checkbox is read here on the event thread, so ticking it during a run has no effect
		// on that run.
		final boolean debug = calcStep.isSelected();
		new Thread("Tariff Tester Calculation")
		{
			@Override
			public void run()
			{
				// The current show level is saved so it can be restored after the run at level 8.
				int oriLevel = DebugItem.TARIFF.getShowLevel();
				TariffResult result = null;
				String error = null;
				if (debug)
				{
					debugText.setText("");
					DebugItem.TARIFF.setShowLevel(8);
					Debug.addDebugWriter(debugText);
				}
				try
				{
					// special days edited or saved since the last load are read again, as the
					// calculator's daily buffer clearance does
					if (TariffSpecialDayList.isSpecialDayUpdated())
						TariffSpecialDayList.loadSetting();
					result = TariffCalculator.calc(para);
				}
				catch (Exception e)
				{
					// Only the message is kept; when it is null, showResult shows "Error".
					error = e.getMessage();
				}
				finally
				{
					// The finally block detaches the debug writer and restores the level even when
					// the calculation throws.
					if (debug)
					{
						Debug.removeDebugWriter(debugText);
						DebugItem.TARIFF.setShowLevel(oriLevel);
					}
				}
				// Copied into finals so the anonymous Runnable can read them.
				final TariffResult finalResult = result;
				final String finalError = error;
				// Swing components are updated only on the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						showResult(finalResult, finalError);
					}
				});
			}
		}.start();
	}

	void showResult(TariffResult result, String error)
	{
		calculate.setEnabled(true);
		// Clears the previous result even when this run failed.
		resultPanel.removeAll();
		if (null == result)
		{
			message.setText(null == error ? "Error" : error);
		}
		else
		{
			message.setText(TariffLanguage.EDITOR_TESTER_CALCULATE_RESULT + " : $" + result.getParkingFee());
			// The overall analysis goes first, then one panel per result step, in the order
			// getResultSteps returns them.
			resultPanel.add(result.getStepAnalysis());
			for (TariffResultStep step : result.getResultSteps())
				resultPanel.add(step.getStepAnalysis());
		}
		resultPanel.revalidate();
		resultPanel.repaint();
	}
}
