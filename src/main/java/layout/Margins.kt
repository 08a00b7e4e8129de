package layout

/** Room kept around content, side by side; [all] sets the four at once. */
class Margins {
    var left = 0f
    var top = 0f
    var right = 0f
    var bottom = 0f

    var all: Float
        get() = left
        set(value) {
            left = value
            top = value
            right = value
            bottom = value
        }
}
