/*
 * Stand-in for the MongoDB server: mongo-java-server with its memory backend on localhost, loaded
 * with a seed (a JSON object that maps each collection name to its documents) through the MongoDB
 * driver. Everything is lost when it stops.
 */
package com.pg.stubs;

import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	/** Port 0 takes a free port; the server's getConnectionString() tells it. */
	@SuppressWarnings("unchecked")
	public static MongoServer start(int port, String database, String seedJson) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		try (MongoClient client = MongoClients.create(server.getConnectionString())) {
			MongoDatabase db = client.getDatabase(database);
			Document.parse(seedJson).forEach(
					(collection, documents) -> db.getCollection(collection).insertMany((List<Document>) documents));
		}
		return server;
	}
}
