package yo.lib.mp.gl.landscape.actor;

import java.util.ArrayList;

import app.landscape.download.Landscape;
import app.landscape.download.LandscapeView;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.context.AppContext;

/**
 * An actor of a landscape: it plays while its landscape plays, and, with z-order updates on, keeps
 * its place among such siblings by depth, the farther (larger worldZ) drawn first.
 */
public class LandscapeActor extends Actor {
    private final LandscapeView landscapeView;
    private boolean zOrderUpdateEnabled;
    private boolean flipX;
    private boolean play;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
        super(content);
        this.landscapeView = landscapeView;
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public Landscape getLandscape() {
        return landscapeView.getLandscape();
    }

    public AppContext getContext() {
        return landscapeView.getContext();
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
        if (value) updateZOrder();
    }

    @Override
    public void setWorldZ(float value) {
        super.setWorldZ(value);
        if (zOrderUpdateEnabled) updateZOrder();
    }

    /**
     * Moves the actor in front of the first depth-sorted sibling that is nearer than it; among
     * siblings of the same depth it keeps its place.
     */
    public void updateZOrder() {
        Container parent = getParent();
        if (parent == null) return;
        ArrayList<DisplayObject> children = parent.getChildren();
        int index = 0;
        boolean passed = false;
        for (DisplayObject c : children) {
            if (c == this) { passed = true; continue; }
            if (c instanceof LandscapeActor && ((LandscapeActor) c).zOrderUpdateEnabled && (((LandscapeActor) c).getSortZ() < getSortZ()
                    || passed && ((LandscapeActor) c).getSortZ() == getSortZ())) break;
            index++;
        }
        if (children.indexOf(this) != index) parent.addChildAt(this, index);
    }

    /** Whether the content is drawn mirrored left to right. */
    public boolean isFlipX() {
        return flipX;
    }

    public void setFlipX(boolean value) {
        if (flipX == value) return;
        flipX = value;
        DisplayObject c = getContent();
        c.setScaleX(-c.getScaleX());
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        doPlayChange(value);
    }

    protected void doPlayChange(boolean play) {
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        setPlay(getLandscape().isPlay());
        if (zOrderUpdateEnabled) updateZOrder();
        doAdded();
    }

    @Override
    protected void doStageRemoved() {
        doRemoved();
        super.doStageRemoved();
    }

    /** The actor has reached the stage. */
    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    private float pseudoZ = Float.NaN;

    /** The depth the actor sorts by instead of its worldZ; NaN: its worldZ. */
    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
        if (zOrderUpdateEnabled) updateZOrder();
    }

    public float getSortZ() {
        return Float.isNaN(pseudoZ) ? getWorldZ() : pseudoZ;
    }

    /** How far the actor stands from the camera, in camera depths: the light on it depends on that. */
    public float getDistanceMeters() {
        return getWorldZ() / landscapeView.getViewportConfig().getZ();
    }

    /** Where the actor stands on the view, in its parent's units. */
    public float getScreenX() {
        return getX();
    }

    /** Sets the actor's x in its container, and moves it across the scene to where that x is at its depth. */
    public void setScreenX(float value) {
        setX(value);
        setWorldX(landscapeView.unprojectX(value, getWorldZ()));
    }

    public float getScreenY() {
        return getY();
    }

    public void setScreenY(float value) {
        setY(value);
    }

    // Physics: shapes that the landscape's physics space moves the actor by (a kite's sail, a rope).

    private int coordinateSpace;
    private long[] physicsBody = new long[0];
    private final ArrayList<Long> physicsJoints = new ArrayList<>();
    private kotlin.jvm.functions.Function0<kotlin.Unit> physicsSync;

    /** 1 where the content's points are in world coordinates (a rope), 0 where it is placed by its world position. */
    public int getCoordinateSpace() {
        return coordinateSpace;
    }

    public void setCoordinateSpace(int value) {
        coordinateSpace = value;
    }

    /** The ids of the actor's bodies in the physics world. */
    public long[] getPhysicsBody() {
        return physicsBody;
    }

    /**
     * Makes the actor one rigid body of its mass, at its world position and rotation: gravity times
     * gravityScale pulls it (a negative scale lifts it), the wind pushes it by windFactor, and its
     * moves and turns fade by damping and angularDamping a second. pressureY is where the wind
     * takes it below its centre, so a wind turns it.
     */
    public void addConvexShape(float mass, float damping, float windFactor, float angularDamping, float gravityScale, float pressureY) {
        removeShape();
        physics.PhysicsSpace space = getLandscape().getPhysicsSpace();
        physics.PhysicsWorld world = physics.PhysicsPlayController.INSTANCE.getEngine().getWorld();
        long id = world.createBody(space.getHandle(), getWorldX(), getWorldY(), mass, 0f, GRAVITY * gravityScale, windFactor, damping);
        world.setBodyAngle(id, getRotation(), angularDamping);
        physicsBody = new long[]{id};
        setPhysicsSync(space, () -> {
            float wind = getContext().getWindSpeed();
            if (!Float.isNaN(wind)) world.applyTorque(id, wind * windFactor * pressureY);
            setWorldX(world.getBodyX(id));
            setWorldY(world.getBodyY(id));
            setRotation(world.getBodyAngle(id));
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Makes the actor's path a rope of length: one body of the mass at each of its points, each
     * pulled by gravity and pushed by the wind by windFactor, joined in turn by joints of equal
     * length. With pinStart the first point stays where it is put. With updatePath the points
     * follow their bodies. Gives the ids of the joints.
     */
    public java.util.List<Long> addRopeShape(float length, float mass, app.math.Vector2 gravity, float windFactor, boolean updatePath, boolean pinStart) {
        removeShape();
        physics.PhysicsSpace space = getLandscape().getPhysicsSpace();
        physics.PhysicsWorld world = physics.PhysicsPlayController.INSTANCE.getEngine().getWorld();
        app.math.Vector2[] points = ((rs.lib.mp.pixi.Path) getContent()).getPoints();
        physicsBody = new long[points.length];
        ArrayList<Long> made = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            float m = pinStart && i == 0 ? 0f : mass;
            physicsBody[i] = world.createBody(space.getHandle(), points[i].getData()[0], points[i].getData()[1], m,
                    gravity.getData()[0], gravity.getData()[1], windFactor, 0.5f);
            if (i > 0) {
                long joint = world.createJoint(physicsBody[i - 1], 0f, 0f, physicsBody[i], 0f, 0f, length / (points.length - 1));
                physicsJoints.add(joint);
                made.add(joint);
            }
        }
        if (updatePath) {
            setPhysicsSync(space, () -> {
                for (int i = 0; i < points.length; i++) {
                    points[i].set(world.getBodyX(physicsBody[i]), world.getBodyY(physicsBody[i]));
                }
                return kotlin.Unit.INSTANCE;
            });
        }
        return made;
    }

    public java.util.List<Long> addRopeShape(float length, float mass, app.math.Vector2 gravity, float windFactor, boolean updatePath) {
        return addRopeShape(length, mass, gravity, windFactor, updatePath, false);
    }

    /** Joins the point anchor of this actor's body index to the point otherAnchor of the other's body otherIndex. */
    public long addJointBall(LandscapeActor other, int index, int otherIndex, app.math.Vector2 anchor, app.math.Vector2 otherAnchor) {
        physics.PhysicsWorld world = physics.PhysicsPlayController.INSTANCE.getEngine().getWorld();
        long joint = world.createJoint(physicsBody[index], anchor.getData()[0], anchor.getData()[1],
                other.physicsBody[otherIndex], otherAnchor.getData()[0], otherAnchor.getData()[1], 0f);
        physicsJoints.add(joint);
        return joint;
    }

    public void applyTorque(float torque) {
        if (physicsBody.length == 0) return;
        physics.PhysicsPlayController.INSTANCE.getEngine().getWorld().applyTorque(physicsBody[0], torque);
    }

    /** Takes the actor's bodies and joints out of the physics world; it stays where it is. */
    public void removeShape() {
        physics.PhysicsWorld world = physics.PhysicsPlayController.INSTANCE.getEngine().getWorld();
        for (long joint : physicsJoints) world.removeJoint(joint);
        physicsJoints.clear();
        for (long body : physicsBody) world.removeBody(body);
        physicsBody = new long[0];
        if (physicsSync != null) getLandscape().getPhysicsSpace().removeListener(physicsSync);
        physicsSync = null;
    }

    private void setPhysicsSync(physics.PhysicsSpace space, kotlin.jvm.functions.Function0<kotlin.Unit> sync) {
        physicsSync = sync;
        space.addListener(sync);
    }

    /** Units a second squared that a body of gravity scale 1 falls by. */
    private static final float GRAVITY = 10f;
}
