package app.level;

import app.landscape.download.LandscapeComponent;

import parts.SpritePart;

public final class ShopArea extends LandscapeComponent {
	public final SpritePart shop = new SpritePart("shop", 245.0F);

	/**
	 * The shop takes the area's depth, while the tree and stall keep their own.
	 */
	public ShopArea() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		this.add(this.shop);
		this.shop.setDepth(this.getDepth());
		this.add(new SpritePart("orangeTree", 245.0F));
		this.add(new SpritePart("fruitStall", 245.0F));
	}
}
