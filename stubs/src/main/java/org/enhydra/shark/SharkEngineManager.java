// Stand-in for the Shark workflow engine's SharkEngineManager (the engine is served by no registry).
package org.enhydra.shark;

import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.standin.Admin;

/** Stand-in for the Shark workflow engine's SharkEngineManager: the engine's internal factories. */
public final class SharkEngineManager {

    private static final SharkEngineManager INSTANCE = new SharkEngineManager();

    private SharkEngineManager() {
    }

    public static SharkEngineManager getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return Admin.objectFactory(Shark.getInstance().getEngine());
    }

    public CallbackUtilities getCallbackUtilities() {
        return Shark.getInstance().getEngine();
    }
}
