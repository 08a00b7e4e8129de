package app.level;

import app.landscape.download.LandscapeComponent;

import scenery.SceneryObject;

public final class HouseBlockFour extends LandscapeComponent {
	public HouseFour house;

	/**
	 * The house is created and stored before being added so the field is set before the depth is
	 * copied to it.
	 */
	public HouseBlockFour() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		HouseFour created = new HouseFour("first_line_house_4", 245.0F);
		this.house = created;
		this.add(created);
		this.house.setDepth(this.getDepth());
		this.add(new SceneryObject("signForSale", 245.0F));
		this.add(new SceneryObject("fence10", 245.0F));
		this.add(new SceneryObject("fence11", 245.0F));
	}
}
