/*
 * Maps a name to an integer value.
 */
package app.lookup;

public interface Resolver {

  int resolve(String name);
}
