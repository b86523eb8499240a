package gr.fenlavel.lola.Singletons;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Holds the Tag Manager container holder loaded by TagManagerSingleton. getContainerHolder is null
 * until the first load has finished.
 */
public class ContainerHolderSingleton {

    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder c) {
        containerHolder = c;
    }
}
