package uk.co.cyravan.assessoroffline.evidence.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;

/*
 * This is the audio recording activity.
 *
 * It records from the microphone into the temporary file OneFileAudio.wav and returns RESULT_OK
 * when the recording is to be saved, RESULT_CANCELED otherwise.
 */
public class AudioRecorder extends NomadActivity {

	private AppStorage localStorage; //the local storage object.
	private WavRecorder wavRecorder; //the recording under way, null when not recording
	private boolean recorded = false; //a finished recording is in the temporary file
	private long mStartTime = 0; //Variable for storing the start time
	private Handler mHandler = new Handler(); //the handler object for managing the recording time

	private Button recordButton;
	private Button saveButton;
	private TextView recordingTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);
		localStorage = (AppStorage) getApplicationContext();
		if (savedInstanceState != null) {
			recorded = savedInstanceState.getBoolean("recorded");
		}

		recordButton = (Button) findViewById(R.id.audio_recorder_record);
		saveButton = (Button) findViewById(R.id.audio_recorder_save);
		recordingTime = (TextView) findViewById(R.id.audio_recorder_status);
		saveButton.setEnabled(recorded);

		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wavRecorder != null) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Close the activity so that file is saved and returned.
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.audio_recorder_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private File getTempFile() {
		return new File(localStorage.storageDirectory + "OneFileAudio.wav");
	}

	private void startRecording() {
		wavRecorder = new WavRecorder(getTempFile(), localStorage.getMaxFileSize());
		if (!wavRecorder.start()) {
			wavRecorder = null;
			Toast.makeText(getApplicationContext(), "Could not access microphone", Toast.LENGTH_LONG).show();
			return;
		}
		recorded = false;
		saveButton.setEnabled(false);
		recordButton.setText("Stop");
		mStartTime = System.currentTimeMillis();
		mHandler.postDelayed(mUpdateTimeTask, 500);
	}

	private void stopRecording() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		recorded = wavRecorder.stop();
		wavRecorder = null;
		recordButton.setText("Record");
		saveButton.setEnabled(recorded);
		recordingTime.setText(recorded ? "Recorded " + elapsedTime() : "Nothing was recorded");
	}

	private String elapsedTime() {
		int seconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Shows the elapsed time, and stops when the recorder has reached the maximum file size.
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (wavRecorder.isFull()) {
				stopRecording();
				Toast.makeText(getApplicationContext(), "The recording has reached the maximum file size.",
						Toast.LENGTH_LONG).show();
				return;
			}
			recordingTime.setText("Recording " + elapsedTime());
			mHandler.postDelayed(this, 500L);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// A recording interrupted by a pause is kept, so it can still be saved.
		if (wavRecorder != null) {
			stopRecording();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("recorded", recorded);
	}

	@Override
	public void onBackPressed() {
		if (wavRecorder != null) {
			stopRecording();
		}
		getTempFile().delete();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void toggleMenu() {
		// Intentionally empty.
	}

	/**
	 * Records 16-bit mono PCM from the microphone at NomadConstants.RECORDING_FREQUENCY on its own
	 * thread into a WAV file, writing at most maxBytes of sound.
	 */
	static class WavRecorder implements Runnable {

		private static final int HEADER_SIZE = 44;

		private final File file;
		private final long maxBytes;
		private AudioRecord audioRecord;
		private int bufferSize;
		private Thread thread;
		private volatile boolean recording = false;
		private volatile boolean full = false;
		private long dataLength = 0;
		private boolean failed = false;

		WavRecorder(File file, long maxBytes) {
			this.file = file;
			this.maxBytes = maxBytes - HEADER_SIZE;
		}

		/**
		 * @return false when the microphone could not be opened
		 */
		boolean start() {
			int rate = NomadConstants.RECORDING_FREQUENCY;
			bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize <= 0) {
				return false;
			}
			try {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					audioRecord.release();
					return false;
				}
				audioRecord.startRecording();
			} catch (Exception e) {
				Log.e("AudioRecorder", "Could not start the microphone", e);
				return false;
			}
			recording = true;
			thread = new Thread(this);
			thread.start();
			return true;
		}

		boolean isFull() {
			return full;
		}

		@Override
		public void run() {
			RandomAccessFile out = null;
			try {
				out = new RandomAccessFile(file, "rw");
				out.setLength(0);
				out.write(new byte[HEADER_SIZE]);
				byte[] buffer = new byte[bufferSize];
				while (recording && !full) {
					int read = audioRecord.read(buffer, 0, buffer.length);
					if (read > 0) {
						read = (int) Math.min(read, maxBytes - dataLength);
						out.write(buffer, 0, read);
						dataLength += read;
						full = dataLength >= maxBytes;
					}
				}
				out.seek(0);
				out.write(header(dataLength));
				out.close();
			} catch (IOException e) {
				Log.e("AudioRecorder", "Could not write " + file, e);
				failed = true;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		/**
		 * Ends the recording and completes the file.
		 * @return true when some sound was saved
		 */
		boolean stop() {
			recording = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			audioRecord.stop();
			audioRecord.release();
			return !failed && dataLength > 0;
		}

		/**
		 * The RIFF header of a PCM WAV file holding dataLength bytes of sound.
		 */
		private static byte[] header(long dataLength) {
			int rate = NomadConstants.RECORDING_FREQUENCY;
			ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			header.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
			header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
			header.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
			header.put("data".getBytes()).putInt((int) dataLength);
			return header.array();
		}
	}
}
