/*
 * Stand-in for the Play services client library: the call that runs against a connected client
 * and completes a task source.
 */
package a0;

public interface i_2 {
    void c(Object client, Object source);
}
