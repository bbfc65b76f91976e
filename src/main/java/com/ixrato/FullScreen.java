/*
 * Shows one bitmap full screen, with a button to close the screen and a button to save the image
 * as a PNG file in external storage. onCreate takes the bitmap out of a Bundle nested in the
 * launching intent and keeps it in mBitmap, which the save step later writes out. Saving first
 * checks the write-storage permission. When the permission is missing, the app requests it, and
 * onRequestPermissionsResult runs the save again once the user grants it.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrato.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FullScreen extends AppCompatActivity {

    private static final String TAG = "FullScreen";

    ImageView mImageView;
    Bitmap mBitmap;

    Context mContext;

    /**
     * One listener serves both buttons and routes by view id. Clicks from any other id do nothing.
     */
    View.OnClickListener mOnClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.fullscreen_exitfullscreenbtn:
                    finish();
                    break;
                case R.id.fullscreen_downloadbtn:
                    downloadImage();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);

        mContext = this;

        mImageView = (ImageView) findViewById(R.id.fullscreen_imageview);
        ImageButton downBtn = (ImageButton) findViewById(R.id.fullscreen_downloadbtn);
        ImageButton exitBtn = (ImageButton) findViewById(R.id.fullscreen_exitfullscreenbtn);

        try {
            downBtn.setOnClickListener(mOnClickListner);
            exitBtn.setOnClickListener(mOnClickListner);
        } catch (Exception e) {
            Utility.LOG(TAG, e);
        }

        Intent intent = getIntent();
        // The caller must put a Bundle under "INTENT_IMAGE" with the bitmap under "IMAGE". The
        // bitmap is not the extra itself.
        Bundle bundle = intent.getParcelableExtra("INTENT_IMAGE");
        mBitmap = bundle.getParcelable("IMAGE");
        mImageView.setImageBitmap(mBitmap);
    }

    /**
     * onRequestPermissionsResult uses this request code to recognise replies to the storage
     * request from downloadImage.
     */
    private static final int STORAGE_PERMISSION = 100;

    private void downloadImage() {
        Utility.LOG(TAG, "Enter downloadImage");
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Utility.LOG(TAG, "Write external storage permission is granted");

            try {
                String root = Environment.getExternalStorageDirectory() + File.separator + "IxraTo";
                // The pattern gives 14 digits, from year through seconds, and the name has no
                // extension. Two saves within the same second get the same name. createNewFile
                // then returns false and the stream overwrites the file.
                String fname = "IxraTo_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                File myDir = new File(root, fname);

                // Creates the IxraTo folder under external storage on the first save.
                if (!myDir.getParentFile().exists())
                    myDir.getParentFile().mkdirs();

                myDir.createNewFile();
                FileOutputStream out = new FileOutputStream(myDir);
                try {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    out.flush();
                } finally {
                    // Closing in finally releases the file even if compress or flush throws. The
                    // exception then reaches the outer catch, which shows the "not saved" toast.
                    out.close();
                }

                Toast.makeText(mContext, getString(R.string.image_saved), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Utility.LOG(TAG, e);
                Toast.makeText(mContext, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
            }
        } else {
            Utility.LOG(TAG, "Write external storage permission is not granted, requesting for permission");
            // The request runs asynchronously. The save is not retried here but from
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == STORAGE_PERMISSION) {
            Utility.LOG(TAG, "Enter onRequestPermissionResult");
            // An empty result array means the request was interrupted, and it is treated the same
            // as a denial.
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                Utility.LOG(TAG, "User granted storage permission");
                // Calling downloadImage again now passes the permission check and writes the file.
                downloadImage();
            } else { // Permission denied
                Utility.LOG(TAG, "User denied storage permission");
                Toast.makeText(mContext, getString(R.string.cannot_save_without_permission), Toast.LENGTH_LONG).show();
            }
        }

    }

}
