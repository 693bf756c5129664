// Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt): the project reads
// nothing from it.
package com.facebook;

public class Response {
}
