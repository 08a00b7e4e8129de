package yo.host

import android.app.Application

/** The program's Application, named in the manifest. */
class YoWindowApplication : Application()
