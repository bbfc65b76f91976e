/*
 * Lists discussion topics fetched from the server and opens DiscussionDetailActivity with the
 * tapped topic's ID and name. The refresh spinner is turned on while the view is built, and
 * loadTopics runs once when the view is created and again on each swipe-down. A successful reply
 * replaces mTopicsArrList with a newly parsed list and rebinds the list view to a new adapter.
 * Every failing path goes through onError, which stops the spinner and shows a toast. No copy is
 * kept between loads, so the list view shows nothing until the first "ok" reply arrives.
 */
package com.ixrato.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.DiscussionDetailActivity;
import com.ixrato.R;
import com.ixrato.models.AJDiscussionTopic;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionTopicsFragment extends Fragment implements JaloreConstants{

    private static final String TAG = "DISC_TOPICS";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mTopicsListView;
    /**
     * Null until the first "ok" reply. Each load replaces it rather than refilling it, and both
     * the click listener and the adapter read it by position.
     */
    private List<AJDiscussionTopic> mTopicsArrList;
    private DiscussionTopicsAdapter mTopicsAdapter;

    public DiscussionTopicsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_discussion_topics, container, false);

        mTopicsListView = (ListView)v.findViewById(R.id.topcisListView);
        mTopicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after an adapter over this list has been set, so the list is
                // non-null whenever a row can be tapped.
                AJDiscussionTopic object = mTopicsArrList.get(position);
                Intent intent = new Intent(getActivity(), DiscussionDetailActivity.class);
                intent.putExtra("AJ_TOPIC_ID", object.getTopicid());
                intent.putExtra("AJ_TOPIC_NAME", object.getTopic());
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.main_swipe_refreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopics();
            }
        });
        // The first load starts from onViewCreated rather than from a swipe, so the indicator is
        // turned on by hand here; afterLoadingTopics or onError turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        loadTopics();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.LOG(TAG, "onresume Enter");
    }

    private void loadTopics() {
        Utility.LOG(TAG, "Enter loadThoughts");
        LinkedHashMap<String, String> map = Utility.getPhoneDetails(getActivity());
        // Adds the action parameter to the phone details that make up the request parameters.
        map.put("action", "GET_DISCUSSION_TOPICS");

        Utility.httpRequest(getActivity(), "http://app.example/ServiceDiscussion", map, new VolleyResponseListner() {
            @Override
            public void onResponse(String resp) {
                Utility.LOG(TAG, "response = " + resp);
                try {
                    JSONObject jobj = new JSONObject(resp);
                    String status = jobj.getString("status");
                    if ("ok".equals(status)) {
                        Gson gson = new Gson();
                        JSONArray jsonArray = jobj.getJSONArray("response");
                        // Gson maps each array element onto AJDiscussionTopic by field name; the
                        // array is turned back into a string because Gson does not read org.json
                        // objects.
                        mTopicsArrList = gson.fromJson(jsonArray.toString(), new TypeToken<List<AJDiscussionTopic>>() {}.getType());

                        Utility.LOG(TAG, "mThoughtsArrList.size() = " + mTopicsArrList.size());
                        // Only an "ok" response reaches this call. The refresh indicator is
                        // cleared here and in onError, which any other answer reaches.
                        afterLoadingTopics();
                    } else
                        onError(new VolleyError(resp));
                } catch (Exception e) {
                    // A parse error, such as a missing status or response key, goes through the
                    // same onError path, so the spinner also stops.
                    Utility.LOG(TAG, e);
                    onError(new VolleyError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Runs first so the spinner stops even when the toast is skipped.
                mSwipeRefreshLayout.setRefreshing(false);
                // The fragment may have been left before the error arrived.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), Utility.getErrorString(getActivity(), error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void afterLoadingTopics() {
        Utility.LOG(TAG, "Enter afterLoadingTopics");
        // The adapter wraps the list just parsed; a later load makes a new list and a new adapter,
        // so earlier adapters are not updated.
        mTopicsAdapter = new DiscussionTopicsAdapter(getActivity(), R.layout.thought_item_layout, mTopicsArrList);
        mTopicsListView.setAdapter(mTopicsAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }


    private class DiscussionTopicsAdapter extends ArrayAdapter {

        public DiscussionTopicsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                // Inflated without a parent, so the inflater does not apply the layout parameters
                // of the item's root element.
                v = vi.inflate(R.layout.layout_discussion_topic_item, null);
            }

            TextView topicNameTV = (TextView) v.findViewById(R.id.topic_name_textview);

            // Reads the fragment's current list, which is the same list this adapter was built
            // over.
            AJDiscussionTopic item = mTopicsArrList.get(position);
            topicNameTV.setText(item.getTopic());

            return v;
        }
    }


}
