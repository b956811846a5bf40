/*
 * Shows a given answer as HTML in a TextView. updateGivenAnswerText may run before or after the
 * view exists: it stores the text, replacing an empty string with "Not provided", and refreshes
 * the view at once only if it is already inflated. onResume applies the stored text either way.
 */
package uk.co.cyravan.assessoroffline.assessment.writtenQuestions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class AnswerFragment extends Fragment {
	
	TextView answerText;
	/**
	 * Defaults to empty so onResume has something to render before any update arrives.
	 */
	String answerTextString = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	public void updateGivenAnswerText(String answerTextString){
    	if(answerTextString.equals("")){
    		this.answerTextString = "Not provided";
    	}else{
    		this.answerTextString = answerTextString;
    	}
    	refreshText();
    }
	
	private void refreshText() {
		// The view is null until onCreateView runs; in that case the text waits for onResume.
		if(answerText != null){
			answerText.setText(Html.fromHtml(answerTextString));
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
       super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.view_given_answer, container, false);
    	answerText = (TextView) view.findViewById(R.id.answerText);
    	return view;
    }
	
	@Override 
    public void onResume(){
    	super.onResume();
    	if(answerTextString != null){
    		answerText.setText(Html.fromHtml(answerTextString));
    	}
    }
}
