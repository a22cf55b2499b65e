/*
 * Declares one callback, finish(), which an implementer can run when signalled.
 */
package co.kr.lanrivel.toeic;

public interface CallbackClass {
	
	public void finish();
}
