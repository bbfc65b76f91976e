/*
 * Shows four category cards, school, college, hospital and transport, and each opens
 * ContactsListActivity for category IDs 1 to 4. The activity also listens to the navigation
 * drawer: any item there only closes the drawer, and Back closes an open drawer before leaving.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;

public class ContactsActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, JaloreConstants {

	private static final String TAG = "Contacts";
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			Utility.LOG(TAG, e);
		}
		mContext = this;
		setTitle(getString(R.string.app_name));


		CardView mSchoolCard = findViewById(R.id.school_cardview);
		CardView mCollegeCard = findViewById(R.id.college_cardview);
		CardView mHospitalCard = findViewById(R.id.hospital_cardview);
		CardView mTransportCard = findViewById(R.id.transport_cardview);

		// Each card passes a fixed ID, from 1 for school to 4 for transport, and its label from
		// string resources.
		mSchoolCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadContacts(1, getString(R.string.contact_school));
			}
		});

		mCollegeCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadContacts(2, getString(R.string.contact_college));
			}
		});

		mHospitalCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadContacts(3, getString(R.string.contact_hospital));
			}
		});

		mTransportCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadContacts(4, getString(R.string.contact_transport));
			}
		});
	}

	/**
	 * The ID goes as a String extra under AJ_CONTACT_ID, so 3 becomes "3", and the label goes
	 * under AJ_CONTACT_LABEL. A reader must use getStringExtra for both.
	 */
	private void loadContacts(int categoryid, String label) {
		Utility.LOG(TAG, "Enter loadContacts, categoryid = " + categoryid);
		Intent intent = new Intent(ContactsActivity.this, ContactsListActivity.class);
		intent.putExtra("AJ_CONTACT_ID", String.valueOf(categoryid));
		intent.putExtra("AJ_CONTACT_LABEL", label);
		startActivity(intent);
		Utility.LOG(TAG, "Exit loadContacts");
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only a press with the drawer closed leaves. The
		// activity_contacts layout must contain drawer_layout.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the options menu, though nothing is inflated into it here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action. Other items, such as the up arrow, go
			// to the superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		item.getItemId();

		// Every drawer item takes this same path: the drawer closes, and returning true marks the
		// item as selected.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
}
