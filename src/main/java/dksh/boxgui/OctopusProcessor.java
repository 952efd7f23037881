package dksh.boxgui;

import dksh.boxgui.elements.PFunction;

/**
 * Octopus program: after a staff login, the channel to the Octopus operation panel.
 */
public class OctopusProcessor extends AbstractProcessor {

	static final PFunction[] CHANNELS = {PFunction.OCTOPUS_OPERATION};

	public OctopusProcessor() throws Exception {
		super(CHANNELS);
	}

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
