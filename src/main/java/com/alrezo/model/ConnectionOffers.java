/*
 * Splits connection offers into lists of the other party's users for the given user id, while
 * keeping every offer in a list of its own.
 */
package com.alrezo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionOffers implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private List<User> trainers;
	private List<User> jockeys;
	private List<User> allConnections;
	private List<ConnectionOffer> connectionOffers;
	
	public ConnectionOffers(List<ConnectionOffer> connectionOffers, String userId) {
		trainers = new ArrayList<User>();
		jockeys = new ArrayList<User>();
		allConnections = new ArrayList<User>();
		this.connectionOffers = new ArrayList<ConnectionOffer>();
		
		for (ConnectionOffer c : connectionOffers) {
			User trainer = c.getTrainer();
			User jockey = c.getJockey();
			
			// The trainer is checked first and is listed when it is not the user; otherwise the
			// jockey is listed unless it is also the user. For user u1, an offer of trainer u2 and
			// jockey u1 adds u2 to trainers, and trainer u1 with jockey u3 adds u3 to jockeys.
			if (!userId.equals(trainer.getId())) {
				trainers.add(trainer);
				allConnections.add(trainer);
			} else if (!userId.equals(jockey.getId())) {
				jockeys.add(jockey);
				allConnections.add(jockey);
			}
			this.connectionOffers.add(c);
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
	
	public List<ConnectionOffer> getConnectionOffers() {
		return connectionOffers;
	}
}
