/*
 * Checks that decodeParam, given the same second argument, returns the text that encodeParam was
 * given.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParamCodecTest {
    @Test
    public void decodeReversesEncode() {
        String value = "user_name=admin&role=Administrator";
        assertEquals(value, ParamCodec.decodeParam(ParamCodec.encodeParam(value, 2), 2));
    }
}
