package b.a.a.a.a.d;

/**
 * Stand-in for the analytics SDK's disabled events strategy (an obfuscated library type that is
 * not served): a strategy that records and sends nothing.
 */
public class a_2 implements j {
}
