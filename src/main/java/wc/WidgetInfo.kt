package wc

/** One home-screen widget: the location it shows and its type (3 and 6 also show a forecast). */
class WidgetInfo(val locationId: String, val widgetType: Int)
