/*
 * Shows one category of news, chosen by the EXTRA_NEWS_TYPE string extra. The category is "local"
 * when the extra is missing or empty. Each of the types local, national and sports has its own
 * cached reply in AJ_PREF: AJ_LOCAL_NEWS, AJ_NATIONAL_NEWS and AJ_SPORTS_NEWS. onResume shows that
 * cache, while the network fetch runs from onCreate and from pull-to-refresh and sends news_type
 * with the request. A successful reply replaces mNewsArrList and the adapter together and
 * overwrites that type's cache. Failures stop the spinner and show a toast.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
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
import com.ixrato.models.News;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListActivity extends AppCompatActivity {

    private static final String TAG = "FR_NEWS";
    /**
     * Read here to pick the category and passed on to the detail screen with each opened item.
     */
    public static final String EXTRA_NEWS_TYPE = "com.ixrato.extra.NEWS_TYPE";

    private Context mContext;
    private ArrayList<News> mNewsArrList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mNewsListView;
    private NewsAdapter mNewsAdapter;
    private String mNewsType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;

        Intent intent = getIntent();
        mNewsType = intent.getStringExtra(EXTRA_NEWS_TYPE);
        if(TextUtils.isEmpty(mNewsType))
            mNewsType = "local";

        // Any type other than the three known ones keeps the title the activity already had.
        if("local".equals(mNewsType))
            setTitle(getString(R.string.label_local_news));
        else if("sports".equals(mNewsType))
            setTitle(getString(R.string.label_sports_news));
        else if("national".equals(mNewsType))
            setTitle(getString(R.string.label_national_news));


        mNewsListView = (ListView)findViewById(R.id.newsListView);
        mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                News news = mNewsArrList.get(position);

                Intent intent = new Intent(mContext,NewsDetail.class);
                intent.putExtra("AJ_NEWS_ID",news.getNewsid());
                // The category goes along with the id so the detail screen knows which list the
                // item came from.
                intent.putExtra(EXTRA_NEWS_TYPE, mNewsType);
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.main_swipe_refreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadNews();
                    }
                }
        );

        // The fetch is sent here rather than in onResume. onResume runs right after and shows the
        // cached copy, which the fetch reply then replaces. Returning from a detail screen
        // re-reads only the cache.
        loadNews();
        mSwipeRefreshLayout.setRefreshing(true);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        loadSavedNews();

    }


    private void loadNews()
    {
        Utility.LOG(TAG, "Enter loadNews");

        LinkedHashMap<String, String> paramMap = Utility.getPhoneDetails(mContext);
        paramMap.put("action", "GET_NEWS_FOR_APP");
        // news_type tells the service which category to return.
        paramMap.put("news_type",mNewsType);


        String url = "https://app.newsapp.example/ServiceNews";
        Utility.httpRequest(mContext, url, paramMap,
                new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {
                        Utility.LOG(TAG, "response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            if ("ok".equals(status)) {

                                JSONArray newsArr = jsonObject.getJSONArray("response");
                                mNewsArrList = News.getNewsList(newsArr);
                                afterLoadingNews();

                                SharedPreferences.Editor editor =
                                        mContext.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE).edit();

                                // For a type other than the three known ones nothing is stored,
                                // though commit still runs.
                                if("local".equals(mNewsType))
                                    editor.putString("AJ_LOCAL_NEWS", response);
                                else if("national".equals(mNewsType))
                                    editor.putString("AJ_NATIONAL_NEWS", response);
                                else if("sports".equals(mNewsType))
                                    editor.putString("AJ_SPORTS_NEWS", response);

                                editor.commit();
                            } else
                                onError(new VolleyError(response));
                        } catch (Exception e) {
                            Utility.LOG(TAG, e);
                            onError(new VolleyError(e));
                        }
                    }

                    @Override
                    public void onError(VolleyError error)
                    {

                        // Also reached for a status other than ok or an unreadable answer. Unlike
                        // MainActivity, the spinner stops at once and the message is a toast
                        // rather than an alert.
                        mSwipeRefreshLayout.setRefreshing(false);
                        String message = Utility.getErrorString(mContext, error);
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                    }

                });

    }


    private void afterLoadingNews()
    {
        Utility.LOG(TAG, "Enter afterLoadingNews");

        //populate into listview
        mNewsAdapter = new NewsAdapter(mContext, R.layout.news_item_layout, mNewsArrList);
        mNewsListView.setAdapter(mNewsAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }


    private void loadSavedNews()
    {
        Utility.LOG(TAG,"Enter loadSavedNews");

        SharedPreferences prefs =
                mContext.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);

        //find the news_typs in shared preferences
        String prefName = null;

        // prefName stays null for any other type, and loadNews writes no key for such a type.
        if("local".equals(mNewsType))
            prefName = "AJ_LOCAL_NEWS";
        else if("national".equals(mNewsType))
            prefName = "AJ_NATIONAL_NEWS";
        else if("sports".equals(mNewsType))
            prefName = "AJ_SPORTS_NEWS";

        if(prefs.contains(prefName)) {

            String newsStr = prefs.getString(prefName, null);
            if (newsStr != null) {

                try {
                    JSONObject jsonObject = new JSONObject(newsStr);
                    JSONArray newsArr = jsonObject.getJSONArray("response");
                    mNewsArrList = News.getNewsList(newsArr);

                    //populate into listview
                    mNewsAdapter = new NewsAdapter(mContext, R.layout.news_item_layout, mNewsArrList);
                    mNewsListView.setAdapter(mNewsAdapter);
                }
                catch(Exception e)
                {
                    Utility.LOG(TAG,e);
                }
            }
            else
            {
                Utility.LOG(TAG, "News str is null in shared preferences");
            }
        }
        else
        {
            Utility.LOG(TAG, "NO news found in shared preferences");
        }
    }

    /**
     * Same row layout and binding as MainActivity's adapter. It also reads rows from the outer
     * mNewsArrList, the list it is always built over.
     */
    private class NewsAdapter extends ArrayAdapter
    {
        public NewsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_item_layout, null);

            ImageView newsImage = (ImageView) convertView.findViewById(R.id.news_image);
            TextView newsTitle = (TextView) convertView.findViewById(R.id.news_title);
            TextView newsDatetime = (TextView) convertView.findViewById(R.id.news_datetime);

            News news = mNewsArrList.get(position);

            Utility.LOG(TAG,"Image URL "+news.getNewsImageURL());

            Glide.with(mContext)
                    .load(news.getNewsImageURL())
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.dummy)
                    .into(newsImage);

            newsTitle.setText(Html.fromHtml(news.getNewsTitle()));
            newsDatetime.setText(news.getNewsPostDate());

            return (convertView);
        }
    }

}
