/*
 * Tags each connection with the role of the other party relative to the given user, keeping all of
 * them in order, then filters by that tag on request.
 */
package com.alrezo.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Connections implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<Connection> connections;
	
	public Connections(List<Connection> connections, String userId) {
		this.connections = new ArrayList<Connection>();
		
		for (Connection c : connections) {
			User trainer = c.getTrainer();
			User jockey = c.getJockey();
			
			// If the user is the trainer, the other side is a jockey, so the type is JOCKEY; if
			// the user is the jockey, it is TRAINER. A connection matching neither is logged and
			// kept with its type unchanged, so both filters below leave it out.
			if (trainer.getId().equals(userId)) {
				c.setType(Connection.ConnectionType.JOCKEY);
				Log.i("Connections", "Jockey");
			} else if (jockey.getId().equals(userId)) {
				c.setType(Connection.ConnectionType.TRAINER);
				Log.i("Connections", "TRAINER");
			} else {
				Log.e("Connections", "No type");
			}
			
			this.connections.add(c);
		}
	}
	
	public List<Connection> getConnections() {
		return connections;
	}
	
	/**
	 * Builds a new list on each call, in the original order.
	 */
	public List<Connection> getTrainers() {
		List<Connection> trainers = new ArrayList<Connection>();
		
		for (Connection c : connections) {
			if (c.getType() == Connection.ConnectionType.TRAINER) {
				trainers.add(c);
			}
		}
		
		return trainers;
	}

	public List<Connection> getJockeys() {
		List<Connection> jockeys = new ArrayList<Connection>();
		
		for (Connection c : connections) {
			if (c.getType() == Connection.ConnectionType.JOCKEY) {
				jockeys.add(c);
			}
		}
		return jockeys;
	}
}
