/*
 * Stand-in for the speech and song recognition servers (the echo.fcgi route the voice search and
 * the song recognition post to), which can't be had. It recognizes no real speech or music: it
 * reads a clip as a row of tones, one symbol a tone, and answers from the catalogue. A tone of
 * 400 + 100 * k Hz is symbol k; silence or a change of pitch ends a symbol. Voice search (PCM at
 * 8000 Hz) reads k 0..25 as the letters a..z and 26 as a space, and answers the words heard and
 * the catalogue titles holding them; song recognition (product 1283, per-frame features: log
 * energy in 1/100 dB and zero crossings of 20 ms frames) reads k 0..9 as the digits of a song id
 * and answers that catalogue song as soon as the digits heard spell it, or err_no -4 once no
 * catalogue id can match.
 */
package com.musicapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the recognition posts: each package is kept by its global_key; voice search answers at
 * its last package (idx < 0), song recognition at the package that settles the match.
 */
public class RecognitionStandIn implements HttpHandler {

    /** The product id the song recognition sends; it sends features, not PCM. */
    private static final String MUSIC_PRODUCT = "1283";
    private static final int NO_MATCH = -4;
    private static final int PCM_RATE = 8000;
    /** Frames quieter than this (dB) are silence, as in the front end's stand-in. */
    private static final double FLOOR_DB = 30.0;
    private static final int MIN_FRAMES = 3;

    private final Catalogue mCatalogue;
    /** The packages of each utterance by global_key, each by its idx. */
    private final Map<String, Map<Integer, byte[]>> mSessions = new ConcurrentHashMap<String, Map<Integer, byte[]>>();
    /** The utterances already answered: a last package sent twice is not answered again. */
    private final java.util.Set<String> mDone = ConcurrentHashMap.newKeySet();

    public RecognitionStandIn(Catalogue catalogue) {
        mCatalogue = catalogue;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestBody().readAllBytes());
            String key = text(parts.get("global_key"));
            int idx = Integer.parseInt(text(parts.get("idx")).trim());
            byte[] content = parts.containsKey("content") ? parts.get("content") : new byte[0];
            Map<Integer, byte[]> session = new TreeMap<Integer, byte[]>();
            if (!mDone.contains(key)) {
                session = mSessions.computeIfAbsent(key, k -> new TreeMap<Integer, byte[]>());
                synchronized (session) {
                    session.put(Math.abs(idx), content);
                    session.notifyAll();
                }
            }
            JsonObject reply = new JsonObject();
            JsonObject result = new JsonObject();
            reply.add("result", result);
            result.addProperty("err_no", 0);
            result.addProperty("idx", idx);
            boolean music = MUSIC_PRODUCT.equals(text(parts.get("product")).trim());
            if (music && !mDone.contains(key)) {
                // the song product marks no last package: each answer is tried on what came so far
                byte[] heard = heardSoFar(session);
                List<Integer> digits = symbols(featureFrames(heard));
                Boolean found = match(digits, content.length == 0);
                if (found != null && mDone.add(key)) {
                    mSessions.remove(key);
                    if (found) {
                        reply.add("content", songOf(digits, heard.length / 4));
                    } else {
                        result.addProperty("err_no", NO_MATCH);
                    }
                }
            } else if (idx < 0 && mDone.add(key)) {
                byte[] all = collect(session, -idx);
                mSessions.remove(key);
                JsonObject words = new JsonObject();
                words.add("item", words(symbols(pcmFrames(all))));
                reply.add("content", words);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (RuntimeException | InterruptedException e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    /** The packages 1..last joined in order; uploads run in parallel, so it waits a while for late ones. */
    private static byte[] collect(Map<Integer, byte[]> session, int last) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        synchronized (session) {
            while (session.size() < last && System.currentTimeMillis() < deadline) {
                session.wait(100);
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] b : session.values()) {
                all.write(b, 0, b.length);
            }
            return all.toByteArray();
        }
    }

    /** Each 20 ms frame of 16-bit little-endian PCM as {dB, Hz}. */
    static List<double[]> pcmFrames(byte[] pcm) {
        List<double[]> frames = new ArrayList<double[]>();
        int frameLen = PCM_RATE / 50;
        for (int start = 0; start + frameLen * 2 <= pcm.length; start += frameLen * 2) {
            double sum = 0;
            int crossings = 0;
            int prev = 0;
            for (int i = 0; i < frameLen; i++) {
                int s = (short) ((pcm[start + 2 * i] & 0xff) | (pcm[start + 2 * i + 1] << 8));
                sum += (double) s * s;
                if (i > 0 && (s >= 0) != (prev >= 0)) {
                    crossings++;
                }
                prev = s;
            }
            double db = 10 * Math.log10(sum / frameLen + 1);
            frames.add(new double[] {db, crossings * 25.0});
        }
        return frames;
    }

    /** Each feature frame (log energy in 1/100 dB, zero crossings) as {dB, Hz}. */
    static List<double[]> featureFrames(byte[] features) {
        List<double[]> frames = new ArrayList<double[]>();
        for (int i = 0; i + 4 <= features.length; i += 4) {
            int energy = (short) ((features[i] & 0xff) | (features[i + 1] << 8));
            int crossings = (short) ((features[i + 2] & 0xff) | (features[i + 3] << 8));
            frames.add(new double[] {energy / 100.0, crossings * 25.0});
        }
        return frames;
    }

    /** The tones of the frames as symbols: runs of loud frames of one pitch, at least 3 frames long. */
    static List<Integer> symbols(List<double[]> frames) {
        List<Integer> symbols = new ArrayList<Integer>();
        double runSum = 0;
        int runLen = 0;
        for (int i = 0; i <= frames.size(); i++) {
            double[] f = i < frames.size() ? frames.get(i) : null;
            boolean loud = f != null && f[0] >= FLOOR_DB;
            if (loud && (runLen == 0 || Math.abs(f[1] - runSum / runLen) < 50)) {
                runSum += f[1];
                runLen++;
                continue;
            }
            if (runLen >= MIN_FRAMES) {
                symbols.add((int) Math.round((runSum / runLen - 400) / 100));
            }
            runSum = loud ? f[1] : 0;
            runLen = loud ? 1 : 0;
        }
        return symbols;
    }

    /** The words heard first, then the catalogue titles holding them. */
    private JsonArray words(List<Integer> symbols) {
        StringBuilder sb = new StringBuilder();
        for (int k : symbols) {
            if (k >= 0 && k < 26) {
                sb.append((char) ('a' + k));
            } else if (k == 26) {
                sb.append(' ');
            }
        }
        JsonArray items = new JsonArray();
        String heard = sb.toString().trim();
        if (heard.isEmpty()) {
            return items;
        }
        items.add(heard);
        for (JsonObject s : mCatalogue.searchSongs(heard)) {
            String title = Catalogue.str(s, "title");
            if (!title.equalsIgnoreCase(heard) && !items.contains(new com.google.gson.JsonPrimitive(title))) {
                items.add(title);
            }
        }
        return items;
    }

    /** The packages received so far from the first on, without a gap. */
    private static byte[] heardSoFar(Map<Integer, byte[]> session) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        synchronized (session) {
            for (int i = 1; session.containsKey(i); i++) {
                all.write(session.get(i), 0, session.get(i).length);
            }
        }
        return all.toByteArray();
    }

    /** The digits as a song id; null when a symbol is no digit. */
    private static String idOf(List<Integer> symbols) {
        StringBuilder id = new StringBuilder();
        for (int k : symbols) {
            if (k < 0 || k > 9) {
                return null;
            }
            id.append(k);
        }
        return id.toString();
    }

    /**
     * True when the digits heard spell a catalogue song and no longer id begins with them, false
     * when no catalogue id can begin with them (or the sound ended without a match), null while
     * more may come.
     */
    private Boolean match(List<Integer> symbols, boolean ended) {
        String id = idOf(symbols);
        if (id == null) {
            return false;
        }
        boolean longer = false;
        for (String songId : mCatalogue.mSongs.keySet()) {
            longer |= songId.startsWith(id) && songId.length() > id.length();
        }
        if (!id.isEmpty() && mCatalogue.mSongs.containsKey(id) && !longer) {
            return true;
        }
        if (ended || (!id.isEmpty() && !longer)) {
            return false;
        }
        return null;
    }

    /** The catalogue song the digits spell, as the recognition content. */
    private JsonObject songOf(List<Integer> symbols, int frames) {
        String id = idOf(symbols);
        JsonObject s = mCatalogue.mSongs.get(id);
        JsonObject content = new JsonObject();
        content.addProperty("musicID", Long.parseLong(id));
        content.addProperty("title", Catalogue.str(s, "title"));
        content.addProperty("artist", Catalogue.str(mCatalogue.artistOf(s), "name"));
        content.addProperty("album", Catalogue.str(mCatalogue.albumOf(s), "title"));
        int seconds = frames / 50;
        content.addProperty("cur_time", seconds / 60 + ":" + String.format("%02d", seconds % 60));
        return content;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new TreeMap<String, byte[]>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(b + "boundary=".length()).split(";")[0].trim();
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            int next = text.indexOf(delimiter, start);
            if (next < 0 || text.startsWith("--", start)) {
                break;
            }
            String part = text.substring(start, next);
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head >= 0 && name >= 0 && name < head) {
                String n = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                parts.put(n, value.getBytes(StandardCharsets.ISO_8859_1));
            }
            at = next;
        }
        return parts;
    }

    private static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }
}
