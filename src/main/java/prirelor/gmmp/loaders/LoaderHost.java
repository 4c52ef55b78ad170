package prirelor.gmmp.loaders;

import prirelor.gmmp.fragments.PagerFragment;

/**
 * Keeps the pages that load their content through it.
 */
public interface LoaderHost
{
    void register(PagerFragment fragment);
}
