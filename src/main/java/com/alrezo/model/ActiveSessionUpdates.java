/*
 * Parses a batch of session updates for one subscription and trims it to a small, time-ordered
 * window. The JSON constructor keeps at most one record and two crossings, then sortUpdates orders
 * them by getTime ascending. The other constructors start from a copy or an empty list. add and
 * clear change the list without re-sorting or trimming, and toJSONObject writes it in its current
 * order.
 */
package com.alrezo.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSessionUpdates {
	public String subscriptionId;
	public List<ActiveSessionUpdate> updates;
	
	private boolean hasRecord;
	private int crossingCounter;
	
	public ActiveSessionUpdates(JSONObject o) throws JSONException {
		subscriptionId = o.getString("subscriptionId");
		updates = new ArrayList<ActiveSessionUpdate>();
		
		JSONArray arr = o.getJSONArray("updates");
		
		crossingCounter = 0;
		hasRecord = false;
		
		// Keep the newest record and at most two newest crossings
		for (int i = arr.length()-1; i >= 0; i--) {
			// Walking backward, the first record and first two crossings seen are taken; for types
			// [C, R, C, C, R] at indexes 0 to 4, this keeps indexes 4, 3 and 2 and stops. The type
			// lookup sits outside the try, so a missing or unknown updateType aborts the whole
			// constructor.
			ActiveSessionUpdate.UpdateType type = ActiveSessionUpdate.UpdateType.valueOf(arr.getJSONObject(i).getString("updateType"));
			
			if (!hasRecord && type.equals(ActiveSessionUpdate.UpdateType.RECORD)) {
				try {
					updates.add(new ActiveSessionUpdate(arr.getJSONObject(i)));
					hasRecord = true;
					// A size of three means one record and two crossings are already held, so no
					// later entry could be accepted.
					if (updates.size() == 3) {
						break;
					}
				} catch (JSONException e) {
					// An entry that fails to parse is logged and skipped, and its slot stays free
					// for an earlier entry.
					Log.e(ActiveSessionUpdates.class.getSimpleName(), "Cannot parse update " + e.getMessage());
				}
			} else if ((crossingCounter < 2) && type.equals(ActiveSessionUpdate.UpdateType.CROSSING)) {
				try {
					updates.add(new ActiveSessionUpdate(arr.getJSONObject(i)));
					crossingCounter++;
					if (updates.size() == 3) {
						break;
					}
				} catch (JSONException e) {
					Log.e(ActiveSessionUpdates.class.getSimpleName(), "Cannot parse update " + e.getMessage());
				}
			}
		}
		
		// Replaces the walk order, which is newest first, with ascending time order.
		updates = sortUpdates();
	}
	
	public ActiveSessionUpdates(ActiveSessionUpdates updates) {
		// A new list holding the same update objects, so add or clear on the copy leave the source
		// list unchanged.
		this.updates = new ArrayList<ActiveSessionUpdate>(updates.updates);
		subscriptionId = new String(updates.subscriptionId);
	}
	
	public ActiveSessionUpdates(String subscriptionId) {
		updates = new ArrayList<ActiveSessionUpdate>();
		this.subscriptionId = subscriptionId;
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put("subscriptionId", subscriptionId);
		
		JSONArray arr = new JSONArray();
		for (ActiveSessionUpdate u : updates) {
			arr.put(u.toJSONObject());
		}
		
		obj.put("updates", arr);
		
		return obj;
	}
	
	public void add(ActiveSessionUpdate update) {
		updates.add(update);
	}
	
	public void clear() {
		updates.clear();
	}
	
	public int size() {
		return updates.size();
	}
	
	private List<ActiveSessionUpdate> sortUpdates() {
		List<ActiveSessionUpdate> sorted = new ArrayList<ActiveSessionUpdate>();

		ActiveSessionUpdate[] updates = this.updates.toArray(new ActiveSessionUpdate[0]);
		
		Arrays.sort(updates, new Comparator<ActiveSessionUpdate>() {

			@Override
			public int compare(ActiveSessionUpdate o1, ActiveSessionUpdate o2) {
				// Orders by getTime ascending; Arrays.sort on objects is stable, so updates with
				// equal times keep their walk order.
				return (o1.getTime() < o2.getTime() ?
						-1 :
						(o1.getTime() > o2.getTime() ?
								1 :
								0));
			}
		});
		
		for (int i = 0; i < updates.length; i++) {
			sorted.add(updates[i]);
		}
		
		return sorted;
	}
}
