package yo.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import yo.app.R

/** The launcher activity: the main screen. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
    }
}
