package uk.co.cyravan.assessoroffline;

/**
 * One icon-and-title row of the side menu and of the learner dashboard.
 */
public class RowItem {

	private Integer imageId;
	private CharSequence title;

	public RowItem(Integer imageId, CharSequence title) {
		this.imageId = imageId;
		this.title = title;
	}

	public Integer getImageId() {
		return imageId;
	}

	public CharSequence getTitle() {
		return title;
	}
}
