/*
 * Binds Song rows to song_item views for the history list. It reads the list it was given by
 * reference, so changes made by the owner show after notifyDataSetChanged. Each row's image goes
 * through ImageLoader.DisplayImage, together with R.drawable.avatar.
 */
package com.melnetor.m469cdac01;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;

    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader=new ImageLoader();
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused; a new row is inflated only when none is offered.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if (position < getCount()) {
            Song p = getSong(position);

            if (p != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(p.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(p.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(p.time);
                // Non-live entries reach here with an empty image URL.
                imageLoader.DisplayImage(p.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }

    Song getSong(int position) { return (Song) getItem(position); }
}
