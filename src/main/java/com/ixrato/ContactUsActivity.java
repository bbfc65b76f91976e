/*
 * Shows a fixed contact screen. The layout's toolbar becomes the action bar with an up arrow; a
 * null action bar is only logged. The title is set to a literal string.
 */
package com.ixrato;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ixrato.utils.Utility;

public class ContactUsActivity extends AppCompatActivity {

	private static final String TAG = "Contactus";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_bar_contact_us);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			Utility.LOG(TAG, e);
		}
		setTitle("Contact us");

	}
}
