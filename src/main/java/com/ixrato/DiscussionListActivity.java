/*
 * Shows a list of discussion topics fetched from the server and opens a topic's detail screen when
 * a row is tapped. onCreate wires the row click and the swipe-to-refresh gesture, then starts the
 * first load. loadTopics posts a request, and a successful reply is parsed into mTopicsArrList,
 * after which afterLoadingTopics builds a fresh adapter over that list. The click listener and the
 * adapter's getView both read mTopicsArrList, so row positions and list indexes stay aligned only
 * because each adapter is built over the list assigned by the latest successful load.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.AJDiscussionTopic;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class DiscussionListActivity extends AppCompatActivity {
    
    private static final String TAG = "DISC_TOPICS";

    private Context mContext;

    /**
     * Replaced as a whole on each successful load. It stays null until the first reply with status
     * "ok" arrives.
     */
    private List<AJDiscussionTopic> mTopicsArrList;

    private ListView mTopicsListView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private DiscussionTopicsAdapter mTopicsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;

        setTitle(getString(R.string.label_discussion));

        mTopicsListView = (ListView) findViewById(R.id.topcisListView);
        mTopicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the field directly. This matches the row tapped because the
                // adapter on screen was built over this same list.
                AJDiscussionTopic topic = mTopicsArrList.get(i);
                Intent intent = new Intent(mContext, DiscussionDetailActivity.class);
                // DiscussionDetailActivity reads the topic by these two extra keys, so the keys
                // must match on both sides.
                intent.putExtra("AJ_TOPIC_ID", topic.getTopicid());
                intent.putExtra("AJ_TOPIC_NAME", topic.getTopic());
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_swipe_refreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reuses the same load path. The gesture itself has already turned the
                // spinner on.
                loadTopics();
            }
        });

        loadTopics();

        // A load started in code does not trigger the refresh listener, so the spinner is turned
        // on by hand. afterLoadingTopics or onError turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadTopics() {
        Utility.LOG(TAG, "Enter loadThoughts");

        // The device details from Utility are the base parameters. The "action" key then selects
        // which operation the service runs.
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("action", "GET_DISCUSSION_TOPICS");
        Utility.httpRequest(mContext, "https://app.localnews.example/ServiceDiscussion", params, new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                Utility.LOG(TAG, "response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    // Only status "ok" replaces the list. Any other status leaves the previous
                    // list and adapter as they were, and is handled as an error.
                    if ("ok".equals(status)) {
                        Gson gson = new Gson();
                        // Gson maps the "response" array onto AJDiscussionTopic objects. If
                        // "status" or "response" is missing, a JSONException is thrown and the
                        // catch below handles it.
                        mTopicsArrList = gson.fromJson(jsonObject.getJSONArray("response").toString(), new TypeToken<List<AJDiscussionTopic>>() {
                        }.getType());

                        Utility.LOG(TAG, "mThoughtsArrList.size() = " + mTopicsArrList.size());

                        afterLoadingTopics();
                    } else
                        onError(new VolleyError(response));
                } catch (Exception e) {
                    Utility.LOG(TAG, e);
                    // Wrapping parse failures in a VolleyError sends them through the same
                    // spinner-off and toast path as network errors.
                    onError(new VolleyError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(mContext, Utility.getErrorString(mContext, error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void afterLoadingTopics() {
        Utility.LOG(TAG, "Enter afterLoadingTopics");
        // A new adapter is built on every load so it wraps the newly assigned list. Rows are
        // inflated by getView from its own layout, not from the resource passed here.
        mTopicsAdapter = new DiscussionTopicsAdapter(mContext, R.layout.thought_item_layout, mTopicsArrList);
        mTopicsListView.setAdapter(mTopicsAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The adapter is raw. getView reads titles from mTopicsArrList instead of getItem, so it
     * relies on that field still being the list it was built over.
     */
    private class DiscussionTopicsAdapter extends ArrayAdapter {
        public DiscussionTopicsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and only its title is rebound. A new row is inflated
            // without a parent.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.layout_discussion_topic_item, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.topic_name_textview);
            title.setText(mTopicsArrList.get(position).getTopic());
            return convertView;
        }
    }

}
