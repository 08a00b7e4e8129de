package yo.radar

import android.os.Bundle
import activity.BaseFragmentActivity
import radar.RadarFragment
import yo.app.R
import yo.lib.mp.model.YoModel

/** Hosts the radar map of a location; its extras are RadarFragment.buildArgs. */
class RadarActivity : BaseFragmentActivity(YoModel.buildAsyncAccess(), R.id.radar_container) {
    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.radar_activity)
    }

    override fun doCreateFragment(savedInstanceState: Bundle?) = RadarFragment().apply { arguments = intent.extras }
}
