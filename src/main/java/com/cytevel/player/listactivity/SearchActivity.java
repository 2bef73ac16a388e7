package com.cytevel.player.listactivity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;

import com.cytevel.guiutil.SearchArrayAdapter;
import com.cytevel.guiutil.SearchWatcher;
import com.cytevel.model.ListviewItem;
import com.cytevel.model.sources.ListSource;
import com.cytevel.model.sources.SearchSource;
import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.search.SearchManager;

import java.util.ArrayList;

/**
 * This is our searchform. Since intenser search requires quite much interactive
 * action, we have our own search view with search this and filter that.
 * 
 */
public class SearchActivity extends AbstractCytevelActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * this is the action needed to launch the search activity
     */
    public static final String ACTION = "com.cytevel.player.listactivity.SearchActivity";
    
    /**
     * This is a listener on the searchthigie
     */
    private class SearchFilter extends Filter {

        /*
         * 
         * (non-Javadoc)
         * 
         * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<SearchManager.MatchPair> pairs = new ArrayList<SearchManager.MatchPair>();

            // Runs on the filter's worker thread. Fewer than two characters yields an empty list
            // without calling the search engine.
            if (constraint.length() > 1) {
                SearchManager engine = getService().getSearchEngine();
                pairs = new ArrayList<SearchManager.MatchPair>(engine.match(
                        constraint.toString()));
            }
            FilterResults fr = new FilterResults();
            fr.values = pairs;

            return fr;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.Filter#publishResults(java.lang.CharSequence,
         * android.widget.Filter.FilterResults)
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Runs on the UI thread and rebuilds the whole adapter, with a new SearchFilter, from
            // the matches.
            initializeAdapter((ArrayList<SearchManager.MatchPair>) results.values);
        }
    }
    // fields ==============================================================
    /**
     * The filter on songs.
     */
    private final int filter = 0;
    
    /**
     * Sets the current filter to select which the search engine uses. 15
     * selects all item types.
     */
    private int mFilter = SearchSource.FILTER_ALL;

    /**
     * This is the edittext filed in which the user should type in his
     * searchstring.
     */
    private EditText mSearchField;

    /**
     * this the button for the album filter.
     */
    private View mFilterAlbums;

    /**
     * this is the filter for artists
     */
    private View mFilterArtists;

    /**
     * this is the filter for songs
     */
    private View mFilterSongs;

    /**
     * This is our search Source. We need it here to determme the last matching
     * operation.
     */
    private SearchSource mSource;

    /**
     * A flag that indicates that selected items should be added to the
     * playlist being edited.
     */
    private boolean mEditPlaylistMode;

    // methods =============================================================
    /**
     * This will get the content view and inflate it with the initial layout.
     * 
     * @param savedInstanceState
     *            initial bundle if necessary
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.search);
        super.onCreate(savedInstanceState);

        // retrieve the filter buttons
        mFilterSongs = findViewById(R.id.search_filter_songs);
        mFilterAlbums = findViewById(R.id.search_filter_album);
        mFilterArtists = findViewById(R.id.search_filter_artists);

        // add this as listener
        mFilterSongs.setOnClickListener(this);
        mFilterAlbums.setOnClickListener(this);
        mFilterArtists.setOnClickListener(this);

        // this is the input to filter
        mSearchField = (EditText) findViewById(R.id.searchfield);

        // add a watcher to this field so that the list gets filtered
        // while typing

        SearchWatcher watcher = new SearchWatcher(this); 
        mSearchField.addTextChangedListener(watcher);
        mSearchField.setOnKeyListener(new View.OnKeyListener() {

            /*
             * 
             * (non-Javadoc)
             * 
             * @see android.view.View.OnKeyListener#onKey(android.view.View,
             * int, android.view.KeyEvent)
             */
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager mgr = (InputMethodManager) 
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Enter shows the soft keyboard. Returning false lets the field still
                            // handle the key itself.
                            mgr.showSoftInput(mSearchField, 0, null);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            /*
             * 
             * (non-Javadoc)
             * 
             * @see
             * android.widget.AbsListView.OnScrollListener#onScroll(android.
             * widget.AbsListView, int, int, int)
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // nothing to handle
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * android.widget.AbsListView.OnScrollListener#onScrollStateChanged
             * (android.widget.AbsListView, int)
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change, including coming to rest, hides the keyboard.
                InputMethodManager mgr = (InputMethodManager) 
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
            }
        });

        // register this activity as item click listener of the list
        setOnItemClickListener(this);
        
        Bundle extras = getIntent().getExtras();
        // Without extras, or without the flag, taps open items instead of adding them to a
        // playlist.
        mEditPlaylistMode = 
            (extras != null) && extras.getBoolean("edit_playlist", false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cytevel.player.activity.AbstractCytevelActivity#onServiceConnect
     * (com.cytevel.player.service.CytevelService)
     */
    @Override
    public void onServiceConnect(CytevelService service) {
        super.onServiceConnect(service);
        // The adapter, and with it the filter that calls getService(), only exists once the
        // service is connected. It is built with no match pairs.
        initializeAdapter(null);
    }

    /**
     * initilizes the adapter needed to match the current search string. This
     * has to be done over and over again, since we cannot extend a filter
     * generic enough, to provide a better filter.
     * 
     * @param pairs
     *            contains all ids to the matching objects
     */
    private void initializeAdapter(ArrayList<SearchManager.MatchPair> pairs) {
        // initialize array adapter
        mSource = new SearchSource(pairs);
        // mFilter is carried into every new source, so the chosen type survives each rebuild.
        mSource.setFilter(mFilter);

        SearchArrayAdapter adapter = new SearchArrayAdapter(this,
                R.layout.search_item, R.id.search_line_1, (ListSource) mSource);
        adapter.setFilter(new SearchFilter());

        setListAdapter(adapter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cytevel.player.activity.AbstractCytevelActivity#getTitleIconId()
     */
    @Override
    protected int getTitleIconId() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v.equals(mFilterAlbums)) {
            // Each filter button toggles between its own value (albums 4, artists 2, songs 1) and
            // 15 for all types. The other two buttons get their unpressed look, so at most one
            // appears pressed.
            if (mFilter == SearchSource.FILTER_ALBUMS) {
                mFilterAlbums
                        .setBackgroundResource(R.drawable.search_filter_albums_selector);
                mFilter = SearchSource.FILTER_ALL;
            } else {
                mFilterAlbums
                        .setBackgroundResource(R.drawable.search_filter_albums_pressed_selector);
                mFilter = SearchSource.FILTER_ALBUMS;
            }
            mFilterArtists
                    .setBackgroundResource(R.drawable.search_filter_artists_selector);
            mFilterSongs
                    .setBackgroundResource(R.drawable.search_filter_songs_selector);
        } else if (v.equals(mFilterArtists)) {
            if (mFilter == SearchSource.FILTER_ARTISTS) {
                mFilterArtists
                .setBackgroundResource(R.drawable.search_filter_artists_selector);
                mFilter = SearchSource.FILTER_ALL;
            } else {
                mFilterArtists
                        .setBackgroundResource(R.drawable.search_filter_artists_pressed_selector);
                mFilter = SearchSource.FILTER_ARTISTS;
            }
            mFilterSongs
                    .setBackgroundResource(R.drawable.search_filter_songs_selector);
            mFilterAlbums
                    .setBackgroundResource(R.drawable.search_filter_albums_selector);
        } else if (v.equals(mFilterSongs)) {
            if (mFilter == SearchSource.FILTER_SONGS) {
                mFilterSongs
                .setBackgroundResource(R.drawable.search_filter_songs_selector);
                mFilter = SearchSource.FILTER_ALL;
            } else {
                mFilterSongs
                        .setBackgroundResource(R.drawable.search_filter_songs_pressed_selector);
                mFilter = SearchSource.FILTER_SONGS;
            }
            mFilterArtists
                    .setBackgroundResource(R.drawable.search_filter_artists_selector);
            mFilterAlbums
                    .setBackgroundResource(R.drawable.search_filter_albums_selector);
        }

        // The last matches are reused with the new filter; the search engine is not queried again.
        // Before the service connects there are none, and onServiceConnect applies the filter.
        if (mSource != null) {
            initializeAdapter(mSource.getPairs());
        }
    }

    /*
     * 
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick()
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        ListviewItem item = (ListviewItem) getListAdapter().getItem(position);
        // In playlist edit mode a tap adds the item to the edited playlist instead of opening it.
        if (mEditPlaylistMode) {
            item.onSearchAddToPlaylistClicked(this, l, v, position, id);
        } else {
            item.onSearchedItemClicked(this, l, v, position, id);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the system search from opening over this screen.
        return false;
    }
}
