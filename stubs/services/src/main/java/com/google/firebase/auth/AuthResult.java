// Stand-in for Firebase Authentication (firebase-auth) written for this app.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
