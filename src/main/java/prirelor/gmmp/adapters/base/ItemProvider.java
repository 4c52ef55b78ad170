package prirelor.gmmp.adapters.base;

/**
 * The adapter of a list screen, as the screen hands it to its host.
 */
public interface ItemProvider {
}
