package re

import android.content.Context

/**
 * Landscape storage's access to plain files, through the app's context.
 */
class AndroidFileSystem(val context: Context)
