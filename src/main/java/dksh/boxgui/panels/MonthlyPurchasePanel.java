package dksh.boxgui.panels;

public class MonthlyPurchasePanel {

	
	
	/**
	 * For testing
	 * @param args - null is OK
	 */
	public static void main(String[] args) {
		try {
			new MonthlyPurchasePanel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
