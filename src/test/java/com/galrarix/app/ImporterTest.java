/*
 * Feeds Importer.parseSubs subscription exports in three shapes: a nested JSON document, one JSON
 * object per line, and CSV or outline lines. Results are compared through ids, which joins each
 * pair as id=name; in list order.
 */
package com.galrarix.app;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class ImporterTest {
    /**
     * Both are 24 characters starting with UC, the channel-id form the parsers must find.
     */
    static final String A = "UCsalmaKitchen000000000A", B = "UCtechSimple00000000000B";
    static String ids(List<String[]> l) { StringBuilder s = new StringBuilder(); for (String[] x : l) s.append(x[0]).append('=').append(x[1]).append(';'); return s.toString(); }

    @Test public void jsonDocumentWalksNestedObjects() {
        String newPipe = "{\"app_version\":\"0.27\",\"subscriptions\":[{\"service_id\":0,\"url\":\"https://www.youtube.com/channel/" + A
            + "\",\"name\":\"مطبخ سلمى\"},{\"service_id\":0,\"url\":\"https://www.youtube.com/channel/" + B + "\",\"name\":\"\"}]}";
        // An empty name falls back to the id itself.
        assertEquals(A + "=مطبخ سلمى;" + B + "=" + B + ";", ids(Importer.parseSubs(newPipe)));
    }

    @Test public void jsonPerLineSkipsBrokenLinesAndLaterNamesWin() {
        String freeTube = "{\"_id\":\"allChannels\",\"subscriptions\":[{\"id\":\"" + A + "\",\"name\":\"Salma\"}]}\n{broken\n"
            + "{\"channelId\":\"" + B + "\",\"title\":\"Tech\"}\n{\"id\":\"" + A + "\",\"channelName\":\"Salma Kitchen\"}";
        // The broken line is skipped. A seen again later takes the later name but keeps its first
        // position.
        assertEquals(A + "=Salma Kitchen;" + B + "=Tech;", ids(Importer.parseSubs(freeTube)));
    }

    @Test public void linesTakeTheLastCsvColumnOrTheId() {
        String takeout = "Channel Id,Channel Url,Channel Title\n" + A + ",http://www.youtube.com/channel/" + A + ",\"Salma Kitchen\"\n"
            + "<outline text=\"Tech\" xmlUrl=\"https://www.youtube.com/feeds/videos.xml?channel_id=" + B + "\"/>\n";
        // The CSV row takes its quoted last column as the name, and the outline line, with no name
        // taken from it, falls back to the id.
        assertEquals(A + "=Salma Kitchen;" + B + "=" + B + ";", ids(Importer.parseSubs(takeout)));
        // Text that is neither JSON nor a known line still yields an id found in it, named by
        // itself. Null input gives an empty list.
        assertEquals(A + "=" + A + ";", ids(Importer.parseSubs("[not json " + A)));
        assertTrue(Importer.parseSubs(null).isEmpty());
    }
}
