/*
 * Creates view models for the landscape organizer. LandscapeCategoriesViewModel comes from
 * ViewModelRegistry's factory, and any other class is built through its public no-argument
 * constructor. One lazily built factory is shared through instance.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import organizer.LandscapeCategoriesViewModel
import organizer.ViewModelRegistry

class ViewModelFactory() : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == LandscapeCategoriesViewModel::class.java) {
            return ViewModelRegistry.factory.createViewModel(modelClass) as T
        }

        // getConstructor throws NoSuchMethodException for a class without a public no-argument
        // constructor.
        val constructor = modelClass.getConstructor()
        return constructor.newInstance()
    }


    companion object InstanceProvider {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads share one factory.
         */
        private val lazyInstance = lazy { ViewModelFactory() }

        val instance: ViewModelFactory by lazyInstance


    }
}
