/*
 * Keeps an append-only list of split times that is read back from the end.
 */
package com.alrezo.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The formatted split times of a followed session, in the order they arrived. getRecent gives the
 * newest and getLast the one before it; each is "" until that many splits exist.
 */
public class SplitTimesCollection {

	private List<String> splitTimes = new ArrayList<String>();

	public void add(String splitTime) {
		splitTimes.add(splitTime);
	}

	public String getRecent() {
		return getFromEnd(1);
	}

	public String getLast() {
		return getFromEnd(2);
	}

	private String getFromEnd(int position) {
		int size = splitTimes.size();
		// With ["1:02", "1:05", "0:59"], position 1 gives index 2, "0:59", and position 2 gives
		// index 1, "1:05"; with one split, position 2 gives "".
		return size >= position ? splitTimes.get(size - position) : "";
	}
}
