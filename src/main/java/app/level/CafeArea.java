/*
 * Builds a landscape component from sprite parts, each created with the value 245. The cafe sprite
 * is kept in a field and gets the component's depth.
 */
package app.level;

import app.landscape.download.LandscapeComponent;

import parts.SpritePart;

public final class CafeArea extends LandscapeComponent {
	public SpritePart cafe;

	public CafeArea() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		SpritePart created = new SpritePart("cafe", 245.0F);
		this.cafe = created;
		this.add(created);
		// Only the cafe sprite gets the depth here; the chairs and tables are added without a
		// setDepth call.
		this.cafe.setDepth(this.getDepth());
		this.add(new SpritePart("cafeChair1", 245.0F));
		this.add(new SpritePart("cafeChair2", 245.0F));
		this.add(new SpritePart("cafeTable1", 245.0F));
		this.add(new SpritePart("cafeChair3", 245.0F));
		this.add(new SpritePart("cafeChair4", 245.0F));
		this.add(new SpritePart("cafeTable2", 245.0F));
	}
}
