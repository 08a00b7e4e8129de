package fenneren

import rs.lib.mp.pixi.RenderTarget

/** The view of a photo landscape: [renderTarget] is its photo's render target once the photo is loaded. */
class FenneRenView(landscape: FenneRen) : app.landscape.download.LandscapeView(landscape) {
    var renderTarget: RenderTarget? = null
}
