// Stand-in for the outside services of the app: the track catalogue the stand-in server answers from.
// Written for this project; all titles and lyrics are made up.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The tracks of stubs/catalogue.tsv, in file order. */
final class Catalogue {

    record Track(String id, String title, String published, String description,
                 int duration, long views, long likes, long dislikes, List<String> lyrics) {
        boolean hasLyrics() { return !lyrics.isEmpty(); }
    }

    private final Map<String, Track> tracks = new LinkedHashMap<>();

    /** Reads the TSV: '#' comment lines, a header line, then id, title, published, description, duration, views, likes, dislikes, lyrics. */
    static Catalogue load(Path file) throws IOException {
        Catalogue c = new Catalogue();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#") || line.startsWith("id\t")) continue;
            String[] f = line.split("\t", -1);
            if (f.length < 8) throw new IOException(file + ":" + (i + 1) + ": expected 9 tab-separated fields");
            String lyr = f.length > 8 ? f[8].trim() : "";
            List<String> lyrics = lyr.isEmpty() ? List.of() : List.of(lyr.split("\\\\n", -1));
            Track t = new Track(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), Integer.parseInt(f[4].trim()),
                    Long.parseLong(f[5].trim()), Long.parseLong(f[6].trim()), Long.parseLong(f[7].trim()), lyrics);
            c.tracks.put(t.id(), t);
        }
        return c;
    }

    /** The track with this id, or null. */
    Track get(String id) {
        return id == null ? null : tracks.get(id);
    }

    List<Track> all() {
        return Collections.unmodifiableList(new ArrayList<>(tracks.values()));
    }

    /** True when every whitespace-separated word of text (lower-cased) occurs in one of the haystacks (lower-cased). */
    static boolean allWordsIn(String text, String... haystacks) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(java.util.Locale.ROOT).trim().split("\\s+")));
        words.removeIf(String::isEmpty);
        for (String w : words) {
            boolean found = false;
            for (String h : haystacks) found |= h.toLowerCase(java.util.Locale.ROOT).contains(w);
            if (!found) return false;
        }
        return true;
    }
}
