// Stand-in for the renderer (not the real engine): the display-tree inspector of the engine's
// debug tools. There is no inspector here, so it is never enabled.
package rs.lib.mp.pixi;

public final class InspectorFolderController {
    private InspectorFolderController() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
