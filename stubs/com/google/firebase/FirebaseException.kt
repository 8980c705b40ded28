// Stand-in for the Firebase common exceptions (firebase-common is not served here).
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

class FirebaseNetworkException(message: String) : FirebaseException(message)
