/*
 * Lists chat backgrounds in a three-column grid and opens BackgroundPreview for the one picked.
 * Wallpaper pages are fetched by WallpaperLoadTask, and the scroll listener asks for the next page
 * near the end of the list; the loading flag keeps loads from overlapping. A toggle switches the
 * adapter between wallpapers and colours. A wallpaper, a colour or a gallery pick is each sent to
 * the preview as a BACKGROUND_PREVIEW extra (JSON text, "color:..." or "file:...") together with
 * the store key this activity received. Preview results come back under request code 1234, and
 * RESULT_OK there closes this screen with RESULT_OK.
 */
package talvizo.facebook.messenger.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.ads.AdView;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.adapter.ChatBackgroundSelectorListAdapter;
import talvizo.facebook.messenger.custome.GridSpacingItemDecoration;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.spyglass.mentions.Client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundSelectActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String BACKGROUND_STORE_KEY = "background_store_key";

    private RecyclerView recyclerView;

    private TextView galleryButton;
    private TextView colorButton;

    /**
     * True while a page load is running. The scroll listener checks it so that only one load runs
     * at a time.
     */
    private boolean loading;
    private boolean displayingColor;
    private ChatBackgroundSelectorListAdapter adapter;
    private List<JSONObject> backgrounds;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    private String storeKey;
    private AdView adView;
    /**
     * The last page whose items were appended. The scroll listener asks for loadedPage + 1.
     */
    private int loadedPage;

    /**
     * Written only by the scroll listener. They hold the values from its most recent check.
     */
    int spanCount;
    int firstVisiblePosition;
    int totalItemCount;

    /**
     * Request code 1234 is BackgroundPreview and 12345 is the gallery picker. A picked image goes
     * on to the preview under 1234, so confirming it closes this screen through the first branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1234 == requestCode && RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();

        }

        if (12345 == requestCode && RESULT_OK == resultCode) {
            final Image image = ImagePicker.a(data);
            if (image != null) {
                Intent intent = new Intent(BackgroundSelectActivity.this, BackgroundPreview.class);
                intent.putExtra(BackgroundPreview.BACKGROUND_PREVIEW, "file:" + image.a());
                // The store key is forwarded from this activity's own intent, so the preview saves
                // under the key the caller asked for.
                intent.putExtra(BACKGROUND_STORE_KEY, getIntent().getStringExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY));

                Utils.log(BackgroundSelectActivity.class.getSimpleName(), "getIntent().getStringExtra(BACKGROUND_STORE_KEY: " + getIntent().getStringExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY));

                startActivityForResult(intent, 1234);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.background_color:
                    // Flips the adapter's mode and sets the button label to the other option.
                    // notifyDataSetChanged redraws every cell because the items change kind.
                    displayingColor = !displayingColor;
                    adapter.setDisplayingColor(displayingColor);
                    colorButton.setText(displayingColor ? R.string.set_bg_from_photo : R.string.set_bg_from_color);
                    recyclerView.invalidate();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.background_from_gallery:
                    ImagePicker imagePicker = ImagePicker.a(this);
                    imagePicker.b(true);
                    imagePicker.c(false);
                    imagePicker.c();
                    imagePicker.a(1);
                    imagePicker.a(FacebookLightApplication.isDebugging);
                    imagePicker.b(12345);
                    break;

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_select);

        recyclerView = findViewById(R.id.bgGridView);

        galleryButton = findViewById(R.id.background_from_gallery);
        galleryButton.setOnClickListener(this);

        colorButton = findViewById(R.id.background_color);
        colorButton.setOnClickListener(this);

        // The adapter shares this list instance, and WallpaperLoadTask appends to it and then
        // notifies. Replacing the list would disconnect the adapter.
        backgrounds = new ArrayList<>();
        displayingColor = false;
        adapter = new ChatBackgroundSelectorListAdapter(backgrounds,
                new ChatBackgroundSelectorListAdapter.OnItemClickListener() {
                    @Override
                    public void clickSelectBackground(JSONObject jsonObject) {
                        Intent intent = new Intent(BackgroundSelectActivity.this, BackgroundPreview.class);
                        storeKey = getIntent().getStringExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY);

                        try {

                            intent.putExtra(BackgroundPreview.BACKGROUND_PREVIEW, jsonObject.toString());
                            intent.putExtra(BACKGROUND_STORE_KEY, storeKey);

                            Utils.log(BackgroundSelectActivity.class.getSimpleName(), "getIntent().getStringExtra(BACKGROUND_STORE_KEY: " + storeKey);


                            startActivityForResult(intent, 1234);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void clickSelectBackground(int value) {
                        // The colour int is turned into a string and sent with the "color:" prefix
                        // that BackgroundPreview strips.
                        String colorRBG = Utils.intColor2rbg(value);
                        Intent intent = new Intent(BackgroundSelectActivity.this, BackgroundPreview.class);
                        storeKey = getIntent().getStringExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY);

                        intent.putExtra(BackgroundPreview.BACKGROUND_PREVIEW, "color:" + colorRBG);
                        intent.putExtra(BACKGROUND_STORE_KEY, storeKey);

                        Utils.log(BackgroundSelectActivity.class.getSimpleName(), "getIntent().getStringExtra(BACKGROUND_STORE_KEY: " + storeKey);

                        startActivityForResult(intent, 1234);
                    }
                });

        adapter.setDisplayingColor(displayingColor);

        errorLayout = findViewById(R.id.background_error_layout);
        progressBar = findViewById(R.id.background_progress_bar);

        // The span count of 3 matches the first argument of the item decoration, which adds 5dp
        // spacing.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, Utils.dp(5), false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging needs at least 10 items and no load in progress. Before the first page
                // arrives the size is 0, so scrolling does nothing.
                if (backgrounds.size() < 10 || loading) {

                    return;
                }

                // load more wallpapers only while photos are shown
                if (!displayingColor) {

                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    spanCount = layoutManager.getSpanCount();

                    // Fires when the first visible item is within one row plus three of the end.
                    // For example, with 30 items, span 3 and first visible 24: 24 + 3 = 27 >= 30 -
                    // 3, so the next page is requested.
                    if (firstVisiblePosition + spanCount >= totalItemCount - 3) {

                        Utils.log(BackgroundSelectActivity.class.getSimpleName(), "end of the gridview");

                        Utils.executeAsyncTask(new WallpaperLoadTask("wallpaper", loadedPage + 1));
                    }
                }
            }
        });

        // Fetches the first page. loading is also set in onPreExecute.
        Utils.executeAsyncTask(new WallpaperLoadTask("wallpaper", 1));

        loading = true;

        if (FacebookLightApplication.isShowAds) {
            LinearLayout adLayout = findViewById(R.id.adView);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.background_setting_banner_id));
            adLayout.addView(adView);
            Utils.loadBanner(this, adView);
        }
    }

    /**
     * Fetches one page of wallpapers for a category. onPostExecute appends them to backgrounds and
     * notifies the adapter, both on the UI thread.
     */
    class WallpaperLoadTask extends AsyncTask {
        String category;
        int page;

        public WallpaperLoadTask(String category, int page) {
            this.category = category;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressBar.setVisibility(View.GONE);
            loading = false;
            if (backgrounds.addAll((List<JSONObject>) o)) {
                loadedPage = page;
            }
            if ((backgrounds != null && backgrounds.size() != 0)) {
                adapter.notifyDataSetChanged();
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                showReportButton();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // retry-- >= 0 checks 3, 2, 1 and 0, so there are up to four attempts. A null result
            // fails inside the loop and is retried. The loop ends as soon as a non-null array
            // comes back, even if reading its items then throws; items already read are kept.
            int retry = 3;
            JSONArray wallpapers = null;
            List<JSONObject> loaded = new ArrayList<>();
            while (retry-- >= 0 && wallpapers == null) {
                try {
                    wallpapers = Client.searchWallPaper(category, page);

                    for (int i = 0; i < wallpapers.length(); i++) {
                        loaded.add(wallpapers.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return loaded;
        }
    }

    /**
     * Sets up the report button to open a chooser for an email ACTION_SEND with a fixed subject
     * and body. The second setType replaces "text/plain" with "message/rfc822". If no app can
     * handle the intent, a short toast is shown.
     */
    void showReportButton() {
        Button button = findViewById(R.id.background_report);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(BackgroundSelectActivity.this, "Thank you for your help!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example", "feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Error in loading chat background");
                intent.putExtra(Intent.EXTRA_TEXT, "Dear Bright Lantern Studio,\nThe chat background list on my end is not working right now.");

                intent.setType("message/rfc822");
                try {
                    startActivity(Intent.createChooser(intent, "Send email using..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(BackgroundSelectActivity.this,
                            "No email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
