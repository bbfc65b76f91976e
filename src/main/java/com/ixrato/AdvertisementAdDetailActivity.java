/*
 * Shows an advertiser's own ad from the AJAd passed under the "AD" extra: an image slider, view
 * and click counts, title, content, and a line chart of click counts per date. onCreate reads the
 * ad, starts the click-log request, builds one slider page per image URL, then fills the text
 * views. The chart is filled later, when the web service response reaches initClickLogChart.
 * Tapping a slide shows its image URL in a toast, and page changes are only logged.
 */
package com.ixrato;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.AJAd;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementAdDetailActivity extends AppCompatActivity implements JaloreConstants,BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {
    private static final String TAG = "AV_AD_DETAILS";

    private Context mContext;
    private SliderLayout mSlider;
    private TextView mClickCountTv;
    private TextView mViewCountTv;
    private TextView mAdTitleTv;
    private TextView mAdContentTv;
    private AJAd mAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_ad_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        mSlider = (SliderLayout)findViewById(R.id.slider);
        mClickCountTv = (TextView) findViewById(R.id.clickCounttv);
        mViewCountTv = (TextView) findViewById(R.id.viewCounttv);
        mAdTitleTv = (TextView) findViewById(R.id.adTitle);
        mAdContentTv = (TextView) findViewById(R.id.adContent);

        // Expects an AJAd under "AD"; every later step in onCreate reads from it.
        mAd = (AJAd) getIntent().getSerializableExtra("AD");
        setTitle(mAd.getAdTitle());
        ArrayList<String> list = mAd.getAdImagesList();
        // The request is asynchronous, so the slider and text are set up now and the chart fills
        // after onCreate returns.
        loadAdClickLogs();
        // Each image URL becomes one TextSliderView, captioned with the ad title.
        for(String adLink: list){
            TextSliderView tv = new TextSliderView(this);
            tv.description(mAd.getAdTitle())
                    .image(adLink)
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);

            // Each slide carries its own URL in a bundle under "extra" so onSliderClick can read
            // it back.
            tv.bundle(new Bundle());
            tv.getBundle().putString("extra",adLink);

            mSlider.addSlider(tv);
        }

        mSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mSlider.setCustomAnimation(new DescriptionAnimation());
        // Interval between automatic slide changes, 2000 ms.
        mSlider.setDuration(2000);
        mSlider.addOnPageChangeListener(this);
        mViewCountTv.setText(mAd.getViewCount());
        mClickCountTv.setText(mAd.getClickCount());
        mAdTitleTv.setText(Html.fromHtml(mAd.getAdTitle()));
        mAdContentTv.setText(Html.fromHtml(mAd.getAdContent()));
    }
    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Concatenating with "" turns the bundle value into text, so a missing value shows as
        // "null".
        Toast.makeText(this, slider.getBundle().get("extra") + "", Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d("Slider Demo", "Page Changed: " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void loadAdClickLogs() {
        Utility.LOG(TAG, "Enter loadAdClickLogs");
        // The device-detail map plus advertise_id identify the ad to the click-log service.
        LinkedHashMap<String, String> param = Utility.getPhoneDetails(mContext);
        param.put("advertise_id", mAd.getAdID());
        Utility.httpRequest(mContext, "http://api.adsapp.example/webservices/getAdClickLogs.php", param, new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                initClickLogChart(response);
            }

            @Override
            public void onError(VolleyError error) {
                // A failed request is only logged, and the chart stays empty.
                Utility.LOG(TAG, "Error in loading click logs");
            }
        });
    }

    private void initClickLogChart(String result) {
        Utility.LOG(TAG, "Enter initClickLogChart");
        String date, clickCount;
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if ("ok".equals(status)) {
                // LinkedHashMap keeps the server's row order, which becomes the chart's x order. A
                // repeated created date overwrites the earlier count but keeps its first position.
                HashMap<String, String> clickMap = new LinkedHashMap<String, String>();
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    date = object.getString("created");
                    clickCount = object.getString("click_count");
                    clickMap.put(date, clickCount);
                }
                LineChart lineChart = (LineChart) findViewById(R.id.clickcountChart);

                // X values start at 1 and step by one per date. For example, counts "4", "7" and
                // "2" give the points (1,4), (2,7) and (3,2). A non-numeric count throws, is
                // caught below, and leaves the chart unset.
                int i = 1;
                List<Entry> entries = new ArrayList<Entry>();
                for (String key : clickMap.keySet()) {
                    entries.add(new Entry(i++,Float.parseFloat(clickMap.get(key))));
                }
                LineDataSet dataSet = new LineDataSet(entries, "Clicks"); // add entries to dataset
                LineData lineData = new LineData(dataSet);

                lineChart.setData(lineData);
                // Forces a redraw so the new data appears.
                lineChart.invalidate();
            } else {
                // For any status other than "ok", the server's errormsg is shown and OK does
                // nothing further.
                Utility.showAlert(mContext, getString(R.string.app_name), jsonObject.getString("errormsg"), getString(R.string.ok_label), false, null, new AlertCallBack() {
                    @Override
                    public void onOkClick() {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
            }
        } catch (Exception e) {
            Utility.LOG(TAG, e);
        }
    }


}
