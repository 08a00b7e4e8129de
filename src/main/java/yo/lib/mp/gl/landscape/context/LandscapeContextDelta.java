package yo.lib.mp.gl.landscape.context;

/**
 * What changed in a landscape context since its last change event. {@link #all} means everything
 * is to be taken as changed.
 */
public class LandscapeContextDelta {
    public boolean all;
    public boolean dayChanged;
    public boolean timeChanged;
    public boolean season;
    public boolean weather;
    /** The light changed; the tint that follows it changes with it. */
    public boolean light;
    public boolean tintChanged;
    public boolean stateChanged;
    public boolean landscapeChanged;
    public boolean containersChanged;
    /** The context was reset, e.g. for a new location. */
    public boolean reset;

    public boolean getSeasonChanged() {
        return season;
    }

    public boolean getWeatherChanged() {
        return weather;
    }

    @Override
    public String toString() {
        return "LandscapeContextDelta(all=" + all + ", day=" + dayChanged + ", time=" + timeChanged + ", season=" + season
                + ", weather=" + weather + ", light=" + light + ", state=" + stateChanged + ", landscape=" + landscapeChanged + ")";
    }

    /** What of the moment changed; null when the moment did not change. */
    public MomentDelta momentDelta;

    public static class MomentDelta {
        /** The sun and moon positions moved with the moment. */
        public boolean astro;
    }
}
