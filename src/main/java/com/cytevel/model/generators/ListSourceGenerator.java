/*
 * Feeds songs one at a time from a ListSource by moving an index through its id list and loading
 * the item there on a background task. getNextSong advances mPosition, then a GetNextSongTask
 * reads one item at that index, stores its song as the current song and reports it to the listener
 * from the worker thread. regenerate, setPosition and isLastElement share mPosition; isValid and
 * isLastElement use the count passed to the constructor, not the source.
 */
package com.cytevel.model.generators;

import android.os.AsyncTask;
import android.util.Log;

import com.cytevel.model.SongItem;
import com.cytevel.model.sources.ListSource;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.NextSongGenerator;

import java.sql.SQLException;
import java.util.ArrayList;

public class ListSourceGenerator implements NextSongGenerator {
    private static final String TAG = "ListSourceGenerator";

    private final ListSource<SongItem> mSource;
    private Song mCurrentSong;
    /**
     * Index of the last song asked for; it starts at 0, so the first getNextSong loads index 1,
     * while after regenerate the next call loads index 0.
     */
    private int mPosition;
    private final DataBaseAdapter mDb;
    private final String mListenType;
    /**
     * Given by the caller and never re-read from mSource, so isValid and isLastElement reflect the
     * count at construction.
     */
    private final int mSourceCount;

    public ListSourceGenerator(final Song currentSong,
                               final String listenType,
                               final DataBaseAdapter db, ListSource<SongItem> source,
                               final int sourceCount) {
        mCurrentSong = currentSong;
        mSource = source;
        mPosition = 0;
        mDb = db;
        mListenType = listenType;
        mSourceCount = sourceCount;
    }

    public void setPosition(final int position) {
        mPosition = position;
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#getNextSong(boolean,
     * cytevel.javacore.shuffle.NextSongGenerator
     * .SongFetchedListener)
     */
    @Override
    public void getNextSong(boolean bForced, SongFetchedListener listener) {
        mPosition++;
        new GetNextSongTask(listener, mPosition).execute((Void[]) null);
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#isValid()
     */
    @Override
    public boolean isValid() {
        return mSourceCount != 0;
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#setCurrentSong(cytevel.javacore.models.Song)
     */
    @Override
    public void setCurrentSong(Song currentSong) {
        mCurrentSong = currentSong;
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#getCurrentSong()
     */
    @Override
    public Song getCurrentSong() {
        return mCurrentSong;
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#getPrevSong()
     */
    @Override
    public Song getPrevSong() {
        return null;
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#getListenType()
     */
    @Override
    public String getListenType() {
        return mListenType;
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#regenerate()
     */
    @Override
    public void regenerate() {
        mPosition = -1;
    }

    /**
     * @see cytevel.javacore.shuffle.NextSongGenerator#isLastElement()
     */
    @Override
    public boolean isLastElement() {
        // True when the position is the final index, for example position 9 with a count of 10;
        // after regenerate (-1) with a count of 0 it is also true.
        return mPosition == mSourceCount - 1;
    }

    private class GetNextSongTask extends AsyncTask<Void, Void, Void> {
        private final SongFetchedListener mListener;
        // the position taken when the song was asked for, so a later request does not move it
        private final int mIndex;

        public GetNextSongTask(SongFetchedListener listener, int index) {
            mListener = listener;
            mIndex = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Asks for one item starting at mIndex; an index equal to the id count yields an
                // empty list, which becomes a null song.
                ArrayList<SongItem> items = mSource.getListItems(mDb, mIndex,
                        1);
                Song song = null;
                if (items.size() > 0)
                    song = items.get(0).getWrappedObject();

                if (song == null || !song.equals(mCurrentSong)) {
                    mCurrentSong = song;
                }

                // Runs on the background thread, so the listener receives a null song when nothing
                // was found, and is not called at all when the query throws.
                mListener.onSongReady(mCurrentSong);
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return null;
        }

    }
}
