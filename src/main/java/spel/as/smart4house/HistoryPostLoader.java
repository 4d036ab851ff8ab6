/*
 * Loads the history rows on a background thread through HistoryPostService. Starting the loader
 * forces a load only while Https.change is set; otherwise starting delivers nothing.
 */
package spel.as.smart4house;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public class HistoryPostLoader extends AsyncTaskLoader<List<HistoryPost>> {
    private HistoryPostService serv = new HistoryPostService();

    public HistoryPostLoader(Context context) {
        super(context);
    }

    @Override
        public List<HistoryPost> loadInBackground() {
            return serv.getPosts();
    }

        @Override
        protected void onStartLoading() {
            if (Https.change) {
                forceLoad();
            }
        }
}
