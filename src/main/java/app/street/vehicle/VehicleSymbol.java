package app.street.vehicle;

import app.math.Vector2;
import color.ColorUtil;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.InteractionEvent;
import rs.lib.mp.pixi.SpriteTree;
import street.StreetLife;
import streetsymbol.SymbolBase;

import java.util.Random;

/**
 * A vehicle on the street: the library symbol of its kind in the body colour of the vehicle
 * (myColor, -1 while none is chosen) under the street's light, with a headlight that shines while
 * its lights are on. Tapped, it honks (one of its honk syllables) and reacts. {@link #prepare()}
 * picks its speed and shows its body before it takes the road.
 */
public class VehicleSymbol extends SymbolBase {
    private static final Random random = new Random();

    protected int myColor = -1;
    protected String[] honkSyllables = new String[0];
    /** The engine sounds of the vehicle, one played when it is tapped. */
    protected String[] varieties = new String[0];
    protected float[] bodyColorTransform = ColorUtil.INSTANCE.createColorTransform(1f);
    protected float[] carColorTransform = ColorUtil.INSTANCE.createColorTransform(1f);
    protected float[] lightColor = ColorUtil.INSTANCE.createColorTransform(1f);
    protected boolean special;
    private final Vector2 speedRange = new Vector2(0.8f, 1.2f);
    private float speed = 1f;
    private final DisplayObject headlight;
    private float scaleBasisX = 1f;
    private float scaleBasisY = 1f;
    private boolean lightsOn;
    private int outcome;

    public VehicleSymbol(StreetLife welriVex, String name) {
        super(welriVex, name, 1f);
        SpriteTree tree = welriVex.getSpriteTree();
        DisplayObject light = tree == null ? null : tree.createSprite("HeadLight");
        headlight = light != null ? light : new DisplayObject();
        headlight.setName("headlight");
        headlight.setVisible(false);
        content.addChild(headlight);
    }

    public boolean getSpecial() {
        return special;
    }

    public void setSpecial(boolean value) {
        special = value;
    }

    /** The range that prepare() picks the speed factor of the vehicle from. */
    public Vector2 getSpeedRange() {
        return speedRange;
    }

    public float getSpeed() {
        return speed;
    }

    public void setScaleBasis(float x, float y) {
        scaleBasisX = x;
        scaleBasisY = y;
    }

    /** Places the headlight at (x, y) of the vehicle, in the scale basis. */
    public void setHeadlightRelative(float x, float y) {
        headlight.setX(x * scaleBasisX);
        headlight.setY(y * scaleBasisY);
    }

    /** The length and the height of the headlight's beam. */
    public void setHeadlightPreferences(float length, float height) {
        headlight.setScaleX(length / 100f);
        headlight.setScaleY(height / 100f);
    }

    public DisplayObject getHeadlight() {
        return headlight;
    }

    public boolean isLightsOn() {
        return lightsOn;
    }

    public void setLightsOn(boolean value) {
        lightsOn = value;
        headlight.setVisible(value);
    }

    /** How the last tap ended: 1 where it pleased the passengers, 0 where it did not. */
    public int getOutcome() {
        return outcome;
    }

    /** Picks the speed and shows the body and its colours. */
    public void prepare() {
        speed = speedRange.getX() + random.nextFloat() * (speedRange.getY() - speedRange.getX());
        updateVisibility();
        updateColors();
    }

    /** Shows the parts of the body that this vehicle has. */
    protected void updateVisibility() {
    }

    /** Tints the body with myColor under the street's light. */
    protected void updateColors() {
        lightColor = welriVex.getLightTransform();
        float[] body = ColorUtil.INSTANCE.createColorTransform(1f);
        if (myColor != -1) ColorUtil.INSTANCE.setColor(body, myColor);
        bodyColorTransform = ColorUtil.INSTANCE.applyLight(body, lightColor);
        applyBodyColor(content);
    }

    /** Gives the vehicle's body (the child named body of dob) the body colour. */
    protected void applyBodyColor(DisplayObject dob) {
        if (!(dob instanceof rs.lib.mp.pixi.Container)) return;
        DisplayObject body = ((rs.lib.mp.pixi.Container) dob).getChildByName("body");
        if (body != null) body.setColorTransform(bodyColorTransform);
    }

    /** What the passengers do after a honk. */
    protected void playReaction() {
    }

    @Override
    protected void doPlaySound() {
        if (honkSyllables.length > 0) {
            playSound(honkSyllables[random.nextInt(honkSyllables.length)], 1f);
        } else if (varieties.length > 0) {
            playSound(varieties[random.nextInt(varieties.length)], 1f);
        }
    }

    @Override
    protected void doTap(InteractionEvent e) {
        outcome = random.nextInt(2);
        super.doTap(e);
        playReaction();
    }

    @Override
    public void tick(long timeMs) {
        if (getMoveState() == MOVE_RUNNING) updateMove(timeMs);
    }
}
