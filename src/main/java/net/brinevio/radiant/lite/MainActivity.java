package net.brinevio.radiant.lite;

import android.os.Bundle;
import mojo.GameActivity;
import mojo.Platform;

public class MainActivity extends GameActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		// The game must be assigned before super.onCreate, which may start using Platform.gameView.
		Platform.gameView = new MainGame();
		super.onCreate(savedInstanceState);
	}
}
