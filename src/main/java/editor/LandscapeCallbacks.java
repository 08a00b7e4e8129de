package editor;

/** The editor's activity: it collects what the editor hands back to its caller. */
public interface LandscapeCallbacks {
    void setResultParam(String key, Object value);
}
