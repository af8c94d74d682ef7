/*
 * Runs call audio at 8000 Hz mono 16-bit PCM on three long-lived threads built in the constructor:
 * playback, capture and ringing. Each thread sleeps until interrupted, then checks its volatile
 * flag; start and setRing set a flag and interrupt, while stop only clears the flags, so the loops
 * end after their current read or write. Playback pulls frames from app.audioWaveOutProc into an
 * AudioTrack, and capture feeds microphone frames to app.audioWaveInProc. Frame sizes and the
 * echo-canceller buffer go to app.audioInit before any thread starts.
 */
package com.telmerix.hello;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class MyAudio {
	
	
	public static final int SAMPLERATE = 8000;
	
	public static final int FRAMEBYTESIZE = 2; /* bytes for each frame */

	public static final int RingPeriod = 5000; /* 5000 msec */
	
	public int REC_FRAMESPERBUF = 2;
	/**
	 * Count of frames written to the track before play starts.
	 */
	public int PLAY_FRAMESPERBUF = 2; /* times of empty buffers */

    private final int PLAY_UPSAMPLE;
	
	private hello app;
	private AudioTrack voiceTrack;

	private short sbuf[];	/* the buffer for playback */
	private AudioRecord rec;
	
	public int PLAY_FRAMEPERIOD;
	public int REC_FRAMEPERIOD;
    public int PLAY_BUFSIZE;
    public int REC_BUFSIZE;
    private short rbuf[];
    
    private volatile boolean ringme = false; 
    private volatile boolean runPlay = false;
    private volatile boolean runRec = false;
	
    private Thread  audioPlayThread;
    private Thread  audioRecThread;
    private Thread  ringThread;

	public MyAudio(hello aApp)
    {
		PLAY_UPSAMPLE = 1;
		app = aApp;
    
        // -----------------------------------------------------------------------------
        // AudioTrack
        // -----------------------------------------------------------------------------
        int play_min_bufsize = AudioTrack.getMinBufferSize(SAMPLERATE,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
        PLAY_BUFSIZE = play_min_bufsize;

        // 256 samples at 8000 Hz is 32 ms of audio per playback write.
        PLAY_FRAMEPERIOD = 256;

        int rec_min_bufsize = AudioRecord.getMinBufferSize(SAMPLERATE,
                          AudioFormat.CHANNEL_CONFIGURATION_MONO,
                          AudioFormat.ENCODING_PCM_16BIT);
        REC_BUFSIZE = rec_min_bufsize;
        
        // 128 samples is 16 ms of microphone audio per read.
        REC_FRAMEPERIOD = 128;

        Log.d("HELLO", String.format("Play:MinBufferSize=%d, BufferSize=%d\n", play_min_bufsize, PLAY_BUFSIZE));
        
        Log.d("HELLO", String.format("Rec:MinBufferSize=%d, BufferSize=%d\n", rec_min_bufsize, REC_BUFSIZE));
                
        
        int aec_buf_size;
		// Release strings starting with "3." get a 512-sample echo-canceller buffer, 64 ms at 8000
		// Hz; all others get 256, or 32 ms.
		if (Build.VERSION.RELEASE.startsWith("3.")) {
			Log.d("HELLO", "Use 64 ms AEC");
			aec_buf_size = 512;
		} else {
			Log.d("HELLO", "Use 32 ms AEC");
			aec_buf_size = 256;
		}
		
        aApp.audioInit(REC_FRAMEPERIOD, PLAY_FRAMEPERIOD, aec_buf_size);

        // ---------------------------------------------------------------------------------------
        // --- Play Task
        // ---------------------------------------------------------------------------------------
        audioPlayThread = new Thread("AudioPlay")
        {
 			public void run()
 			{
 			   // -----------------------------------------------------------------------------
 			   // Play
 			   // -----------------------------------------------------------------------------
 	  		   sbuf = new short[PLAY_FRAMEPERIOD];

 	  		   voiceTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLERATE,
							   AudioFormat.CHANNEL_CONFIGURATION_MONO,
						       AudioFormat.ENCODING_PCM_16BIT,
						       PLAY_BUFSIZE, AudioTrack.MODE_STREAM);
 	  		   
 	  		   if (voiceTrack == null) {
					Log.e("HELLO", "Can't open voice track");
 	  			   return;
 	  		   }
 	  		   
 	  		   voiceTrack.setStereoVolume( AudioTrack.getMaxVolume(),  AudioTrack.getMaxVolume());
 				
 			   // Sleeping Integer.MAX_VALUE ms parks the thread until start interrupts it; an
 			   // interrupt that lands while the thread is busy leaves the interrupt flag set, so
 			   // the next sleep returns at once and the wake-up is not lost.
 			   for (;;) {
 					try {
 						sleep(Integer.MAX_VALUE);
 					} catch (InterruptedException e) {
 					}
 					
 					if (runPlay) {
 						// The track is released at the end of each session, so each later session
 						// builds a new one.
 						if (voiceTrack == null) {
 			  				voiceTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLERATE,
 			  							   AudioFormat.CHANNEL_CONFIGURATION_MONO,
 			  							   AudioFormat.ENCODING_PCM_16BIT,
 			  							   PLAY_BUFSIZE, AudioTrack.MODE_STREAM);
 						}

 						// Writing PLAY_FRAMESPERBUF frames of sbuf before play gives the track a
 						// cushion; in the first session sbuf is a fresh array of zeros, so this is
 						// silence.
 						for (int i = 0; i < PLAY_FRAMESPERBUF; i ++)
 							voiceTrack.write(sbuf, 0, PLAY_FRAMEPERIOD);
 	 					
 			  			voiceTrack.play();
 			  			
 			  			
 			  			while (runPlay) {
 			  				app.audioWaveOutProc(sbuf, PLAY_FRAMEPERIOD);

 			  				// runPlay is checked again after the callback so a stop during it
 			  				// skips the write and leaves the loop.
 			  				if (runPlay)
 			  					voiceTrack.write(sbuf, 0, PLAY_FRAMEPERIOD);
 			  				else
 			  					break;
 			  			}
 			  			
 			  		    voiceTrack.stop();   // Release system resources.
 			  			voiceTrack.release();
 			  			voiceTrack = null;
 					}
 				}
 			}
 		};
 		
 		audioPlayThread.setPriority(Thread.NORM_PRIORITY + 2);
 		audioPlayThread.start();

 		// ---------------------------------------------------------------------------------------
        // --- Audio Send Task
        // ---------------------------------------------------------------------------------------
        audioRecThread = new Thread("AudioRec")
		{
			public void run()
			{
			    rbuf = new short[REC_FRAMEPERIOD];

			    for (;;) {
					try {
						sleep(Integer.MAX_VALUE);
					} catch (InterruptedException e) {
					}

					if (runRec) {
						// A new AudioRecord is made for each session and released once runRec goes
						// false.
						rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                     SAMPLERATE,
        				                AudioFormat.CHANNEL_CONFIGURATION_MONO,
        				                AudioFormat.ENCODING_PCM_16BIT,
        				                REC_BUFSIZE);
						
						rec.startRecording();
						while (runRec) {
							rec.read(rbuf, 0, REC_FRAMEPERIOD);

							// A frame read after stop is dropped instead of being passed on.
							if (runRec)
        						app.audioWaveInProc(rbuf, REC_FRAMEPERIOD);
        				}

						rec.stop();
						rec.release();		
					}
				}
			}
		};

		audioRecThread.setPriority(Thread.NORM_PRIORITY + 2);
		audioRecThread.start();
	
		// ---------------------------------------------------------------------------------------
        // --- Ring service
        // ---------------------------------------------------------------------------------------
		ringThread = new Thread() {
			public void run() {
				Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				Ringtone ringtone = RingtoneManager.getRingtone(
						app.getApplicationContext(), ringtoneUri);
				
				for (;;) {
					try {
						sleep(Integer.MAX_VALUE);
					} catch (InterruptedException e) {
					}
					
					// Replays the ringtone every RingPeriod while ringme stays true;
					// setRing(false) interrupts the 5000 ms sleep, so the loop exits and the
					// ringtone stops without waiting out the period.
					while (ringme){
						
						Log.d("HELLO", "Ring Start");
						// A null ringtone is skipped, so the loop still keeps its 5 s pace but
						// plays nothing.
						if (ringtone != null)
							ringtone.play();
		    			
					    try {
							sleep(RingPeriod);
						} catch (InterruptedException e) {
						}
					}
			    	
					if (ringtone != null)
						ringtone.stop();
				}			
			}
		};

		ringThread.start();
    }
	
	/**
	 * Reports the playback flag only, not capture.
	 */
	public boolean running() {
		return runPlay;
	}
	
	public void setRing(boolean on) {
		Log.d("HELLO", "setRing " + on);
		// Only a real change interrupts the thread, so repeated calls with the same value do not
		// restart a ring period.
		if (ringme != on) {
			ringme = on;
			ringThread.interrupt();
		}
	}
	
	public void start() {
		if (!runPlay) {
			runPlay = true;
			audioPlayThread.interrupt();
		}
		
		if (!runRec) {
			runRec = true;
			audioRecThread.interrupt();
		}
	}
	
	/**
	 * No interrupt here; each loop sees its flag after its current blocking read or write returns,
	 * then stops and releases its device.
	 */
	public void stop() {
		runPlay = false;
		runRec = false;
	}
}
