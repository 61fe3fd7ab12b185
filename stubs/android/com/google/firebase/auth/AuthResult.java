// Stand-in for Firebase Auth (see FirebaseAuth.java): the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
