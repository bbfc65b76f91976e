/*
 * Shows a pull-to-refresh list of thoughts loaded from a web service. Only the "response" array of
 * the last successful reply is cached in the app's private preferences, and onResume rebuilds the
 * list from it. When the view is created the spinner starts and loadThoughts sends the request. On
 * success mThoughtsArrList is replaced, a new adapter is attached and the cache is overwritten.
 * Both the click handler and ThoughtAdapter index into mThoughtsArrList, so it must always be the
 * list the current adapter was built from.
 */
package com.ixrato.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.ixrato.R;
import com.ixrato.ThoughtDetailActivity;
import com.ixrato.models.Thought;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThoughtsFragment extends Fragment implements JaloreConstants {
    private static final String TAG = "FR_THOUGHTS";
    /**
     * Holds whatever list the latest cache read or network reply produced. It is replaced whole
     * rather than edited, and stays null until one of them succeeds.
     */
    private List<Thought> mThoughtsArrList;
    private ListView mThoughtsListView;
    private ThoughtAdapter mThoughtsAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_thoughts, container, false);

        mThoughtsListView = (ListView) view.findViewById(R.id.thoughtsListView);
        mThoughtsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing works because the attached adapter wraps this exact list; only the
                // thought id travels to the detail screen, under "AJ_THOUGHT_ID".
                Thought lThought = mThoughtsArrList.get(position);
                Intent lInt = new Intent(getActivity(),ThoughtDetailActivity.class);
                lInt.putExtra("AJ_THOUGHT_ID", lThought.getId());
                startActivity(lInt);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_swipe_refreshLayout);
        // A swipe calls the same network load as the first open, so a refresh also overwrites the
        // cache.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadThoughts();
            }
        });
        // Shows loading at once, before onViewCreated sends the request; the spinner stops only in
        // afterLoadingThoughts or onError.
        mSwipeRefreshLayout.setRefreshing(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Waits until the view exists, because the callbacks read mThoughtsListView and
        // mSwipeRefreshLayout.
        loadThoughts();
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

        //load thoughts from shared preferences
        Utility.LOG(TAG,"onresume Enter");
        // onResume comes after onViewCreated, so cached thoughts normally appear before the
        // network reply; it runs again on each return, redrawing from the stored array.
        loadSavedThoughts();
    }

    private void loadThoughts() {
        //call API to load thoughts

        Utility.LOG(TAG,"Enter loadThoughts");
        LinkedHashMap<String,String> lMap = Utility.getPhoneDetails(getActivity());
        // The device details Utility supplies form the request body; the action name selects what
        // the service returns.
        lMap.put("action","GET_THOUGHTS_FOR_APP");

        Utility.httpRequest(getActivity(), "http://app.sample-host.example/ServiceThought", lMap, new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                Utility.LOG(TAG,"response = "+response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Any "status" other than "ok" becomes an error carrying the raw body, and a
                    // missing field throws into the catch.
                    if("ok".equals(jObj.getString("status"))) {
                        mThoughtsArrList = Thought.parse(jObj.getJSONArray("response"));
                        // Logging the size here lets an empty reply (size 0) be told apart from a
                        // failed one in the logs.
                        Utility.LOG(TAG,"mThoughtsArrList.size() = "+mThoughtsArrList.size());
                        afterLoadingThoughts();

                        //save in shared preferences
                        SharedPreferences sp = getActivity().getSharedPreferences("AJ_PREF",Context.MODE_PRIVATE);
                        SharedPreferences.Editor spe = sp.edit();
                        // Only the "response" array is stored, unlike the news cache, so
                        // loadSavedThoughts parses a JSONArray directly instead of an outer
                        // object.
                        spe.putString("AJ_THOUGHTS",jObj.getJSONArray("response").toString());
                        // commit blocks until the preferences are written; its return value is
                        // ignored.
                        spe.commit();
                    } else
                        onError(new VolleyError(response));

                }catch (Exception e){
                    Utility.LOG(TAG,e);
                    // Parse and runtime failures become a VolleyError so a single onError handles
                    // the spinner and the toast.
                    onError(new VolleyError(e));
                }
            }

            @Override
            public void onError(VolleyError err) {
                mSwipeRefreshLayout.setRefreshing(false);
                // The fragment may have been left before the error arrived.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), Utility.getErrorString(getActivity(),err),Toast.LENGTH_LONG).show();
            }
        });
    }

    private void afterLoadingThoughts() {
        Utility.LOG(TAG,"Enter afterLoadingThoughts");
        // Each load attaches a new adapter wrapping the new list, keeping the click handler and
        // the rows reading the same data.
        mThoughtsAdapter = new ThoughtAdapter(getActivity(),R.layout.thought_item_layout,mThoughtsArrList);
        mThoughtsListView.setAdapter(mThoughtsAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void loadSavedThoughts() {
        Utility.LOG(TAG,"Enter loadSavedThoughts");
        //check if shared prefernces contains thoughts str
        SharedPreferences sp = getActivity().getSharedPreferences("AJ_PREF",Context.MODE_PRIVATE);
        // contains and the null check only choose which log line is written; either way the list
        // on screen is left as it is.
        if(sp.contains("AJ_THOUGHTS")){
            String thoughtsStr = sp.getString("AJ_THOUGHTS",null);
            if(thoughtsStr!=null){
                //parse the thoughts string to get thoughts list

                try{
                    // The stored value is the bare array written by the network handler, so no
                    // status check is needed.
                    JSONArray jArr = new JSONArray(thoughtsStr);
                    mThoughtsArrList = Thought.parse(jArr);

                    mThoughtsAdapter = new ThoughtAdapter(getActivity(),R.layout.thought_item_layout,mThoughtsArrList);
                    mThoughtsListView.setAdapter(mThoughtsAdapter);
                }catch (Exception e){
                    // An unparsable cache is logged and otherwise ignored, so the previous adapter
                    // stays attached.
                    Utility.LOG(TAG,e);
                }
            }else{
                //thoughts str is null in shared preferences
                Utility.LOG(TAG,"News str is null in shared preferences");
            }
        }else{
            //no thoughts found in shared preferences
            Utility.LOG(TAG,"NO news found in shared preferences");
        }
    }

    /**
     * getView reads mThoughtsArrList rather than the adapter's own items; both are the same list
     * because they are always assigned together.
     */
    private class ThoughtAdapter extends ArrayAdapter {
        public ThoughtAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A row is inflated only when there is none to recycle; a recycled row just has its
            // text fields rebound.
            if(convertView == null){
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.thought_item_layout, null);
            }
            TextView  thought_title = (TextView) rowView.findViewById(R.id.thought_title);
            TextView  thought_created = (TextView) rowView.findViewById(R.id.thought_created);

            Thought lThought = mThoughtsArrList.get(position);

            // Titles are parsed as HTML into styled text; the created value is shown exactly as
            // the service returned it.
            thought_title.setText(Html.fromHtml(lThought.getTitle()));
            thought_created.setText(lThought.getCreated());

            return rowView;
        }
    }
}
