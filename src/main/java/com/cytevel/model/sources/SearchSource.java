/*
 * Turns a list of search matches into a paged list of mixed songs, artists, albums and playlists.
 * getIndexStructure, run through fetchInitData, applies the type filter to mPairs and stores the
 * kept matches in mFilteredPairs; getAllItems then reads pages from that filtered list, batches
 * one adapter query per type and places each result back at its match's position. A filter change
 * takes effect only the next time the index is built.
 */
package com.cytevel.model.sources;

import com.cytevel.model.AlbumItem;
import com.cytevel.model.ArtistItem;
import com.cytevel.model.PlaylistItem;
import com.cytevel.model.SearchItem;
import com.cytevel.model.SongItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.search.SearchManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SearchSource extends ListSource<SearchItem> {
    private static final long serialVersionUID = 7368507237908323435L;
    /**
     * Filter bits, one per match type, so they can be combined; FILTER_ALL is 15 and keeps every
     * known type.
     */
    public static final int FILTER_SONGS = 1 << 0;
    public static final int FILTER_ARTISTS = 1 << 1;
    public static final int FILTER_ALBUMS = 1 << 2;
    public static final int FILTER_PLAYLISTS = 1 << 3;
    public static final int FILTER_ALL = FILTER_SONGS | FILTER_ARTISTS
            | FILTER_ALBUMS | FILTER_PLAYLISTS;
    private final ArrayList<SearchManager.MatchPair> mPairs;
    private int mFilter;
    /**
     * Built only by filter(), so getAllItems needs the index to have been built first; it stays
     * null when mPairs is null.
     */
    private ArrayList<SearchManager.MatchPair> mFilteredPairs;

    public SearchSource(ArrayList<SearchManager.MatchPair> pairs) {
        mPairs = pairs;
        mFilter = FILTER_ALL;
    }

    public void setFilter(final int filter) {
        mFilter = filter;
    }

    public ArrayList<SearchManager.MatchPair> getPairs() {
        return mPairs;
    }

    @Override
    protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
                                                     String where) throws SQLException {
        // The index uses match ids with empty letters, ignoring db and where.
        ArrayList<IndexPair> result = new ArrayList<ListSource.IndexPair>();
        if (mPairs != null) {
            filter();
            for (SearchManager.MatchPair pair : mFilteredPairs) {
                IndexPair ip = new IndexPair();
                ip.index = pair.id;
                ip.letter = "";
                result.add(ip);
            }
        }
        return result;
    }

    // keeps playlist (4), album (3), artist (2) and song (1) matches enabled by mFilter
    private void filter() {
        mFilteredPairs = new ArrayList<SearchManager.MatchPair>();
        for (SearchManager.MatchPair pair : mPairs) {
            boolean filtered = false;
            // Example: with a filter of FILTER_SONGS | FILTER_ALBUMS (5), an album match gives 5 &
            // 4 = 4 and is kept, an artist match gives 5 & 2 = 0 and is dropped; a type outside 1
            // to 4 is never kept.
            filtered |= (pair.type == 3) ? ((mFilter & FILTER_ALBUMS) > 0)
                    : false;
            filtered |= (pair.type == 2) ? ((mFilter & FILTER_ARTISTS) > 0)
                    : false;
            filtered |= (pair.type == 1) ? ((mFilter & FILTER_SONGS) > 0)
                    : false;
            filtered |= (pair.type == 4) ? ((mFilter & FILTER_PLAYLISTS) > 0)
                    : false;
            if (filtered) {
                mFilteredPairs.add(pair);
            }
        }
    }

    @Override
    protected ArrayList<SearchItem> getAllItems(DataBaseAdapter db,
                                                int pageIndex, int pageSize, String where) throws SQLException {
        // Each map goes from a model id to its slot in the page, so one select per type can fetch
        // all ids of that type.
        HashMap<Integer, Integer> songIds = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> albumIds = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> artistIds = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> playlistIds = new HashMap<Integer, Integer>();
        // l is the exclusive end of the page; with 12 filtered matches, offset 10 and size 5, l is
        // 12 and the result has 2 slots.
        int l = Math.min(pageIndex + pageSize, mFilteredPairs.size());
        for (int i = pageIndex; i < l; i++) {
            SearchManager.MatchPair pair = mFilteredPairs.get(i);
            switch (pair.type) {
                case 3:
                    // A repeated id of the same type on one page keeps only its last slot.
                    albumIds.put(pair.id, i - pageIndex);
                    break;
                case 2:
                    artistIds.put(pair.id, i - pageIndex);
                    break;
                case 4:
                    playlistIds.put(pair.id, i - pageIndex);
                    break;
                case 1:
                    songIds.put(pair.id, i - pageIndex);
                    break;
            }
        }
        SearchItem[] res = new SearchItem[l - pageIndex];
        for (Artist artist : db.getArtistAdapter().select(artistIds.keySet(), null)) {
            SearchItem item = new SearchItem(new ArtistItem(artist));
            res[artistIds.get(artist.getId())] = item;
        }
        for (Album album : db.getAlbumAdapter().select(albumIds.keySet(), null)) {
            SearchItem item = new SearchItem(new AlbumItem(album));
            res[albumIds.get(album.getId())] = item;
        }
        for (Song song : db.getSongAdapter().select(songIds.keySet(), null)) {
            SearchItem item = new SearchItem(new SongItem(song));
            res[songIds.get(song.getId())] = item;
        }
        for (Playlist playlist : db.getPlaylistAdapter().select(
                playlistIds.keySet(), null)) {
            SearchItem item = new SearchItem(new PlaylistItem(playlist));
            res[playlistIds.get(playlist.getId())] = item;
        }
        // Slots whose row the adapter did not return stay null in the returned list.
        return new ArrayList<SearchItem>(Arrays.asList(res));
    }

    @Override
    public SearchItem getEmptyItem() {
        return new SearchItem(null);
    }
}
