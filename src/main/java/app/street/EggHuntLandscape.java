/*
 * A landscape component that places eggs 13 and 14 from the model's egg-hunt data as sprites in
 * its container. Each sprite is positioned at fixed container coordinates and scaled by the
 * landscape scale factor. It then gets a distance of 169 metres and a pseudo depth derived from
 * that distance, and is added to the container.
 */
package app.street;

import app.landscape.download.LandscapeComponent;

import egg.EggSprite;

import rs.lib.mp.pixi.Container;

import yo.lib.mp.model.landscape.eggHunt.Egg;
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel;

public final class EggHuntLandscape extends LandscapeComponent {

    public EggHuntLandscape() {
        super(null, null, 3, null);
    }

    @Override
    protected void onReset() {
    }

    @Override
    protected void addEggs() {
        EggHuntModel model = getModel().eggHunt;
        float scale = getScaleFactor();
        Container container = getContainer();

        // Egg 13 is drawn slightly larger, at 0.65 of the scale factor, than egg 14, which uses
        // 0.55.
        Egg egg = model.getEgg(13);
        EggSprite eggSprite1 = new EggSprite(egg, getLandscapeContext());
        eggSprite1.place(container, 1143.9f, 643.69995f);
        eggSprite1.setScale(0.65f * scale);

        eggSprite1.setDistanceMeters(169.0f);
        // Pseudo depth is the distance times the view's depth factor, so 169 m with a factor of 2
        // gives 338.
        eggSprite1.setPseudoZ(eggSprite1.getDistanceMeters() * getLandscapeContext().getViewSettings().depthFactor);
        container.addChild(eggSprite1);

        Egg egg2 = model.getEgg(14);
        EggSprite eggSprite2 = new EggSprite(egg2, getLandscapeContext());
        eggSprite2.place(container, 850.4f, 604.55005f);
        eggSprite2.setScale(scale * 0.55f);

        eggSprite2.setDistanceMeters(169.0f);
        eggSprite2.setPseudoZ(eggSprite2.getDistanceMeters() * getLandscapeContext().getViewSettings().depthFactor);
        container.addChild(eggSprite2);
    }
}
