package com.ralranex.fuelfinder_lib.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConstantsTest {

    @Test
    public void everyFormOfACountryNameGivesItsHost() {
        assertEquals("gb.fuelfinder.example", Constants.getServer("great britain"));
        assertEquals("gb.fuelfinder.example", Constants.getServer("United Kingdom"));
        assertEquals("gb.fuelfinder.example", Constants.getServer("gb"));
        assertEquals("us.fuelfinder.example", Constants.getServer("us"));
        assertEquals("us.fuelfinder.example", Constants.getServer("UNITED STATES"));
        assertEquals("nl.fuelfinder.example", Constants.getServer("The Netherlands"));
        assertEquals("http://hk.fuelfinder.example", Constants.getBaseUrl("Hong Kong"));
        assertEquals("https://fr.fuelfinder.example/api/?method=", Constants.getUrl("FR"));
    }

    @Test
    public void anUnknownOrMissingCountryGivesTheDefaultHost() {
        assertEquals("gb.fuelfinder.example", Constants.getServer(null));
        assertEquals("gb.fuelfinder.example", Constants.getServer(""));
        assertEquals("gb.fuelfinder.example", Constants.getServer("Atlantis"));
    }

    @Test
    public void aMissingCopyIdGivesTheBlankThatCallersCompareWith() {
        // sCopyDeck is a public static map, so this entry stays for any later code that reads the
        // deck.
        Copy.sCopyDeck.put("4457", "OK");
        assertEquals("OK", Copy.getCopyString("4457"));
        // assertSame demands the very instance of the literal " ", which equal literals share, so
        // a caller testing a result with == " " finds out that an id is missing.
        assertSame(" ", Copy.getCopyString("no such id"));
    }
}
