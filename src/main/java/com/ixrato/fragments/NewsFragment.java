/*
 * Shows a pull-to-refresh list of news items fetched from a web service. The last good response is
 * cached in the app's private preferences, so the list can be filled from disk before the network
 * answers. When the view is created the spinner starts and loadNews sends a request, while
 * onResume rebuilds the list from the cached JSON. A successful reply replaces mNewsArrList,
 * builds a new adapter and overwrites the cache. The click handler and NewsAdapter both index into
 * that same field, so the list and the adapter are always replaced together.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.NewsDetail;
import com.ixrato.R;
import com.ixrato.models.News;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class NewsFragment extends Fragment implements JaloreConstants{

    private static final String TAG = "FR_NEWS";
    /**
     * Backs both the adapter and the click handler. It is reassigned whole on each load rather
     * than edited, and stays null until the cache or the network supplies data.
     */
    private ArrayList<News> mNewsArrList;
    private ListView mNewsListView;
    private NewsAdapter mNewsAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_news, container, false);

        mNewsListView = (ListView) view.findViewById(R.id.newsListView);
        mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into mNewsArrList because the adapter was built from
                // that same list; the detail screen gets only the news id, under the "AJ_NEWS_ID"
                // extra.
                News lNews = mNewsArrList.get(position);
                Intent lInt = new Intent(getActivity(),NewsDetail.class);
                lInt.putExtra("AJ_NEWS_ID", lNews.getNewsid());
                startActivity(lInt);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_swipe_refreshLayout);
        // Pull-to-refresh reruns the full network load; afterLoadingNews clears the spinner on
        // success and onError clears it on failure.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews();
            }
        });
        // The spinner starts before the first request goes out in onViewCreated, so loading shows
        // even while cached items are on screen.
        mSwipeRefreshLayout.setRefreshing(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The first fetch waits until the view hierarchy exists, because the response handlers
        // touch mNewsListView and mSwipeRefreshLayout.
        loadNews();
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

        //load news from shared preferences
        Utility.LOG(TAG,"onresume Enter");
        // This runs after onViewCreated, so the cached list is usually visible before the network
        // reply arrives; it also runs again on every return to the fragment, redrawing from the
        // last cached response.
        loadSavedNews();
    }


    private void loadNews() {
        //call API to load news

        Utility.LOG(TAG,"Enter loadNews");
        // The request parameters start from the device details Utility supplies, with the action
        // name added on top; LinkedHashMap keeps them in insertion order.
        LinkedHashMap<String,String> lMap = Utility.getPhoneDetails(getActivity());
        lMap.put("action","GET_NEWS_FOR_APP");

        Utility.httpRequest(getActivity(), "http://app.sample-host.example/ServiceNews", lMap, new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                Utility.LOG(TAG,"response = "+response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Only a "status" of "ok" counts as success. Any other value passes the raw
                    // body to onError as the message, and a missing key throws and lands in the
                    // catch below.
                    if("ok".equals(jObj.getString("status"))) {
                        mNewsArrList = News.getNewsList(jObj.getJSONArray("response"));
                        afterLoadingNews();

                        //save in shared preferences
                        SharedPreferences sp = getActivity().getSharedPreferences("AJ_PREF",Context.MODE_PRIVATE);
                        SharedPreferences.Editor spe = sp.edit();
                        // The whole raw response is cached, not just the array, which is why
                        // loadSavedNews parses the outer object again and reads its "response"
                        // field.
                        spe.putString("AJ_NEWS",response);
                        // commit writes to disk synchronously on the calling thread; its boolean
                        // result is not checked.
                        spe.commit();
                    } else
                        onError(new VolleyError(response));

                }catch (Exception e){
                    Utility.LOG(TAG,e);
                    // Wrapping parse failures in a VolleyError sends them down the same onError
                    // path, which stops the spinner and shows a toast.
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

    private void afterLoadingNews() {
        Utility.LOG(TAG,"Enter afterLoadingNews");
        // A new adapter is built for each load rather than updating the old one, which keeps it
        // matched to the newly assigned mNewsArrList.
        mNewsAdapter = new NewsAdapter(getActivity(),R.layout.news_item_layout,mNewsArrList);
        mNewsListView.setAdapter(mNewsAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void loadSavedNews() {
        Utility.LOG(TAG,"Enter loadSavedNews");
        //check if shared prefernces contains news str
        SharedPreferences sp = getActivity().getSharedPreferences("AJ_PREF",Context.MODE_PRIVATE);
        // Checking contains first only separates a key that was never saved from a stored null, so
        // each case gets its own log line.
        if(sp.contains("AJ_NEWS")){
            String newsStr = sp.getString("AJ_NEWS",null);
            if(newsStr!=null){
                //parse the news string to get news list

                try{
                    JSONObject jObj = new JSONObject(newsStr);
                    mNewsArrList = News.getNewsList(jObj.getJSONArray("response"));

                    mNewsAdapter = new NewsAdapter(getActivity(),R.layout.news_item_layout,mNewsArrList);
                    mNewsListView.setAdapter(mNewsAdapter);
                }catch (Exception e){
                    // An unparsable cache is only logged, and the list and adapter already on
                    // screen stay as they were.
                    Utility.LOG(TAG,e);
                }
            }else{
                //News str is null in shared preferences
                Utility.LOG(TAG,"News str is null in shared preferences");
            }
        }else{
            //no news found in shared preferences
            Utility.LOG(TAG,"NO news found in shared preferences");
        }
    }

    /**
     * The rows read mNewsArrList directly instead of calling getItem, which relies on that field
     * being the same list passed to the constructor.
     */
    private class NewsAdapter extends ArrayAdapter {
        public NewsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused and only rebound; a new row is inflated only when the
            // ListView has none to offer.
            if(convertView == null){
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.news_item_layout, null);
            }
            ImageView newsImageView = (ImageView) rowView.findViewById(R.id.news_image);
            TextView  newsTitleTextView = (TextView) rowView.findViewById(R.id.news_title);
            TextView  newsPubDateTextView = (TextView) rowView.findViewById(R.id.news_datetime);

            News lNews = mNewsArrList.get(position);
            Utility.LOG(TAG,"Image URL "+lNews.getNewsImageURL());
            // Glide loads the image asynchronously into the possibly recycled ImageView, shows the
            // dummy drawable until it arrives, and center-crops it to the view.
            Glide.with(getActivity()).load(lNews.getNewsImageURL()).centerCrop().crossFade().placeholder(R.drawable.dummy).into(newsImageView);

            // Titles may carry HTML markup, so they are turned into styled text; the post date is
            // shown exactly as received.
            newsTitleTextView.setText(Html.fromHtml(lNews.getNewsTitle()));
            newsPubDateTextView.setText(lNews.getNewsPostDate());

            return rowView;
        }
    }
}
