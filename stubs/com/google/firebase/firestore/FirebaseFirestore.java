/*
 * Stand-in for Firestore, which is not served here: a small document store read from the JSON
 * file named by the system property "firestore.data", shaped
 * {"<collection>": {"<document id>": {"<field>": value}}}.
 */
package com.google.firebase.firestore;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
