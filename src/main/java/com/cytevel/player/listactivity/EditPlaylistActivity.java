package com.cytevel.player.listactivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.cytevel.guiutil.IndexArrayAdapter;
import com.cytevel.guiutil.TouchInterceptor;
import com.cytevel.handler.StatusHandler;
import com.cytevel.model.SearchItem;
import com.cytevel.model.sources.EditableSongSource;
import com.cytevel.model.sources.ListSource;
import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.models.IModel;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.SongContainer;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This activity is for editing the order in a playlist.
 * 
 */
public class EditPlaylistActivity extends AbstractCytevelActivity implements
        TouchInterceptor.DropListener, View.OnClickListener, TouchInterceptor.DragListener {
    /**
     * the tag of this activity
     */
    private static final String TAG = "EditPlaylistActivity";
    // fields ==============================================================
    /**
     * This is the finish button of this activity.
     */
    private Button mButton;
    /**
     * This is a reference to the playlist which should get edited.
     */
    private Playlist mPlaylist;
    /**
     * This is the song source which is used in this activity.
     */
    private EditableSongSource mSource;
    /**
     * this is the add item to this playlist button thing
     */
    private View mAddSongs;

    /**
     * Collects the song ids of a picked search result in the background and appends them to the
     * edited list.
     */
    private class AddSongsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
        private final IModel _model;
        
        /**
         * @param model the model to add
         */
        public AddSongsTask(IModel model) {
            _model = model;
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected ArrayList<Integer> doInBackground(Void... params) {
            // Runs off the UI thread. A song container expands to all its song ids, and any other
            // model adds only its own id. If reading songs fails, null is returned.
            ArrayList<Integer> added = new ArrayList<Integer>();
            try {
                if (_model instanceof SongContainer) {
                    ArrayList<Song> songs = ((SongContainer) _model).getSongs(
                            getDataBaseAdapter(), null, 0, -1);
                    for (Song song : songs) {
                        added.add(song.getId());
                    }
                } else {
                    added.add(_model.getId());
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
                return null;
            }
            return added;
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        public void onPostExecute(ArrayList<Integer> result) {
            IndexArrayAdapter adapter = (IndexArrayAdapter) getListAdapter();
            // Runs on the UI thread, so the adapter can be changed here.
            if (result != null) {
                adapter.myAddSongs(result);
            } else {
                StatusHandler.showToast("songs not added", EditPlaylistActivity.this);
            }
            
        }
    }
    
    // methods =============================================================
    /**
     * This will initiate the layout for this activity. After that it will
     * read the playlist from the intent extras and register the click
     * listeners of the buttons.
     * 
     * @param savedInstanceState
     *            the standard bundle of this stuff. This is not used in this
     *            implementaion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.editplaylist);
        super.onCreate(savedInstanceState);

        // The starting intent must carry a "playlist" extra; without extras this throws
        // NullPointerException.
        mPlaylist = (Playlist)getIntent().getExtras()
                                   .getSerializable("playlist");
        mSource = new EditableSongSource(mPlaylist);
        mButton = (Button) findViewById(R.id.Done);
        findViewById(R.id.add_songs_layout).setOnClickListener(this);
        mButton.setOnClickListener(this);
        mAddSongs = findViewById(R.id.add_songs_layout);
        mAddSongs.setOnClickListener(this);
    }

    /*
     * 
     * (non-Javadoc)
     * 
     * @see
     * com.cytevel.player.activity.AbstractCytevelActivity#onServiceConnect
     * (com.cytevel.player.service.CytevelService)
     */
    @Override
    public void onServiceConnect(CytevelService service) {
        super.onServiceConnect(service);
        TouchInterceptor lv = (TouchInterceptor) getListView();
        lv.setDropListener(this);
        lv.setDragListener(this);
        // The adapter is only set once the service is connected. drop and the Done button cast
        // getListAdapter, so they need it in place.
        setListAdapter(initializeAdapter(mSource));
    }
    
    /**
     * This will initialize the adapter for the editable songs list.
     * 
     * @param source
     *            to extract the songs from
     * @return the matching array adapter
     */
    private ListAdapter initializeAdapter(EditableSongSource source) {
        return new IndexArrayAdapter<Song>(this,
                R.layout.editable_song_item, R.id.song_item, (ListSource) source);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cytevel.player.activity.AbstractCytevelActivity#getTitleIconId()
     */
    @Override
    protected int getTitleIconId() {
        return -1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cytevel.guiutil.TouchInterceptor.DropListener#drop(int, int)
     */
    @Override
    public void drop(int from, int to) {
        @SuppressWarnings("unchecked")
        IndexArrayAdapter<Song> adapter = 
            (IndexArrayAdapter<Song>) getListAdapter();
        EditableSongSource source = (EditableSongSource) (ListSource) adapter.getSource();
        // The source and the adapter are swapped with the same indices so the saved order matches
        // what is shown.
        source.swap(from, to);
        adapter.swap(from, to);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cytevel.guiutil.TouchInterceptor.DragListener#drag(int, int)
     */
    @Override
    public void drag(int from, int to) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View v) {
        if (v.equals(mButton)) {
            try {                
                IndexArrayAdapter<Song> adapter = 
                    (IndexArrayAdapter<Song>) getListAdapter();
                EditableSongSource source = (EditableSongSource) (ListSource) adapter.getSource();
                ArrayList<Song> songs = new ArrayList<Song>();
                // Songs are rebuilt from ids alone, in the edited order, and that list replaces
                // the playlist's songs.
                for(Integer id : source.getIds()) {
                    songs.add(new Song(id));
                }
                mPlaylist.setSongs(songs);
                getDataBaseAdapter().getPlaylistAdapter().update(mPlaylist);
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
                StatusHandler.showToast("playlist not saved", this);
                return;
            }
            // Result 1 is set and the activity closes only when the update succeeded.
            setResult(REFRESH_SOURCE_RESULT_CODE);
            finish();
        } else if (v.equals(mAddSongs)) {
            Bundle extras = new Bundle();
            Intent intent = new Intent(SearchActivity.ACTION);
            extras.putBoolean("edit_playlist", true);
            intent.putExtras(extras); 
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            // Request code 0 is what onActivityResult checks for.
            this.startActivityForResult(intent, DEFAULT_REQUEST_CODE);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 0 with result 1 and non-null data is handled. The data must carry a
        // "selected_item" SearchItem extra.
        if (requestCode == DEFAULT_REQUEST_CODE && resultCode == 1 && data != null) {
            SearchItem item = (SearchItem) data.getExtras().getSerializable("selected_item");
            AddSongsTask task = new AddSongsTask(item.getItem().getWrappedObject());
            task.execute((Void[]) null);
        }
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested() {
        Bundle extras = new Bundle();
        // Uses the same action string and request code as the add-songs button, so the picked
        // item comes back to onActivityResult.
        Intent intent = new Intent(SearchActivity.ACTION);
        extras.putBoolean("edit_playlist", true);
        intent.putExtras(extras); 
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
        startActivityForResult(intent, DEFAULT_REQUEST_CODE);
        return false;
    }
}
