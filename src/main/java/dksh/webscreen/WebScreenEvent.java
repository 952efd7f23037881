/*
 * Carries a client action and the text after its "ACTION::" prefix from WebScreen to listeners;
 * getParameters splits that text on "::".
 */
package dksh.webscreen;

import dksh.DeviceEvent;

public class WebScreenEvent extends DeviceEvent{

	private final WebScreenClientAction action;
	private String parameter;
	
	public WebScreenEvent( final WebScreenClientAction action , final String parameter ){
		this.action = action;
		this.parameter = parameter;
	}

	public WebScreenClientAction getAction() {
		return action;
	}

	public String getParameter() {
		return parameter;
	}
	
	public String[] getParameters(){
		return parameter.split( WebScreen.COMMAND_SEPARATOR );
	}
}
