/*
 * Turns WebVTT or SRT subtitle text into timed text segments and works on them with word
 * statistics alone. parseVtt extracts cues, and windows merges consecutive cues into chunks of a
 * set duration. summarize and ask both window the cues and tokenize each window with tokens.
 * summarize keeps the top n 30-second windows in timeline order, while ask scores 20-second
 * windows against a query and returns them best first. stamp formats a millisecond offset for
 * display.
 */
package com.galrarix.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure-Java transcript toolkit: VTT (SRT tolerated) parsing into cue segments,
 * time windows, and two extractive (no-model) skills — a ranked key-point
 * summary and TF-IDF passage search.
 */
public class Transcript {

  public static class Seg {
    public long startMs;
    public String text;

    public Seg(long s, String t) {
      startMs = s;
      text = t;
    }
  }

  /**
   * Accepts h:m:s or m:s with either decimal mark; "00:01:02,500" gives (60 + 2.5) * 1000 = 62500.
   * Any unparsable text, including a single field with no colon, yields -1.
   */
  static long parseTime(String t) {
    String[] p = t.trim().replace(',', '.').split(":");
    try {
      long h = 0, m = 0;
      double sec;
      if (p.length == 3) {
        h = Long.parseLong(p[0]);
        m = Long.parseLong(p[1]);
        sec = Double.parseDouble(p[2]);
      } else {
        m = Long.parseLong(p[0]);
        sec = Double.parseDouble(p[1]);
      }
      return (long) ((h * 3600 + m * 60 + sec) * 1000.0);
    } catch (Exception e) {
      return -1;
    }
  }

  /** Cue blocks parsed from VTT or SRT — consecutive duplicate cue texts dropped. */
  public static List<Seg> parseVtt(String vtt) {
    List<Seg> out = new ArrayList<>();
    if (vtt == null) return out;
    String[] lines = vtt.split("\\r?\\n");
    for (int i = 0; i < lines.length; i++) {
      int arrow = lines[i].indexOf("-->");
      if (arrow < 0) continue;
      // Only the text before the arrow is parsed, so cue settings after the end time never affect
      // the start. SRT index lines have no arrow and are skipped.
      long st = parseTime(lines[i].substring(0, arrow));
      if (st < 0) continue;
      StringBuilder sb = new StringBuilder();
      int j = i + 1;
      for (; j < lines.length; j++) {
        if (lines[j].trim().isEmpty()) break;
        sb.append(' ').append(lines[j]);
      }
      String t = sb.toString().replaceAll("<[^>]*>", "").replace("&amp;", "&").replace("&gt;", ">")
          .replace("&lt;", "<").replace("&#39;", "'").replace("&quot;", "\"")
          .replaceAll("\\s+", " ").trim();
      // Only a cue that repeats the one just before it is dropped; the same text later in the
      // transcript is kept.
      if (!t.isEmpty() && (out.isEmpty() || !out.get(out.size() - 1).text.equals(t))) out.add(new Seg(st, t));
      // Jumps to the blank line that ended the block, and the loop's increment then steps past it.
      i = j;
    }
    return out;
  }

  /** Group cues into ~windowMs windows. */
  public static List<Seg> windows(List<Seg> cues, long windowMs) {
    List<Seg> out = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    long start = -1;
    for (Seg c : cues) {
      if (start < 0) start = c.startMs;
      // With windowMs 30000 and cues at 0, 12000 and 31000, the first two share a window and the
      // cue at 31000 opens a new one. A window's text can therefore run past windowMs.
      if (c.startMs - start >= windowMs && sb.length() > 0) {
        out.add(new Seg(start, sb.toString().trim()));
        sb.setLength(0);
        start = c.startMs;
      }
      sb.append(' ').append(c.text);
    }
    // An empty cue list gives an empty result.
    if (sb.length() > 0) out.add(new Seg(start >= 0 ? start : 0, sb.toString().trim()));
    return out;
  }

  static final Set<String> STOP = new HashSet<>(Arrays.asList(
      "the", "and", "that", "this", "with", "for", "are", "was", "you", "your", "have", "not", "but", "from", "they",
      "them", "what", "when", "will", "can", "all", "just", "like", "about", "there", "their", "here", "then", "than",
      "been", "were", "would", "could", "into", "out", "get", "got", "its", "our", "very", "also",
      "في", "من", "على", "إلى", "الى", "عن", "ده", "دي", "دا", "ما", "مش", "لا", "هو", "هي", "هم", "كان", "كانت",
      "اللي", "الي", "ان", "أن", "إن", "انه", "أنه", "كل", "بس", "يعني", "لما", "لو", "او", "أو", "ثم", "هذا", "هذه",
      "ذلك", "التي", "الذي", "كده", "انا", "أنا", "احنا", "انت", "أنت", "مع", "عشان", "علشان", "قد", "لقد", "كما", "هنا", "هناك", "اللى"));

  /** Lowercased word tokens of at least 3 characters, stop words removed, light stem for matching. */
  public static List<String> tokens(String s) {
    List<String> out = new ArrayList<>();
    // Splits on every run of characters that are neither letters nor digits. The article strip
    // needs more than 4 characters, so a six-letter word loses its first two and short words keep
    // them.
    for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
      if (w.length() < 3 || STOP.contains(w)) continue;
      if (w.startsWith("ال") && w.length() > 4) w = w.substring(2); // strip Arabic article
      out.add(w);
    }
    return out;
  }

  /** Extractive summary: the top-N informative 30s windows, shown in timeline order. */
  public static List<Seg> summarize(List<Seg> cues, int n) {
    List<Seg> ws = windows(cues, 30000);
    // With no more windows than n, every window is returned unranked.
    if (ws.size() <= n) return ws;
    Map<String, Integer> tf = new HashMap<>();
    // Counts every occurrence across the whole transcript, so windows using the transcript's
    // recurring terms score highest.
    for (Seg w : ws) for (String t : tokens(w.text)) tf.put(t, tf.getOrDefault(t, 0) + 1);
    double[] score = new double[ws.size()];
    for (int i = 0; i < ws.size(); i++) {
      List<String> tk = tokens(ws.get(i).text);
      if (tk.isEmpty()) continue;
      double s = 0;
      Set<String> seen = new HashSet<>();
      // Each distinct token adds log(1 + count). For tokens [a, a, b] with counts a=5 and b=1: (ln
      // 6 + ln 2) / sqrt 3 ≈ 2.48 / 1.73 ≈ 1.43. The square root damps long windows.
      for (String t : tk) if (seen.add(t)) s += Math.log(1 + tf.get(t));
      score[i] = s / Math.sqrt(tk.size());
    }
    Integer[] idx = new Integer[ws.size()];
    for (int i = 0; i < idx.length; i++) idx[i] = i;
    // Sorts descending by score; the object sort is stable, so tied windows keep their timeline
    // order.
    Arrays.sort(idx, (a, b) -> Double.compare(score[b], score[a]));
    List<Integer> pick = new ArrayList<>();
    for (int i = 0; i < n; i++) pick.add(idx[i]);
    // Puts the chosen indices back into ascending order, so the output follows the timeline.
    Collections.sort(pick);
    List<Seg> out = new ArrayList<>();
    for (int i : pick) out.add(ws.get(i));
    return out;
  }

  /** TF-IDF over 20s windows with prefix matching: best-matching passages, best first. */
  public static List<Seg> ask(List<Seg> cues, String q, int n) {
    List<Seg> ws = windows(cues, 20000);
    List<String> qt = tokens(q);
    if (qt.isEmpty() || ws.isEmpty()) return new ArrayList<>();
    Map<String, Integer> df = new HashMap<>();
    List<Set<String>> sets = new ArrayList<>();
    for (Seg w : ws) {
      Set<String> s = new HashSet<>(tokens(w.text));
      sets.add(s);
      // The set removes repeats, so df counts the windows that contain a token, not its
      // occurrences.
      for (String t : s) df.put(t, df.getOrDefault(t, 0) + 1);
    }
    double[] score = new double[ws.size()];
    for (int i = 0; i < ws.size(); i++)
      for (String t : qt) {
        boolean hit = sets.get(i).contains(t);
        if (!hit) for (String x : sets.get(i)) {
          // Prefix matching applies only when both tokens are longer than 4 characters; "develop"
          // matches "developer". Such a hit is still weighted by the query token's df, which may
          // be 0.
          if (x.length() > 4 && t.length() > 4 && (x.startsWith(t) || t.startsWith(x))) {
            hit = true;
            break;
          }
        }
        // The +2 keeps the weight positive even for a term found in every window: with N=10 and
        // df=10, ln(10/11 + 2) ≈ 1.07. A token repeated in the query adds its weight again.
        if (hit) score[i] += Math.log(ws.size() / (1.0 + df.getOrDefault(t, 0)) + 2.0);
      }
    Integer[] idx = new Integer[ws.size()];
    for (int i = 0; i < idx.length; i++) idx[i] = i;
    Arrays.sort(idx, (a, b) -> Double.compare(score[b], score[a]));
    List<Seg> out = new ArrayList<>();
    // Windows scoring zero are dropped, so fewer than n may come back.
    for (int i = 0; i < Math.min(n, idx.length); i++) if (score[idx[i]] > 0) out.add(ws.get(idx[i]));
    return out;
  }

  /**
   * For 3725000 ms, s=3725, giving "1:02:05"; under an hour the hour field is left out, as in
   * "02:05".
   */
  public static String stamp(long ms) {
    long s = ms / 1000;
    return (s / 3600 > 0 ? (s / 3600) + ":" : "") + String.format("%02d:%02d", (s % 3600) / 60, s % 60);
  }
}
