package ih

import android.content.Context

/**
 * Landscape storage's access to documents of the storage access framework, through the app's
 * context.
 */
class AndroidDocumentSystem(val context: Context)
