/*
 * Shows an alert with a title, message, icon and up to three buttons, each reporting the task id
 * to an AlertDialogCallback before dismissing. newInstance packs the texts, cancelability and task
 * id into the arguments bundle, and onCreate reads them back into fields. onCreateView inflates
 * the layout, then onStart binds the views in setUpUi and sizes the window with
 * AppStorage.setDialogSize. setIcon takes effect only when called before onStart. The callback is
 * not kept in the arguments, so after the fragment is recreated it is null and the buttons only
 * dismiss.
 */
package uk.co.cyravan.assessoroffline;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.data.AppStorage;

public class NomadAlertDialog extends DialogFragment {

    protected String Title;
    protected String Message;
    protected String PositiveText;
    protected String NegativeText;
    protected String CancelText;
    protected Boolean isCancelable;
    protected TextView TitleTV;
    protected TextView MessageTV;
    protected Button PositiveButton;
    protected Button NegativeButton;
    protected Button CancelButton;
    protected Integer taskID;
    protected Integer icon = R.drawable.nomadicon;
    protected View view;
    protected AlertDialogCallback callback;

    public static final NomadAlertDialog newInstance(String Title,
                                                     String Message,
                                                     String PositiveText,
                                                     String NegativeText,
                                                     String CancelText,
                                                     Boolean isCancelable,
                                                     Integer taskID) {
        NomadAlertDialog f = new NomadAlertDialog();
        // Seven entries go into the bundle, matching the capacity hint.
        Bundle bdl = new Bundle(7);
        bdl.putString("Title", Title);
        bdl.putString("Message", Message);
        bdl.putString("PositiveText", PositiveText);
        bdl.putString("NegativeText", NegativeText);
        bdl.putString("CancelText", CancelText);
        // A missing value means the dialog may be cancelled
        Boolean canCancel = (isCancelable == null) ? true : isCancelable;
        // A null task id becomes -1, which NomadActivity.onPositiveSelection treats as a request
        // to finish.
        Integer taskNumber = (taskID != null) ? taskID : -1;
        bdl.putBoolean("isCancelable", canCancel);
        bdl.putInt("TaskID", taskNumber);

        f.setArguments(bdl);
        return f;
    }

    public void setCallback(AlertDialogCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Title = getArguments().getString("Title");
        Message = getArguments().getString("Message");
        PositiveText = getArguments().getString("PositiveText");
        NegativeText = getArguments().getString("NegativeText");
        CancelText = getArguments().getString("CancelText");
        // newInstance always stores TaskID and isCancelable, so these reads get the stored values
        // rather than the getters' defaults.
        taskID = getArguments().getInt("TaskID");
        isCancelable = getArguments().getBoolean("isCancelable");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window title is removed and the background made fully transparent, so only the
        // inflated layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        view = inflater.inflate(R.layout.nomad_alert_dialog, container, false);
        // false stops the back key and outside touches from cancelling the dialog.
        setCancelable(isCancelable);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setUpUi();
        // Sizing runs on every start, after the views are bound, and again in
        // onConfigurationChanged.
        AppStorage.setDialogSize(getActivity().getWindowManager().getDefaultDisplay(), getDialog());
    }

    /**
     * Divides by densityDpi over 160; for example 300 px at 480 dpi gives 300 / 3 = 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    protected void setUpUi() {

        TitleTV = (TextView) view.findViewById(R.id.Title);
        MessageTV = (TextView) view.findViewById(R.id.message);
        PositiveButton = (Button) view.findViewById(R.id.positiveButton);
        NegativeButton = (Button) view.findViewById(R.id.negativeButton);
        CancelButton = (Button) view.findViewById(R.id.cancelButton);
        ImageView image = (ImageView) view.findViewById(R.id.imageView1);
        image.setBackgroundResource(icon);

        TitleTV.setText(Title);
        MessageTV.setText(Message);

        // A null text hides its button, so passing only PositiveText shows a single button; each
        // listener skips the callback when none was set and still dismisses.
        if (PositiveText != null) {
            PositiveButton.setText(PositiveText);
            PositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onPositiveSelection(taskID);
                    }
                    dismiss();
                }
            });
        } else {
            PositiveButton.setVisibility(View.GONE);
        }

        if (NegativeText != null) {
            NegativeButton.setText(NegativeText);
            NegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNegativeSelection(taskID);
                    }
                    dismiss();
                }
            });
        } else {
            NegativeButton.setVisibility(View.GONE);
        }

        if (CancelText != null) {
            CancelButton.setText(CancelText);
            CancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onCancelSelection(taskID);
                    }
                    dismiss();
                }
            });
        } else {
            CancelButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppStorage.setDialogSize(getActivity().getWindowManager().getDefaultDisplay(), getDialog());
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }
}
