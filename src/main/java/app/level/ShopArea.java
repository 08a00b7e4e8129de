package app.level;

import app.landscape.download.LandscapeComponent;

import scenery.SceneryObject;

public final class ShopArea extends LandscapeComponent {
	public final Shop shop = new Shop("shop", 245.0F);

	/**
	 * The shop takes the area's depth, while the tree and stall keep their own.
	 */
	public ShopArea() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		this.add(this.shop);
		this.shop.setDepth(this.getDepth());
		this.add(new SceneryObject("orangeTree", 245.0F));
		this.add(new SceneryObject("fruitStall", 245.0F));
	}
}
