// Stand-in for firebase-auth's AuthCredential (no registry serves firebase-auth).
package com.google.firebase.auth;

public class AuthCredential {
}
