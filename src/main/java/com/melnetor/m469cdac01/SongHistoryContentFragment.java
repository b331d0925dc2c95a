/*
 * Shows recently played tracks in a ListView. The fragment owns the songs list and passes that
 * same list to SongHistoryListAdapter, so the adapter shows whatever the fragment puts in it. Each
 * onResume fetches "History" from the server on a new thread and swaps the parsed tracks into the
 * list.
 */
package com.melnetor.m469cdac01;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    SongHistoryListAdapter songHistoryListAdapter;

    /**
     * The adapter holds this list by reference. getHistory changes it only on the UI thread.
     */
    ArrayList<Song> songs =  new ArrayList<>();
    View v;
    /**
     * Captured in onAttach for runOnUiThread; it stays null when the context is not an Activity.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity)
            activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        // Needs v, so it runs only after the layout is inflated.
        initListView();

        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Runs on every resume, so coming back to this screen refetches the history.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    /**
     * Fetches on a worker thread, then refills the shared songs list and notifies the adapter on
     * the UI thread, so a layout pass never sees the list change unannounced.
     */
    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (json != null) {
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");
                        // The list is replaced only after "tracks" parsed. A response without it
                        // throws, and the current list stays as it was.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject song = tracks.getJSONObject(i);

                            final String trackTitle;
                            final String artistTitle;

                            // Same "Artist - Title" split as the now-playing poll. "A - B" gives
                            // artist "A" and title "B", "A - " an empty title.
                            if (!song.getString("title").contains(" - ")) {
                                trackTitle = song.getString("title");
                                artistTitle = "";
                            } else {
                                String[] titleParts = song.getString("title").split(" - ", -1);
                                trackTitle = titleParts[1];
                                artistTitle = titleParts[0];
                            }

                            // Only live mode reads "artwork_url"; otherwise the image URL is
                            // empty. The time and the large image stay empty in both cases, so a
                            // non-live entry becomes a Song whose three string fields other than
                            // title and artist are all empty.
                            if (config.getLive()) {
                                fetched.add(new Song(trackTitle, artistTitle, song.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(trackTitle, artistTitle, "", "", ""));
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
