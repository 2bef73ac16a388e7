/*
 * Brings the song database in line with an externally scanned song list. synchronizeSongs uses
 * MergeUtils.difference to split songs into new ones (only in the external list) and old ones
 * (only in the database). It inserts the missing artists and then albums, recording database ids
 * in two comparator-keyed maps, and uses those maps to set ids on the new songs before
 * batch-inserting them. Old songs are then marked with the deleted sync point or deleted, embedded
 * album artwork is attached, and the listener is told when execute finishes.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.MergeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Task responsible with songs import within database
 * 
 */
public class ImportSongsTask extends AbstractStoppableTask {

    private static final String TAG = "ImportSongsThread";

    /**
     * Set true in the constructor; once cancel() clears it, the batch loops stop and isRunning
     * reports false.
     */
    private volatile boolean mRunning;

    private List<Song> mExternalSongs;

    private List<Song> mInternalSongs;

    private SynchronizeDatabaseListener mListener;
    
    /**
     * Keyed with AlbumComparator, so an album taken from an external song finds the id of an equal
     * stored album even when they are different objects.
     */
    private TreeMap<Album, Integer> mExistentAlbumsMapping;
    
    private TreeMap<Artist, Integer> mExistentArtistsMapping;
    
    public interface SynchronizeDatabaseListener {
        public void onDatabaseSynchronizationFinished();
    }

    /**
     * Creates a new task for importing songs
     * @param externalSongs external songs which are going to be imported 
     * @param internalSongs internal songs
     * @param javaCore
     * @param listener listener notified when the synchronization is finished
     */
    public ImportSongsTask(List<Song> externalSongs,
            List<Song> internalSongs, JavaCore javaCore,
            SynchronizeDatabaseListener listener) {
        super(javaCore);
        mListener = listener;
        mExternalSongs = externalSongs;
        mInternalSongs = internalSongs;
        mExistentAlbumsMapping = new TreeMap<Album,Integer>(new Album.AlbumComparator());
        mExistentArtistsMapping = new TreeMap<Artist,Integer>(new Artist.ArtistComparator());
        mRunning = true;
    }

    @Override
    public void execute() {
        Log.i(TAG, "start thread");
        synchronize();
        // Called even when synchronize failed, because it catches SQLException itself.
        if (mListener != null) {
            mListener.onDatabaseSynchronizationFinished();
        }
        Log.i(TAG, "stop thread");
    }
    /**
     * Imports the songs and rebuilds the recently added list
     */
    public void synchronize(){
        try {
            synchronizeSongs();
            // Runs only if synchronizeSongs completed without throwing.
            getDataBaseAdapter().createRecentlyAdded();
        } catch (SQLException e) {
            Log.e(TAG, e);
        }   
    }

    /**
     * Processes an array of artists
     * Process involves removing existent artists from input array,
     * updating existent mapping
     * this last operation will be used for album and
     * filling song processing
     * @param externalArtists
     * @throws SQLException
     */
    private void processArtists(ArrayList<Artist> externalArtists) throws SQLException{
    	ArrayList<Artist> internalArtist = getDataBaseAdapter().getArtistAdapter().select(null, 0,-1);
    	final ArrayList<Artist> newArtist = new ArrayList<Artist>();
    	MergeUtils<Artist> mergeUtils = new MergeUtils<Artist>();
    	mergeUtils.difference(externalArtists, internalArtist, new Artist.ArtistComparator(), 
    			new MergeUtils.IDifference<Artist>() {

                    @Override
                    public void second_diff_first(Artist artist1) {
                    }

                    @Override
                    public void intersection(Artist artist1,
                            Artist artist2) {
                    	// Maps the stored artist, which carries the database id. Because keys
                    	// compare by comparator, a later lookup with the external artist finds
                    	// that id.
                    	mExistentArtistsMapping.put(artist2,artist2.getId());
                    }

                    @Override
                    public void first_diff_second(Artist artist1) {
                    	newArtist.add(artist1);
                    }
                });
    	// Last known position.
        int i = 0, j = newArtist.size();
        Log.i(TAG, "new artists : " + newArtist);
        // Inserts in batches of SONG_IMPORT_BATCH_SIZE. For example, with a batch size of 100 and
        // 250 new artists, k takes the values 100, 200 and 250, so there are three insertAll
        // calls. The id at position t is paired with newArtist.get(i + t), so the ids must come
        // back in input order.
        while (i < j && mRunning) {
            ArrayList<Integer> ids = null;
            // Calculate the next position
            int k = Math.min(JCProperties.SONG_IMPORT_BATCH_SIZE + i, j);
            ids = getDataBaseAdapter().getArtistAdapter().insertAll(newArtist.subList(i, k));
            int s = ids.size();
            for (int t = 0; t < s; ++t) {
                mExistentArtistsMapping.put(newArtist.get(i + t), ids.get(t));
            }
            i = k;
        }
    }
    
    /**
     * Inserts a list of albums
     * @param externalAlbums
     * @throws SQLException
     */
    private void processAlbums(ArrayList<Album> externalAlbums) throws SQLException{
    	ArrayList<Album> internalAlbums = getDataBaseAdapter().getAlbumAdapter().select(null, 0,-1);
    	final ArrayList<Album> newAlbums = new ArrayList<Album>();
    	MergeUtils<Album> mergeUtils = new MergeUtils<Album>();
    	mergeUtils.difference(externalAlbums, internalAlbums, new Album.AlbumComparator(), 
    			new MergeUtils.IDifference<Album>() {

                    @Override
                    public void second_diff_first(Album album1) {
                    }

                    @Override
                    public void intersection(Album album1,
                            Album album2) {
                    	mExistentAlbumsMapping.put(album2,album2.getId());
                    }

                    @Override
                    public void first_diff_second(Album album1) {
                    	newAlbums.add(album1);
                    }
                });
    	// Last known position.
        int i = 0, j = newAlbums.size();
        Log.w(TAG, "new albums " + newAlbums.toString());
        // Same batching as for artists; a cancel between batches leaves the later albums without a
        // mapping.
        while (i < j && mRunning) {
            ArrayList<Integer> ids = null;
            // Calculate the next position
            int k = Math.min(JCProperties.SONG_IMPORT_BATCH_SIZE + i, j);
            ids = getDataBaseAdapter().getAlbumAdapter().insertAll(newAlbums.subList(i, k));
            int s = ids.size();
            for (int t = 0; t < s; ++t) {
                mExistentAlbumsMapping.put(newAlbums.get(i + t), ids.get(t));
            }
            i = k;
        }
    }
    
    /**
     * Inserts the external songs missing from the database and
     * removes or marks the internal songs missing from the external list
     */
    private void synchronizeSongs() throws SQLException {
        final ArrayList<Song> newSongs = new ArrayList<Song>();
        final ArrayList<Song> oldSongs = new ArrayList<Song>();
        MergeUtils<Song> mergeUtils = new MergeUtils<Song>();
        int deleteSpId = getDataBaseAdapter().getDeletedSyncPoint();
        // Without a list from the caller, the internal songs are the stored songs that have no
        // sync point id.
        if(mInternalSongs == null){
    		mInternalSongs = getDataBaseAdapter().getSongAdapter().select("song_sp_id IS NULL",512);
        }
        mergeUtils.difference(
        		mExternalSongs, mInternalSongs,
                new Song.SongComparator(), new MergeUtils.IDifference<Song>() {

                    @Override
                    public void second_diff_first(Song song1) {
                        // In the database but absent from the external list: treated as removed.
                        oldSongs.add(song1);
                    }

                    @Override
                    public void intersection(Song song1,
                            Song song2) {
                    }

                    @Override
                    public void first_diff_second(Song song1) {
                        newSongs.add(song1);
                    }
                });
    	// The sets remove duplicates by comparator, so an artist or album shared by many new songs
    	// is processed only once.
    	TreeSet<Artist> newArtists = new TreeSet<Artist>(new Artist.ArtistComparator());
    	TreeSet<Album> newAlbums = new TreeSet<Album>(new Album.AlbumComparator());
    	for(Song song : newSongs){
    		Artist artist = song.getArtist();
    		newArtists.add(artist);
    		Album album = song.getAlbum();
    		ArrayList<Artist> artists = new ArrayList<Artist>();
    		artists.add(artist);
    		// Each album is given the song's artist before being collected, so it carries that
    		// artist when inserted.
    		album.setArtist(artists);
    		newAlbums.add(album);
    	}
    	processArtists(new ArrayList<Artist>(newArtists));
    	processAlbums(new ArrayList<Album>(newAlbums));
    	// here mExistentAlbumsMapping and mExistentArtistsMapping are filled
    	 // Last known position.
        int i = 0, j = newSongs.size();
        for (Song song : newSongs) {
        	Artist artist = song.getArtist();
        	// The lookup yields null for an artist whose batch was skipped by a cancel.
        	artist.setId(mExistentArtistsMapping.get(artist));
        	Album album = song.getAlbum();
        	album.setId(mExistentAlbumsMapping.get(album));
        }
        Log.i(TAG," new songs "+newSongs);
        while (i < j && mRunning) {
            ArrayList<Integer> ids = null;
            // Calculate the next position
            int k = Math.min(JCProperties.SONG_IMPORT_BATCH_SIZE + i, j);
            List<Song> items = newSongs.subList(i, k);
            // items is a view of newSongs, so the ids are set on the same Song objects that the
            // later artwork update writes.
            ids = getDataBaseAdapter().getSongAdapter().insert(items);
            int s = ids.size();
            for (int t = 0; t < s; ++t) {
                items.get(t).setId(ids.get(t));
            }
            i = k;
        }
        Log.e(TAG,"old songs size" + oldSongs.size());
        Log.e(TAG,"sp id = "+deleteSpId);
        // With an account present, the removed songs are kept and given deleteSpId instead of
        // being deleted.
        if (JavaCore.getAccount() != null) {
            // mark the removed songs with the deleted sync point
            for (Song song : oldSongs) {
                song.setSyncPoint(deleteSpId);
            }
            getDataBaseAdapter().getSongAdapter().update(oldSongs);
        } else {
            Log.e(TAG, " deleting songs " + oldSongs);
            getDataBaseAdapter().getSongAdapter().deleteAll(oldSongs);
           // remove artists and albums left without songs
			getDataBaseAdapter().getArtistAdapter().delete(null,String.format("%s = 0", "artist_song_count"));
			getDataBaseAdapter().getAlbumAdapter().delete(null,String.format("%s = 0", "album_song_count"));
		}
        // attach the embedded album artworks to the new songs
        HashMap<Album,Artwork> cache = new HashMap<Album, Artwork>();
        for(Song song : newSongs){
        	if(!cache.containsKey(song.getAlbum())){
        		String path = FileManager.getEmbeddedArtwork(song.getAlbum());
                if(path != null){
                	Artwork artwork = new Artwork(path);
                	artwork.setId(getDataBaseAdapter().getArtworkAdapter().insertOrIgnore(artwork));
                	cache.put(song.getAlbum(),artwork);
                }
        	}
        	song.setArtwork(cache.get(song.getAlbum()));
        }
        getDataBaseAdapter().getSongAdapter().update(newSongs);
        // The maps are emptied so a later run starts fresh. The external list passed to the
        // constructor is also cleared, and the caller sees that change.
        mExistentAlbumsMapping.clear();
        mExistentArtistsMapping.clear();
        mExternalSongs.clear();
    }

    @Override
    public void cancel() {
        // Only the batch loops check the flag; the merge, delete and artwork steps still run.
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    protected boolean isConnectionNeeded() {
        return false;
    }

}
