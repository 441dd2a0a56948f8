/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package ball.billiards.pool.game;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ball.billiards.pool.game.permission.C2D_MESSAGE";
  }
}
