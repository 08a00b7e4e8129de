/*
 * Stacks the temperature indicator above the inspector folder and ties the inspector's visibility
 * to the folder. A tap on the indicator calls the folder's tap. The folder's open-change signal
 * then shows the inspector exactly while the folder is open. setWeather hands the same weather to
 * both views.
 */
package app.hud;

import app.forecast.WeatherModel;
import app.inspector.Inspector;
import app.inspector.InspectorFolder;
import landscape.ui.LandscapeIndicator;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.MotionEvent;
import widget.UiContainer;

/**
 * The top of the HUD: the temperature indicator, and under it the inspector with the weather
 * details, shown while its folder is open. A tap on the indicator opens or closes the folder.
 */
public class TopPanel extends UiContainer {
    private final LandscapeIndicator indicator = new LandscapeIndicator();
    private final Inspector inspector = new Inspector();
    private final InspectorFolder inspectorFolder = new InspectorFolder();
    private final EventListener<MotionEvent> indicatorTapListener = this::onIndicatorMotion;
    private final EventListener<Object> folderListener = this::onFolderChange;

    public TopPanel() {
        addChild(indicator);
        addChild(inspectorFolder);
        inspectorFolder.addChild(inspector);
        // Starts hidden, matching the folder, which begins closed.
        inspector.setVisible(false);
        indicator.setInteractive(true);
        indicator.onMotion.add(indicatorTapListener);
        inspectorFolder.getOnOpenChange().add(folderListener);
    }

    private void onIndicatorMotion(MotionEvent e) {
        // Only taps reach the folder; other motion events are ignored.
        if (e.isTap()) inspectorFolder.tap();
    }

    private void onFolderChange(Object e) {
        inspector.setVisible(inspectorFolder.isOpen());
    }

    public LandscapeIndicator getIndicator() {
        return indicator;
    }

    public Inspector getInspector() {
        return inspector;
    }

    public InspectorFolder getInspectorFolder() {
        return inspectorFolder;
    }

    /** Shows the location's weather. */
    public void setWeather(WeatherModel weather) {
        indicator.setWeather(weather);
        inspector.setWeather(weather);
    }

    @Override
    protected void doLayout() {
        indicator.validate();
        inspector.validate();
        inspectorFolder.setY(indicator.getHeight());
        // The panel takes the wider child's width and the sum of both heights; a hidden inspector
        // still counts. For example, an indicator of 100x30 and an inspector of 140x60 give a
        // panel of 140x90.
        setSize(Math.max(indicator.getWidth(), inspector.getWidth()), indicator.getHeight() + inspector.getHeight(), false);
    }
}
