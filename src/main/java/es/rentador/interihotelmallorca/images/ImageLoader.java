/*
 * display answers from the shared cache on the main thread. Otherwise it shows a placeholder and
 * downloads on the thread pool, then caches the result and shows it.
 */
package es.rentador.interihotelmallorca.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import es.rentador.interihotelmallorca.Config;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from their URL into views, off the main thread, keeping the recent ones in memory.
 * A recycled row asks for another URL before the first arrives: only the last URL asked for a
 * view is shown in it.
 */
public class ImageLoader {
    /**
     * Static, so all loaders share it. It holds up to 40 bitmaps, counted by entry and not by
     * size.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

    public ImageLoader(Context context) {
    }

    public void display(final String url, final ImageView view) {
        // The tag is the latest URL asked for this view, and onPostExecute compares against it.
        view.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(Config.ID_ICONO_NO_IMAGE);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return bitmap;
                } catch (Exception e) {
                    // Any failure ends as null, so the placeholder stays and nothing is cached.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    cache.put(url, bitmap);
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
