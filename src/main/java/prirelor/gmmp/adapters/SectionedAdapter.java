/*
 * Adds no members of its own to CompositeAdapter and has only a no-argument constructor.
 */
package prirelor.gmmp.adapters;

/**
 * The library's composite list: a "Header" section of filter rows above the "Content" rows.
 */
public class SectionedAdapter extends CompositeAdapter {
    public SectionedAdapter() {
    }
}
