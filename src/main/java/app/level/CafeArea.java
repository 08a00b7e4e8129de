package app.level;

import app.landscape.download.LandscapeComponent;

import scenery.SceneryObject;

public final class CafeArea extends LandscapeComponent {
	public Cafe cafe;

	/**
	 * The cafe is added before the furniture and takes the area's depth; the tables and chairs
	 * keep their own.
	 */
	public CafeArea() {
		// Parent constructor with its first two arguments left at their defaults.
		super(null, null, 2, null);
		Cafe created = new Cafe("cafe", 245.0F);
		this.cafe = created;
		this.add(created);
		this.cafe.setDepth(this.getDepth());
		this.add(new SceneryObject("cafeChair1", 245.0F));
		this.add(new SceneryObject("cafeChair2", 245.0F));
		this.add(new SceneryObject("cafeTable1", 245.0F));
		this.add(new SceneryObject("cafeChair3", 245.0F));
		this.add(new SceneryObject("cafeChair4", 245.0F));
		this.add(new SceneryObject("cafeTable2", 245.0F));
	}
}
