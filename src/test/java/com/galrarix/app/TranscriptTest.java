/*
 * Plain JUnit tests, with no Android runtime, of Transcript's caption parsing, summary, question
 * search and time stamps. cues places segment i at i × 30000 ms.
 */
package com.galrarix.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscriptTest {
    static List<Transcript.Seg> cues(String... t) {
        List<Transcript.Seg> l = new ArrayList<>();
        for (int i = 0; i < t.length; i++) l.add(new Transcript.Seg(i * 30000L, t[i]));
        return l;
    }

    /**
     * The repeated "Hello & welcome" cue and the cue with the unreadable start are dropped. The
     * SRT cue with CRLF line endings starts at 1:02,500, which is 62500 ms, and its two lines are
     * joined with a space.
     */
    @Test public void parsesVttAndSrtDroppingTagsAndRepeats() {
        List<Transcript.Seg> s = Transcript.parseVtt("WEBVTT\n\n00:00:01.000 --> 00:00:04.000 align:start\n<c>Hello</c> &amp; welcome\n\n"
            + "00:00:04.000 --> 00:00:06.000\nHello &amp; welcome\n\n2\r\n00:01:02,500 --> 00:01:05,000\r\nsecond\r\nline\r\n\r\nbad --> 00:00:09.000\nlost\n");
        assertEquals(2, s.size());
        assertEquals(1000, s.get(0).startMs); assertEquals("Hello & welcome", s.get(0).text);
        assertEquals(62500, s.get(1).startMs); assertEquals("second line", s.get(1).text);
    }

    /**
     * The two cues sharing koshary, rice and lentils are chosen and come back in time order, at 0
     * and 60000. Asking for 5 from 4 cues returns all 4.
     */
    @Test public void summarizeKeepsTheTopWindowsInTimelineOrder() {
        List<Transcript.Seg> s = Transcript.summarize(cues("cooking koshary rice lentils", "weather today", "koshary rice lentils sauce onions", "random stuff"), 2);
        assertEquals(2, s.size());
        assertEquals(0, s.get(0).startMs); assertEquals(60000, s.get(1).startMs);
        assertEquals(4, Transcript.summarize(cues("a", "b", "c", "d"), 5).size());
    }

    /**
     * The cue at 30000 holds both "cook" and "lentils", so it ranks above the cue at 60000.
     * "develop" finds "developer", and "the and" finds nothing. stamp turns 3725000 ms into 1 h 2
     * min 5 s, and under an hour it drops the hour field.
     */
    @Test public void askRanksMatchingWindowsBestFirst() {
        List<Transcript.Seg> c = cues("the weather today", "we cook the lentils slowly", "lentils are cheap", "developer tools");
        List<Transcript.Seg> a = Transcript.ask(c, "cook lentils", 5);
        assertEquals(2, a.size());
        assertEquals(30000, a.get(0).startMs); assertEquals(60000, a.get(1).startMs);
        assertEquals(90000, Transcript.ask(c, "develop", 3).get(0).startMs);
        assertTrue(Transcript.ask(c, "the and", 3).isEmpty());
        assertEquals("1:02:05", Transcript.stamp(3725000));
        assertEquals("02:05", Transcript.stamp(125000));
    }
}
