package app.level;

import app.landscape.download.LandscapeComponent;

import scenery.SceneryObject;

public final class HouseBlockOne extends LandscapeComponent {
	/**
	 * House and every scenery object share the 245 value.
	 */
	public final HouseOne house = new HouseOne("first_line_house_1", 245.0F);

	/**
	 * The house is added first and then given the block's depth so it draws on the same layer.
	 */
	public HouseBlockOne() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		this.add(this.house);
		this.house.setDepth(this.getDepth());
		this.add(new SceneryObject("bush1", 245.0F));
		this.add(new SceneryObject("bush3", 245.0F));
		this.add(new SceneryObject("fence1", 245.0F));
		this.add(new SceneryObject("thuya1", 245.0F));
		this.add(new SceneryObject("thuya2", 245.0F));
		this.add(new SceneryObject("thuya3", 245.0F));
		this.add(new SceneryObject("thuya7", 245.0F));
		this.add(new SceneryObject("thuya8", 245.0F));
		this.add(new SceneryObject("thuya9", 245.0F));
	}
}
