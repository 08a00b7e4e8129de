package base

import geometry.Scheduler

/** A [BaseActivity] for screens whose content waits for the model load. */
abstract class BaseModelActivity(scheduler: Scheduler) : BaseActivity(scheduler)
