/*
 * Shows a resized dialog titled Attachments with a list and an add button; when enabled, the
 * button opens NewEvidenceFragment to capture new evidence. onCreate reads the enabled flag from
 * the arguments, and each resume rebuilds the UI. The window is resized against the screen in
 * onStart and on every configuration change. If a cursor is set, it is registered with the
 * activity's managed cursors.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class SelectAttachmentsFragment extends DialogFragment {

	private View view;

	private Cursor attachmentCursor;
	private Button addAttachmentButton;
	private TextView titleTextView;
	private boolean isEnabled;
	private ListView attachments_selector;


	/**
	 * isEnabled is always stored as true here, so dialogs made this way show a working add button.
	 * A null Row or column throws NullPointerException when unboxed for putInt.
	 */
	public static final SelectAttachmentsFragment newInstance(String FieldID,
			Integer Row, Integer column) {
		SelectAttachmentsFragment f = new SelectAttachmentsFragment();
		Bundle bdl = new Bundle(4);
		bdl.putString("FieldID", FieldID);
		bdl.putBoolean("isEnabled", true);
		bdl.putInt("Row", Row);
		bdl.putInt("column", column);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// getArguments is null for an instance not created through newInstance, and this line then
		// throws NullPointerException.
		isEnabled = getArguments().getBoolean("isEnabled");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = inflater.inflate(R.layout.select_attachments_fragment,
				container);
		return view;

	}

	public void onDataChange() {
		// Stopping and then restarting management re-registers the cursor with the activity.
		getActivity().stopManagingCursor(attachmentCursor);
		getActivity().startManagingCursor(attachmentCursor);
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpUI();
	}

	public void setUpUI() {
		

		if (attachmentCursor != null) {
			getActivity().startManagingCursor(attachmentCursor);
		}

		titleTextView = (TextView) view.findViewById(R.id.tableTitle);
		titleTextView.setText("Attachments");

		addAttachmentButton = (Button) view
				.findViewById(R.id.add_attachment_button);

		// A disabled button is also hidden below, so it neither takes clicks nor takes space.
		addAttachmentButton.setEnabled(isEnabled);
		if (isEnabled) {
				addAttachmentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0){
				// The new dialog goes into the activity's support fragment manager under the tag
				// NewAttachmentFragment, not into this dialog's child manager.
				FragmentManager fm = getActivity().getSupportFragmentManager();
		        NewEvidenceFragment fragment = new NewEvidenceFragment();
		        fragment.show(fm, "NewAttachmentFragment");
			}	
		});
				
		} else {
			addAttachmentButton.setVisibility(View.GONE);

		}

		attachments_selector = (ListView) view
				.findViewById(R.id.attachment_selector);
		TextView emptyView = (TextView) view.findViewById(R.id.empty_list_view);
		// AdapterView shows this view whenever its adapter is missing or empty, and hides it
		// otherwise.
		emptyView.setVisibility(View.VISIBLE);
		attachments_selector.setEmptyView(emptyView);

	}

	public boolean checkIfEnabled() {
		return isEnabled;
	}

	@Override
	 public void onStart() {
		super.onStart();
		// Sized in onStart because the dialog's window exists by then, and setLayout overrides the
		// layout's own size.
		setDialogSize();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resized after rotation or other changes, so the dialog follows the new screen
		// dimensions.
		setDialogSize();
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	@SuppressLint("NewApi")
	private void setDialogSize() {

		int width;
		int height;
		int totalWidth;
		int totalHeight;
		int totalWidthInDP;

		// Display.getSize needs API level 13; older devices take the getWidth/getHeight branch
		// below, which uses the same size bands.
		if (Build.VERSION.SDK_INT >= 13) {
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			totalWidth = size.x;
			totalHeight = size.y;
			totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());

			// Up to 320 dp wide uses full width and 95% height; below 600 dp uses 95% of both;
			// wider screens use 75% of both. For example, 1080 x 1920 px at 480 dpi is 360 dp
			// wide, giving 1026 x 1824.
			if (totalWidthInDP <= 320) {
				width = totalWidth;
				height = (int) (totalHeight * 0.95);

			} else if (totalWidthInDP < 600) {
				width = (int) (totalWidth * 0.95);
				height = (int) (totalHeight * 0.95);
			} else {
				width = (int) (totalWidth * 0.75);
				height = (int) (totalHeight * 0.75);
			}

			// Sizes are in pixels, and the cast after scaling drops the fraction.
			getDialog().getWindow().setLayout(width, height);

		} else {
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();

			totalWidth = display.getWidth(); // deprecated
			totalHeight = display.getHeight(); // deprecated

			totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());

			if (totalWidthInDP <= 320) {
				width = totalWidth;
				height = (int) (totalHeight * 0.95);

			} else if (totalWidthInDP < 600) {
				width = (int) (totalWidth * 0.95);
				height = (int) (totalHeight * 0.95);
			} else {
				width = (int) (totalWidth * 0.75);
				height = (int) (totalHeight * 0.75);
			}

			getDialog().getWindow().setLayout(width, height);

		}

	}

	
}
