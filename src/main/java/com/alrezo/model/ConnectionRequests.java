/*
 * Splits connection requests into lists of the other party's users for the given user id, while
 * keeping every request in a list of its own.
 */
package com.alrezo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionRequests implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private List<User> trainers;
	private List<User> jockeys;
	private List<User> allConnections;
	private List<ConnectionRequest> connectionRequests;
	
	public ConnectionRequests(List<ConnectionRequest> connectionRequests, String userId) {
		trainers = new ArrayList<User>();
		jockeys = new ArrayList<User>();
		allConnections = new ArrayList<User>();
		this.connectionRequests = new ArrayList<ConnectionRequest>();
		
		for (ConnectionRequest c : connectionRequests) {
			User trainer = c.getTrainer();
			User jockey = c.getJockey();
			
			// The trainer wins when it is not the user; only when the user is the trainer is the
			// jockey considered, and it is skipped if it is the user as well. For user u1, trainer
			// u1 with jockey u3 puts u3 in jockeys, while trainer u2 with jockey u1 puts u2 in
			// trainers.
			if (!userId.equals(trainer.getId())) {
				trainers.add(trainer);
				allConnections.add(trainer);
			} else if (!userId.equals(jockey.getId())) {
				jockeys.add(jockey);
				allConnections.add(jockey);
			}
			this.connectionRequests.add(c);
		}
	}
	
	public List<User> getTrainers() {
		return trainers;
	}

	public List<User> getJockeys() {
		return jockeys;
	}

	public List<User> getAllConnections() {
		return allConnections;
	}

	public List<ConnectionRequest> getConnectionRequests() {
		return connectionRequests;
	}
}
