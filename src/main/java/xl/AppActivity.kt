package xl

import base.BaseActivity
import geometry.Scheduler

/** A [BaseActivity] for screens whose content waits for the app host. */
abstract class AppActivity(scheduler: Scheduler) : BaseActivity(scheduler)
