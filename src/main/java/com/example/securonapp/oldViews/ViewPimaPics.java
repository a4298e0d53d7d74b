/*
 * Shows up to three pictures for the video entry chosen by the POSITION extra. onCreate starts a
 * separate GetBitmap task for each non-empty picture URL and passes a slot number from 1 to 3 with
 * it. Each task downloads and decodes its image with drawable_from_url in the background, then
 * places it in the matching ImageView. The tasks can finish in any order, because the slot number
 * each one carries, not the order, picks the view.
 */
package com.example.securonapp.oldViews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.R;
import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ViewPimaPics extends AppCompatActivity {

    ImageView backButton, pimaPic1, pimaPic2, pimaPic3;
    String position;
    Bitmap bm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pima_pics);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.pima_photos_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPimaPics.super.onBackPressed();
            }
        });

        pimaPic1 = findViewById(R.id.pima_pic_1);
        pimaPic2 = findViewById(R.id.pima_pic_2);
        pimaPic3 = findViewById(R.id.pima_pic_3);

        // Index into Globals.signInInfo.Videos; it is 0 when the extra is missing.
        int i = getIntent().getIntExtra("POSITION", 0);

        if(Globals.signInInfo.Videos.get(i).FirstPicUrl != null && !Globals.signInInfo.Videos.get(i).FirstPicUrl.equals("")) {
            // Each "my2." in the URL becomes "my." before the download. Null and empty URLs start
            // no task, so their slot is left unchanged.
            new GetBitmap().execute(Globals.signInInfo.Videos.get(i).FirstPicUrl.replace("my2.", "my."), "1");
        }
        if(Globals.signInInfo.Videos.get(i).SecondPicUrl != null && !Globals.signInInfo.Videos.get(i).SecondPicUrl.equals("")) {
            new GetBitmap().execute(Globals.signInInfo.Videos.get(i).SecondPicUrl.replace("my2.", "my."), "2");
        }
        if(Globals.signInInfo.Videos.get(i).ThirdPicUrl != null && !Globals.signInInfo.Videos.get(i).ThirdPicUrl.equals("")) {
            new GetBitmap().execute(Globals.signInInfo.Videos.get(i).ThirdPicUrl.replace("my2.", "my."), "3");
        }


    }

    Bitmap drawable_from_url(String url) throws java.net.MalformedURLException, java.io.IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        connection.connect();
        // BitmapFactory.decodeStream returns null when the bytes do not decode to an image, and
        // onPostExecute treats that like a failed download.
        return BitmapFactory.decodeStream(connection.getInputStream());

    }

    class GetBitmap extends AsyncTask<String, Void, Bitmap> {

        String picNumber;

        @Override
        protected Bitmap doInBackground(String... params) {

            try {
                // Stored on the task before the download, so onPostExecute still knows the slot
                // when the download throws.
                picNumber = params[1];
                return drawable_from_url(params[0]);
            } catch (IOException e) {
                System.out.println(params[0]);
                System.out.println(params[1]);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap leaves its slot as it was, and a slot number other than 1 to 3 is
            // ignored.
            switch (picNumber){
                case "1":
                    if(result != null) {
                        pimaPic1.setImageBitmap(result);
                    }
                    break;
                case "2":
                    if(result != null) {
                        pimaPic2.setImageBitmap(result);
                    }
                    break;
                case "3":
                    if(result != null) {
                        pimaPic3.setImageBitmap(result);
                    }
                    break;
            }
        }
    }
}
