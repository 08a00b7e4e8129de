package bd

import android.content.Context
import gh.PhotoProvider

/** The device's photos for the landscape editor, read through [context]. */
class AndroidPhotoProvider(val context: Context) : PhotoProvider
