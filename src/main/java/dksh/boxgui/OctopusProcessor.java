package dksh.boxgui;

public class OctopusProcessor{

	/**
	 * Constructs the processor only; any exception is printed rather than propagated.
	 */
	public static void main(String[] args){
		try{
			new OctopusProcessor();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
