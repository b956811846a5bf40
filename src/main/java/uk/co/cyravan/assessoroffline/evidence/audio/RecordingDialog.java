/*
 * Runs a record/stop toggle around one AudioRecorder.WavRecorder that writes to a single temporary
 * WAV file in the app's storage directory. A non-null wavRecorder means a take is in progress, and
 * recorded holds whether the last stop produced audio. The Record, OK and Cancel handlers and
 * onStop all stop an active take before doing anything else. OK then either turns the temporary
 * file into a new evidence record or passes the existing ID on, dismisses, and only then calls the
 * listener. Cancel deletes the temporary file.
 */
package uk.co.cyravan.assessoroffline.evidence.audio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.MyDialogListener;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;

/**
 * Dialog that records spoken feedback for a learner. OK saves a new recording as evidence of type
 * "feedback" and reports its ID to the listener (the existing recording's ID when nothing new was
 * recorded, 0 for none); Play asks the listener to play the existing recording.
 */
public class RecordingDialog extends Dialog {

    private final Integer learnerID;
    private final String learnerName;
    private final MyDialogListener listener;
    private final Integer existingRecordingID;
    private final Integer serverID;
    private final AppStorage localStorage;

    /**
     * Non-null only between a successful start and the next stop; the Record button toggles on
     * whether it is set.
     */
    private AudioRecorder.WavRecorder wavRecorder;
    /**
     * True only when the most recent stop reported a usable take, and this is what makes OK save.
     */
    private boolean recorded = false;
    private Button recordButton;
    private TextView status;

    /**
     * @param parent - not used; the dialog is shown in context
     */
    public RecordingDialog(Context context, Integer learnerID, Activity parent, String learnerName,
            MyDialogListener listener, Integer existingRecordingID, Integer serverID) {
        super(context);
        this.learnerID = learnerID;
        this.learnerName = learnerName;
        this.listener = listener;
        this.existingRecordingID = existingRecordingID;
        this.serverID = serverID;
        this.localStorage = (AppStorage) context.getApplicationContext();

        setContentView(R.layout.recording_dialog);
        status = (TextView) findViewById(R.id.recording_dialog_status);
        recordButton = (Button) findViewById(R.id.recording_dialog_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (wavRecorder != null) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });

        Button playButton = (Button) findViewById(R.id.recording_dialog_play);
        // The null check runs first, so a null ID never reaches the unboxing comparison with 0.
        playButton.setEnabled(existingRecordingID != null && existingRecordingID != 0);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RecordingDialog.this.listener.listen(RecordingDialog.this.existingRecordingID);
            }
        });

        findViewById(R.id.recording_dialog_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (wavRecorder != null) {
                    stopRecording();
                }
                // When no take was kept, existingRecordingID is passed on unchanged, and it may be
                // null.
                Integer recordingID = recorded ? saveRecording() : RecordingDialog.this.existingRecordingID;
                dismiss();
                RecordingDialog.this.listener.onOkClick(recordingID);
            }
        });

        findViewById(R.id.recording_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (wavRecorder != null) {
                    stopRecording();
                }
                // Removes any unsaved take from the shared temporary path.
                getTempFile().delete();
                dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        // Stops a take that is still running when the dialog is dismissed or hidden, so the
        // microphone is not left recording.
        if (wavRecorder != null) {
            stopRecording();
        }
        super.onStop();
    }

    private File getTempFile() {
        // The name is appended with no separator, so storageDirectory must already end in one.
        // Every take uses this same path.
        return new File(localStorage.storageDirectory + "OneFileAudio.wav");
    }

    private void startRecording() {
        wavRecorder = new AudioRecorder.WavRecorder(getTempFile(), localStorage.getMaxFileSize());
        // On failure the field goes back to null, so the dialog stays idle and the next tap tries
        // again. recorded keeps its old value.
        if (!wavRecorder.start()) {
            wavRecorder = null;
            Toast.makeText(getContext(), "Could not access microphone", Toast.LENGTH_LONG).show();
            return;
        }
        recorded = false;
        recordButton.setText("Stop");
        status.setText("Recording...");
    }

    private void stopRecording() {
        // When stop() returns false, recorded is false, so OK falls back to the existing
        // recording.
        recorded = wavRecorder.stop();
        wavRecorder = null;
        recordButton.setText("Record");
        status.setText(recorded ? "Recorded. Press OK to keep it." : "Nothing was recorded");
    }

    /**
     * Stores the recording as a feedback evidence record, under the file name the players look
     * for (e.g. OneFile_Audio_12.0.wav).
     * @return the new evidence ID, or 0 when it could not be saved
     */
    private Integer saveRecording() {
        File tempFile = getTempFile();
        EvidenceDAO evidenceDAO = new EvidenceDAO(getContext().getApplicationContext());
        // The evidence row records the temporary file's size in bytes, which is read before the
        // rename below.
        long id = evidenceDAO.createEvidence("Feedback for " + learnerName, "feedback", learnerID, serverID,
                localStorage.userManager.GetUserSession().oneFileID, "wav", tempFile.length());
        // A non-positive ID counts as failure: 0 goes to the listener and the temporary file stays
        // where it is.
        if (id <= 0) {
            return 0;
        }
        // The float cast is what puts ".0" after the ID in the file name.
        tempFile.renameTo(new File(localStorage.storageDirectory + "OneFile_Audio_" + (float) id + ".wav"));
        return (int) id;
    }
}
