package com.fenvidex.businesscardreader;

/** The app's screens with controls that follow the app's state. */
public class BaseActivity extends ZeroActivity {
	/** Shows the screen's controls for the current state. */
	protected void onUpdate() {
	}

	/** Shows the optional parts of the screen. */
	protected void onUpdateAddons() {
	}
}
