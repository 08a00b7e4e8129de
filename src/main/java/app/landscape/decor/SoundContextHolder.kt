/*
 * Keeps the SoundContext given at construction; dispose does nothing.
 */
package app.landscape.decor

import yo.lib.mp.gl.sound.SoundContext

class SoundContextHolder(private val soundContext: SoundContext) {

    fun dispose() {
    }

}
