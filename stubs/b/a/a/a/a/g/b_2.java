package b.a.a.a.a.g;

/**
 * Stand-in for the analytics SDK's settings data (an obfuscated library type that is not
 * served): only passed around, never read.
 */
public class b_2 {
}
