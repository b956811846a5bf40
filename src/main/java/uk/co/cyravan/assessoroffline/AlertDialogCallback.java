package uk.co.cyravan.assessoroffline;

/***
 * For call backs for use with the NomadAlertDialog Fragment
 */
public abstract interface AlertDialogCallback {
    /**
     * taskID is the value given when the dialog was built; callers here may pass null.
     */
    public abstract void onPositiveSelection(Integer taskID);
    void onNegativeSelection(Integer taskID);
    void onCancelSelection(Integer taskID);
}
