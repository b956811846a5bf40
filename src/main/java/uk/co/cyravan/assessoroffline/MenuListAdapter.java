/*
 * Binds RowItem entries to the rows of a menu list. Rows 0 and 1 show a picture and the first
 * comma-separated part of the title: row 0 for the current user session and row 1 for the learner
 * session. Later rows show the item's title and icon, and a row is highlighted when its position
 * matches the activity id for the session's user type. For rows 0 and 1, getView first shows a
 * cached png or the item's image. It then starts a DownloadMugShot whose callback goes through
 * setMugShot, which checks the shared holder position and uses the fragment's activity to apply
 * the result on the UI thread.
 */
package uk.co.cyravan.assessoroffline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.DownloadMugShot;

public class MenuListAdapter extends ArrayAdapter<RowItem> {

    Context context;
    /**
     * Taken from AppStorage in the constructor; it supplies the user and learner sessions whose
     * ids, server id and user type each bind reads.
     */
    public UserManager userManager;
    /**
     * Points at the holder of the row that getView handled last.
     */
    private ViewHolder holder = null;
    private AppStorage localStorage;
    /**
     * True when a cached png exists for the assessor session; row 0 then decodes that file instead
     * of using the item's image resource, and row 1 uses fileFoundForLearner the same way.
     */
    private Boolean fileFoundForAssessor;
    private Boolean fileFoundForLearner;
    /**
     * Compared with row positions to pick the highlighted row: assessorActivityId for assessor
     * sessions and learnerActivityId for learner sessions.
     */
    private int assessorActivityId;
    private int learnerActivityId;
    private Context applicationContext;
    /**
     * Its getActivity supplies the activity whose UI thread setMugShot posts downloaded images to.
     */
    private MenuFragment callback;
    public int imageLoaded;

    private class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtTitleLearner;
        /**
         * The position the row shows now, set on every bind, including when the view is recycled.
         */
        Integer position;
    }

    /**
     * applicationContext must be the AppStorage application object, because it is cast to
     * AppStorage to reach the user manager; context inflates rows and is cast to Activity in
     * setMugShot.
     */
    public MenuListAdapter(Context context, int resourceId, List<RowItem> items,
                           Context applicationContext, Boolean fileFoundForAssessor, Boolean fileFoundForLearner,
                           Integer assessorActivityId, Integer learnerActivityId, MenuFragment inputcallback) {
        super(context, resourceId, items);
        this.context = context;
        this.fileFoundForAssessor = fileFoundForAssessor;
        this.fileFoundForLearner = fileFoundForLearner;
        this.assessorActivityId = assessorActivityId;
        this.learnerActivityId = learnerActivityId;
        this.applicationContext = applicationContext;
        this.localStorage = (AppStorage) applicationContext;
        this.userManager = localStorage.userManager;
        this.callback = inputcallback;

        // Replaces the calling thread's StrictMode policy with one that permits every operation,
        // so disk or network work on that thread is not reported; the policy applies to the thread
        // that builds the adapter.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {

        RowItem rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means there is no view to recycle, so the row is inflated and its
        // views are cached in a new holder stored as the view's tag; otherwise the tag gives back
        // the recycled view's holder.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.menufragment_item, null);
            holder = new ViewHolder();

            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.txtTitleLearner = (TextView) convertView
                    .findViewById(R.id.title2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;

        // Rows 0 and 1 are the two picture rows, and every bind of either starts a new download,
        // so scrolling a picture row back into view fetches its image again.
        if (position == 0 || position == 1) {
            // Each download reports to the holder of the row that started it.
            final ViewHolder rowHolder = holder;
            MugShotCallbackInterface rowCallback = new MugShotCallbackInterface() {
                @Override
                public void setMugShot(Bitmap mugshot) {
                    MenuListAdapter.this.setMugShot(rowHolder, position, mugshot);
                }
            };
            // Only the part before the first comma is shown; for example a title of "Smith,Jo"
            // shows "Smith", and a title with no comma is shown whole.
            String[] names = (rowItem.getTitle().toString()).split(",");
            holder.txtTitle.setText(names[0]);

            if (position == 0) {

                // Row 0 uses its own darker blue with white text, whatever the activity ids are.
                convertView.setBackgroundColor(Color.parseColor("#3d77b2"));
                holder.txtTitle.setTextColor(Color.parseColor("#FFFFFF"));

                // The picture size is set in raw pixels on the layout params, chosen by
                // MenuFragment.deviceType: 100 for "BigTablet", 150 for "SmallTablet" and 210
                // otherwise.
                if (MenuFragment.deviceType == "BigTablet") {
                    holder.imageView.getLayoutParams().height = 100;
                    holder.imageView.getLayoutParams().width = 100;
                } else if (MenuFragment.deviceType == "SmallTablet") {
                    holder.imageView.getLayoutParams().height = 150;
                    holder.imageView.getLayoutParams().width = 150;
                } else {
                    holder.imageView.getLayoutParams().height = 210;
                    holder.imageView.getLayoutParams().width = 210;
                }

                // The download is keyed by the user session's oneFileID and serverID, both turned
                // into strings by concatenation, and rowCallback routes its result to this row.
                DownloadMugShot DMS = new DownloadMugShot(""
                        + userManager.GetUserSession().oneFileID, ""
                        + userManager.GetUserSession().serverID, rowCallback,
                        applicationContext);

                // The cached image is read from the external storage directory under
                // /.onefile/assessor/ as the oneFileID plus ".png", and may later be replaced by
                // the downloaded one.
                if (fileFoundForAssessor == true) {
                    File mugShot = new File(Environment
                            .getExternalStorageDirectory().getPath()
                            + "/.onefile/assessor/"
                            + userManager.GetUserSession().oneFileID + ".png");
                    Bitmap mugShotBitMap = BitmapFactory.decodeFile(mugShot
                            .getAbsolutePath());
                    holder.imageView.setImageBitmap(mugShotBitMap);
                } else {
                    holder.imageView.setImageResource(rowItem.getImageId());
                }


                DMS.execute();

            } else if (position == 1) {
                // Centres the title vertically; -1 is the value RelativeLayout uses for TRUE in
                // addRule, and the params are set back so the rule takes effect.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.txtTitle
                        .getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                holder.txtTitle.setLayoutParams(layoutParams);
                holder.imageView.setPadding(0, 0, 0, 0);
                holder.txtTitle.setPadding(holder.txtTitle.getPaddingLeft(), 0,
                        0, 0);

                // The learner picture is keyed by the learner session's oneFileID but by the user
                // session's serverID.
                DownloadMugShot DMS = new DownloadMugShot(""
                        + userManager.GetLearnerSession().oneFileID, ""
                        + userManager.GetUserSession().serverID, rowCallback,
                        applicationContext);

                DMS.execute();

                // 50 dp, for example 100 px at density 2.0.
                holder.imageView.getLayoutParams().height = dpToPx(50);
                holder.imageView.getLayoutParams().width = dpToPx(50);

                if (fileFoundForLearner == true) {
                    // The learner's cached png is read from the same assessor folder, named by the
                    // learner's oneFileID.
                    File mugShot = new File(Environment
                            .getExternalStorageDirectory().getPath()
                            + "/.onefile/assessor/"
                            + userManager.GetLearnerSession().oneFileID
                            + ".png");
                    Bitmap mugShotBitMap = BitmapFactory.decodeFile(mugShot
                            .getAbsolutePath());
                    holder.imageView.setImageBitmap(mugShotBitMap);
                } else {
                    holder.imageView.setImageResource(rowItem.getImageId());
                }

                // Row 1 is highlighted (white background, blue text) only when the current user's
                // activity id is 1. Otherwise it gets the default blue.
                convertView.setBackgroundColor(Color.parseColor("#6699CC"));
                holder.txtTitle.setTextColor(Color.parseColor("#FFFFFF"));
                if (userManager.GetUserSession().userType == User.ASSESSOR) {
                    if (assessorActivityId == 1) {
                        if (position == 1) {
                            convertView.setBackgroundColor(Color
                                    .parseColor("#FFFFFF"));
                            holder.txtTitle.setTextColor(Color
                                    .parseColor("#6699CC"));
                        } else {
                            convertView.setBackgroundColor(Color
                                    .parseColor("#6699CC"));
                            holder.txtTitle.setTextColor(Color
                                    .parseColor("#FFFFFF"));
                        }
                    }
                } else if (userManager.GetUserSession().userType == User.LEARNER) {
                    if (learnerActivityId == 1) {
                        if (position == 1) {
                            convertView.setBackgroundColor(Color
                                    .parseColor("#FFFFFF"));
                            holder.txtTitle.setTextColor(Color
                                    .parseColor("#6699CC"));
                        } else {
                            convertView.setBackgroundColor(Color
                                    .parseColor("#6699CC"));
                            holder.txtTitle.setTextColor(Color
                                    .parseColor("#FFFFFF"));
                        }
                    }
                }
            }
        }
        else if (position > 1) {
            // Rows after 1 hide the second title line and use the item's icon at 50 dp.
            holder.txtTitle.setText((rowItem.getTitle()));
            holder.txtTitleLearner.setVisibility(View.GONE);

            holder.imageView.setImageResource(rowItem.getImageId());
            holder.imageView.getLayoutParams().height = dpToPx(50);
            holder.imageView.getLayoutParams().width = dpToPx(50);

            // The row whose position equals the activity id for the session type gets a white
            // background with blue text; for example, an assessor with assessorActivityId 3
            // highlights row 3, and every other row gets blue with white text. Types other than
            // assessor and learner set no colours here.
            if (userManager.GetUserSession().userType == User.ASSESSOR) {
                if (assessorActivityId == position) {
                    convertView
                            .setBackgroundColor(Color.parseColor("#FFFFFF"));
                    holder.txtTitle.setTextColor(Color.parseColor("#6699CC"));
                } else {
                    convertView
                            .setBackgroundColor(Color.parseColor("#6699CC"));
                    holder.txtTitle.setTextColor(Color.parseColor("#FFFFFF"));
                }
            } else if (userManager.GetUserSession().userType == User.LEARNER) {
                if (learnerActivityId == position) {
                    convertView
                            .setBackgroundColor(Color.parseColor("#FFFFFF"));
                    holder.txtTitle.setTextColor(Color.parseColor("#6699CC"));
                } else {
                    convertView
                            .setBackgroundColor(Color.parseColor("#6699CC"));
                    holder.txtTitle.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        }

        return convertView;
    }

    /**
     * Scales by the display density. For example, 50 dp at density 1.5 gives round(50 * 1.5) = 75
     * px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources()
                .getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * Applies a downloaded image only if the row's holder still shows that row and the fragment
     * is still attached. The image is set on the UI thread, and only in portrait.
     */
    private void setMugShot(final ViewHolder rowHolder, int rowPosition, final Bitmap downloadedImage) {

        // Compares the position the holder shows now with the one the download was started for; if
        // the view was recycled, for example row 0's view now showing row 5, the image is dropped.
        if (rowHolder.position == rowPosition) {

            if (callback.getActivity() != null) {

                callback.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The orientation is read when the runnable runs, through the adapter's
                        // context, which must be an Activity for the cast; in landscape the image
                        // is discarded.
                        if (((Activity) context).getResources()
                                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            rowHolder.imageView.setImageBitmap(downloadedImage);
                        }
                    }
                });
            }
        }
    }
}
