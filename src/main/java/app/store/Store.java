package app.store;

/** The type that every store implements. */
public interface Store {
}
