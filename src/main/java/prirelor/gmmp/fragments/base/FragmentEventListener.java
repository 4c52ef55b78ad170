/*
 * Callback for a screen that receives finished loader results.
 */
package prirelor.gmmp.fragments.base;

import prirelor.gmmp.loaders.LoaderResult;

/**
 * A screen told of a finished load by the app's LoaderManager.
 */
public interface FragmentEventListener {
    void onLoaderResult(LoaderResult loaderResult);
}
