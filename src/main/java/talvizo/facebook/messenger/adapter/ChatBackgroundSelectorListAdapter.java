/*
 * Feeds the background picker's grid from one of two sources, switched by setDisplayingColor: the
 * wallpaper JSON objects the caller passes in, or the palette read from resources. Wallpaper cells
 * show a thumbnail from a static cache, or one that ThumbnailLoadTask downloads on the shared
 * thread pool. Each cell's tag holds the thumbnail URL it was last bound to, and the task checks
 * that tag before drawing. A tap hands the wallpaper object or the colour int to the listener.
 */
package talvizo.facebook.messenger.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.custome.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Grid cells of the background picker: wallpapers show their thumbnail, colours their colour from
 * the palette resource.
 */
public class ChatBackgroundSelectorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Two overloads, one per mode: a wallpaper JSON object from the list, or a palette colour as
     * an int.
     */
    public interface OnItemClickListener {
        void clickSelectBackground(JSONObject jsonObject);

        void clickSelectBackground(int value);
    }

    // thumbnails already downloaded, so that a rebind (after each loaded page) fetches none again
    private static final LruCache<String, Bitmap> thumbnails = new LruCache<>(120);

    /**
     * Held by reference, so entries the caller adds to this list appear at the next bind.
     */
    private final List<JSONObject> backgrounds;
    private final OnItemClickListener listener;
    private final int[] colors;
    private boolean displayingColor;

    public ChatBackgroundSelectorListAdapter(List<JSONObject> backgrounds, OnItemClickListener listener) {
        this.backgrounds = backgrounds;
        this.listener = listener;
        this.colors = FacebookLightApplication.getContext().getResources().getIntArray(R.array.background_colors);
    }

    public void setDisplayingColor(boolean displayingColor) {
        this.displayingColor = displayingColor;
    }

    @Override
    public int getItemCount() {
        // Flipping displayingColor changes both the count and what each position means. Views
        // bound before the flip no longer match their positions until they are rebound.
        return displayingColor ? colors.length : backgrounds.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_background, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ImageView imageView = (ImageView) holder.itemView;
        if (displayingColor) {
            final int color = colors[position];
            // Clears the tag so that a thumbnail task still running for this recycled view finds
            // no match and leaves the colour in place.
            imageView.setTag(null);
            imageView.setImageDrawable(new ColorDrawable(color));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.clickSelectBackground(color);
                }
            });
        } else {
            final JSONObject background = backgrounds.get(position);
            // The thumbnail URL serves as both the cache key and the view's tag.
            String thumbnail = background.optJSONObject("urls").optString("thumb");
            imageView.setTag(thumbnail);
            Bitmap cached = thumbnails.get(thumbnail);
            // When nothing is cached this sets a null bitmap, which blanks whatever the recycled
            // view showed before instead of leaving an old thumbnail until the download ends.
            imageView.setImageBitmap(cached);
            if (cached == null) {
                // A view rebound to the same URL before its download ends starts a second download
                // of that URL.
                Utils.executeAsyncTask(new ThumbnailLoadTask(imageView, thumbnail));
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.clickSelectBackground(background);
                }
            });
        }
    }

    // shows the downloaded thumbnail unless the cell has been bound to another one meanwhile
    static class ThumbnailLoadTask extends AsyncTask {
        final ImageView imageView;
        final String url;

        ThumbnailLoadTask(ImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on a pool thread. decodeStream returns null for data it cannot decode, and
            // onPostExecute treats that like a failed download.
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Utils.log("ThumbnailLoadTask", url, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            if (bitmap != null) {
                // Cached even when the view has moved on, so the next bind of this URL draws at
                // once.
                thumbnails.put(url, (Bitmap) bitmap);
                // The tag is compared by value with this task's URL. A view rebound to another
                // wallpaper or to a colour has a different or null tag and is left alone.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap((Bitmap) bitmap);
                }
            }
        }
    }
}
