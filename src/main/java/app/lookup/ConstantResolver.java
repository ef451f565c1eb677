/*
 * Resolves every name, including null, to the same fixed number.
 */
package app.lookup;

public class ConstantResolver implements Resolver {

  @Override
  public int resolve(String name) {
    return 327;
  }
}
