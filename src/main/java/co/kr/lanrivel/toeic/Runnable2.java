/*
 * A download callback: run gets the saved file names, or the error map.
 */
package co.kr.lanrivel.toeic;

import java.util.HashMap;

public interface Runnable2 {
	public void run(String... args);
	public void run(HashMap<String, String> errMsg);
}
