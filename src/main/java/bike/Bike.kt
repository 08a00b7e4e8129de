/*
 * Mounts a bike clip onto a Man's skeleton and turns taps into riding distance, walk animation and
 * wheel spin. attach must run first: it switches the body to the Bike armature and inserts the
 * clip just above the right leg. It also moves the lamp, plus a new head light sprite when there
 * is a landscape view, onto the man, sets two bell sounds and subscribes to context, tap and
 * dispose events. Each tap calls drive, which stores wheelSpeed for BikeRider to read on each
 * tick. refreshLight retints the lamp and head light whenever the context's light changes.
 */
package bike

import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import app.math.Vector2
import app.landscape.download.LandscapeView
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.SpriteTree
import town.Child
import town.Man
import town.ManBody
import util.PathUtils
import kotlin.math.PI

class Bike(private val spriteTree: SpriteTree, private val landscapeView: LandscapeView?, private val man: Man, mc: Container) {
    val bikeClip: Container = mc
    private val lamp: DisplayObject
    @JvmField
    var wheelSpeed = 1f
    private var headLight: DisplayObject? = null
    /**
     * Counts taps; its value modulo 3 picks the distance of the next drive.
     */
    private var phase = 0
    /**
     * Stays 1 for adults and is 0.95 for a Child; it scales the wheel spin in drive.
     */
    private var scale = 1f

    init {
        lamp = bikeClip.getChildByName("lamp")
    }

    /**
     * On the man's disposal, removes the tap and context listeners and itself, so no further
     * events reach this bike.
     */
    private val manListener = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            man.onTap.remove(tapListener)
            man.onDisposed.remove(this)
            landscapeView?.landscapeContext()?.onChange?.remove(contextListener)
        }
    }

    private val tapListener = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            var dist = 0f
            // Example: with currentSpeed 10, taps drive 5, 5, 40, then repeat, since phase grows
            // only after drive.
            if (phase % 3 == 0) dist = man.currentSpeed() / 2f
            if (phase % 3 == 1) dist = man.currentSpeed() / 2f
            if (phase % 3 == 2) dist = man.currentSpeed() * 4
            drive(dist)
            phase++
        }
    }

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            if (delta.all || delta.light) {
                refreshLight()
            }
        }
    }

    fun attach() {
        if (man is Child) {
            scale = 0.95f
            bikeClip.setScaleX(0.7214391f)
            bikeClip.setScaleY(0.7214391f)
        }
        val body = man.body() as ManBody
        body.setArmatureName("Bike")
        body.setSkinName("default")
        bikeClip.setX(0f)
        bikeClip.setY(0f)
        val skeleton = body.armature()
        val bone = skeleton.findBone("LegRight").display() as DisplayObject
        val group = skeleton.container()
        // If the bone display is not a child of the group, indexOf gives -1 and the clip goes in
        // at index 0.
        val index = group.getChildren().indexOf(bone) + 1
        group.addChildAt(bikeClip, index)
        // lamp
        val lampPoint = Vector2(lamp.getX(), lamp.getY())
        // The lamp goes from bike clip space through global space into man space, so it keeps its
        // screen spot once moved onto the man; the point vector is reused as output.
        var global = bikeClip.localToGlobal(lampPoint, lampPoint)
        val lampPos = man.globalToLocal(global, global)
        lamp.setX(lampPos.coords()[0])
        lamp.setY(lampPos.coords()[1])
        man.addChild(lamp)
        // light
        if (landscapeView != null) {
            // The head light anchors at a fixed bike point scaled by vectorScale, then maps into
            // man space the same way as the lamp.
            lampPoint.coords()[0] = -47.5f * man.vectorScale
            lampPoint.coords()[1] = -82f * man.vectorScale
            global = bikeClip.localToGlobal(lampPoint, lampPoint)
            val lightPos = man.globalToLocal(global, global)
            val light = spriteTree.createSprite("HeadLight")
            light.setScaleX(man.vectorScale)
            light.setScaleY(man.vectorScale)
            light.setX(lightPos.coords()[0])
            light.setY(lightPos.coords()[1])
            light.setName("head_light")
            light.setAlpha(0.7f)
            man.addChild(light)
            headLight = light
        }
        refreshLight()
        val names = ArrayList<String>()
        for (i in 0 until 2) {
            val idx = i + 1
            names.add("bike_bell-" + PathUtils.formatNumber(idx))
        }
        man.soundNames = names.toTypedArray()
        landscapeView?.landscapeContext()?.onChange?.add(contextListener)
        man.onDisposed.add(manListener)
        man.onTap.add(tapListener)
    }

    fun drive(dist: Float) {
        man.applySpeed(dist)
        // Undoes the man's scale and vectorScale; for example getScale 0.5 and vectorScale 2 give
        // 1, so the animation advances 3.81 × dist.
        val scale = 1f / man.getScale() / man.vectorScale
        man.body().armature().animation().advance(3.81f * dist * scale)
        // Converted from degrees to radians
        var degrees = -dist * 1f * scale / bikeClip.getScaleX() * this.scale * PI / 180
        wheelSpeed = degrees.toFloat()
        man.updateVelocity()
    }

    protected fun refreshLight() {
        // With no landscape view, neither the lamp nor the light is tinted.
        val context = landscapeView ?: return
        val globalScale = context.camera().depth
        // The man's world Z over camera depth, passed as the depth ratio to each colour transform.
        val ratio = man.getWorldZ() / globalScale
        val scheme = context.landscapeContext().light
        var tf = headLight
        if (tf != null) {
            tf.setVisible(scheme.isDark())
            tf.requestColorTransform().let {
                context.landscapeContext().computeColorTransform(it, ratio, "light")
                tf.applyColorTransform()
            }
        }
        tf = lamp
        tf.requestColorTransform().let {
            // The lamp takes the "light" tint in the dark and the "ground" tint otherwise.
            context.landscapeContext().computeColorTransform(it, ratio, if (scheme.isDark()) "light" else "ground")
            tf.applyColorTransform()
        }
    }
}
