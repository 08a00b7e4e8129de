/*
 * Shows four decoration actors on the landscape only while the landscape context is active and its
 * state contains 1, and disposes them when either condition stops holding. refreshDecorations
 * compares that condition with the decorated flag and adds or clears only on a change, so repeated
 * validate calls or context changes never duplicate actors. onContextChange calls it only for full
 * or state changes, and truncate clears whatever is shown. Every actor is both added to the
 * container and kept in the decorations list, which is the list clearDecorations disposes.
 */
package app.landscape.decor

import actors.DecorationActor
import app.landscape.download.LandscapeComponent
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta as ContextDelta
import random.RandomUtils

class AmericanaDecorator : LandscapeComponent() {
    private var decorated = false
    private val decorations = ArrayList<DecorationActor>()

    private fun addDecorations() {
        // Throws ClassCastException if the landscape is not an AmericanaLandscape, and
        // checkNotNull throws if it has no terrain.
        val ts = getLandscapeView().getLandscape()
        val terrain = (ts as AmericanaLandscape).getLandPart().getTerrain()
        checkNotNull(terrain)
        // Degrees to radians
        val d = 180.0
        var b = newDecoration()
        b.setScreenX(this.getVectorScale() * 218.0f)
        // Random tilt between -10 and 10 degrees, turned into radians; 10 degrees gives π·10/180 ≈
        // 0.175.
        b.setRotation((Math.PI * RandomUtils.range(-10.0F, 10.0F) / d).toFloat())
        // Depth comes from the terrain at a scaled distance, raised by 50 scaled units; at vector
        // scale 2 that is worldZAt(2240) + 100.
        b.setWorldZ(terrain.worldZAt(this.getVectorScale() * 1120.0F) + this.getVectorScale() * 50.0F)
        b.setY(b.getY() + this.getVectorScale() * 25.0F)
        b.setScale(1.2F as Float)
        this.addDecoration(b)

        b = newDecoration()
        b.setScreenX(this.getVectorScale() * 540.0f)
        b.setRotation((Math.PI * RandomUtils.range(-10.0F, 10.0F) / d).toFloat())
        b.setWorldZ(terrain.worldZAt(this.getVectorScale() * 1139.0F))
        b.setScale(1.2F as Float)
        this.addDecoration(b)

        b = newDecoration()
        b.setScreenX(this.getVectorScale() * 840.0f)
        b.setRotation((Math.PI * RandomUtils.range(-10.0F, 10.0F) / d).toFloat())
        b.setWorldZ(terrain.worldZAt(this.getVectorScale() * 1130.0F))
        b.setScale(0.9F as Float)
        this.addDecoration(b)

        b = newDecoration()
        b.setScreenX(this.getVectorScale() * 450.0f)
        b.setRotation((Math.PI * RandomUtils.range(-10.0F, 10.0F) / d).toFloat())
        b.setWorldZ(terrain.worldZAt(this.getVectorScale() * 1250.0F))
        b.setScale(1.5F as Float)
        this.addDecoration(b)
    }

    /**
     * Both steps are needed: the container shows the actor, and the list is the only record
     * clearDecorations uses to dispose it.
     */
    private fun addDecoration(decoration: DecorationActor) {
        getContainer().addChild(decoration)
        decorations.add(decoration)
    }

    private fun newDecoration(): DecorationActor {
        val b = DecorationActor(getLandscapeView())
        b.setZOrderUpdateEnabled(true)
        return b
    }

    private fun clearDecorations() {
        val size = decorations.size

        for (i in 0 until size) {
            decorations.get(i).dispose()
        }

        decorations.clear()
    }

    private fun refreshDecorations() {
        var decorate = true
        val context = getLandscape().context
        if (!context.getState().has(1) || !context.isActive()) {
            decorate = false
        }

        // Acts only on transitions; when the flag already matches the condition, nothing is added
        // or disposed.
        if (decorated != decorate) {
            decorated = decorate
            if (decorated) {
                addDecorations()
            } else {
                clearDecorations()
            }
        }
    }

    override fun truncate() {
        if (decorated) {
            decorated = false
            clearDecorations()
        }
    }

    override fun onContextChange(delta: ContextDelta) {
        if (delta.all || delta.stateChanged) {
            refreshDecorations()
        }
    }
    override fun validate() {
        refreshDecorations()
    }
}
