/*
 * Builds a landscape component from a house sprite plus bushes, a fence and thuya sprites, each
 * created with the value 245.
 */
package app.level;

import app.landscape.download.LandscapeComponent;

import parts.SpritePart;

public final class HouseBlockOne extends LandscapeComponent {
	/**
	 * A field initializer runs right after the super call, so the sprite exists before the
	 * constructor body adds it and copies the component's depth to it.
	 */
	public final SpritePart house = new SpritePart("first_line_house_1", 245.0F);

	public HouseBlockOne() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		this.add(this.house);
		this.house.setDepth(this.getDepth());
		this.add(new SpritePart("bush1", 245.0F));
		this.add(new SpritePart("bush3", 245.0F));
		this.add(new SpritePart("fence1", 245.0F));
		this.add(new SpritePart("thuya1", 245.0F));
		this.add(new SpritePart("thuya2", 245.0F));
		this.add(new SpritePart("thuya3", 245.0F));
		this.add(new SpritePart("thuya7", 245.0F));
		this.add(new SpritePart("thuya8", 245.0F));
		this.add(new SpritePart("thuya9", 245.0F));
	}
}
