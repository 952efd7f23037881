package dksh.boxgui;

import dksh.boxgui.elements.PFunction;

/**
 * Hourly cashier program: after a staff login, channels to the hourly cashier and its neighbours
 * (tariff calculator and editor, monthly config, staff, spaces, licence plate recognition).
 */
public class HourlyProcessor extends AbstractProcessor {

	static final PFunction[] CHANNELS = {PFunction.HOURLY_CASHIER, PFunction.TARIFF_CALCULATOR, PFunction.TARIFF_MANAGEMENT,
			PFunction.MONTHLY_CONFIGURATION, PFunction.STAFF_MANAGEMENT, PFunction.SPACE_MANAGEMENT, PFunction.LICENSE_RECOGNIZE};

	public HourlyProcessor() throws Exception {
		super(CHANNELS);
	}

	/**
	 * Constructs the processor only; any exception is printed rather than propagated.
	 */
	public static void main(String[] args){
		try{
			new HourlyProcessor();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
