package mvx.app.ds;

/**
 * Base of the program data structures; the runtime recognises them by type
 * (variable dumps, clearing).
 */
public abstract class GenericDS {
}
