// Stand-in for the renderer (not the real engine): the skeleton runtime and its managers.
package app.spine;

import java.util.HashSet;

public final class SpineEngine {
    private static final Runtime runtime = new Runtime();

    private SpineEngine() {
    }

    public static Runtime getRuntime() {
        return runtime;
    }

    public static final class Runtime {
        private final Native nativeRuntime = new Native();

        public Native getNative() {
            return nativeRuntime;
        }

        /** Whether the manager is one that was made and not yet destroyed. */
        public boolean checkConsistency(long managerId) {
            return nativeRuntime.managers.contains(managerId);
        }
    }

    public static final class Native {
        private final HashSet<Long> managers = new HashSet<>();
        private long nextId = 1;

        public synchronized long createSpineManager() {
            long id = nextId++;
            managers.add(id);
            return id;
        }

        public synchronized void destroySpineManager(long managerId) {
            if (!managers.remove(managerId)) throw new IllegalStateException("no spine manager " + managerId);
        }
    }
}
