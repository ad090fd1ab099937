// Stand-in for the licence library's obfuscator. It keeps nothing: the licence-server stand-in
// (class i) refuses every check, so nothing is ever stored.
package com.a.a.a.a;

public class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
