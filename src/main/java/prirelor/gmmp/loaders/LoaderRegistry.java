/*
 * Registration point for screens that can hold pending loaders.
 */
package prirelor.gmmp.loaders;

import android.support.v4.app.Fragment;

/**
 * Where a screen registers to be handed pending loaders (see LoaderManager).
 */
public interface LoaderRegistry {
    void register(Fragment fragment);
}
