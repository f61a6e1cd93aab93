// Stand-in for Firebase Storage (not served here, and its cloud can't be reached): it keeps the
// uploaded bytes in a local folder, the system property "sepriwias.almacenamiento" or else
// firebase-storage in the temporary folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        String carpeta = System.getProperty("sepriwias.almacenamiento",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        return new StorageReference(new File(carpeta));
    }
}
