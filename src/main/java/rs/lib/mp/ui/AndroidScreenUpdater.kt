package rs.lib.mp.ui

import android.content.Context

/** Keeps the Android screen of [context] in step with the window. */
class AndroidScreenUpdater(val context: Context) : ScreenUpdater
