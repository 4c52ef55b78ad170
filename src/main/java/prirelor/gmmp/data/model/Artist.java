/*
 * Immutable holder of one artist name, set by the constructor and returned unchanged.
 */
package prirelor.gmmp.data.model;

/**
 * An artist of the library, by name.
 */
public class Artist
{
    private final String name;

    public Artist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
