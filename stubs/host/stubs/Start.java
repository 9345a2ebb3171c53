/*
 * The start: runs the app under Robolectric, its Android host here. Host starts the ECO server
 * stand-in, points the app's origin at it, and launches MainActivity; commands come from standard
 * input, one a line (see README).
 */
package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class Start {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Host.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
