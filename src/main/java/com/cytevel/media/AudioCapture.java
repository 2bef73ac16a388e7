package com.cytevel.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cytevel.javacore.utils.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit mono PCM from the microphone on its own thread, holding the whole take in memory
 * until recording stops.
 */
public class AudioCapture implements Runnable{
	private final static String TAG = "AudioCapture";

	private final static int RECORD_FREQUENCY_11025 = 11025;
	private final static int RECORD_FREQUENCY_8000 = 8000;
	
	private final Object mutex = new Object();

 //volatile boolean controls whether run loop recording
 private volatile boolean isRecording = false;
 
 // volatile boolean is non Cancel
 private volatile boolean isCanceled = false;
 
 // Recording volume listener
 private RecordVolumeListener mRecordVolumeListener;
 /**
  * By default a finished take is written to a numbered file; replace or null this to change that.
  */
 private OnRecordFinishListener mOnRecordFinishListener = new FileAudioRecorder();
 
 /**
  * Set only inside run(), to 11025 or, if that rate is unsupported, 8000; it stays 0 until then.
  */
 private int mRecordFrequency;

	/**
	 * Constructor to start recording thread.  
	 * The thread blocks until start() is called and ends after stop() or cancel().
	 */
	public AudioCapture()
	{
		// The thread starts at once but parks in run() until start(); a stop() or cancel() before
		// start() does not wake it.
		Thread recordingThread = new Thread(this);
		recordingThread.start();
	}
	
	/**
    * {@inheritDoc}
    */
	@Override
	public void run() {
		//Set up blocking mechanism to prevent the thread running away before start() has been called
		synchronized(mutex) {
			// The loop guards against spurious wakeups; only setRecording(true) notifies.
			while (!this.isRecording) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the thread, and no recording is made.
					throw new IllegalStateException("Wait() interrupted!", e);
				}
			}
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		
		// Raised priority reduces the chance of the device buffer overrunning between reads.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		int bufferSize = AudioRecord.getMinBufferSize(
				RECORD_FREQUENCY_11025, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		
		if(bufferSize == AudioRecord.ERROR_BAD_VALUE)
		{
			// The assignment inside the call records 8000 as the rate actually used when 11025 is
			// rejected.
			bufferSize = AudioRecord.getMinBufferSize(
					mRecordFrequency = RECORD_FREQUENCY_8000, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT);
		}else{
			mRecordFrequency = RECORD_FREQUENCY_11025;
		}
			
		 AudioRecord audioRecord = new AudioRecord(
				 MediaRecorder.AudioSource.MIC,
				 mRecordFrequency,
				 AudioFormat.CHANNEL_CONFIGURATION_MONO,
				 AudioFormat.ENCODING_PCM_16BIT,
				 bufferSize
		 );
		 
		 final short[] inBuffer = new short[bufferSize];
		
		try {
			audioRecord.startRecording();
			// stop() takes effect only after the current read returns, so up to one more buffer
			// may be appended.
			while (this.isRecording) { 
				// audio input processing code goes here
				int bufferReadResult = audioRecord.read(inBuffer, 0, bufferSize);
				
				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new IllegalStateException(
							"read() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
					throw new IllegalStateException(
							"read() returned AudioRecord.ERROR_BAD_VALUE");
				} else if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new IllegalStateException(
							"read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}
				// Reset on every read, so levels are reported only for samples within a single
				// buffer.
				long v = 0 ;
				int c=0;
	            for(int i=0; i<bufferReadResult; i++){
	                dos.writeShort(inBuffer[i]);
	                v +=inBuffer[i]*inBuffer[i];
	                // The listener fires once per 101 samples; at 8000 Hz that is about 79 times a
	                // second.
	                if(c==100){
	                	if(mRecordVolumeListener != null)
		                	mRecordVolumeListener.onRecordVolume(10 * Math.log(v));
	                	v=0;
	                	c=0;
	                }else{
	                	c++;
	                }
	            }
	            
			}
			
			audioRecord.stop();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			// After a failure the finish listener receives null instead of a partial recording.
			bos = null;
		} catch (IllegalStateException e) {
			bos = null;
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Stops the recorder too when a read failed, and frees the microphone.
			audioRecord.release();
		}
		
		// A cancelled take is dropped; the listener is not called.
		if(mOnRecordFinishListener!=null && !isCanceled)
			mOnRecordFinishListener.OnRecordFinish(bos,mRecordFrequency);

		IOUtil.close(bos);
	}
	
	/**
	 * Start recording from the microphone.
	 */
	public void start() {
		setRecording(true);
	}
	
	/**
	 * Stop recording from the microphone.
	 */
	public void stop() {
		setRecording(false);
	}
	
	/**
	 * Stop recording from the microphone and don't apply.
	 */
	public void cancel() {
		// Set before stop() so the run loop sees the cancel by the time it leaves.
		this.isCanceled = true;
		this.stop();
	}
	
	private void setRecording(boolean isRecording) {
		synchronized(mutex) {
			this.isRecording = isRecording;
			if (this.isRecording) {
				mutex.notify();    
			}
		}
	}
	
	/**
	 * Test is it still recording.
	 * @return boolean true if recording, false otherwise
	 */
	public boolean isRecording() {
		synchronized(mutex) {
			return isRecording;
		}
	}
	
	/**
	 * Set On Record Finish listener
	 * @param listener
	 */
	public void setOnRecordFinishListener(OnRecordFinishListener listener){
		this.mOnRecordFinishListener = listener;
	}
	
	/**
	 * Set OnRecord Volume listener
	 * @param listener
	 */
	public void setOnRecordVolumeListener(RecordVolumeListener listener){
		this.mRecordVolumeListener = listener;
	}
	
	public interface RecordVolumeListener{
		/**
		 * Executed on Volume Level
		 * @param volume
		 */
		void onRecordVolume(double volume);
	}
	
	/**
	 * Record Finish Listener. 
	 * Executed when the recording is stopped before return byte array of recording.
	 */
	public interface OnRecordFinishListener{
		/**
		 * Executed after stop recording.
		 * @param byte array with recording
		 */
		void OnRecordFinish(ByteArrayOutputStream os, int frequency);
	}
	
	private class FileAudioRecorder implements OnRecordFinishListener{
		private static final String BASE_FILE_NAME = "RecordSample";
		private static final String FILE_SEPARATOR = "_";
		private static final String FILE_EXT = ".raw";
		/**
		 * Picks one above the highest existing number; with RecordSample_3.raw and
		 * RecordSample_7.raw present, this writes RecordSample_8.raw.
		 */
		public void OnRecordFinish(ByteArrayOutputStream baos,int frequency)
		{
			// A failed take has nothing to write.
			if (baos == null)
				return;
			File folder = new File("/sdcard/sync/record/");
			folder.mkdirs();
			int fileNumber = 0;
			String[] fileList = folder.list();
			for(int i=0;i<fileList.length;i++)
			{
				// The limit of 2 keeps any further separators in the number part, which then fails
				// to parse and is skipped.
				String [] tmp = fileList[i].replace(FILE_EXT, "").split(FILE_SEPARATOR,2);
				if(tmp[0]!=null && tmp[0].equals(BASE_FILE_NAME) && tmp[1]!=null)
				{
					try{
						int k = Integer.valueOf(tmp[1]);
						if(k>fileNumber)
							fileNumber = k;
					}catch (NumberFormatException e) {
						//not is an int, is not valid filename
					}
				}
			}
			fileNumber = fileNumber + 1;
			
			String filename = BASE_FILE_NAME + FILE_SEPARATOR + fileNumber + FILE_EXT;
			FileOutputStream fos = null;
	        try {
	            fos = new FileOutputStream(folder.getAbsolutePath() + "/" + filename);
	            fos.write(baos.toByteArray());
	        } catch (IOException e) {
	            Log.e("Recorder", e.getMessage());
	        } finally {
	            if (fos != null) {
	                try {
	                	fos.close();
	                } catch (IOException e) {
	                    Log.e("Recorder", e.getMessage());
	                }
	            }
	        }
		}
	}
	
}
