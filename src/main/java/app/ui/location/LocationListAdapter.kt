package app.ui.location

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import locationui.R
import rs.lib.mp.ui.Controller

/**
 * Binds Controller items to list rows. Each row shows the title and summary in two text views and
 * stores the controller in the view's tag.
 */
class LocationListAdapter(context: Context, private val layoutResource: Int, objects: List<Controller>) : ArrayAdapter<Controller>(context, layoutResource, objects) {
   private val inflater: LayoutInflater

   init {
      // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
      val service = context.getSystemService("layout_inflater")
      this.inflater = service as LayoutInflater
   }

   override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      // Reuses the recycled row when given one. attachToRoot is false, so the parent supplies
      // layout params without the row being added to it.
      var view: View = convertView ?: this.inflater.inflate(this.layoutResource, parent, false)
      val item = this.getItem(position) as Controller?
      if (item != null) {
         (view.findViewById<View>(R.id.property_fragment_title) as TextView).text = item.title
         // A null summary becomes "" so a recycled row does not keep the previous row's summary
         // text.
         var value = item.summary
         if (value == null) {
            value = ""
         }

         (view.findViewById<View>(R.id.property_summary) as TextView).text = value
         view.tag = item
      }

      return view
   }
}
