package activityresult

import androidx.fragment.app.Fragment

/** Ties a fragment to the result manager that its started activities answer. */
class ResultDelegate(val fragment: Fragment, val manager: ResultManager)
