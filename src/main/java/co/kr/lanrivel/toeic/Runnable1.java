/*
 * A callback that takes any number of string arguments.
 */
package co.kr.lanrivel.toeic;

public interface Runnable1 {
	public void run(String... args);
}
