/*
 * A one-argument callback; RatingBarDialog passes it the chosen whole-number rating.
 */
package co.kr.lanrivel.toeic;

public interface RunnableT <T> {
    public void run(T t);
}
