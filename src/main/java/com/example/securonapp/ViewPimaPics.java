/*
 * Shows up to three photos of one photo-type archive entry. It picks the entry using the
 * "POSITION" int extra as an index into Globals.signInInfo.Videos. For each non-empty picture URL,
 * one GetBitmap task downloads and decodes the image off the UI thread, then places it in the
 * matching ImageView on the UI thread. Slots with no URL, or whose download fails, keep whatever
 * the layout shows.
 */
package com.example.securonapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.securonapp.helpers.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ViewPimaPics extends AppCompatActivity {
    String position;
    View backButton;
    ImageView pimaPic1;
    ImageView pimaPic2;
    ImageView pimaPic3;
    Bitmap bm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pima_pics);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.pima_photos_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        pimaPic1 = findViewById(R.id.pima_pic_1);
        pimaPic2 = findViewById(R.id.pima_pic_2);
        pimaPic3 = findViewById(R.id.pima_pic_3);

        int position;

        Intent i = getIntent();
        // When the extra is missing, the index defaults to 0, the first entry of the shared list.
        position = i.getIntExtra("POSITION", 0);

        if (Globals.signInInfo.Videos.get(position).FirstPicUrl != null && !Globals.signInInfo.Videos.get(position).FirstPicUrl.equals("")) {
            GetBitmap task = new GetBitmap();
            // Before downloading, every "my2." in the URL is replaced with "my.". The second
            // argument tells the task which of the three image views receives the result.
            task.execute(Globals.signInInfo.Videos.get(position).FirstPicUrl.replace("my2.", "my."), "1");
        }

        if (Globals.signInInfo.Videos.get(position).SecondPicUrl != null && !Globals.signInInfo.Videos.get(position).SecondPicUrl.equals("")) {
            GetBitmap task = new GetBitmap();
            task.execute(Globals.signInInfo.Videos.get(position).SecondPicUrl.replace("my2.", "my."), "2");
        }

        if (Globals.signInInfo.Videos.get(position).ThirdPicUrl != null && !Globals.signInInfo.Videos.get(position).ThirdPicUrl.equals("")) {
            GetBitmap task = new GetBitmap();
            task.execute(Globals.signInInfo.Videos.get(position).ThirdPicUrl.replace("my2.", "my."), "3");
        }
    }

    /**
     * Opens an HttpURLConnection, reads the whole response body and decodes it with BitmapFactory.
     * It returns null when the body is not a decodable image and throws IOException when
     * connecting or reading fails. It blocks, so it is called only from doInBackground.
     */
    Bitmap drawable_from_url(String url) throws MalformedURLException, IOException {
        HttpURLConnection connection;
        connection = (HttpURLConnection)new URL(url) .openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap myBitmap = BitmapFactory.decodeStream(input);
        return myBitmap;
    }

    /**
     * strings[0] is the URL and strings[1] is the slot "1", "2" or "3". The slot is kept in a
     * field because onPostExecute receives only the bitmap.
     */
    class GetBitmap extends AsyncTask<String, Void, Bitmap> {
        String picNumber;

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                // The slot is stored before the download, so a failed download still leaves
                // onPostExecute with a known slot.
                picNumber = strings[1];
                return drawable_from_url(strings[0]);
            }
            catch (IOException e){
                System.out.println(strings[0]);
                System.out.println(strings[1]);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result)   {
            // A slot string other than the three cases draws nothing. A null result is also
            // skipped, so the view keeps its current image.
            switch (picNumber) {
                case "1":
                    if (result != null) {
                        pimaPic1.setImageBitmap(result);
                    }
                    break;
                case "2":
                    if (result != null) {
                        pimaPic2.setImageBitmap(result);
                    }
                    break;
                case "3":
                    if (result != null) {
                        pimaPic3.setImageBitmap(result);
                    }
                    break;
            }
        }
    }
}
