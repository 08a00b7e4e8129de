/*
 * Builds one fixed mountain sprite per height in MountainHeights and adds each as a child
 * component. The sprites are named mountain1 upward, and each one's distance is taken from its
 * height.
 */
package app.street;

import app.landscape.download.LandscapeComponent;

import mountain.MountainSprite;

public final class MountainsPart extends LandscapeComponent {
    public MountainsPart() {
        super(null, null, 3, null);

        float[] mountainHeights = MountainHeights.getHeights();

        int i = 0;
        for (float mountainHeight : mountainHeights) {
            // The counter is bumped before use, so the eight ids run from mountain1 to mountain8.
            i += 1;
            String id = "mountain" + i;
            MountainSprite mountainSprite = new MountainSprite(id, mountainHeight);
            mountainSprite.fixed = true;
            // Distance equals height, so the 4000 height sits at 4000 metres.
            float distanceMeters = mountainHeight / 1.0f;
            mountainSprite.setDistanceMeters(distanceMeters);

            addComponent(mountainSprite);
        }
    }
}
