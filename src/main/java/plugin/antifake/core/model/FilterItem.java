package plugin.antifake.core.model;

/** One lookup filter the picker offers: its table image, shown name and stored mode value. */
public class FilterItem {
	private int imageId;
	private String name;
	private boolean selected;
	private int value;

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
