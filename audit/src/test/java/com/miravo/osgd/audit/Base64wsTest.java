/*
 * Checks both encoders: the one-byte input shows each encoder's padding character, and the second
 * input, whose standard encoding holds '+' and '/', shows which encoder replaces them.
 */
package com.miravo.osgd.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Base64wsTest {

    @Test
    void encodesWithStarOrUrlStyleCharacters() {
        assertEquals("YQ**", Base64ws.base64_encode("a"));
        assertEquals("Pz8+Pj4/", Base64ws.base64_encode("??>>>?"));
        assertEquals("YQ..", Base64ws.base64_encodews("a"));
        assertEquals("Pz8-Pj4_", Base64ws.base64_encodews("??>>>?"));
    }
}
