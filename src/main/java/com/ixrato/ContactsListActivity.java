/*
 * Shows the contacts of one group, named by the launching intent, in a ListView, fetched from a
 * web service, and offers to phone a contact when its row is tapped. onCreate reads the id and
 * label extras, loadContacts posts them with the phone details, and processContacts parses the
 * JSON reply into mContactsList and binds it to a new adapter. A row tap goes through call for
 * confirmation, then callFinal. If CALL_PHONE is missing, callFinal requests it and
 * onRequestPermissionsResult retries with the number kept in mMobileNo. Any load failure shows a
 * toast and leaves the screen through onBackPressed.
 */
package com.ixrato;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.AJContact;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.ixrato.utils.Utility.LOG;

public class ContactsListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        JaloreConstants {

    /**
     * Filled only by processContacts on an "ok" reply; getView reads rows from this list by
     * position, so it must be the list the adapter was built on.
     */
    private ArrayList<AJContact> mContactsList;

    /**
     * Replaced with a fresh adapter on each successful processContacts.
     */
    private CustomContactsListAdapter mListAdapter;

    private Context mContext;

    /**
     * Number confirmed in the call dialog, kept so onRequestPermissionsResult can dial it after
     * the user grants CALL_PHONE.
     */
    private String mMobileNo;

    private static final String TAG = "ContactsList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns null when the theme supplies no action bar; the catch logs
        // that instead of crashing.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e) {
            LOG(TAG,e);
        }

        mContext = this;
        setTitle(getString(R.string.app_name));

        Intent intent = getIntent();
        // Without a contact id there is nothing to load, so the screen is left at once.
        if(intent.hasExtra("AJ_CONTACT_ID")) {
            try {
                String contactId = intent.getStringExtra("AJ_CONTACT_ID");
                String contactLabel = intent.getStringExtra("AJ_CONTACT_LABEL");
                TextView headertv = (TextView) findViewById(R.id.contactlist_headertv);
                // The header label is set before the request, so it is visible while contacts
                // load.
                headertv.setText(contactLabel);
                loadContacts(contactId);
            } catch (Exception e) {
                Toast.makeText(mContext, getString(R.string.unable_to_load_contacts), Toast.LENGTH_LONG).show();
                // The drawer is still closed here, so onBackPressed finishes the activity.
                onBackPressed();
            }
        } else {
            onBackPressed();
        }

    }
    private void loadContacts(String id) {
        LOG(TAG,"Enter loadCOntacts, id = "+id);
        // The request body is the device details from Utility.getPhoneDetails plus contact_id, in
        // insertion order.
        LinkedHashMap<String,String> params = Utility.getPhoneDetails(mContext);
        params.put("contact_id",id);

        String url = "https://app.citydirectory.example/webservices/getContacts.php";
        Utility.httpRequest(mContext, url, params, true, getString(R.string.loading_contacts), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                // The raw reply goes straight to processContacts, which does all parsing and list
                // binding.
                processContacts(response);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void processContacts(String response) {
        LOG(TAG,"Enter processContacts");
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            // Only status "ok" builds the list; any other status must carry an errormsg field,
            // which is shown before leaving.
            if("ok".equals(status)) {
                mContactsList = new ArrayList<>();
                JSONArray array = obj.getJSONArray("contacts");
                JSONObject tempobj;
                // Every field is read with getString, so one contact missing any key, such as
                // "mobile1", throws, the catch below drops the whole list, and the screen closes.
                for(int i=0;i<array.length();i++) {
                    tempobj = array.getJSONObject(i);
                    AJContact contact = new AJContact();
                    contact.setName(tempobj.getString("name"));
                    contact.setName_hi(tempobj.getString("name_hi"));
                    contact.setAddress(tempobj.getString("address"));
                    contact.setAddress_hi(tempobj.getString("address_hi"));
                    contact.setCity(tempobj.getString("city"));
                    contact.setPincode(tempobj.getString("pincode"));
                    contact.setLandline(tempobj.getString("landline"));
                    contact.setMobile(tempobj.getString("mobile"));
                    contact.setMobile1(tempobj.getString("mobile1"));
                    contact.setLat(tempobj.getString("lat"));
                    contact.setLng(tempobj.getString("lng"));
                    mContactsList.add(contact);
                }
                ListView list = (ListView) findViewById(R.id.contacts_listview);
                // The layout id is passed to the base adapter, but getView inflates its own row
                // layout.
                mListAdapter = new CustomContactsListAdapter(mContext,R.layout.contactslist_listlayout,mContactsList);
                list.setAdapter(mListAdapter);
            }else {
                //error case
                String errormsg = obj.getString("errormsg");
                Toast.makeText(mContext, errormsg, Toast.LENGTH_LONG).show();
                onBackPressed();
            }

        }catch(Exception e) {
            // Also reached on malformed JSON or a missing errormsg, so every failed load ends the
            // same way.
            Toast.makeText(mContext, getString(R.string.unable_to_load_contacts), Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open navigation drawer and finishes the activity only when the
        // drawer is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so no option items appear even though the menu is enabled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every drawer item only closes the drawer and reports the selection as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Binds each row to mContactsList and makes the row start the call flow for that contact.
     */
    private class CustomContactsListAdapter extends ArrayAdapter {
        public CustomContactsListAdapter(Context context, int resource,List objects) {
            super(context, resource,objects);
        }
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; a new row is inflated, with no parent, only when none is
            // supplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.contactslist_listlayout, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.contact_name);
            TextView address = (TextView) convertView.findViewById(R.id.contact_address);
            TextView mobile = (TextView) convertView.findViewById(R.id.contact_mobile);
            final AJContact contact = mContactsList.get(position);
            name.setText(contact.getName());
            address.setText(contact.getCompleteAddress());
            mobile.setText(contact.getMobile());

            // A fresh listener is set on every bind, so a recycled row calls the contact it now
            // shows, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    call(contact.getMobile());
                }
            });

            return convertView;
        }
    }
    private void call(final String mobileno) {
        LOG(TAG,"Enter call, mobileno = " + mobileno);
        // Asks for confirmation first, with the number formatted into the call_label string;
        // cancelling does nothing.
        Utility.showAlert(mContext,
                getString(R.string.app_name),
                String.format(getString(R.string.call_label),mobileno),
                getString(R.string.ok_label), true,
                getString(R.string.cancel_label),
                new AlertCallBack() {
                    @Override
                    public void onOkClick() {
                        // The number is stored before callFinal so that, if a permission prompt
                        // interrupts, the result handler can dial the same number.
                        mMobileNo = mobileno;
                        callFinal(mMobileNo);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }
    private void callFinal(final String mobileno) {
        LOG(TAG,"Enter callFinal, mobileno = " + mobileno);
        // ACTION_CALL dials without further user input and needs CALL_PHONE at run time; without
        // it, a request with code 101 is made and dialing resumes in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + mobileno));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    101);
        }
        LOG(TAG,"Enter callFinal, mobileno = " + mobileno);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 101 matches the request code used in callFinal; results for other codes are ignored.
        if (requestCode == 101) {
            // grantResults is empty when the permission request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // callFinal now finds the permission granted and starts the call to the stored
                // number.
                callFinal(mMobileNo);
            }else {
                Toast.makeText(mContext,getString(R.string.call_permission_denied),Toast.LENGTH_LONG).show();
            }
        }
    }
}
