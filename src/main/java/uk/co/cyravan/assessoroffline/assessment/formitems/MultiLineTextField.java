/*
 * Multi-line text form item that keeps the saved answer in data while the user edits an EditText
 * in an inflated layout. A text watcher revalidates on every edit, and a button opens
 * DisplayTextFragment with the current text, which comes back through saveText when the dialog
 * closes. Text moves from the box into data only on saveData, and from data into the box on
 * setUpView or displayData; getDataAsXML writes data. Validity sits in the isValid flag, which the
 * check methods overwrite and validate shows as an icon.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.co.cyravan.assessoroffline.R;

public class MultiLineTextField extends NomadFormItem implements SaveTextInterface {

	/**
	 * Read by validate to hide the icon and handed to the full-size dialog to lock it.
	 */
	protected boolean isEnabled = true;
	protected Integer rows;
	protected String data;
	protected EditText textBox;
	protected TextWatcher textWatcher;
	protected NomadValidationView validationImageView;

	/**
	 * Builds no view and sets no rows, so layout and textBox stay unset until
	 * setNomadValidator(validator, rows) calls setUpView.
	 */
	public MultiLineTextField(Integer fieldID, Integer sectionID, Integer formID,
			String text, Integer viewID, Context activityContext) {
		super(fieldID, sectionID, formID, text, viewID, activityContext, -1);
	}

	public MultiLineTextField(Integer fieldID, Integer sectionID, Integer formID,
			String text, Integer viewID, Context activityContext, Element dataEle, Integer rows, Integer publishOptionID) {
		super(fieldID, sectionID, formID, text, viewID, activityContext, publishOptionID);
		this.rows = rows;
		// Data is parsed before the view is built so setUpView can put it in the text box.
		parseDataElement(dataEle);
		setUpView();
	}

	/**
	 * Copies references, so the copy shares the source's EditText, watcher and icon view instead
	 * of building its own.
	 */
	public MultiLineTextField(MultiLineTextField multiLineTextField) {
		super(multiLineTextField.fieldID, multiLineTextField.sectionID, multiLineTextField.formID, multiLineTextField.text, multiLineTextField.viewID, multiLineTextField.activityContext, multiLineTextField.publishOptionID);
		this.data = multiLineTextField.data;
		this.textBox = multiLineTextField.textBox;
		this.rows = multiLineTextField.rows;
		this.textWatcher = multiLineTextField.textWatcher;
		this.validationImageView = multiLineTextField.validationImageView;
		this.isEnabled = multiLineTextField.isEnabled;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((data == null) ? 0 : data.hashCode());
		result = prime * result + (isEnabled ? 1231 : 1237);
		result = prime * result + ((rows == null) ? 0 : rows.hashCode());
		result = prime * result
				+ ((textBox == null) ? 0 : textBox.hashCode());
		result = prime * result
				+ ((textWatcher == null) ? 0 : textWatcher.hashCode());
		result = prime
				* result
				+ ((validationImageView == null) ? 0 : validationImageView
						.hashCode());
		return result;
	}

	/**
	 * Compares text through getDataText, which turns a null data into "" on both objects, so a
	 * null answer and an empty one count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		Log.i("","//// Comparing MultiLineTextField!");
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MultiLineTextField other = (MultiLineTextField) obj;
		if (getDataText() == null) {
			if (other.getDataText() != null)
				return false;
		} else if (!getDataText().equals(other.getDataText()))
			return false;
		if (rows == null) {
			if (other.rows != null)
				return false;
		} else if (!rows.equals(other.rows))
			return false;
		if (textBox == null) {
			if (other.textBox != null)
				return false;
		} else if (!textBox.equals(other.textBox))
			return false;
		if (textWatcher == null) {
			if (other.textWatcher != null)
				return false;
		} else if (!textWatcher.equals(other.textWatcher))
			return false;
		if (validationImageView == null) {
			if (other.validationImageView != null)
				return false;
		} else if (!validationImageView.equals(other.validationImageView))
			return false;
		return true;
	}

	public void setData(String content) {
		this.data = content;
	}

	public String getData() {
		return this.data;
	}

	/**
	 * Each call inflates a fresh layout and replaces layout, textBox and validationImageView; text
	 * typed in the old box but not saved into data is not carried over.
	 */
	@SuppressLint("InflateParams")
	public void setUpView() {
		LayoutInflater inflater = (LayoutInflater) activityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (RelativeLayout) inflater.inflate(
				R.layout.nomad_multi_line_textfield, null);
		TextView fieldTitle = (TextView) layout.findViewById(R.id.fieldTitleView);
		fieldTitle.setText(this.text);
		textBox = (EditText) layout.findViewById(R.id.editText);
		textBox.setText(data);
		// rows is unboxed here, so it must be set first; the factory passes 1 when no Rows value
		// is given.
		textBox.setMaxLines(rows);
		ImageView validationImage = (ImageView) layout.findViewById(R.id.validationImageView);
		validationImageView = new NomadValidationView(validationImage, activityContext, this);
		// The box takes the item's viewID in place of its layout ID.
		textBox.setId(viewID);
		textBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {	
				validate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {		
			}});
		ImageButton fragmentButton = (ImageButton) layout.findViewById(R.id.openTextViewFragment);
		fragmentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayTextFragment();

			}
		});
	}

	/**
	 * activityContext must be a FragmentActivity, or the cast throws ClassCastException. The
	 * dialog gets the box's live text rather than data, with this item as the callback.
	 */
	private void displayTextFragment() {
		FragmentActivity activity = (FragmentActivity) activityContext;
		FragmentManager fm = activity.getSupportFragmentManager();
		DisplayTextFragment textFragment = new DisplayTextFragment();
		textFragment.getData(textBox.getText().toString(), isEnabled, text, this);
		textFragment.show(fm, "DisplayTextFragment");
	}

	/**
	 * The length filter and validation are applied again on every call, so a validator set after
	 * construction takes effect here.
	 */
	@Override
	public View getView() {
		setUpTextViewValidator();
		validate();
		validationImageView.getView();
		return layout;
	}

	public void setUpTextViewValidator() {
		if (validator != null && validator.getMaxLength() > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			// LengthFilter blocks input past MaxLength characters, newlines included, while the
			// length checks below leave newlines out of the count.
			FilterArray[0] = new InputFilter.LengthFilter(validator.getMaxLength());
			textBox.setFilters(FilterArray);
		}
	}

	@Override
	public void parseDataElement(Element dataEle) {
		// Only an element with a non-empty DataID carries a saved answer; its first Data child
		// gives the text, and an element without one throws NullPointerException.
		if (dataEle != null && dataEle.getAttribute("DataID") != null && !dataEle.getAttribute("DataID").equals("")) {
			DataID = Integer.parseInt(dataEle.getAttribute("DataID"));
			data = dataEle.getElementsByTagName("Data").item(0).getTextContent();
		}
	}

	/**
	 * Returns "" instead of null and stores it, so data stays non-null after this call until
	 * wipeData clears it.
	 */
	@Override
	public String getDataText() {
		System.out.println("is the data null? " + data);
		if(data == null) {
			data = "";
		}
		return data;
	}

	@Override
	public void wipeData() {
		data = null;
	}

	/**
	 * The only place the edited text moves into data; getDataAsXML writes what was saved last, not
	 * the live box.
	 */
	@Override
	public void saveData() {
		System.out.println(textBox.getText().toString());
		data = textBox.getText().toString();
		System.out.println("data: " + data);
	}

	@Override
	public Element getDataAsXML(Document doc) {
		Element el = doc.createElement("Data");
		System.out.println("Data: " + data);
		el.setTextContent(data);
		return el;
	}

	@Override
	public void checkIfMandatory() {
		if(textBox.getText().toString().length() == 0) {
			isValid = false;
		} else {
			isValid = true;
		}
	}

	/**
	 * Newlines are dropped before counting, and the text must be at least MinLength long. With
	 * MinLength 5, "abc\nde" counts 5 and passes.
	 */
	@Override
	public void checkMinLength(Integer MinLength) {
		String text = textBox.getText().toString().replace("\n", "");
		text = text.replace("\r", "");
		if(text.length() < MinLength) {
			isValid = false;
		} else {
			isValid = true;
		}
	}


	/**
	 * As in checkMinLength, newlines and carriage returns are dropped before counting, and the
	 * result replaces isValid instead of combining with earlier checks.
	 */
	@Override
	public void checkMaxLength(Integer MaxLength) {
		String text = textBox.getText().toString().replace("\n", "");
		text = text.replace("\r", "");
		if(text.length() >= MaxLength) {
			isValid = false;
		} else {
			isValid = true;
		}
	}

	/**
	 * Both bounds are inclusive after dropping newlines: with MinLength 2 and MaxLength 4,
	 * "ab\ncd" counts 4 and is valid, while "abcde" counts 5 and is not.
	 */
	@Override
	public void checkLength(Integer MinLength, Integer MaxLength) {
		String text = textBox.getText().toString().replace("\n", "");
		text = text.replace("\r", "");
		if(text.length() >= MinLength && text.length() <= MaxLength) {
			isValid = true;
		} else {
			isValid = false;
		}
	}

	/**
	 * performValidation runs first; after it, only mandatory fields update the icon: hidden when
	 * disabled, positive when isValid holds, moderate otherwise. Without a validator, isValid is
	 * returned unchanged.
	 */
	@Override
	public boolean validate() {
		if(validator != null) {
			validator.performValidation();
			if(validator.isMandatory()) {
				if(!isEnabled) {
					validationImageView.hideImage();
				}	
				else if(isValid) {
					validationImageView.showPositiveImage();
				} else {
					validationImageView.showModerateImage();
				}
			} 
		}
		return isValid;
	}
	/**
	 * Only stores the flag and recolours the text; the icon changes at the next validate.
	 */
	@Override
	public void enableDisableView(boolean enabled) {
		isEnabled = enabled;
		textBox.setEnabled(enabled);
		if (!enabled) {
			textBox.setTextColor(activityContext.getResources().getColor(R.color.NeutralGrey));
		} else {
			textBox.setTextColor(activityContext.getResources().getColor(R.color.Black));
		}
	}

	@Override
	public void displayData() {
		textBox.setText(data);
	}

	/**
	 * Also rebuilds the whole view with the new row count, so a layout returned earlier by getView
	 * is no longer the one this item updates.
	 */
	public void setNomadValidator(NomadValidator validator, Integer rows) {
		this.validator = validator;
		this.rows = rows;
		setUpView();

	}

	/**
	 * DisplayTextFragment calls this when it closes; only the box changes, and because setText
	 * fires the watcher, validation runs, while data follows at the next saveData.
	 */
	@Override
	public void saveText(String text) {
		textBox.setText(text);
		
	}

}
