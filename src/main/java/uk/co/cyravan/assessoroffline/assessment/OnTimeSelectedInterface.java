package uk.co.cyravan.assessoroffline.assessment;

/**
 * Interface for fragments to communicate with parent Activity
 */
public interface OnTimeSelectedInterface {
    /**
     * Implemented by the parent activity to receive the time a fragment selected.
     */
    public void onTimeSelected (Integer time);
}
