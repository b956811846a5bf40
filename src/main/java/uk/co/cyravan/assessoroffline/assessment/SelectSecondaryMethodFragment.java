/*
 * Lets the user tick secondary and support methods on the current Assessment of the host
 * AssessmentEditorActivity. On each resume it gets the database and session objects, reads the
 * assessment from the activity, wires the Done button and builds a sectioned adapter. That adapter
 * gets two cursors from the database, and SecondaryMethodsData turns them into titled sections.
 * onSecondaryMethodSelected toggles a method on the assessment and swaps the row's tick image, but
 * only for assessor users. Both dismiss and onDetach tell the activity that secondary methods were
 * updated.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.listview.AmazingAdapter;
import uk.co.cyravan.assessoroffline.listview.AmazingListView;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class SelectSecondaryMethodFragment extends DialogFragment {

	/**
	 * Inflated in onCreateView and searched by selectAssessmentMethod for the Done button and
	 * list.
	 */
	private View view;
	private OneFileDbAdapter dbHelper;
	private AppStorage localStorage;
	private UserManager userManager;
	/**
	 * Taken from the host activity on each resume; toggles are applied to this object directly.
	 */
	private Assessment assessment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		view = inflater.inflate(R.layout.assessments_activity_secondary_methods,
				container, false);
		return view;
	}
	
	/**
	 * v is a row built by getAmazingView. The method ID is read back from that row's methodID
	 * TextView, and the boolean from updateSecodnaryMethod picks tick (true) or tickbox (false).
	 * For other user types the tap changes nothing.
	 */
	public void onSecondaryMethodSelected(View v) {
		
		if(userManager.GetUserSession().userType == User.ASSESSOR) {
			TextView method_ID = (TextView) v.findViewById(R.id.methodID);
			ImageView checkedImage = (ImageView) v.findViewById(R.id.new_assessment_page_3_method_row_tick);
			
			if (assessment.updateSecodnaryMethod(method_ID.getText().toString())) {
				checkedImage.setImageResource(R.drawable.tick);
			}
			else {
				checkedImage.setImageResource(R.drawable.tickbox);
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

		setUpDataObjects();
		selectAssessmentMethod();

		setDialogSize();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setDialogSize();
	}

	/**
	 * densityDpi / 160 is pixels per dp. For example, 720 px at 320 dpi gives 720 / 2 = 360 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);

		return dp;
	}

	/**
	 * Uses the same breakpoints as the primary method dialog. For example, 1536x2048 px at 320 dpi
	 * is 768 dp wide, so the 75% case gives 1152x1536.
	 */
	@SuppressLint("NewApi")
	private void setDialogSize() {

		int width;
		int height;

		// For HoneyComb+ devices
		if (Build.VERSION.SDK_INT >= 13) {

			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();

			display.getSize(size);
			int totalWidth = size.x;
			int totalHeight = size.y;

			int totalWidthInDP = (int) convertPixelsToDp(totalWidth,
					getActivity());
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
		// For Older devices
		else {
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			int totalWidth = display.getWidth();
			int totalHeight = display.getHeight();

			Log.e("", "Tot Width: " + totalWidth);

			int totalWidthInDP = (int) convertPixelsToDp(totalWidth,
					getActivity());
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
	
	/**
	 * The cast requires the host to be an AssessmentEditorActivity; any other host throws
	 * ClassCastException here.
	 */
	@Override
	public void onDetach() {
		((AssessmentEditorActivity) getActivity()).onSecondaryMethodsUpdated();
		super.onDetach();
	}
	
	/**
	 * Notifies the host before closing, so closing with the Done button also reaches
	 * onSecondaryMethodsUpdated.
	 */
	@Override
	public void dismiss() {
		((AssessmentEditorActivity) getActivity())
				.onSecondaryMethodsUpdated();
		super.dismiss();
	}
	
	/**
	 * Must run before selectAssessmentMethod, because the adapter constructor reads dbHelper,
	 * userManager and assessment.
	 */
	private void setUpDataObjects() {
		dbHelper = OneFileDbAdapter.getInstance(getActivity());
		localStorage = (AppStorage) getActivity().getApplicationContext();
		userManager = localStorage.userManager;
		assessment = ((AssessmentEditorActivity) getActivity()).getCurrentAssessment();
	}
	
	/**
	 * A new adapter is built on every resume, so both cursors are queried again each time.
	 */
	private void selectAssessmentMethod() {

		Button donePickingButton = (Button) view.findViewById(R.id.donePickingButton);
		donePickingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		AmazingListView lsComposer = (AmazingListView) view
				.findViewById(R.id.secondaryMethodListView);
		
		lsComposer.setAdapter(new SectionComposerAdapter());
		
	}

	/**
	 * Sectioned adapter listing the secondary methods and the support methods
	 * together in one ListView.
	 */
	public class SectionComposerAdapter extends AmazingAdapter {

		Cursor SecondaryMethodsCursor;
		Cursor SupportMethodsCursor;
		
		SecondaryMethodsData data;
		
		/**
		 * Ordered pairs of section title and rows; list positions run across sections in this
		 * order.
		 */
		List<Pair<String, List<TempMethodHolder>>> all;
		
		/**
		 * The section list is built once per adapter. Tapped rows update their own tick image
		 * rather than this data.
		 */
		public SectionComposerAdapter() {
						
			//Get all methods that a user can use for a secondary
			SecondaryMethodsCursor = dbHelper.fetchSecondaryAssessmentMethods(
					userManager.GetUserSession().oneFileID,
					userManager.GetUserSession().serverID,
					userManager.GetUserSession().centreID,
					userManager.GetLearnerSession().classroomID,
					userManager.GetUserSession().userType,
					0 //Return methods which are not support methods
			);
			
			SupportMethodsCursor = dbHelper.fetchSecondaryAssessmentMethods(
					userManager.GetUserSession().oneFileID,
					userManager.GetUserSession().serverID,
					userManager.GetUserSession().centreID,
					userManager.GetLearnerSession().classroomID,
					userManager.GetUserSession().userType,
					1 //Return methods which are support methods
			);
						
			data = new SecondaryMethodsData( SecondaryMethodsCursor, SupportMethodsCursor, assessment );
			all = data.getAllData();
			
		}

		/**
		 * The sum of all section sizes; for example, sections of 3 and 2 rows give 5.
		 */
		@Override
		public int getCount() {
			int res = 0;
			for (int i = 0; i < all.size(); i++) {
				res += all.get(i).second.size();
			}
			return res;
		}

		/**
		 * Walks the sections with a running offset c. With sizes 3 and 2, position 4 misses the
		 * first section (0 to 2), c becomes 3, and it returns item 1 of the second section.
		 * Positions past the end return null.
		 */
		@Override
		public TempMethodHolder getItem(int position) {
			TempMethodHolder holder;
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					holder = all.get(i).second.get(position - c);
					return holder;
				}
				c += all.get(i).second.size();
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
		}
		
		/**
		 * convertView is reused when given. If getItem returns null, the recycled view keeps its
		 * previous text and tick.
		 */
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			
			View res = convertView;
			if (res == null)
				res = getActivity().getLayoutInflater().inflate(
						R.layout.secondary_method_item, null);

			TextView methodDescription = (TextView) res.findViewById(R.id.methodDescription);
			TextView methodID = (TextView) res.findViewById(R.id.methodID);
			
			ImageView checkedImage = (ImageView) res.findViewById(R.id.new_assessment_page_3_method_row_tick);
			
			if (getItem(position) != null) {

				TempMethodHolder method = getItem(position);
				
				methodDescription.setText(method.Description);
				// The hidden methodID field is what onSecondaryMethodSelected reads when the row
				// is tapped.
				methodID.setText(method.ID);
				
				if (method.previouslySelected) {
					checkedImage.setImageResource(R.drawable.tick);
				}
				else {
					checkedImage.setImageResource(R.drawable.tickbox);
				}
			}
			
			return res;
			
		}
		
		/**
		 * alpha is shifted into the top byte, so alpha 255 gives 0xFFD1D7DD for the background.
		 * The header is then set to GONE, so the pinned header stays hidden.
		 */
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
			 lSectionHeader.setBackgroundColor(alpha << 24 | (0xd1d7dd));
			 lSectionHeader.setTextColor(alpha << 24 | (0x000000));
			lSectionHeader.setVisibility(View.GONE);
		}

		/**
		 * Clamps section into 0 to size - 1, then returns that section's first flat position. With
		 * sizes 3 and 2, section 1 and section 5 both give 3. With no sections, section becomes
		 * -1, the loop matches nothing and 0 is returned.
		 */
		@Override
		public int getPositionForSection(int section) {
			if (section < 0)
				section = 0;
			if (section >= all.size())
				section = all.size() - 1;
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (section == i) {
					return (c);
				}
				c += all.get(i).second.size();
			}
			return 0;
		}

		/**
		 * Uses the same running offset as getItem; with sizes 3 and 2, position 4 gives section 1,
		 * and positions past the end give -1.
		 */
		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return (i);
				}
				c += all.get(i).second.size();
			}
			return -1;
		}

		/**
		 * Titles are in the same order as the indices returned by getSectionForPosition, which
		 * configurePinnedHeader depends on.
		 */
		@Override
		public String[] getSections() {
			String[] res = new String[all.size()];
			for (int i = 0; i < all.size(); i++) {
				res[i] = all.get(i).first;
			}
			return res;
		}
	}

}
