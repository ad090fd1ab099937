// Stand-in for the licence library's callback interface (obfuscated names, as the game calls
// them): a allowed, b not licensed (with the policy's code), c an application error.
package com.a.a.a.a;

public interface m {
    void a(int policyResponse);

    void b(int policyResponse);

    void c(int errorCode);
}
