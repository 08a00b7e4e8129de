package app.landscape.download

/** The three main colours of a landscape picture (ARGB), as the wallpaper reports them. */
class MpColors(val primary: Int, val secondary: Int, val tertiary: Int)
