package prirelor.gmmp.loaders;

/**
 * The LoaderRegistry under the name the pager screens use.
 */
public interface LoaderHost extends LoaderRegistry {
}
