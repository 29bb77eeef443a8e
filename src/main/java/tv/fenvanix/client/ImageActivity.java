/*
 * Shows one image full screen in a zoomable PhotoView, in portrait only, with a toolbar back arrow
 * that acts like the back key. The image URL is the data URI of the Intent that started the
 * activity.
 */
package tv.fenvanix.client;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageActivity extends AppCompatActivity {

    public PhotoView photoView;
    public ImageLoader imageLoader;
    public String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so a rotation does not recreate the activity and load the image
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_image);
        Toolbar toolbar = findViewById(R.id.toolbar_image);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The caller must put the image URL in the Intent's data; the URI is used as a string.
        Uri data = getIntent().getData();
        url = data.toString();
        photoView = findViewById(R.id.photo_view);
        imageLoader = ImageLoader.getInstance();
        // The shared ImageLoader must be initialised before displayImage is called.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        displayImage();
    }

    public void displayImage() {
        // Loads the image in the background and puts it into the PhotoView when it arrives.
        imageLoader.displayImage(url, photoView);
    }
}
