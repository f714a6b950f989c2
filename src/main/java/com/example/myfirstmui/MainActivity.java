/*
 * Launcher-style activity that only inflates its market layout when created.
 */
package com.example.myfirstmui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class MainActivity extends ActionBarActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcloud_activity_main_market);
	}
}
