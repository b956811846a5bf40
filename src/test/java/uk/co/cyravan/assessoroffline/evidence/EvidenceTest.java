/*
 * Exercises the evidence screen end to end under Robolectric. Tests act only through the widgets,
 * dialogs and started intents a user would reach, then check the evidence table and the files on
 * disk. Each test opens the screen through openMyEvidence or openLearnerEvidence, which call show
 * to set the shared screen and evidence fields. Most helpers read those fields, so one of the two
 * must run first. Screens the flow leaves for, such as the file browser, recorders and save
 * screen, are opened from their started intent and their result is fed back with receiveResult.
 * Database checks go through field, and stored rebuilds the expected file path from the record's
 * type, _id and extension.
 */
package uk.co.cyravan.assessoroffline.evidence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.AssessmentEditorActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.audio.AudioRecorder;
import uk.co.cyravan.assessoroffline.evidence.video.VideoRecorder;
import uk.co.cyravan.assessoroffline.filebrowser.FileBrowserActivity;

/**
 * The evidence screen, from the side menu's "My Evidence" or the dashboard's Evidence row,
 * with its New, Edit, Upload and per-file options; the host's camera, microphone and storage stand
 * in for the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class EvidenceTest extends ServerTestBase {

    /**
     * Shared file content for most tests. Its 43 ASCII bytes are compared byte for byte after
     * saving, and 43 / 1048576 rounds to the "Size: 0.00 MB" the list shows.
     */
    private static final byte[] NOTES = "Bay 2 checked; lead by the ramp taped down.".getBytes();

    /**
     * Kept so tests can drive the lifecycle (pause, stop, restart, resume) of the screen show last
     * built; it is replaced on every call to show.
     */
    private ActivityController<EvidenceActivity> screen;
    /**
     * The activity held by screen, reassigned together with it in show.
     */
    private EvidenceActivity evidence;

    @Before
    public void startAppAndServer() throws Exception {
        // Set before the base class starts the app, so the app sees mounted external storage,
        // where the tests write the files they import and pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.startAppAndServer();
    }

    @Test
    public void myEvidenceFromTheSideMenuListsAnImportedFileAndOpensItInAViewer() throws Exception {
        openMyEvidence();
        assertEquals("Evidence: Ann Smith", evidence.getTitle().toString());
        // A null title keeps the name the save screen proposes, which here is the file name
        // without its extension.
        importFile("notes.pdf", NOTES, null);
        assertEquals("other", field("type", "notes"));
        assertEquals("pdf", field("extension", "notes"));
        // size_bytes comes back as text, so it is compared with the decimal string of the 43-byte
        // length.
        assertEquals(String.valueOf(NOTES.length), field("size_bytes", "notes"));
        assertEquals(Arrays.asList("notes", "Size: 0.00 MB"), AppTestSupport.texts(list()));

        tap(0);
        Intent viewer = shadowOf(evidence).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Without encryption the viewer's Uri points at the stored file itself rather than at a
        // copy.
        assertEquals(stored("notes").getPath(), viewer.getData().getPath());
        assertArrayEquals(NOTES, Files.readAllBytes(stored("notes").toPath()));
    }

    @Test
    public void withEncryptionOnAnImportIsStoredEncryptedAndOpensThroughADecryptedCopy() throws Exception {
        openMyEvidence();
        ((AppStorage) evidence.getApplication()).userManager.GetUserSession().encryptEvidence = true;
        importFile("notes.txt", NOTES, "Site notes");
        // An IV of 32 uppercase hex digits, that is 16 bytes, shows the record was encrypted.
        assertTrue(field("inputVector", "Site notes").matches("[0-9A-F]{32}"));
        assertFalse(Arrays.equals(NOTES, Files.readAllBytes(stored("Site notes").toPath())));

        tap(0);
        // The decrypted copy is written off the main thread, so the test idles until the next
        // started intent is the viewer.
        AppTestSupport.idleUntil(() -> Intent.ACTION_VIEW.equals(shadowOf(evidence).peekNextStartedActivityForResult().intent.getAction()));
        File copy = new File(shadowOf(evidence).getNextStartedActivityForResult().intent.getData().getPath());
        // The copy keeps the record's extension, which also gives the viewer its type.
        assertEquals("decryptedFile.txt", copy.getName());
        assertArrayEquals(NOTES, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void previewFromTheFileOptionsOpensAnEncryptedFileThroughADecryptedCopy() throws Exception {
        openMyEvidence();
        ((AppStorage) evidence.getApplication()).userManager.GetUserSession().encryptEvidence = true;
        importFile("notes.txt", NOTES, "Site notes");
        options(0);
        // Drops intents already queued, so the wait below only ends on one started by Preview.
        shadowOf(evidence).clearNextStartedActivities();
        dialog("NewEvidenceFragment").findViewById(R.id.preview_button).performClick();
        AppTestSupport.idleUntil(() -> shadowOf(evidence).peekNextStartedActivityForResult() != null);
        Intent viewer = shadowOf(evidence).getNextStartedActivityForResult().intent;
        // The type follows from the .txt extension.
        assertEquals("text/plain", viewer.getType());
        assertArrayEquals(NOTES, Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
    }

    @Test
    public void aPhotoFromTheCameraIsSavedAsPhotoEvidence() throws Exception {
        // Registers MediaStoreStandIn under the media authority so the app's MediaStore calls
        // reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        openMyEvidence();
        newEvidence(R.id.new_photo_from_camera_buttom);
        Intent camera = shadowOf(evidence).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the picture where the app asked
        Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Files.write creates the file at the path the app chose.
        Files.write(new File(picture.getPath()).toPath(), NOTES);
        // No data Intent comes back, so the app must find the picture at the Uri it supplied.
        shadowOf(evidence).receiveResult(camera, Activity.RESULT_OK, null);
        // null keeps the default title "New Photo Evidence".
        save(null);

        assertEquals("photo", field("type", "New Photo Evidence"));
        assertArrayEquals(NOTES, Files.readAllBytes(stored("New Photo Evidence").toPath()));
        // The captured file is no longer at the camera's output path once the evidence is saved.
        assertFalse(new File(picture.getPath()).exists());
    }

    @Test
    public void aRecordingFromTheMicrophoneIsSavedAsAWavFile() throws Exception {
        // Feeds the recorder 8000 bytes of value 3, then returns 0 on every later read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int left = 8000;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Reads at most what is left, so a 4096-byte request with 8000 left returns 4096,
                // the next returns 3904, and later ones return 0.
                int read = Math.min(size, left);
                Arrays.fill(data, offset, offset + read, (byte) 3);
                left -= read;
                return read;
            }
        });
        openMyEvidence();
        newEvidence(R.id.record_new_audio_button);
        Intent recording = shadowOf(evidence).getNextStartedActivityForResult().intent;
        AudioRecorder recorder = AppTestSupport.open(recording);
        recorder.findViewById(R.id.audio_recorder_record).performClick();
        // 8044 is the 8000 audio bytes plus the 44-byte WAV header, so the wait ends once every
        // fed byte has reached the file.
        AppTestSupport.idleUntil(() -> new File(storage() + "OneFileAudio.wav").length() == 8044);
        // A second click on the same button stops recording before Save.
        recorder.findViewById(R.id.audio_recorder_record).performClick();
        recorder.findViewById(R.id.audio_recorder_save).performClick();
        // Hands the recorder's result code back to the evidence screen, as the system would.
        shadowOf(evidence).receiveResult(recording, shadowOf(recorder).getResultCode(), null);
        save("Toolbox talk");

        assertEquals("audio", field("type", "Toolbox talk"));
        byte[] wav = Files.readAllBytes(stored("Toolbox talk").toPath());
        // Checks the RIFF magic at the start of the WAV header.
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(8044, wav.length);
    }

    @Test
    public void aVideoStopsAtTheCentresSizeLimitAndIsSavedAsVideoEvidence() throws Exception {
        openMyEvidence();
        newEvidence(R.id.record_new_video_button);
        Intent recording = shadowOf(evidence).getNextStartedActivityForResult().intent;
        VideoRecorder recorder = AppTestSupport.open(recording);
        // The record button's listener is attached asynchronously, so the click waits for it.
        AppTestSupport.idleUntil(() -> recorder.findViewById(R.id.RecordControlButton).hasOnClickListeners());
        recorder.findViewById(R.id.RecordControlButton).performClick();
        // The device's recorder fills the file to the centre's MaxUploadMB and tells its listener
        Files.write(new File(storage() + "OneFile_Video.mp4").toPath(), NOTES);
        // Calls the listener directly with a null recorder, as the device would when the size cap
        // is hit.
        recorder.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(recorder) != null);
        assertEquals("This recording has reached the maximum file size set for your center. You can create additional"
                + " recordings if required.", AppTestSupport.alertMessage(recorder));
        // The recorder's result code is read after Cancel closes the notice.
        alertButton(recorder, R.id.cancelButton);
        shadowOf(evidence).receiveResult(recording, shadowOf(recorder).getResultCode(), null);
        save(null);

        assertEquals("video", field("type", "New Video Evidence"));
        assertArrayEquals(NOTES, Files.readAllBytes(stored("New Video Evidence").toPath()));
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsCopiedIntoPhotoEvidence() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // MediaStoreStandIn.query maps id 41 to DCIM/41 under external storage, so the picture
        // must sit there.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/41");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), NOTES);
        openMyEvidence();
        newEvidence(R.id.new_other_button);
        dialog("NewEvidenceFragment").findViewById(R.id.new_photo_menu_from_gallery_button).performClick();
        Intent gallery = shadowOf(evidence).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Its last path segment, 41, is the id the query resolves to the file written above.
        Uri picked = Uri.parse("content://media/external/images/media/41");
        shadowOf(evidence).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        save("Bay 2");

        assertEquals("photo", field("type", "Bay 2"));
        assertArrayEquals(NOTES, Files.readAllBytes(stored("Bay 2").toPath()));
        // The source picture is copied, not moved, so it stays in the gallery.
        assertTrue(picture.exists());
    }

    @Test
    public void theCentresFileTypesAreImportedButOtherTypesOrFilesOverItsLimitAreNot() throws Exception {
        // Works from the assessment editor, which offers the same import flow through its Evidence
        // attached row.
        AppTestSupport.logIn(login, "assessor1", "Assessor1!");
        AssessmentEditorActivity editor = AppTestSupport.open(new Intent(login, AssessmentEditorActivity.class));
        browseFromEditor(editor, "plan.xyz");
        // An unknown extension is refused with an alert before any save screen starts.
        assertEquals("This type of file is not currently supported by OneFile.", AppTestSupport.alertMessage(editor));
        for (String name : new String[] {"brakes.pdf", "tyres.csv"}) {
            browseFromEditor(editor, name);
            // Accepted types start the next screen with the picked file's absolute path in the
            // filePath extra.
            assertEquals(new File(Environment.getExternalStorageDirectory(), name).getPath(),
                    shadowOf(editor).getNextStartedActivityForResult().intent.getStringExtra("filePath"));
        }

        File large = new File(Environment.getExternalStorageDirectory(), "site.mov");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // setLength makes a 31 MiB file without writing its bytes, and 32505856 / 1048576
            // gives the 31.0 MB in the message below.
            file.setLength(31L * 1024 * 1024);
        }
        // Opens the save screen directly with the large file, as the import would after the
        // browser.
        SaveEvidenceActivity saving = AppTestSupport.open(new Intent(editor, SaveEvidenceActivity.class)
                .putExtra("filePath", large.getPath()).putExtra("requestType", NomadConstants.SAVE_OTHER_FILETYPE));
        // The alert appears only after queued work runs, so the test idles before reading it.
        idle();
        assertEquals("Your center has specified a maximum upload size of 30MB. This evidence file is 31.0 MB",
                AppTestSupport.alertMessage(saving));
    }

    @Test
    public void renamingFromTheFileOptionsRenamesMyEvidenceAndReopensIt() throws Exception {
        openMyEvidence();
        importFile("notes.txt", NOTES, "Site notes");
        options(0);
        // The rename dialog is shown under the tag AddFeedbackFragment.
        dialog("NewEvidenceFragment").findViewById(R.id.evidence_room_view_evidence_rename_button).performClick();
        idle();
        ((EditText) dialog("AddFeedbackFragment").findViewById(R.id.assessment_wizard_step6_supporting_evidence_text))
                .setText("Bay 2 notes");
        dialog("AddFeedbackFragment").findViewById(R.id.saveButton).performClick();
        idle();
        // The options dialog's header shows the new name before its own Save is pressed.
        assertEquals("Bay 2 notes", ((TextView) dialog("NewEvidenceFragment")
                .findViewById(R.id.evidence_room_view_evidence_header_title)).getText().toString());
        dialog("NewEvidenceFragment").findViewById(R.id.saveButton).performClick();

        // getString on COUNT(*) gives the row count as text, here one record with the new name.
        assertEquals("1", field("COUNT(*)", "Bay 2 notes"));
        // Saving the options starts a fresh evidence screen; show builds it from that intent so
        // the checks below read its list.
        show(shadowOf(evidence).getNextStartedActivity());
        assertEquals("Evidence: Ann Smith", evidence.getTitle().toString());
        assertEquals(Arrays.asList("Bay 2 notes", "Size: 0.00 MB"), AppTestSupport.texts(list()));
    }

    @Test
    public void aRenameDialogRebuiltFromItsSavedStateRenamesTheSameRecord() throws Exception {
        openMyEvidence();
        importFile("notes.txt", NOTES, "Site notes");
        options(0);
        dialog("NewEvidenceFragment").findViewById(R.id.evidence_room_view_evidence_rename_button).performClick();
        idle();
        // As the system rebuilds a dialog: a new instance from the old one's saved state, with no setters called
        FragmentManager fm = evidence.getSupportFragmentManager();
        DialogFragment shown = (DialogFragment) fm.findFragmentByTag("AddFeedbackFragment");
        RenameEvidenceFragment rebuilt = new RenameEvidenceFragment();
        rebuilt.setInitialSavedState(fm.saveFragmentInstanceState(shown));
        // Dismissed first so the tag finds only the rebuilt dialog.
        shown.dismiss();
        rebuilt.show(fm, "AddFeedbackFragment");
        idle();
        EditText name = (EditText) dialog("AddFeedbackFragment").findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
        // The rebuilt dialog fills in the old name from saved state alone.
        assertEquals("Site notes", name.getText().toString());
        name.setText("Bay 2 notes");
        dialog("AddFeedbackFragment").findViewById(R.id.saveButton).performClick();
        // The rename still reaches the same record, and only one row carries the new name.
        assertEquals("1", field("COUNT(*)", "Bay 2 notes"));
    }

    @Test
    public void deletingSelectedEvidenceRemovesTheRecordAndItsFile() throws Exception {
        openMyEvidence();
        importFile("notes.txt", NOTES, "Site notes");
        // The path is read before deleting, since stored queries the record that the delete
        // removes.
        File file = stored("Site notes");
        // R.id.edit is pressed again after selection because the Edit button then reads Delete.
        selectAndPress(R.id.edit);
        assertEquals("Are you sure that you want to delete this evidence record?", AppTestSupport.alertMessage(evidence));
        alertButton(evidence, R.id.positiveButton);

        assertEquals("0", field("COUNT(*)", "Site notes"));
        assertFalse(file.exists());
    }

    @Test
    public void deletingEvidenceAttachedToAnAssessmentWarnsFirst() throws Exception {
        openLearnerEvidence(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        download(0);
        selectAndPress(R.id.edit);
        // The assessment attachment comes from the synced server data; here one row is selected
        // and the message counts it.
        assertEquals("Some of the 1 evidence records selected are attached directly into assessments. Are you sure that"
                + " you wish to delete these?", AppTestSupport.alertMessage(evidence));
        alertButton(evidence, R.id.positiveButton);
        assertEquals("0", field("COUNT(*)", "Workshop risk assessment"));
    }

    @Test
    public void uploadingSelectedEvidenceStoresItsServerID() throws Exception {
        openMyEvidence();
        importFile("notes.txt", NOTES, "Site notes");
        // getString gives null for a NULL column, so no server ID exists before the upload.
        assertNull(field("onefileID", "Site notes"));
        selectAndPress(R.id.upload);

        // uploadEnd waits for the dialog's button to stop reading Cancel and returns its new text.
        assertEquals("Upload Complete", uploadEnd());
        // The server's ID is stored as an integer above zero.
        assertTrue(Integer.parseInt(field("onefileID", "Site notes")) > 0);
    }

    @Test
    public void anEncryptedUploadLeavesNoDecryptedCopy() throws Exception {
        openMyEvidence();
        AppStorage storage = (AppStorage) evidence.getApplication();
        storage.userManager.GetUserSession().encryptEvidence = true;
        importFile("notes.txt", NOTES, "Site notes");
        selectAndPress(R.id.upload);

        assertEquals("Upload Complete", uploadEnd());
        // The upload must not leave the temporary file behind in the storage directory.
        assertFalse(new File(storage.storageDirectory + "tmpFile.dat").exists());
    }

    @Test
    public void evidenceStoredOnlineIsDownloadedFromTheFileOptions() throws Exception {
        openLearnerEvidence(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        // A record known only from the server shows this hint in place of a size.
        assertEquals(Arrays.asList("Workshop risk assessment", "This file is stored online - tap to download"),
                AppTestSupport.texts(list()));
        download(0);

        assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals("Hazards found: oil on the floor of bay 2, a trailing lead by the ramp.",
                new String(Files.readAllBytes(stored("Workshop risk assessment").toPath())));
        // Download is hidden once the file is local.
        assertEquals(View.GONE, dialog("NewEvidenceFragment").findViewById(R.id.download_Button).getVisibility());
    }

    @Test
    public void aDownloadThatEndsWhileTheScreenIsStoppedIsReportedWhenTheUserComesBack() throws Exception {
        openLearnerEvidence(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        tap(0);
        dialog("NewEvidenceFragment").findViewById(R.id.download_Button).performClick();
        // Stops the screen while the download runs, saving state first as Android does.
        screen.pause().saveInstanceState(new Bundle()).stop();
        // stored returns a path even before the file exists, and File.length gives 0 for a missing
        // file; 70 is the byte length of the server's text.
        AppTestSupport.idleUntil(() -> stored("Workshop risk assessment").length() == 70);
        // Runs main-thread work posted up to a second ahead while the screen is still stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The toast is expected only after the screen comes back.
        screen.restart().resume();
        AppTestSupport.idleUntil(() -> evidence.getSupportFragmentManager().findFragmentByTag("loginInfoSyncFragment") == null);
        assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileOverOneMegabyteIsDownloadedWithoutWifiOnlyWhenTheUserAgrees() throws Exception {
        // 1536 KiB is 1.5 MiB, over the 1MB threshold, and seed 7 makes the bytes repeatable.
        byte[] survey = new byte[1536 * 1024];
        new Random(7).nextBytes(survey);
        openMyEvidence();
        importFile("survey.bin", survey, "Survey");
        selectAndPress(R.id.upload);
        assertEquals("Upload Complete", uploadEnd());
        // Deleting the local copy leaves a record with a server ID but no file; delete returning
        // true proves stored found the real path.
        assertTrue(stored("Survey").delete());
        // Pauses and resumes the screen, as after returning from the upload, before its rows are
        // used.
        backToList();

        options(0);
        dialog("NewEvidenceFragment").findViewById(R.id.download_Button).performClick();
        idle();
        assertEquals("This file is over 1MB and you are not connected to Wifi, do you wish to continue?",
                AppTestSupport.alertMessage(evidence));
        alertButton(evidence, R.id.positiveButton);
        // The wait ends once no fragment tagged loginInfoSyncFragment remains.
        AppTestSupport.idleUntil(() -> evidence.getSupportFragmentManager().findFragmentByTag("loginInfoSyncFragment") == null);
        assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast());
        // The downloaded file must match the random bytes exactly.
        assertArrayEquals(survey, Files.readAllBytes(stored("Survey").toPath()));
    }

    @Test
    public void encryptingAndDecryptingAFileGivesBackTheOriginalBytes() throws Exception {
        openMyEvidence();
        importFile("notes.txt", NOTES, "Site notes");
        options(0);
        Button encrypt = (Button) dialog("NewEvidenceFragment").findViewById(R.id.encrypt_button);
        // The options button reads Encrypt for a plain file and Decrypt for an encrypted one.
        assertEquals("Encrypt", encrypt.getText().toString());
        encrypt.performClick();
        // Encryption runs in the background, and the app's flag drops once it ends.
        AppTestSupport.idleUntil(() -> !((AppStorage) evidence.getApplication()).isEncryptingOrDecrypting());
        assertTrue(field("inputVector", "Site notes").matches("[0-9A-F]{32}"));
        assertFalse(Arrays.equals(NOTES, Files.readAllBytes(stored("Site notes").toPath())));

        // Save closes the options so they can be reopened with the new state.
        dialog("NewEvidenceFragment").findViewById(R.id.saveButton).performClick();
        options(0);
        Button decrypt = (Button) dialog("NewEvidenceFragment").findViewById(R.id.encrypt_button);
        assertEquals("Decrypt", decrypt.getText().toString());
        decrypt.performClick();
        AppTestSupport.idleUntil(() -> !((AppStorage) evidence.getApplication()).isEncryptingOrDecrypting());
        // Decrypting clears the IV column and restores the original bytes.
        assertEquals("", field("inputVector", "Site notes"));
        assertArrayEquals(NOTES, Files.readAllBytes(stored("Site notes").toPath()));
    }

    /** Logs the assessor in and opens "My Evidence" from the side menu. */
    private void openMyEvidence() {
        // logIn returns the dashboard's intent, and open builds that activity.
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        ListView menu = (ListView) dashboard.findViewById(R.id.expandableListView1);
        // Position 3 is passed as both position and id, so a change in the side menu's order would
        // open another entry.
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        // The menu starts the evidence screen with a plain startActivity, and show builds it from
        // that intent.
        show(shadowOf(dashboard).getNextStartedActivity());
    }

    /** Opens the current learner's evidence from the dashboard's Evidence row. */
    private void openLearnerEvidence(LearnerDashboard dashboard) {
        ListView rows = (ListView) dashboard.findViewById(R.id.dashboard_list);
        // Row 4 is taken as the dashboard's Evidence row, with position and id both 4.
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        show(shadowOf(dashboard).getNextStartedActivity());
    }

    private void show(Intent intent) {
        // setup runs create, start and resume and makes the screen visible; idle then lets queued
        // main-thread work run.
        screen = Robolectric.buildActivity(EvidenceActivity.class, intent).setup();
        evidence = screen.get();
        idle();
    }

    /** Comes back to the list from another screen, as Android resumes it. */
    private void backToList() {
        // Pause then resume, without stop, runs the screen's resume path.
        screen.pause().resume();
        idle();
    }

    private ListView list() {
        return (ListView) evidence.findViewById(R.id.evidence_room_files_listview);
    }

    private void tap(int row) {
        // getChildAt counts visible rows only, so the row must be on screen; the index doubles as
        // position and id.
        list().performItemClick(list().getChildAt(row), row, row);
        idle();
    }

    /** Opens a local file's options through its row's arrow. */
    private void options(int row) {
        // The disclosure arrow opens the options dialog instead of the row click's action.
        list().getChildAt(row).findViewById(R.id.evidenceDisclosure).performClick();
        idle();
    }

    /** Taps New and one of its choices. */
    private void newEvidence(int choice) {
        // New opens the dialog tagged NewEvidenceFragment, and choice is looked up in that dialog.
        shadowOf(evidence).clickMenuItem(R.id.menu_new);
        idle();
        dialog("NewEvidenceFragment").findViewById(choice).performClick();
        idle();
    }

    /** Imports a file from external storage: New, Import, Other file, the file browser, then the save screen. */
    private void importFile(String name, byte[] content, String title) throws Exception {
        // new_other_button is clicked twice in one dialog: here for Import among New's choices,
        // then in browseFor for Other file among the import choices.
        newEvidence(R.id.new_other_button);
        browseFor(evidence, name, content);
        save(title);
    }

    /** From the editor's Evidence attached row: Add new, Import, then the file in the file browser. */
    private static void browseFromEditor(AssessmentEditorActivity editor, String name) throws Exception {
        ((View) editor.findViewById(R.id.evidence_attached).getParent()).performClick();
        idle();
        // Add new in the attach dialog opens the same NewEvidenceFragment choices on the editor.
        view(editor, "AttachEvidenceFragment").findViewById(R.id.addEvidenceButton).performClick();
        idle();
        view(editor, "NewEvidenceFragment").findViewById(R.id.new_other_button).performClick();
        idle();
        browseFor(editor, name, NOTES);
    }

    /** From the import choices, picks the file in the file browser and hands its result back to the screen. */
    private static void browseFor(FragmentActivity screen, String name, byte[] content) throws Exception {
        // Writes the file at the root of external storage so the browser lists it; an existing
        // file of that name is overwritten.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content);
        view(screen, "NewEvidenceFragment").findViewById(R.id.new_other_button).performClick();
        // The browser is started for result, so its answer must be passed back by hand below.
        Intent browse = shadowOf(screen).getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = AppTestSupport.open(browse);
        ListView files = browser.getListView();
        // Clicks every item equal to name with a null view; if none matches, nothing is clicked
        // and the browser's result stays as it was.
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemAtPosition(i).equals(name)) {
                files.performItemClick(null, i, i);
            }
        }
        // Forwards the browser's result code and intent to the screen that started it.
        shadowOf(screen).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        idle();
    }

    /** Names the new evidence on the screen the app opened for it (null keeps its name) and saves it. */
    private void save(String title) {
        // The save screen is started with plain startActivity, so it is taken from the non-result
        // queue.
        SaveEvidenceActivity save = AppTestSupport.open(shadowOf(evidence).getNextStartedActivity());
        if (title != null) {
            ((EditText) save.findViewById(R.id.evidenceNameField)).setText(title);
        }
        save.findViewById(R.id.saveButton).performClick();
        // Waits until the save screen finishes, then resumes the list as if returning to it.
        AppTestSupport.idleUntil(save::isFinishing);
        backToList();
    }

    /** Edit, selects the first row, then taps Delete (the Edit button's new text) or Upload. */
    private void selectAndPress(int button) {
        // Edit switches the list into selection mode before the first row is clicked.
        evidence.findViewById(R.id.edit).performClick();
        idle();
        list().getChildAt(0).performClick();
        // For Delete the same R.id.edit is passed, since that button changes its text.
        evidence.findViewById(button).performClick();
        idle();
    }

    /** The text of the upload dialog's button once the upload has ended. */
    private String uploadEnd() {
        // The button reads Cancel while the upload runs, and any other text marks the end.
        AppTestSupport.idleUntil(() -> !"Cancel".equals(uploadButton().getText().toString()));
        return uploadButton().getText().toString();
    }

    private Button uploadButton() {
        // The sync dialog's cancel button doubles as the upload's status.
        return (Button) dialog("FileSyncFragment").findViewById(R.id.sync_fragment_cancel_button);
    }

    /** Taps a row stored online and Download in the options it opens. */
    private void download(int row) {
        tap(row);
        dialog("NewEvidenceFragment").findViewById(R.id.download_Button).performClick();
        // The wait ends once no fragment tagged loginInfoSyncFragment remains.
        AppTestSupport.idleUntil(() -> evidence.getSupportFragmentManager().findFragmentByTag("loginInfoSyncFragment") == null);
    }

    private static void alertButton(FragmentActivity screen, int button) {
        // Alerts are fragments tagged NomadAlertDialog, and button is an id inside one, such as
        // positiveButton or cancelButton.
        view(screen, "NomadAlertDialog").findViewById(button).performClick();
        idle();
    }

    private View dialog(String tag) {
        return view(evidence, tag);
    }

    private static View view(FragmentActivity screen, String tag) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag, and callers then fail on findViewById.
        return fragment == null ? null : fragment.getView();
    }

    /** A column of the evidence record with the given title, or an aggregate such as COUNT(*). */
    private String field(String column, String title) {
        // The column is put into the SQL text so aggregates work, while the title is bound as a
        // parameter; with several matching rows the first is read.
        try (Cursor cursor = OneFileDbAdapter.getInstance(evidence).getDB().rawQuery(
                "SELECT " + column + " FROM evidence WHERE fileTitle = ?", new String[] {title})) {
            // COUNT(*) gives a row even with no match, so field("COUNT(*)", title) returns "0"
            // after a delete.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** The file the app keeps for the evidence record with the given title. */
    private File stored(String title) {
        String type = field("type", title);
        // "other" maps to Evidence, and any other type is capitalised, so photo becomes Photo and
        // audio becomes Audio.
        String name = type.equals("other") ? "Evidence" : type.substring(0, 1).toUpperCase() + type.substring(1);
        // For example, an audio record with _id 3 and extension wav gives a name ending in
        // _Audio_3.0.wav under the storage directory.
        return new File(storage() + "OneFile_" + name + "_" + field("_id", title) + ".0." + field("extension", title));
    }

    private String storage() {
        // Callers append file names directly, so this path ends with a separator.
        return ((AppStorage) evidence.getApplication()).storageDirectory;
    }

    /**
     * The device's media store: it keeps pictures in DCIM under their ids, and gives a scanned file back
     * as its file Uri, so that a camera writes to the file itself.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded.
            return true;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Answers any method by wrapping the given path as a file Uri under EXTRA_STREAM, so a
            // scanned file comes back as its own file Uri.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            // One row with one DATA column, whatever the projection, selection or order.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // Maps an id such as 41 to DCIM/41 under external storage.
            cursor.addRow(new Object[] {Environment.getExternalStorageDirectory() + "/DCIM/" + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing: no type, no insert, and zero rows deleted or
            // updated.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    private static void idle() {
        // Passes a condition that is already true, so the helper's wait ends at its first check.
        AppTestSupport.idleUntil(() -> true);
    }
}
