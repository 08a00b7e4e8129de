// Stand-in for the renderer (not the real engine): a skeleton body that plays one named animation
// and holds its child armatures by name.
package armature;

import java.util.HashMap;
import java.util.Map;

import skeleton.ChildArmature;

public class ArmatureBody {
    private final Map<String, ChildArmature> children = new HashMap<>();
    private String animation;
    private boolean playing;
    private boolean looping;

    public void selectAnimation(String name) {
        animation = name;
        playing = false;
    }

    public void play() {
        playing = animation != null;
    }

    public void setLooping(boolean value) {
        looping = value;
    }

    public ChildArmature findChildArmature(String name) {
        return children.get(name);
    }
}
