// Stand-in for the server's public temp storage API: a token, equal by its text, so a caller may
// rebuild it from that text.
package com.e1c.g5rt.tempstorage.app.api;

public record TempFileToken(String value) {

    public static TempFileToken create(String value) {
        return new TempFileToken(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
