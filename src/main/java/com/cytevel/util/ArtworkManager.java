/*
 * Decodes album artwork off the UI thread and keeps up to 25 decoded bitmaps in a
 * reference-counted LRU cache. initialize creates the singleton, which starts a background
 * ArtworkDecodingTask thread. requestArtwork pushes a request onto a stack and reschedules a 300
 * ms timer whose tick wakes that thread. The thread pops the newest request, decodes it with
 * getBitmap, caches it under path+width+height and calls the request's listener; callers then
 * fetch the bitmap with getCachedBitmap and hand it back with releaseBitmap.
 */
package com.cytevel.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.models.Song;
import cytevel.javacore.utils.IOUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Load the song artwork in a different thread.
 */
public class ArtworkManager {

	private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
	/**
	 * Null until initialize runs and again after stopArtworkCache, so getInstance callers must
	 * handle null.
	 */
	private static ArtworkManager instance;
	private final Context mContext;

	/**
	 * Requests are served last-in-first-out, so the most recent request is decoded first.
	 */
	private final Stack<IArtworkElement> mStack;
	/**
	 * Replaced on every request because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer mTimer;

	private final ArtworkDecodingTask mDecodingTask;

	public static void initialize(CytevelService cytevelService) {
		instance = new ArtworkManager(cytevelService);
	}

	public static ArtworkManager getInstance() {
		return instance;
	}

	/**
	 * Clears the running flag and cancels the pending wake. The thread exits after its current
	 * pass, which can be a wait of up to 10 seconds.
	 */
	public static void stopArtworkCache() {
		if (instance != null) {
			instance.mDecodingTask.cancel();
			instance.mTimer.cancel();
			instance = null;
		}
	}

	private ArtworkManager(Context context) {
		mContext = context;
		mStack = new Stack<IArtworkElement>() {

			private static final long serialVersionUID = -3466698343046354004L;

			@Override
			public synchronized IArtworkElement push(IArtworkElement object) {
				return super.push(object);
			}
		};

		mDecodingTask = new ArtworkDecodingTask();
		Thread t = new Thread(mDecodingTask);
		t.start();
		mTimer = new Timer();
	}

	/**
	 * Read albumArt from storage. When albumArt can not be read, return null
	 * 
	 * @param coverArt
	 *            content URI or path relative to the storage directory.
	 * @return Bitmap album art
	 */
	  public Bitmap getBitmap(String coverArt, int width, int height) {
	    Bitmap artwork = null;
	    InputStream stream = null;
	    BitmapFactory.Options options = new BitmapFactory.Options();

	    try {
	      if (coverArt != null) {
	        ContentResolver resolver = mContext.getContentResolver();
	        Uri uri = null;
	        if (coverArt.startsWith("content://")) {
	          uri = Uri.parse(coverArt);
	        } else {
	          String artworkPath = "file://" + CytevelApplication.getStorageDir() + coverArt;
	          uri = Uri.parse(artworkPath);
	        }
	        stream = resolver.openInputStream(uri);
	        if (stream != null) {
	          // This pass only serves to learn the image size through options.outWidth and
	          // options.outHeight; it consumes the stream, which is why the stream is closed and
	          // reopened.
	          BitmapFactory.decodeStream(stream, null, options);
	          stream.close();

	          // Can throw FileNotFoundException
	          stream = resolver.openInputStream(uri);
	          // Integer ratio of source to requested size on the larger axis: a 600x400 image
	          // asked for at 100x100 gives max(6, 4) = 6. An image smaller than the request gives
	          // 0, which BitmapFactory treats as 1. width and height must be positive because they
	          // are divisors.
	          int scale = Math.max(options.outWidth / width, options.outHeight / height);
	          options.inSampleSize = scale;
	          artwork = BitmapFactory.decodeStream(stream, null, options);
	        }
	      }
	    } catch(IOException exception) {
	      // Do nothing
	    } catch(OutOfMemoryError error) {
	      // Do nothing;
	    } finally {
	      IOUtil.close(stream);
	    }

	    // Null when coverArt is null, the stream could not be opened, or decoding failed or ran
	    // out of memory.
	    return artwork;
	  }
	
	public synchronized Bitmap getCachedBitmap(String path, int width, int height) {
		Bitmap result = null;
		IArtworkElement artworkElement = new ArtworkElement(path, width, height, null);
		// Looks up with the same path+width+height key the decoding thread uses; a miss returns
		// null and queues nothing.
		ArtworkDecodingTask.ReferenceCountBitmap obj = mDecodingTask.cache.get(artworkElement.toString());
		if (obj != null) {
			// Each hit raises the count, which keeps the bitmap from being recycled on eviction
			// until releaseBitmap lowers the count back to 0.
			obj.increment();
			result = obj.bitmap;
		}
		return result;
	}

	public synchronized void releaseBitmap(Bitmap bitmap) {
		// Scans every cached entry and decrements each one holding this bitmap, since callers pass
		// the bitmap rather than its key.
		for (Map.Entry<String, ArtworkDecodingTask.ReferenceCountBitmap> entry : mDecodingTask.cache.getAll()) {
			ArtworkDecodingTask.ReferenceCountBitmap countBitmap = entry.getValue();
			if (countBitmap.bitmap.equals(bitmap)) {
				countBitmap.decrement();
			}
		}
	}
	
	public void requestArtwork(String path, int width, int height, ArtworkDecodedListener listener) {
		requestArtwork(new ArtworkElement(path, width, height, listener));
	}

	private synchronized void requestArtwork(IArtworkElement element) {
		mStack.push(element);
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				if (mDecodingTask != null) {
					mDecodingTask.awake();
				}
			}
		};

		// Cancelling and recreating the timer debounces bursts: ten requests 50 ms apart wake the
		// thread once, 300 ms after the last. The thread's 10-second wait also picks up requests
		// that get no wake.
		mTimer.cancel();
		mTimer = new Timer();
		mTimer.schedule(timerTask, 300);
	}

	public static interface ArtworkDecodedListener {
		void onArtworkDecoded(String path, int width, int height);
	}

	private class ArtworkElement implements ArtworkManager.IArtworkElement {

		private final int width;
		private final int height;
		private final String path;
		private final ArtworkManager.ArtworkDecodedListener listener;

		public ArtworkElement(String path, int width, int height, ArtworkDecodedListener listener) {
			this.path = path;
			this.listener = listener;
			this.height = height;
			this.width = width;
		}

		@Override
		public String toString() {
			// The cache key is a plain concatenation: path "a.jpg" at 100x200 gives "a.jpg100200".
			return path + width + height;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public ArtworkDecodedListener getListener() {
			return listener;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public int getWidth() {
			return width;
		}
	}

	private interface IArtworkElement {
		int getWidth();

		int getHeight();

		String getPath();

		ArtworkManager.ArtworkDecodedListener getListener();
	}

	public class ArtworkDecodingTask implements Runnable {

		private final Lock mLock = new ReentrantLock();
		private final Condition mCondition = mLock.newCondition();
		private boolean isRunning = true;
		/**
		 * Keyed by ArtworkElement.toString, filled by this thread and read by getCachedBitmap and
		 * releaseBitmap on caller threads.
		 */
		private final LRUCache<String, ReferenceCountBitmap> cache;
		private static final int CACHE_SIZE = 25;

		public ArtworkDecodingTask() {
			cache = new LRUCache<String, ReferenceCountBitmap>(CACHE_SIZE) {
				@Override
				public synchronized void onRemove(Map.Entry<String, ReferenceCountBitmap> eldest) {
					ReferenceCountBitmap refBitmap = eldest.getValue();
					// A bitmap that is still referenced leaves the cache without being recycled,
					// so its holders can keep drawing it; a count of 0 recycles it at once.
					if (refBitmap.getRefCount() == 0) {
						refBitmap.bitmap.recycle();
					}
				}
			};
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while (isRunning) {

				// Get the next element.
				IArtworkElement element = null;
				if (!mStack.isEmpty()) {
					element = mStack.pop();
				}

				if (element != null) {

					// Load artwork
					String key = element.toString();
					String path = element.getPath();

					if (path != null) {
						// Keys already in the cache are skipped entirely, so their listener is not
						// called again.
						ReferenceCountBitmap refBitmap = cache.get(key);
						Bitmap bitmap = (refBitmap != null) ? refBitmap.bitmap : null;
						if (bitmap == null) {
							bitmap = getBitmap(path, element.getWidth(), element.getHeight());
							if (bitmap != null) {
								cache.put(key, new ReferenceCountBitmap(bitmap));
								// The listener runs on this background thread and only after a new
								// decode succeeds; it must be non-null for any request that
								// decodes.
								element.getListener().onArtworkDecoded(element.getPath(), element.getWidth(), element.getHeight());
							}
						}
					}
				} else {
					mLock.lock();
					try {
						// Idle wait that ends when awake signals or after 10 seconds; the loop
						// then rechecks the stack and isRunning.
						mCondition.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					} finally {
						mLock.unlock();
					}
				}
			}
		}

		public void awake() {
			mLock.lock();
			mCondition.signalAll();
			mLock.unlock();
		}

		public void cancel() {
			isRunning = false;
		}

		protected class ReferenceCountBitmap {
			protected Bitmap bitmap;
			private int reference;

			protected ReferenceCountBitmap(Bitmap bitmap) {
				this.bitmap = bitmap;
				// Starts at 0, so a freshly decoded bitmap nobody has fetched yet can be recycled
				// when evicted.
				reference = 0;
			}

			protected synchronized void increment() {
				reference++;
			}

			protected synchronized void decrement() {
				reference--;
			}

			protected synchronized int getRefCount() {
				return reference;
			}
		}
	}

	public static String getArtwork(Context context, int album_id) {
		Uri artworkUri = ContentUris.withAppendedId(ARTWORK_URI, album_id);
		InputStream in = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			in = resolver.openInputStream(artworkUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes the bounds only, so no pixels are allocated. Any URI that opens without
			// FileNotFoundException counts as available.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			return artworkUri.toString();
		} catch (FileNotFoundException exception) {
			return null;
		} finally {
			IOUtil.close(in);
		}
	}

	public static boolean isEmbeddedArtworkAvailable(Context context, Song song) {
		boolean result = false;
		try {
			// The album's additional field is parsed as the album id passed to getArtwork; a
			// non-numeric value leaves the result false.
			int album_id = Integer.valueOf(song.getAlbum().getAdditional());
			result = getArtwork(context, album_id) != null;
		} catch (NumberFormatException exception) {
		}

		return result;
	}

}
