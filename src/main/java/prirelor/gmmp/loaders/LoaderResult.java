package prirelor.gmmp.loaders;

/**
 * A finished load, as told to a FragmentEventListener.
 */
public class LoaderResult {
}
