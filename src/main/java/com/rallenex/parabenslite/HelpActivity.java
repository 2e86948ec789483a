/*
 * Shows the help screen: the activity only inflates the help layout and keeps no state or logic of
 * its own.
 */
package com.rallenex.parabenslite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rallenex.parabenslitelite.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
