/*
 * Shows recent tracks in a list and reloads them from the server each time the fragment resumes.
 * The songs list is the same one handed to the adapter, so the fetch builds a new list on a worker
 * thread and then, on the UI thread through the attached activity, replaces the contents of songs
 * and tells the adapter to redraw. Each entry's title is split into artist and title, and artwork
 * is kept only when the config reports live.
 */
package com.calteto.m4c4df603c;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
    
    View rootView;
    Activity songHistoryActivity;

    SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for runOnUiThread in getHistory, because the fetch runs on a plain thread that must
        // not touch the adapter.
        if (context instanceof Activity)
            songHistoryActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Runs on every resume, so returning to the fragment reloads the history; each call starts
        // its own thread.
        getHistory();
        super.onResume();
    }

    //Initialize the listview
    private void initListView() {
        ListView lvMain = rootView.findViewById(R.id.lvMain);

        //Create an adapter and add it to the list view
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    //This gets the song history data from the server
    private void getHistory() {
        new Thread(){
            @Override
            public void run() {
                JSONObject data = APIManager.getDataFromServer("History");
                final ConfigSingleton config = ConfigSingleton.getInstance();
                // A null result from the server call leaves the shown list unchanged.
                if (data != null) {
                    try {
                        JSONArray array = data.getJSONArray("tracks");
                        // Filled off the UI thread and swapped in on it, so a JSONException inside
                        // the loop leaves the shown list as it was.
                        final ArrayList<Song> loaded = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String title = "";
                            String artist = "";

                            // Titles are read as "artist - title": "A - B" gives artist A and
                            // title B, "A - B - C" keeps only A and B, "B - " splits to one part
                            // and gives title B, and a bare " - " splits to no parts, leaving both
                            // empty.
                            if(!object.getString("title").contains(" - ")){
                                title = object.getString("title");
                            } else {
                                String[] parts = object.getString("title").split(" - ");
                                if(parts.length!=0){
                                    if(parts.length == 1){
                                        title = parts[0];
                                    } else {
                                        title = parts[1];
                                        artist = parts[0];
                                    }
                                }
                            }

                            // Only the small artwork URL is filled, and only when live; the large
                            // image URL and time stay empty.
                            if (config.getLive()) loaded.add(new Song(title, artist, object.getString("artwork_url"), "", ""));
                            else loaded.add(new Song(title, artist, "", "", ""));
                        }

                        songHistoryActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                songs.clear();
                                songs.addAll(loaded);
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
