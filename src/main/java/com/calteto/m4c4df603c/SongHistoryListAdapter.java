/*
 * Shows a list of Song objects as rows from the song_item layout, each filled with its title,
 * artist, time and an image handed to ImageLoader. The adapter keeps the caller's list by
 * reference, so later changes to it appear on the next redraw.
 */
package com.calteto.m4c4df603c;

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
    imageLoader = new ImageLoader();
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
    // The id is the row index, so a row's id changes if songs are inserted or reordered.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // A recycled view is refilled rather than inflated again.
    if (view == null) {
      view = lInflater.inflate(R.layout.song_item, parent, false);
    }
    // Out-of-range positions return the view unchanged, so a recycled view keeps its old text.
    if(position < this.getCount()) {

      Song song = getSong(position);

      if (song != null) {

        ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
        ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
        imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);

      }
    }
    return view;
  }


  Song getSong(int position) {
    return ((Song) getItem(position));
  }
}
