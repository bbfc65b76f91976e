/*
 * Lists thoughts from the server and opens ThoughtDetailActivity with the tapped thought's id.
 * onCreate wires the item tap and pull-to-refresh and starts a fetch. onResume redraws the list
 * from the JSON cached under "AJ_THOUGHTS" in "AJ_PREF". On a first launch, the cache therefore
 * shows first, and the fetched list replaces it when the reply arrives. A successful fetch
 * rebuilds the adapter and overwrites the cache.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.Thought;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.ixrato.utils.Utility.LOG;

public class ThoughtsListActivity extends AppCompatActivity {

    private static final String TAG = "FR_THOUGHTS";

    private Context mContext;

    private ListView mThoughtsListView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Read by the tap handler and by ThoughtAdapter.getView, so it must always be the list the
     * current adapter was built from.
     */
    private List<Thought> mThoughtsArrList;
    private ThoughtAdapter mThoughtsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thoughts_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;

        setTitle(getString(R.string.label_thoughts));

        mThoughtsListView = (ListView) findViewById(R.id.thoughtsListView);
        mThoughtsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mThoughtsArrList directly, which relies on that list
                // matching the adapter's list.
                Thought thought = mThoughtsArrList.get(position);
                Intent intent = new Intent(mContext, ThoughtDetailActivity.class);
                intent.putExtra("AJ_THOUGHT_ID", thought.getId());
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_swipe_refreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadThoughts();
            }
        });
        loadThoughts();
        // setRefreshing(true) shows the spinner without calling onRefresh, so the first fetch is
        // started explicitly above.
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadSavedThoughts();
    }

    private void loadThoughts() {
        LOG(TAG, "Enter loadThoughts");
        LinkedHashMap<String, String> mPhoneMap = Utility.getPhoneDetails(mContext);
        mPhoneMap.put("action", "GET_THOUGHTS_FOR_APP");
        Utility.httpRequest(mContext, "http://api.service.example/ServiceThought", mPhoneMap, new VolleyResponseListner() {
            @Override
            public void onResponse(String mResponse) {
                LOG(TAG, "response = " + mResponse);
                try {
                    JSONObject jResponse = new JSONObject(mResponse);
                    String status = jResponse.getString("status");
                    if ("ok".equals(status)) {
                        // The cache is written only after parsing and showing succeed, so a bad
                        // reply never replaces a good cached list.
                        mThoughtsArrList = Thought.parse(jResponse.getJSONArray("response"));
                        LOG(TAG, "mThoughtsArrList.size() = " + mThoughtsArrList.size());
                        afterLoadingThoughts();

                        SharedPreferences sp = mContext.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("AJ_THOUGHTS", jResponse.getJSONArray("response").toString());
                        editor.commit();
                    } else
                        onError(new VolleyError(mResponse));
                } catch (Exception e) {
                    LOG(TAG, e);
                    onError(new VolleyError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(mContext, Utility.getErrorString(mContext, error), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private void afterLoadingThoughts() {
        LOG(TAG, "Enter afterLoadingThoughts");
        mThoughtsAdapter = new ThoughtAdapter(mContext, R.layout.thought_item_layout, mThoughtsArrList);
        mThoughtsListView.setAdapter(mThoughtsAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A missing, null or unparseable cache is only logged, and the list already on screen is left
     * as it is.
     */
    private void loadSavedThoughts() {
        LOG(TAG, "Enter loadSavedThoughts");
        SharedPreferences sp = mContext.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        if (sp.contains("AJ_THOUGHTS")) {
            String str = sp.getString("AJ_THOUGHTS", null);
            if (str != null) {
                try {
                    JSONArray array = new JSONArray(str);
                    mThoughtsArrList = Thought.parse(array);
                    mThoughtsAdapter = new ThoughtAdapter(mContext, R.layout.thought_item_layout, mThoughtsArrList);
                    mThoughtsListView.setAdapter(mThoughtsAdapter);
                } catch (Exception e) {
                    LOG(TAG, e);
                }
            } else {
                LOG(TAG, "News str is null in shared preferences");
            }
        } else {
            LOG(TAG, "NO news found in shared preferences");
        }
    }

    /**
     * getView reads mThoughtsArrList, not the list passed to the constructor, so the two must stay
     * the same list.
     */
    private class ThoughtAdapter extends ArrayAdapter {

        public ThoughtAdapter(@NonNull Context context, @LayoutRes int resource, List list) {
            super(context, resource, list);
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused, and a new row is inflated only when none is passed in.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.thought_item_layout, null);
            }

            //Get views
            TextView tvTitle = (TextView) convertView.findViewById(R.id.thought_title);
            TextView tvCreated = (TextView) convertView.findViewById(R.id.thought_created);

            Thought thought = mThoughtsArrList.get(position);
            tvTitle.setText(Html.fromHtml(thought.getTitle()));
            tvCreated.setText(thought.getCreated());

            return convertView;
        }
    }
}
