/*
 * Demo loop that loads a config, starts the servers, then shows and hides "PresentScreen" with
 * each effect in turn, three seconds apart, without end.
 */
package dksh.webscreen;

public class WebScreenEffectTest {
	

	public static void main(final String[] args) {
		
		try{
			
			final WebScreen ws = new WebScreen("i8000_webscreen.xml");
			ws.init();
			while(true){
				for(int i=0;i<WebScreenShowHideEffect.values().length;i++){
					Thread.sleep( 3000 );
					ws.show( "PresentScreen" , WebScreenShowHideEffect.values()[ i ] );
					Thread.sleep( 3000 );
					ws.hide( "PresentScreen" , WebScreenShowHideEffect.values()[ i ] );
		}
	}
		}catch(final Exception e ){
			e.printStackTrace();
		}

	}

}
