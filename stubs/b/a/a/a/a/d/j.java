package b.a.a.a.a.d;

/**
 * Stand-in for the analytics SDK's events strategy (an obfuscated library type that is not
 * served): the type the session strategies extend. Nothing calls its members.
 */
public interface j {
}
