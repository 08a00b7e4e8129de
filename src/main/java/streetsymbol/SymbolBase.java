package streetsymbol;

import ca.TapListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.InteractionEvent;
import rs.lib.mp.pixi.SpriteTree;
import street.StreetLife;

/**
 * A symbol that moves along a street: a copy of the library symbol of its name, scaled, which
 * drives from one x to another at a constant speed ({@link #startMove}) and answers taps with a
 * sound and an animation. The street ticks it; {@link #updateMove} moves it on.
 */
public class SymbolBase extends Container {
    public static final int MOVE_RUNNING = 0;
    public static final int MOVE_STOPPED = 1;
    public static final int MOVE_FINISHED = 2;

    protected final StreetLife welriVex;
    protected final Container content;
    protected DisplayObject image;
    protected DisplayObject scent;
    private String typeName;
    private String room;
    private float symbolWidth;
    private float symbolHeight;
    private float additionalHeight;
    private float clickableRadius;
    private int moveState = MOVE_STOPPED;
    private float targetX;
    /** Units per ms, signed: negative drives to the left. */
    private float velocity;
    private final TapListener tapListener = new TapListener();

    public SymbolBase(StreetLife welriVex, String name, float scale) {
        this.welriVex = welriVex;
        setName(name);
        typeName = name;
        SpriteTree tree = welriVex.getSpriteTree();
        DisplayObject symbol = tree == null ? null : tree.createSprite(name);
        content = symbol instanceof Container ? (Container) symbol : new Container();
        if (symbol != null && !(symbol instanceof Container)) content.addChild(symbol);
        content.setScale(scale);
        addChild(content);
        image = content.getChildByName("image");
        scent = content.getChildByName("scent");
        setInteractive(true);
        tapListener.add(this, this::doTap);
    }

    public StreetLife getWelriVex() {
        return welriVex;
    }

    /** The symbol's display tree. */
    public Container getContent() {
        return content;
    }

    public Container getContainer() {
        return content;
    }

    public DisplayObject getImage() {
        return image;
    }

    public DisplayObject getScent() {
        return scent;
    }

    /** The scale of the symbol's display tree. */
    @Override
    public float getScale() {
        return content.getScale();
    }

    @Override
    public void setScale(float value) {
        content.setScale(value);
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String value) {
        typeName = value;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String value) {
        room = value;
    }

    @Override
    public float getWidth() {
        return symbolWidth;
    }

    public void setWidth(float value) {
        symbolWidth = value;
    }

    /** The height of the symbol, with the additional height above it. */
    @Override
    public float getHeight() {
        return symbolHeight + additionalHeight;
    }

    public void setHeight(float value) {
        symbolHeight = value;
    }

    public void setAdditionalHeight(float value) {
        additionalHeight = value;
    }

    public float getClickableRadius() {
        return clickableRadius;
    }

    /** Taps this far (units) around the symbol's anchor count as taps on it. */
    public void setClickableRadius(float value) {
        clickableRadius = value;
    }

    @Override
    public boolean hitTest(float localX, float localY) {
        if (clickableRadius > 0 && Math.hypot(localX, localY) <= clickableRadius) return true;
        return super.hitTest(localX, localY);
    }

    public int getMoveState() {
        return moveState;
    }

    /** Drives from fromX to toX in durationMs. */
    public void startMove(float fromX, float toX, float durationMs) {
        setX(fromX);
        targetX = toX;
        velocity = durationMs <= 0 ? toX - fromX : (toX - fromX) / durationMs;
        moveState = MOVE_RUNNING;
    }

    public void stopMove() {
        if (moveState == MOVE_RUNNING) moveState = MOVE_STOPPED;
    }

    public void resumeMove() {
        if (moveState == MOVE_STOPPED && velocity != 0) moveState = MOVE_RUNNING;
    }

    /** 1 where the symbol drives to the right, -1 to the left. */
    public int getDirection() {
        return velocity < 0 ? -1 : 1;
    }

    /** Moves on by timeMs; at the target the move is finished. */
    public void updateMove(long timeMs) {
        if (moveState != MOVE_RUNNING) return;
        float x = getX() + velocity * timeMs;
        if ((velocity >= 0 && x >= targetX) || (velocity < 0 && x <= targetX)) {
            x = targetX;
            moveState = MOVE_FINISHED;
        }
        setX(x);
    }

    /** Called by the street every frame. */
    public void tick(long timeMs) {
    }

    /** A tap: the symbol sounds and plays its animation. */
    protected void doTap(InteractionEvent e) {
        doPlaySound();
        doAnimate();
    }

    protected void doAnimate() {
    }

    protected void doPlaySound() {
    }

    /** Plays a sound panned to where the symbol is in the view. */
    public void playSound(String name, float volume) {
        float viewWidth = welriVex.getLandscapeView() == null ? 0f : welriVex.getLandscapeView().getWidth();
        float pan = viewWidth <= 0 ? 0f : getX() / viewWidth * 2 - 1;
        welriVex.playSound(name, volume, pan);
    }

    @Override
    protected void doDispose() {
        tapListener.remove();
        super.doDispose();
    }
}
