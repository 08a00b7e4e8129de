/*
 * Builds a landscape component from a house sprite, a sign and two fences, each created with 245;
 * the house is kept in a field and gets the component's depth.
 */
package app.level;

import app.landscape.download.LandscapeComponent;

import parts.SpritePart;

public final class HouseBlockFour extends LandscapeComponent {
	public SpritePart house;

	public HouseBlockFour() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		SpritePart created = new SpritePart("first_line_house_4", 245.0F);
		this.house = created;
		this.add(created);
		this.house.setDepth(this.getDepth());
		this.add(new SpritePart("signForSale", 245.0F));
		this.add(new SpritePart("fence10", 245.0F));
		this.add(new SpritePart("fence11", 245.0F));
	}
}
