package app.actor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import action.BarrierCommand;
import action.Command;
import action.CommandFactory;
import action.DelayAction;
import action.DisableTurnsAction;
import action.EndAction;
import action.ExtractAction;
import action.IdleAction;
import action.MoveCommand;
import action.PlayAnimationCommand;
import action.RouteToNodeAction;
import action.RouteToNodeOffsetAction;
import action.RunScriptCommand;
import action.SetModeRunAction;
import action.SetModeWalkAction;
import action.SetOffsetCommand;
import action.StartMoveCommand;
import action.StayAction;
import action.StopMoveCommand;
import action.ThinkingCommand;
import action.WaitDoorAction;
import actor2.SpineLandscapeActor;
import app.math.Vector2;
import app.vector.Route;
import geometry.AlignMath;
import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.random.Random;
import kotlin.reflect.KClass;
import math.BoneTransform;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.spine.SpineObject;
import rs.lib.mp.spine.SpineTrackEntry;
import script.Script;

/**
 * An actor script that walks a skeleton actor through a scene. It runs a queue of commands: the
 * current command is moved on every frame and, when it finishes, hands over to a
 * {@link ThinkingCommand}, which takes the next queued command (or asks {@link #onInit()} for
 * more). Walking goes from node to node of a navigation graph; the animations of the move mode
 * ("walk" or "run") are played on track 0 and chosen by the direction of travel, and the
 * animation on track 0 says how fast the actor moves when no command steers it.
 *
 * <p>World positions are (x across, y up, z into the scene); 2D positions are (x, z). Image space
 * is the scene seen through a pinhole at the origin with focal length {@link #FOCAL_LENGTH}: x
 * grows to the right and y grows downwards.
 */
public class SpineWalkActor extends Script {
    public enum TurnMode {
        /** The actor turns at once. */
        IMMEDIATE,
        /** The actor turns by playing a turn animation. */
        BY_ANIMATION
    }

    public enum InertiaMode {
        INERTIA, NO_INERTIA
    }

    /** Another actor of the scene (found by name) to watch for: it is reached within distance. */
    public static class ApproachData {
        public final String name;
        public final float distance;
        public Actor cachedActor;
        public boolean reached;

        public ApproachData(String name, float distance) {
            this.name = name;
            this.distance = distance;
        }

        public Actor getCachedActorOrNull() {
            return cachedActor;
        }
    }

    public static final float FOCAL_LENGTH = 1000f;
    public static final int TRACK_COUNT = 5;

    private final String id;
    /** The skeleton actor this script drives. */
    public final SpineLandscapeActor userObject;
    private final int flags;
    private Function1<SpineWalkActor, Unit> callback;

    public final CommandFactory cmdFactory = new CommandFactory();
    private final ArrayList<Command> cmdQueue = new ArrayList<>();
    /** The command running now. */
    protected Command _current;
    private final ArrayList<ApproachData> approaches = new ArrayList<>();
    private final ArrayList<SpineWalkActor> tags = new ArrayList<>();
    private Script childScript;
    private app.village3.ScriptPair steering;

    private final String[] trackAnims = new String[TRACK_COUNT];
    private final SpineTrackEntry[] tracks = new SpineTrackEntry[TRACK_COUNT];

    private Route navGraph = new Route();
    private BoneTransform velocity = new BoneTransform(0f);
    private final Vector2 moveOffset = new Vector2(0f);
    /** Where the current move set out from. */
    public Vector2 lastPosition = new Vector2(0f);
    /** A point in image space that a scripted move goes from. */
    public Vector2 lastPosition2 = new Vector2(0f);
    /** Added to node positions where the actor is put on them. */
    public final Vector2 originOffset = new Vector2(0f);
    private boolean forceApplied;

    private float speed = 1f;
    private float walkSpeedBase = 1f;
    private float walkSpeed = 1f;
    private float runSpeed = 1f;
    private float moveSpeed = 1f;
    private float turnTime = 8f;
    private float turnLimit = 1f;
    private float acceleration = 1f;
    private float stepLength = 1f;
    private float stepTAdd = 1f;
    private float stepTSub = 1f;
    private float blendIn = 0.2f;
    private float blendOut = 0.2f;
    private float extraSpeed;
    private TurnMode turnMode = TurnMode.IMMEDIATE;
    private InertiaMode inertiaMode = InertiaMode.INERTIA;
    private String moveMode = "walk";
    private int direction2 = 2;
    private boolean locked;
    private boolean transitioning;
    private boolean hideOnEnd = true;
    private boolean stationary;
    /** True while a turn animation plays between two walk animations. */
    public boolean walking;
    private float age;
    private float turnAngle;
    private float lastHeading = Float.NaN;
    private final Random random;
    public boolean logging;

    public SpineWalkActor(String id, SpineLandscapeActor actor, int flags, Function1<SpineWalkActor, Unit> callback) {
        this.id = id;
        this.userObject = actor;
        this.flags = flags;
        this.callback = callback;
        this.random = kotlin.random.RandomKt.Random(System.nanoTime());
        Arrays.fill(trackAnims, "");
        registerCommands();
        // A village actor walks the village's graph unless its scene gives it another.
        if (actor.getLandscapeView().getLandscape() instanceof SeasonalLandscape) {
            navGraph = ((SeasonalLandscape) actor.getLandscapeView().getLandscape()).life.getGraph();
        }
    }

    public SpineWalkActor(String id, SpineLandscapeActor actor, int flags) {
        this(id, actor, flags, null);
    }

    public SpineWalkActor(String id, SpineLandscapeActor actor) {
        this(id, actor, 0, null);
    }

    private static KClass<?> k(Class<?> c) {
        return JvmClassMappingKt.getKotlinClass(c);
    }

    private static float f(Object o) {
        return ((Number) o).floatValue();
    }

    /** The commands every actor knows, made from the arguments they are queued with. */
    private void registerCommands() {
        cmdFactory.register(k(ThinkingCommand.class), a -> new ThinkingCommand(a.length > 0 && (Boolean) a[0]));
        cmdFactory.register(k(DelayAction.class), a -> new DelayAction(((Number) a[0]).intValue()));
        cmdFactory.register(k(IdleAction.class), a -> new IdleAction(((Number) a[0]).intValue()));
        cmdFactory.register(k(StayAction.class), a -> new StayAction(a.length > 0 && (Boolean) a[0]));
        cmdFactory.register(k(EndAction.class), a -> new EndAction());
        cmdFactory.register(k(ExtractAction.class), a -> new ExtractAction());
        cmdFactory.register(k(DisableTurnsAction.class), a -> new DisableTurnsAction((Boolean) a[0]));
        cmdFactory.register(k(SetModeRunAction.class), a -> new SetModeRunAction());
        cmdFactory.register(k(SetModeWalkAction.class), a -> new SetModeWalkAction());
        cmdFactory.register(k(WaitDoorAction.class), a -> new WaitDoorAction());
        cmdFactory.register(k(BarrierCommand.class), a -> new BarrierCommand());
        cmdFactory.register(k(RouteToNodeAction.class), a -> new RouteToNodeAction(((Number) a[0]).intValue()));
        cmdFactory.register(k(RouteToNodeOffsetAction.class), a -> new RouteToNodeOffsetAction(((Number) a[0]).intValue(), a.length > 1 && (Boolean) a[1]));
        cmdFactory.register(k(MoveCommand.class), a -> new MoveCommand(((Number) a[0]).intValue(), a.length > 1 ? (MoveCommand.MoveType) a[1] : MoveCommand.MoveType.MOVE));
        cmdFactory.register(k(SetOffsetCommand.class), a -> a[0] instanceof Vector2 ? new SetOffsetCommand((Vector2) a[0]) : a.length == 1 ? new SetOffsetCommand(0f, f(a[0])) : new SetOffsetCommand(f(a[0]), f(a[1])));
        cmdFactory.register(k(StartMoveCommand.class), a -> new StartMoveCommand(a.length > 0 && (Boolean) a[0]));
        cmdFactory.register(k(StopMoveCommand.class), a -> new StopMoveCommand());
        cmdFactory.register(k(RunScriptCommand.class), a -> new RunScriptCommand((Script) a[0], null));
        cmdFactory.register(k(PlayAnimationCommand.class), a -> {
            boolean restart = a.length > 1 && (Boolean) a[1];
            boolean loop = a.length > 2 && (Boolean) a[2];
            if (a[0] instanceof List) {
                @SuppressWarnings("unchecked") List<String> names = (List<String>) a[0];
                return new PlayAnimationCommand(names, restart, loop);
            }
            return new PlayAnimationCommand((String) a[0], restart, loop);
        });
    }

    // ---- identity and the things around the actor

    public String getName() {
        return id;
    }

    public String getId() {
        return id;
    }

    public SpineLandscapeActor getActor() {
        return userObject;
    }

    public SpineLandscapeActor getView() {
        return userObject;
    }

    public SpineLandscapeActor getGlActor() {
        return userObject;
    }

    public SpineLandscapeActor getLandscapeActor() {
        return userObject;
    }

    public SpineLandscapeActor getSpineActor() {
        return userObject;
    }

    public SpineLandscapeActor getBody() {
        return userObject;
    }

    /** The skeleton actor, as the actor scripts of a scene call it. */
    public SpineLandscapeActor getCharacter() {
        return userObject;
    }

    public float getWorldScale() {
        return userObject.getScale();
    }

    public SpineObject getSpineObject() {
        return userObject.getSpine();
    }

    public app.landscape.download.Landscape getLandscape() {
        return userObject.getLandscape();
    }

    /** The village's life part, where the actors of the scene live. */
    public VillageLifePart getStage() {
        return ((SeasonalLandscape) userObject.getLandscape()).life;
    }

    public VillageLifePart getStage2() {
        return getStage();
    }

    public VillageLifePart getVillage() {
        return getStage();
    }

    public VillageLifePart getVillageLife() {
        return getStage();
    }

    public VillageLifePart getOwner() {
        return getStage();
    }

    /** The container the actors of the scene are in. */
    public rs.lib.mp.pixi.Container getContainer() {
        return getStage().getContainer();
    }

    /** The events the actors of the scene tell each other. */
    public event.EventDispatcher getEventQueue() {
        return getStage().getEffectManager();
    }

    public event.EventDispatcher getEventBus() {
        return getEventQueue();
    }

    public app.landscape.download.LandscapeView getLandscapeView() {
        return userObject.getLandscapeView();
    }

    /** The places of the scene the actor goes to: the nodes of its navigation graph. */
    public Route getLocations() {
        return navGraph;
    }

    /** Whether the script runs. */
    public boolean isActive() {
        return isRunning();
    }

    public float getElapsedSeconds() {
        return age;
    }

    /** The id that the actor's events carry. */
    public int getActorId() {
        return id.hashCode();
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public Function1<SpineWalkActor, Unit> getCallback() {
        return callback;
    }

    /** Asked for commands, instead of {@link #onInit()}, when the queue runs empty. */
    public void setCallback(Function1<SpineWalkActor, Unit> value) {
        callback = value;
    }

    /** Drops the callback if it is that one; says whether it was. */
    public boolean clearCallbackIfMatch(Function1<SpineWalkActor, Unit> value) {
        if (callback == null || !callback.equals(value)) return false;
        callback = null;
        return true;
    }

    /** The pair of actors this one acts with, if any. */
    public app.village3.ScriptPair getSteering() {
        return steering;
    }

    /** Ends the pair the actor acted in and starts the new one. */
    public void setSteering(app.village3.ScriptPair value) {
        app.village3.ScriptPair old = steering;
        steering = value;
        if (old != null && old != value) old.finish();
        if (value != null && value != old) value.start();
    }

    /** Stops what the actor does and applies the command at once. */
    public void interruptWith(Command command) {
        interrupt();
        applyCommand(command);
    }

    /** Stops what the actor does: the queue is dropped and no command is current. */
    public void interrupt() {
        cmdQueue.clear();
        _current = null;
    }

    public Random getRandom() {
        return random;
    }

    public Random getLazyStateMachine() {
        return random;
    }

    /** Seconds since the script started. */
    public float getAge() {
        return age;
    }

    public float getDuration() {
        return age;
    }

    public float getElapsedTime() {
        return age;
    }

    public float elapsedTime() {
        return age;
    }

    public float getLifeTimeSec() {
        return age;
    }

    /** Degrees the actor has turned since its opening commands were done (its first onInit). */
    public float getTurnAngle() {
        return turnAngle;
    }

    /** Other actors that move with this one (see BarrierCommand). */
    public List<SpineWalkActor> getTags() {
        return tags;
    }

    // ---- settings

    private float timeScale = 1f;

    /** How fast the actor's animations play, beside their own speed scale. */
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float v) { timeScale = v; }
    public float getSpeed() { return speed; }
    public void setSpeed(float v) { speed = v; }
    public float getWalkSpeedBase() { return walkSpeedBase; }
    public void setWalkSpeedBase(float v) { walkSpeedBase = v; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float v) { walkSpeed = v; }
    public float getRunSpeed() { return runSpeed; }
    public void setRunSpeed(float v) { runSpeed = v; }
    public float getMoveSpeed() { return moveSpeed; }
    public void setMoveSpeed(float v) { moveSpeed = v; }
    public float getTurnTime() { return turnTime; }
    public void setTurnTime(float v) { turnTime = v; }
    public float getTurnLimit() { return turnLimit; }
    public void setTurnLimit(float v) { turnLimit = v; }
    public float getAcceleration() { return acceleration; }
    public void setAcceleration(float v) { acceleration = v; }
    public float getStepLength() { return stepLength; }
    public void setStepLength(float v) { stepLength = v; }
    public float getStepTAdd() { return stepTAdd; }
    public void setStepTAdd(float v) { stepTAdd = v; }
    public float getStepTSub() { return stepTSub; }
    public void setStepTSub(float v) { stepTSub = v; }
    public float getBlendIn() { return blendIn; }
    public void setBlendIn(float v) { blendIn = v; }
    public float getBlendOut() { return blendOut; }
    public void setBlendOut(float v) { blendOut = v; }
    public float getExtraSpeed() { return extraSpeed; }
    public void setExtraSpeed(float v) { extraSpeed = v; }
    public TurnMode getTurnMode() { return turnMode; }
    public void setTurnMode(TurnMode v) { turnMode = v; }
    public InertiaMode getInertiaMode() { return inertiaMode; }
    public void setInertiaMode(InertiaMode v) { inertiaMode = v; }
    public String getMoveMode() { return moveMode; }
    public String getWalkAnimPrefix() { return moveMode; }
    public String getWalkMode() { return moveMode; }
    public void setMoveMode(String v) { moveMode = v; }
    /** Animations play at this speed (a time scale). */
    public float getBaseSpeed() { return 1f; }

    /** Whether the actor hides when the script ends (see EndAction). */
    public boolean shouldHideOnEnd() {
        return hideOnEnd;
    }

    public void setDisappearOnFinish(boolean value) {
        hideOnEnd = value;
    }

    /** A stationary actor stays where it is put: neither animations nor commands move it. */
    public boolean isStationary() {
        return stationary;
    }

    public void setStationary(boolean value) {
        stationary = value;
    }

    // ---- commands

    public CommandFactory getCmdFactory() {
        return cmdFactory;
    }

    public CommandFactory getActionFactory() {
        return cmdFactory;
    }

    public CommandFactory getCommandRegistry() {
        return cmdFactory;
    }

    public Random getRandomFactory() {
        return random;
    }

    public List<Command> getCmdQueue() {
        return cmdQueue;
    }

    public Command getCurrentCmd() {
        return _current;
    }

    /** The type the current command was created as (its class when it was made directly). */
    public KClass<?> getCurrentCmdType() {
        return _current == null ? null : _current.getType();
    }

    public KClass<?> currentActionClass() {
        return getCurrentCmdType();
    }

    /** Adds a command made from the arguments to the end of the queue. */
    public void queueByClass(KClass<?> type, Object... args) {
        queueCommand(cmdFactory.create(type, args));
    }

    public void addCommand(KClass<?> type, Object... args) {
        queueByClass(type, args);
    }

    public void addAction(KClass<?> type, Object... args) {
        queueByClass(type, args);
    }

    public void enqueue(KClass<?> type, Object... args) {
        queueByClass(type, args);
    }

    public void queueCommandOf(KClass<?> type, Object... args) {
        queueByClass(type, args);
    }

    public void queueCommand(Command command) {
        command.setCharacter(this);
        cmdQueue.add(command);
    }

    public void addAction(Command command) {
        queueCommand(command);
    }

    public void addActionOf(KClass<?> type, Object... args) {
        queueByClass(type, args);
    }

    /** Queues a wait of ms. */
    public void addDelay(long ms) {
        queueByClass(k(DelayAction.class), (int) ms);
    }

    /** Queues an animation on track 0 that ends the command when it has played. */
    public void addAnimation(String name, boolean restart) {
        queueByClass(k(PlayAnimationCommand.class), name, restart);
    }

    public void addAnimation(String name) {
        addAnimation(name, false);
    }

    /** Queues another script to run inside this one. */
    public void addScript(Script script) {
        queueCommand(new RunScriptCommand(script, null));
    }

    /** Queues another script; onDone is told when it has run. */
    public void addScriptAction(Script script, Function1<SpineWalkActor, Unit> onDone) {
        queueCommand(new RunScriptCommand(script, onDone));
    }

    /** Queues a walk to the node offset by (x, z): the route there, then the offset move. */
    public void walkToOffset(int node, float x, float z) {
        queueByClass(k(SetOffsetCommand.class), x, z);
        queueByClass(k(RouteToNodeOffsetAction.class), node, true);
    }

    /** Queues a straight move to the node offset by (x, z). */
    public void moveToOffset(int node, float x, float z) {
        queueMoveOffset(node, x, z);
    }

    /** Puts a command before everything queued. */
    public void pushCommand(Command command) {
        command.setCharacter(this);
        cmdQueue.add(0, command);
    }

    /** Replaces the current command with one made from the arguments, at once. */
    public void setStateByClass(KClass<?> type, Object... args) {
        applyCommand(cmdFactory.create(type, args));
    }

    public void applyCommand(Command command) {
        command.setCharacter(this);
        _current = command;
        command.start();
    }

    /** Takes the first queued command and applies it. */
    public void popAndApplyCmd() {
        if (cmdQueue.isEmpty()) return;
        applyCommand(cmdQueue.remove(0));
    }

    public void clearQueue() {
        cmdQueue.clear();
    }

    public void clearCommands() {
        cmdQueue.clear();
    }

    /** Drops the queue. */
    public void removeCmdMatching() {
        cmdQueue.clear();
    }

    /** Drops the queued commands that match; says whether there were any. */
    public boolean removeCmdMatching(Function1<Command, Boolean> predicate) {
        boolean removed = false;
        for (Iterator<Command> it = cmdQueue.iterator(); it.hasNext(); ) {
            if (predicate.invoke(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** Queues a move to the node, offset by (x, z). */
    public void queueMoveOffset(int node, float x, float z) {
        queueByClass(k(SetOffsetCommand.class), x, z);
        queueByClass(k(MoveCommand.class), node, MoveCommand.MoveType.MOVE_OFFSET);
    }

    public void addPlayAnimation(String name) {
        queueByClass(k(PlayAnimationCommand.class), name);
    }

    /** Whether the actor is on a move now. */
    public boolean isRunningMove() {
        return _current instanceof MoveCommand;
    }

    /** The actor leaves the scene: it hides and stops, and its queue is dropped. */
    public void despawn() {
        cmdQueue.clear();
        stopMoving();
        userObject.setVisible(false);
    }

    /** The skeleton goes back to its setup pose with no animations, and stands still. */
    public void resetPose() {
        resetTracks();
        getSpineObject().setToSetupPose();
        stopMoving();
    }

    /** Sets the actor out walking from where it stands. */
    public void initWalk() {
        setMoveMode("walk");
        stopMoving();
    }

    /** Ends the current command once the predicate holds; until then the actor moves on. */
    public void moveUntilPredicate(float dt, Function0<Boolean> predicate) {
        if (predicate.invoke() && isRunning()) setStateByClass(k(ThinkingCommand.class));
    }

    /** Forgets what the actor was doing: the queue is dropped and the actor stands still. */
    public void resetState() {
        cmdQueue.clear();
        stopMoving();
        onReset();
        setStateByClass(k(ThinkingCommand.class));
    }

    /**
     * Runs another script (often another actor script on the same skeleton) inside this one; it
     * is moved on by this script's frames unless it has a ticker of its own.
     */
    public void runScript(Script script) {
        childScript = script;
        script.start();
    }

    /** The script that {@link #runScript} runs inside this one, if any. */
    public Script getCurrentScript() {
        return childScript;
    }

    /** Ends the script (see EndAction). */
    public void endScript() {
        finish();
    }

    private boolean repeat = true;
    private int initCount;

    /** Whether the script asks onInit again each time its queue runs empty; if not, it ends once its first commands are done. */
    public void setRepeat(boolean value) {
        repeat = value;
    }

    /** The queue ran empty with no callback: onInit fills it, or a script that does not repeat ends. */
    public void refillQueue() {
        if (!repeat && initCount > 0) {
            finish();
            return;
        }
        if (initCount++ == 0) turnAngle = 0f;
        onInit();
    }

    /** Asked for commands when the queue runs empty and there is no callback. */
    public void onInit() {
        addRules();
        registerStates();
        setupStates();
        enter();
        onInit2();
    }

    // Other names of onInit in the scripts: each queues the script's commands.
    protected void addRules() {
    }

    protected void registerStates() {
    }

    protected void setupStates() {
    }

    /** Another name of onStarted in the scripts: queues the script's opening commands. */
    protected void setup() {
    }

    protected void enter() {
    }

    /** Start hook, after onBeforeStart: queues what the script does before its first onInit. */
    protected void initialize() {
    }

    protected void onInit2() {
    }

    // ---- life cycle

    @Override
    public void start() {
        doAttach();
        onEnter();
        addEventListeners();
        super.start();
        if (isRunning() && _current == null) setStateByClass(k(ThinkingCommand.class));
    }

    protected void onBeforeStart() {
    }

    /** Start hook: the actor comes into the scene. */
    protected void doAttach() {
    }

    /** Finish hook: the actor leaves the scene. */
    protected void doDetach() {
    }

    protected void onEnter() {
    }

    @Override
    protected void doStart() {
        doStart2();
    }

    protected void doStart2() {
        onStart();
    }

    /** A scene's onStart queues its commands, then calls this: the scene's props load, then it starts. */
    protected void onStart() {
        onBeforeStart();
        initialize();
        onStarted();
    }

    protected void onStarted() {
        setup();
    }

    private final ArrayList<audio.SoundLoop> sounds = new ArrayList<>();

    /** Keeps a sound the script plays: it stops when the script ends. */
    public void addSound(audio.SoundLoop sound) {
        sounds.add(sound);
    }

    @Override
    protected void doFinish() {
        for (audio.SoundLoop s : sounds) s.stop();
        sounds.clear();
        if (childScript != null && childScript.isRunning()) childScript.cancel();
        childScript = null;
        removeEventListeners();
        doDetach();
        onDeactivate();
        onActivate();
        onExit();
        _current = null;
        cmdQueue.clear();
    }

    protected void addEventListeners() {
        subscribeEvents();
        onAdded();
    }

    protected void removeEventListeners() {
        unsubscribeEvents();
        onRemoved();
    }

    /** Start hook, with the event listeners. */
    protected void onAdded() {
    }

    /** Finish hook, with the event listeners. */
    protected void onRemoved() {
    }

    /** Called when the actor's state is reset, before it goes back to thinking. */
    protected void onReset() {
    }

    protected void subscribeEvents() {
        subscribe();
    }

    /** Another name of subscribeEvents in the scripts. */
    protected void subscribe() {
    }

    protected void unsubscribeEvents() {
    }

    /** Called as the script ends. */
    protected void onDeactivate() {
    }

    /** Called as the script ends, after {@link #onDeactivate()}. */
    protected void onActivate() {
    }

    protected void onExit() {
    }

    @Override
    protected void doDispose() {
        onDispose();
    }

    protected void onDispose() {
        release();
    }

    /** Another name of onDispose in the scripts. */
    protected void release() {
    }

    @Override
    protected void doTick(long dt) {
        update(dt);
    }

    public void update(long dt) {
        update2(dt);
    }

    public void update2(long dt) {
        onUpdate(dt);
        onUpdate2(dt);
        updateTrackAlpha(dt);
    }

    protected void onUpdate2(long dt) {
    }

    protected void updateTrackAlpha(long dt) {
    }

    /** One frame: the current command moves on, then the actor moves with its velocity. */
    protected void onUpdate(long dt) {
        float dtSec = dt / 1000f;
        age += dtSec;
        syncTracks();
        forceApplied = false;
        Script child = childScript;
        if (child != null) {
            if (child.isRunning() && child.getTicker() == null) child.tick(dt);
            if (!child.isRunning()) childScript = null;
        }
        Command c = _current;
        if (c != null) c.update3(dtSec);
        if (!isRunning()) return;
        if (stationary) return;
        if (!forceApplied) {
            // No command steered: the animation's own speed carries the actor along its facing.
            applyForce(new Vector2(AlignMath.directionOf(direction2) * getCurrentSpeed(), 0f), turnTime, dtSec);
        }
        updatePosition(dtSec);
        trackTurning();
        checkApproaches();
    }

    private void trackTurning() {
        float[] v = velocity.data;
        if (Math.abs(v[0]) + Math.abs(v[2]) < 1e-3f) return;
        float heading = (float) Math.toDegrees(Math.atan2(v[2], v[0]));
        if (!Float.isNaN(lastHeading)) {
            float d = Math.abs(heading - lastHeading);
            turnAngle += Math.min(d, 360f - d);
        }
        lastHeading = heading;
    }

    private void syncTracks() {
        for (int i = 0; i < TRACK_COUNT; i++) {
            SpineTrackEntry t = tracks[i];
            if (t != null && getSpineObject().getState().getCurrent(i) == null) {
                tracks[i] = null;
                trackAnims[i] = "";
            }
        }
    }

    // ---- movement

    public Route getRoute() {
        return navGraph;
    }

    public Route getNavGraph() {
        return navGraph;
    }

    public void setNavGraph(Route value) {
        navGraph = value;
    }

    public BoneTransform getVelocity() {
        return velocity;
    }

    public BoneTransform getMoveVelocity() {
        return velocity;
    }

    public void setVelocity(BoneTransform value) {
        velocity = value;
    }

    public Vector2 getMoveOffset() {
        return moveOffset;
    }

    public void setMoveOffset(Vector2 value) {
        moveOffset.data[0] = value.data[0];
        moveOffset.data[1] = value.data[1];
    }

    /** Where the actor stands on the floor, (x, z). */
    public Vector2 getFloorPosition() {
        return getWorldPos2D();
    }

    public void setFloorPosition(Vector2 p) {
        userObject.setWorldX(p.data[0]);
        userObject.setWorldZ(p.data[1]);
    }

    /** Seconds one cycle of the animation on track 0 lasts at its speed. */
    public float getEstimatedDuration() {
        SpineTrackEntry t = tracks[0];
        if (t == null || t.getTimeScale() == 0f) return 0f;
        return t.getTrackDuration() / t.getTimeScale();
    }

    /** A random value in [0, 1). */
    public float getRandomFactor() {
        return random.nextFloat();
    }

    /** The container the skeleton actor is in. */
    public rs.lib.mp.pixi.Container getParentContainer() {
        return userObject.getParent();
    }

    /**
     * Whether the actor, moved on by its velocity for a frame, is more than margin left of the
     * left edge of the screen.
     */
    public boolean isLeftOfEdgeAfterMove(float margin) {
        rs.lib.mp.pixi.Container parent = userObject.getParent();
        if (parent == null) return false;
        float left = parent.globalToLocal(new Vector2(0f, 0f)).data[0];
        return userObject.getX() < left - margin;
    }

    /** The actor's (x, z). */
    public Vector2 getWorldPos2D() {
        return new Vector2(userObject.getWorldX(), userObject.getWorldZ());
    }

    public Vector2 getPosition() {
        return getWorldPos2D();
    }

    /** Whether the actor keeps facing its direction whatever way it moves. */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    /** The direction the actor moves in: 1 left, 2 right. */
    public int getDirection2() {
        return direction2;
    }

    public int getMoveDirection() {
        return direction2;
    }

    /** The direction the skeleton faces. */
    public int getDirection() {
        return userObject.getDirection();
    }

    public void setDirection(int value) {
        if (value != 1 && value != 2) return;
        boolean changed = value != userObject.getDirection();
        direction2 = value;
        userObject.setDirection(value);
        if (changed) onDirectionChanged(false);
    }

    /** The skeleton is turned to the move direction. */
    public void refreshDirection() {
        setDirection(direction2);
    }

    public void applyDirection() {
        refreshDirection();
    }

    public void syncDirection() {
        refreshDirection();
    }

    /** With sync false the skeleton keeps facing as it does. */
    public void syncDirection(boolean sync) {
        if (sync) refreshDirection();
    }

    protected void onDirectionChanged(boolean swapAnimations) {
    }

    /**
     * Steers the velocity towards target (x, z per second): the gap closes by 1 - e^(-dt * rate).
     */
    public void applyForce(Vector2 target, float rate, float dt) {
        applyForce3D(new BoneTransform(target.data[0], 0f, target.data[1]), rate, dt);
    }

    public void moveTowards(BoneTransform target, float rate, float dt) {
        applyForce3D(target, rate, dt);
    }

    public void applyForce3D(BoneTransform target, float rate, float dt) {
        forceApplied = true;
        float k = 1f - (float) Math.exp(-dt * rate);
        float[] v = velocity.data;
        v[0] += (target.data[0] - v[0]) * k;
        v[1] += (target.data[1] - v[1]) * k;
        v[2] += (target.data[2] - v[2]) * k;
    }

    public void stopWalking() {
        stopMoving();
    }

    /** Sets out at once: the velocity becomes the push (x, z per second); time is how long a turn takes. */
    public void applyImpulse(Vector2 push, float time) {
        velocity.data[0] = push.data[0];
        velocity.data[2] = push.data[1];
    }

    /** Plays the move animation that fits the direction of travel. */
    public void startMoving() {
        updateAnimation();
    }

    /** Plays the walk animation once on track 0 (from its start when restart), then runs the callback. */
    public void runWalkTo(boolean restart, String animation, Function0<Unit> callback) {
        SpineTrackEntry entry = playAnimation(0, animation, false, restart, false, -1f);
        if (entry == null) callback.invoke();
        else entry.runOnComplete(callback);
    }

    public void stopMoving() {
        float[] v = velocity.data;
        v[0] = 0f;
        v[1] = 0f;
        v[2] = 0f;
    }

    public void updatePosition() {
        updatePosition(0f);
    }

    /** The actor moves by its velocity; it turns to face where it goes unless locked. */
    public void updatePosition(float dt) {
        float[] v = velocity.data;
        userObject.setWorldX(userObject.getWorldX() + v[0] * dt);
        userObject.setWorldY(userObject.getWorldY() + v[1] * dt);
        userObject.setWorldZ(userObject.getWorldZ() + v[2] * dt);
        if (!locked && Math.abs(v[0]) > turnLimit) {
            int d = v[0] < 0 ? 1 : 2;
            if (d != direction2) turnTo(d);
        }
    }

    private void turnTo(int d) {
        String cur = trackAnims[0];
        setDirection(d);
        if (turnMode != TurnMode.BY_ANIMATION || _current == null || !(_current instanceof MoveCommand)) return;
        String[] flip = getFlipAnims(cur, cur);
        if (flip == null) return;
        walking = true;
        for (int i = 0; i < flip.length; i++) playAnimation(0, flip[i], false, false, i > 0, -1f);
        SpineTrackEntry last = tracks[0];
        if (last != null) {
            last.runOnComplete(() -> {
                walking = false;
                updateAnimation();
                return Unit.INSTANCE;
            });
        } else {
            walking = false;
        }
    }

    /** Keeps the actor on the ground: y falls back to 0. */
    public void constrainToBounds(float dt) {
        if (gravityEnabled && userObject.getWorldY() < 0f) {
            userObject.setWorldY(0f);
            velocity.data[1] = 0f;
        }
    }

    /** Speed of the move, from the animation on track 0 (0 where it does not move the actor). */
    public float getCurrentSpeed() {
        SpineTrackEntry entry = getSpineObject().getState().getCurrent(0);
        if (entry == null || entry.getAnimationName() == null) return 0f;
        String name = entry.getAnimationName();
        if (!getMoveAnimations().contains(name)) return 0f;
        if (name.startsWith("run/")) return runSpeed * speed;
        return walkSpeed * walkSpeedBase * speed;
    }

    public float getTargetSpeed() {
        return "run".equals(moveMode) ? runSpeed : walkSpeed * walkSpeedBase;
    }

    /** The animations that move the actor. */
    public Set<String> getWalkAnimSet() {
        return getMoveAnimations();
    }

    public Set<String> getMoveAnimations() {
        HashSet<String> set = new HashSet<>();
        for (String mode : new String[]{"walk", "run"}) {
            for (String a : new String[]{"default", "0", "45", "90", "from_45", "from_90", "start", "turn", mode}) {
                set.add(mode + "/" + a);
            }
        }
        return set;
    }

    /** The diagonal walk animations. */
    public Set<String> getWalkDiagAnims() {
        HashSet<String> set = new HashSet<>();
        for (String mode : new String[]{"walk", "run"}) {
            set.add(mode + "/45");
            set.add(mode + "/from_45");
        }
        return set;
    }

    public void switchToRun() {
        setMoveMode("run");
        if (_current instanceof MoveCommand) updateAnimation();
    }

    public void switchToWalk() {
        setMoveMode("walk");
        if (_current instanceof MoveCommand) updateAnimation();
    }

    /** Called when a run stops (see StopMoveCommand). */
    public void onRunStopped() {
        setMoveMode("walk");
    }

    /**
     * Sets out for the node: returns false when the actor is already there. The direction is
     * taken towards the node and a move animation is started.
     */
    public boolean updateRouteDirection(int index) {
        Vector2 target = navGraph.node(index).position().plus(moveOffset);
        Vector2 here = getWorldPos2D();
        lastPosition = here;
        Vector2 d = target.minus(here);
        if (d.length() < 1e-3f) return false;
        if (!locked && Math.abs(d.data[0]) > 1e-3f) setDirection(d.data[0] < 0 ? 1 : 2);
        updateAnimation();
        return true;
    }

    /** Called when a move reaches its node. */
    public void onTrackFinished(int index) {
    }

    /** Plays the move animation that fits the current direction of travel on track 0. */
    public void updateAnimation() {
        if (walking) return;
        float[] v = velocity.data;
        float vx = Math.abs(v[0]);
        float vz = v[2];
        float angle = (vx < 1e-6f && Math.abs(vz) < 1e-6f) ? 0f : (float) Math.toDegrees(Math.atan2(Math.abs(vz), vx));
        String name = pickDirectionAnim(angle, vz >= 0f);
        if (name == null || name.isEmpty()) name = getDefaultMoveAnim();
        if (!name.equals(trackAnims[0])) playAnimation(0, name, true, false, false, -1f);
    }

    public String getDefaultMoveAnim() {
        return moveMode + "/default";
    }

    /**
     * The move animation for a track at angle degrees from the horizontal, going into the scene
     * (inSpace) or out of it.
     */
    public String pickDirectionAnim(float angle, boolean inSpace) {
        if (angle < 20f) return getDefaultMoveAnim();
        if (angle < 67.5f) return moveMode + (inSpace ? "/45" : "/from_45");
        return moveMode + (inSpace ? "/90" : "/from_90");
    }

    /**
     * The heading of a move animation in degrees: "walk/45" heads 45 degrees into the scene,
     * "walk/from_45" 45 degrees out of it (135), anything else 0.
     */
    public int turnSteps(String anim) {
        int slash = anim.lastIndexOf('/');
        String tail = slash < 0 ? anim : anim.substring(slash + 1);
        boolean from = tail.startsWith("from_");
        if (from) tail = tail.substring(5);
        int angle;
        try {
            angle = Integer.parseInt(tail);
        } catch (NumberFormatException e) {
            return 0;
        }
        return from ? 180 - angle : angle;
    }

    /** The turn animations. */
    public Set<String> getFlipAnimsSet() {
        return new HashSet<>(Arrays.asList("walk/turn", "run/turn"));
    }

    /** The animations that turn the actor round between cur and next (null: none). */
    public String[] getFlipAnims(String cur, String next) {
        String turn = moveMode + "/turn";
        return new String[]{turn};
    }

    /** The turn animation from a walk animation, mirrored or not (null: none). */
    protected String resolveRotationAnim(String walkAnim, boolean mirrored) {
        return null;
    }

    /** Animations that play between cur and next (null: none). */
    public String[] buildTransitionAnims(String cur, String next) {
        return null;
    }

    public boolean isTransitionAnim(String name) {
        return name.contains("_to_") || name.startsWith("rotation");
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    public void setTransitioning(boolean value) {
        transitioning = value;
    }

    /** The angle of the actor's track on screen, degrees from the horizontal. */
    public float getAngleOfTrack(SpineTrackEntry entry) {
        String name = entry.getAnimationName();
        if (name == null) return 0f;
        if (name.endsWith("/45") || name.endsWith("/from_45")) return 45f;
        if (name.endsWith("/90") || name.endsWith("/from_90")) return 90f;
        return 0f;
    }

    /** b relative to a in image space. */
    public Vector2 getRelativeOffset(Vector2 a, Vector2 b) {
        return toImageSpace2(b).minus(toImageSpace2(a));
    }

    /**
     * Builds the route from the node nearest the actor to target and puts its moves before the
     * queued commands: every leg moves with moveType, the last with lastMoveType.
     */
    public void buildRouteToNode(int target, MoveCommand.MoveType moveType, MoveCommand.MoveType lastMoveType, boolean skipReached) {
        int from = navGraph.findNearestNode(getWorldPos2D());
        List<Integer> path = navGraph.findPath(from, target);
        ArrayList<Command> moves = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            int node = path.get(i);
            if (skipReached && i == 0 && path.size() > 1 && node == from) continue;
            MoveCommand.MoveType type = i == path.size() - 1 ? lastMoveType : moveType;
            moves.add(cmdFactory.create(k(MoveCommand.class), node, type));
        }
        for (int i = moves.size() - 1; i >= 0; i--) pushCommand(moves.get(i));
    }

    public void queueRoute(int from, int to) {
        addRouteSegments(from, to);
    }

    /** Queues moves along the route from one node to another. */
    public void addRouteSegments(int from, int to) {
        List<Integer> path = navGraph.findPath(from, to);
        for (int node : path) queueByClass(k(MoveCommand.class), node, MoveCommand.MoveType.MOVE);
    }

    /**
     * Queues the moves along the route from the node nearest the actor to the node; returns how
     * many (0 when the actor is there already).
     */
    public int routeToNode(int node) {
        int from = navGraph.findNearestNode(getWorldPos2D());
        if (from == -1) return 0;
        List<Integer> path = navGraph.findPath(from, node);
        int n = 0;
        for (int i = 0; i < path.size(); i++) {
            if (i == 0 && path.get(i) == from && getWorldPos2D().minus(navGraph.node(from).position()).length() < 1e-3f) continue;
            queueByClass(k(MoveCommand.class), path.get(i), MoveCommand.MoveType.MOVE);
            n++;
        }
        return n;
    }

    /** Starts walking from the node: the actor sets out to it. */
    public void startWalk(int node) {
        queueByClass(k(StartMoveCommand.class));
        queueByClass(k(MoveCommand.class), node, MoveCommand.MoveType.MOVE);
    }

    public void walkToNode(int node) {
        queueByClass(k(RouteToNodeAction.class), node);
    }

    // ---- image space

    public Vector2 toImageSpace2(Vector2 xz) {
        float z = Math.max(xz.data[1], 1e-3f);
        return new Vector2(xz.data[0] * FOCAL_LENGTH / z, FOCAL_LENGTH * FOCAL_LENGTH / z);
    }

    public BoneTransform toImageSpace3D(BoneTransform p) {
        float z = Math.max(p.data[2], 1e-3f);
        return new BoneTransform(p.data[0] * FOCAL_LENGTH / z, -p.data[1] * FOCAL_LENGTH / z, z);
    }

    /** Inverse of {@link #toImageSpace3D}. */
    public BoneTransform toWorldSpace(BoneTransform image) {
        float z = image.data[2];
        return new BoneTransform(image.data[0] * z / FOCAL_LENGTH, -image.data[1] * z / FOCAL_LENGTH, z);
    }

    /** Inverse of {@link #toImageSpace2}: the world point (x, 0, z) that shows at the image point. */
    public BoneTransform toWorldSpace(Vector2 image) {
        float z = FOCAL_LENGTH * FOCAL_LENGTH / image.data[1];
        return new BoneTransform(image.data[0] * z / FOCAL_LENGTH, 0f, z);
    }

    /** The world (x, y) at depth z that shows at the image point. */
    public Vector2 projectToWorld(Vector2 image, float z) {
        return new Vector2(image.data[0] * z / FOCAL_LENGTH, -image.data[1] * z / FOCAL_LENGTH);
    }

    // ---- approaches

    public void addApproach(ApproachData data) {
        approaches.add(data);
    }

    protected void onApproachReached(ApproachData data) {
    }

    private void checkApproaches() {
        if (approaches.isEmpty() || userObject.getParent() == null) return;
        for (ApproachData a : new ArrayList<>(approaches)) {
            if (a.cachedActor == null) {
                Object o = userObject.getParent().getChildByName(a.name);
                if (o instanceof Actor) a.cachedActor = (Actor) o;
            }
            Actor other = a.cachedActor;
            if (other == null || !other.isVisible()) continue;
            float dx = other.getWorldX() - userObject.getWorldX();
            float dz = other.getWorldZ() - userObject.getWorldZ();
            boolean near = Math.sqrt(dx * dx + dz * dz) <= a.distance;
            if (near && !a.reached) {
                a.reached = true;
                onApproachReached(a);
            } else if (!near) {
                a.reached = false;
            }
        }
    }

    // ---- animations

    public String[] getTrackAnims() {
        return trackAnims;
    }

    public String[] getTrackAnimNames() {
        return trackAnims;
    }

    public String[] getTrackAnimations() {
        return trackAnims;
    }

    public SpineTrackEntry[] getTracks() {
        return tracks;
    }

    /** Seconds that a switch from cur to next blends over. */
    protected float getBlendDuration(String cur, String next) {
        if (cur.isEmpty() || next.isEmpty()) return 0f;
        return getWalkAnimSet().contains(next) ? blendIn : blendOut;
    }

    /** The time scale of an animation on a track. */
    public float getSpeedScale(int track, String name) {
        return 1f;
    }

    /**
     * Plays name on the track (after what it plays, when queue), unless it already plays there and
     * restart is false. mixDuration below 0 takes the blend duration.
     */
    public SpineTrackEntry playAnimation(int track, String name, boolean loop, boolean restart, boolean queue, float mixDuration) {
        SpineTrackEntry current = tracks[track];
        if (!restart && !queue && current != null && name.equals(trackAnims[track]) && getSpineObject().getState().getCurrent(track) == current) {
            return current;
        }
        SpineObject spine = getSpineObject();
        if (!spine.getState().hasAnimation(name)) return null;
        SpineTrackEntry entry = spine.setAnimation(track, name, loop, queue && current != null);
        if (entry.isNull()) return null;
        entry.setTimeScale(getSpeedScale(track, name) * getBaseSpeed() * timeScale);
        tracks[track] = entry;
        trackAnims[track] = name;
        return entry;
    }

    public SpineTrackEntry playAnimation(int track, String name, boolean loop, boolean restart, boolean queue) {
        return playAnimation(track, name, loop, restart, queue, -1f);
    }

    public SpineTrackEntry playAnimation(int track, String name, boolean loop, boolean restart) {
        return playAnimation(track, name, loop, restart, false, -1f);
    }

    public SpineTrackEntry playAnimation(int track, String name, boolean loop) {
        return playAnimation(track, name, loop, false, false, -1f);
    }

    /** Plays name on the track, or after what it plays when queued. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queued) {
        return playAnimation(track, name, loop, true, queued, -1f);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return setAnimation(track, name, loop, false);
    }

    public SpineTrackEntry playTrack(int track, String name, boolean loop) {
        return playAnimation(track, name, loop, true, false, -1f);
    }

    public SpineTrackEntry playTrack(int track, String name, boolean loop, boolean queued) {
        return setAnimation(track, name, loop, queued);
    }

    /** Queues name on track 0 after cur (which plays there now). */
    public SpineTrackEntry addAnimation(String cur, String name, boolean loop) {
        return playAnimation(0, name, loop, false, !cur.isEmpty(), -1f);
    }

    public SpineTrackEntry playTrackAnimation(String cur, String name, boolean loop) {
        return playAnimation(0, name, loop, !name.equals(cur), false, -1f);
    }

    /** Ends what the track plays. */
    public void stopTrack(int track, float fade) {
        if (tracks[track] != null) getSpineObject().getState().clearTrack(track);
        tracks[track] = null;
        trackAnims[track] = "";
    }

    public void resetTracks() {
        for (int i = 0; i < TRACK_COUNT; i++) stopTrack(i, 0f);
    }

    public void clearTracks() {
        resetTracks();
    }

    public void stopTrack(int track) {
        stopTrack(track, 0f);
    }

    /** Ends what track 0 plays; with stop the actor also stands still. */
    public void stopTrackOnly(boolean stop) {
        stopTrack(0, 0f);
        if (stop) stopMoving();
    }

    /** Plays the animation on track 0 again from its start, so what goes with it is chosen anew. */
    public void updateMode() {
        SpineTrackEntry t = tracks[0];
        if (t == null || trackAnims[0].isEmpty()) return;
        playAnimation(0, trackAnims[0], t.getLoop(), true, false, -1f);
    }

    /** Forgets the animation names, so the next animations start afresh. */
    public void resetAnimationState() {
        Arrays.fill(trackAnims, "");
    }

    /**
     * Once the track has played out (or plays nothing), calls back and then ends the current
     * command.
     */
    public void waitForTrack(int track, float dt, Function0<Unit> onDone) {
        SpineTrackEntry entry = tracks[track];
        if (entry != null && !entry.isComplete()) return;
        Command c = _current;
        if (onDone != null) onDone.invoke();
        if (_current == c && isRunning()) setStateByClass(k(ThinkingCommand.class));
    }

    public void waitForTrack(int track, float dt) {
        waitForTrack(track, dt, null);
    }

    public void updateTrack(int track, float dt) {
        waitForTrack(track, dt, null);
    }

    public void runCallback(int track, float dt, Function0<Unit> onDone) {
        waitForTrack(track, dt, onDone);
    }

    public void advanceTrack(int track, float dt) {
        waitForTrack(track, dt, null);
    }

    public void advanceWalk(int track, float dt) {
        waitForTrack(track, dt, null);
    }

    public void updateWalk(int track, float dt) {
        waitForTrack(track, dt, null);
    }

    public void advanceAnimation(int track, float dt) {
        waitForTrack(track, dt, null);
    }

    /** Ends the current command once track 0 has played out. */
    public void advanceTime(float dt) {
        waitForTrack(0, dt, null);
    }

    public void advanceState(float dt, Function0<Boolean> predicate) {
        moveUntilPredicate(dt, predicate);
    }

    /** Plays name looping on the track. */
    public SpineTrackEntry setTrackAnimation(int track, String name) {
        return setTrackAnimation(track, name, true);
    }

    public SpineTrackEntry setTrackAnimation(int track, String name, boolean loop) {
        return playAnimation(track, name, loop, false, false, -1f);
    }

    public SpineTrackEntry startAnimation(int track, String name, boolean loop) {
        return playAnimation(track, name, loop, true, false, -1f);
    }

    /** Plays track 0's animation again from its start (see {@link #updateMode()}). */
    public void refreshState() {
        updateMode();
    }

    /** Turns the skeleton to the move direction again, as after a skeleton change. */
    public void updateTurnFlags() {
        refreshDirection();
    }

    public void updateSpeed(float value) {
        setSpeed(value);
    }

    /**
     * A skeleton actor of this actor's asset, with the skeleton file name.skel, playing the
     * animation at the scale; it is added beside this actor once loaded.
     */
    public SpineLandscapeActor createSpineActor(String name, String animation, float scale) {
        return loadSkeleton(name, animation, scale, null);
    }

    public SpineLandscapeActor addSpineActor(String name, String animation, float scale) {
        return loadSkeleton(name, animation, scale, null);
    }

    public SpineLandscapeActor loadSkeleton(String name, String animation, float scale, Function1<SpineLandscapeActor, Unit> onLoaded) {
        return createSkeletonActor(userObject.getAssetId(), name, animation, scale, onLoaded);
    }

    /** A skeleton actor of the asset with the skeleton file name.skel; see createSpineActor. */
    public SpineLandscapeActor createSkeletonActor(String assetId, String name, String animation, float scale, Function1<SpineLandscapeActor, Unit> onLoaded) {
        SpineLandscapeActor a = new SpineLandscapeActor(userObject.getLandscapeView());
        a.setName(name);
        a.setAssetId(assetId);
        a.setAssetFolder(userObject.getAssetFolder().isEmpty() ? assetId : userObject.getAssetFolder());
        a.setAssetFiles(new String[]{name + ".skel"});
        a.setAnimationName(animation);
        a.setScale(scale);
        a.loadAndRun(loaded -> {
            if (loaded.getParent() == null && userObject.getParent() != null) userObject.getParent().addChild(loaded);
            if (onLoaded != null) onLoaded.invoke(loaded);
            return Unit.INSTANCE;
        });
        return a;
    }

    /** Turns round with a flip animation, then calls back. */
    public void flipAndThen(boolean reset, String anim, Function0<Unit> then) {
        String[] flip = getFlipAnims(trackAnims[0], anim);
        if (flip == null || flip.length == 0) {
            then.invoke();
            return;
        }
        walking = true;
        for (int i = 0; i < flip.length; i++) playAnimation(0, flip[i], false, reset, i > 0, -1f);
        SpineTrackEntry last = tracks[0];
        if (last == null) {
            walking = false;
            then.invoke();
            return;
        }
        last.runOnComplete(() -> {
            walking = false;
            then.invoke();
            return Unit.INSTANCE;
        });
    }

    @Override
    public String toString() {
        return "SpineWalkActor(" + id + ", " + (_current == null ? "-" : _current.getDescription()) + ")";
    }

    // Sounds of the actor: they play through its village's sound pool, panned to where the actor
    // stands in the view.

    public audio.SoundLoop createSound(String path) {
        return getVillage().getSnowFx().getOrCreateSound(path);
    }

    public audio.SoundLoop loadSound(String path) {
        return createSound(path);
    }

    public audio.SoundLoop playSound(String path) {
        return playSound(createSound(path));
    }

    public audio.SoundLoop playSound(audio.SoundLoop sound) {
        panSound(sound);
        sound.play();
        return sound;
    }

    public audio.SoundLoop playSoundLoop(String path) {
        return playSound(getVillage().getSnowFx().createLoop(path));
    }

    public audio.SoundLoop loadAndPlaySound(String path, boolean loop) {
        return loop ? playSoundLoop(path) : playSound(path);
    }

    public void playSoundDelayed(long delayMs, String path) {
        playSoundDelayed(delayMs, createSound(path));
    }

    public void playSoundDelayed(long delayMs, audio.SoundLoop sound) {
        getLandscape().getThreadController().postDelayed2(() -> {
            if (!isDisposed()) playSound(sound);
            return Unit.INSTANCE;
        }, delayMs);
    }

    public void scheduleSound(long delayMs, String path) {
        playSoundDelayed(delayMs, path);
    }

    /** Sets the sound's pan from the actor's place across the view: -1 at the left edge, 1 at the right. */
    public audio.SoundLoop panSound(audio.SoundLoop sound) {
        float width = getLandscapeView().getWidth();
        if (width > 0f) {
            float x = getActor().localToGlobal(new float[] {0f, 0f}, new float[2])[0];
            sound.setPan(Math.max(-1f, Math.min(1f, 2f * x / width - 1f)));
        }
        return sound;
    }

    // Other names the scripts use for members above.

    public int getFlags() {
        return flags;
    }

    public SpineLandscapeActor getWorldActor() {
        return userObject;
    }

    public Route getMyNavGraph() {
        return getNavGraph();
    }

    public Random getSharedRandom() {
        return getRandom();
    }

    public Random getLazyScriptHash() {
        return getRandom();
    }

    public SpineTrackEntry getFirstTrack() {
        return getTracks()[0];
    }

    public SpineTrackEntry[] getTrackEntries() {
        return getTracks();
    }

    public KClass<?> getCurrentStateClass() {
        return getCurrentCmdType();
    }

    public KClass<?> getCurrentCommandClass() {
        return getCurrentCmdType();
    }

    public SpineObject getBodySpine() {
        return getSpineObject();
    }

    public SpineTrackEntry playAnimationOnTrack(int track, String name, boolean loop, boolean queued) {
        return playTrack(track, name, loop, queued);
    }

    public SpineTrackEntry playKeyframesByName(int track, String name, boolean loop, boolean restart) {
        return playAnimation(track, name, loop, restart);
    }

    public void cancelTracks() {
        clearTracks();
    }

    public void queueMoveOffsetExact(int node, float x, float z) {
        queueMoveOffset(node, x, z);
    }

    public void waitForTrackThen(int track, float dt, Function0<Unit> onDone) {
        waitForTrack(track, dt, onDone);
    }

    private boolean gravityEnabled = true;

    /** Whether the actor is kept on the floor as it moves. */
    public boolean isGravityEnabled() {
        return gravityEnabled;
    }

    public boolean getGravityEnabled() {
        return gravityEnabled;
    }

    public void setGravityEnabled(boolean value) {
        gravityEnabled = value;
    }

    public void cancelActions() {
        clearCommands();
    }

    /** The description of the command running now; null when none runs. */
    public String getCurrentCommandName() {
        return _current == null ? null : _current.getDescription();
    }

    /** Whether it rains in the landscape now. */
    public boolean isRainWorld() {
        return "rain".equals(getLandscape().getContext().getWeather().getCurrent().getPrecipitation());
    }

    public SeasonalLandscape getVillageLandscape() {
        return (SeasonalLandscape) getLandscape();
    }

    public float getActorScale() {
        return getWorldScale();
    }

    private boolean freeRoam;

    /** A free-roaming actor walks its queued route as given, whatever its graph. */
    public boolean isFreeRoam() {
        return freeRoam;
    }

    public void setFreeRoam(boolean value) {
        freeRoam = value;
    }

    /** How bad the weather is for staying outside, 0 to 100: 100 while it rains. */
    public int getWeatherLevel() {
        return isRainWorld() ? 100 : 0;
    }

    /** Draws the skeleton's bones over the actor (a debugging aid). */
    public void setShowSkeleton(boolean value) {
        getSpineObject().setShowSkeleton(value);
    }

    /** The actor the script places in the scene. */
    public SpineLandscapeActor getTransform() {
        return userObject;
    }

    public SpineLandscapeActor addChildActor(String name, String animation, float scale) {
        return createSpineActor(name, animation, scale);
    }

    public SpineTrackEntry playTrack(int track, String name, boolean loop, boolean restart, boolean queue) {
        return playAnimation(track, name, loop, restart, queue);
    }
}
