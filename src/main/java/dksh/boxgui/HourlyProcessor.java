package dksh.boxgui;

public class HourlyProcessor{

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
