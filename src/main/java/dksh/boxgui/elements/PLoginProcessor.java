package dksh.boxgui.elements;

import javax.swing.JPanel;

public interface PLoginProcessor {
	
	/**
	 * Interface fields are implicitly static, so this is one PLoginDetails shared by all
	 * implementations and the whole program.
	 */
	public final PLoginDetails details = new PLoginDetails();
	
	public boolean isPasswordMatch(String staffId, String password);
	
	public PChannelPane operatorLogin(String staffId);
	
	public PChannelPane serviceLogin();
	
	public JPanel getLoginPanel();
	
	/**
	 * To isPermitted any function by staffId and parameters
	 */
	public boolean isPermitted(PFunction function, String staffId, String parameters);
	
	/**
	 * Get the sub PDock for sub menu
	 */
	public PDock getFunctionDock(PFunction function);
	
	/**
	 * Switch the dock logged operator
	 */
	public void switchOperator(String staffId);
}
