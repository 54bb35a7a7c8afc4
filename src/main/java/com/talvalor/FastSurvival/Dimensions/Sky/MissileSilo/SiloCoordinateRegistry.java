/*
 * Converts between a semicolon-separated text of x,y,z integer triples and a set of coordinates
 * kept sorted by x, then y, then z. Because both directions go through a TreeSet, duplicates
 * collapse and the encoded text does not depend on input order, so encoding a parsed set
 * reproduces it.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public final class SiloCoordinateRegistry {
    private SiloCoordinateRegistry() {}

    /**
     * Orders by x first, then y, then z; toString yields exactly the token form that parse reads
     * back.
     */
    public record Coordinate(int x, int y, int z) implements Comparable<Coordinate> {
        @Override
        public int compareTo(Coordinate other) {
            int order = Integer.compare(x, other.x);
            if (order == 0) order = Integer.compare(y, other.y);
            return order == 0 ? Integer.compare(z, other.z) : order;
        }

        @Override
        public String toString() {
            return x + "," + y + "," + z;
        }
    }

    public static Set<Coordinate> parse(String text) {
        Set<Coordinate> coordinates = new TreeSet<>();
        if (text == null || text.isEmpty()) return coordinates;
        // A token without exactly three comma fields, or with any non-integer field, is skipped
        // without error; the -1 limit keeps trailing empty fields, so "1,2," gives three fields
        // and is then dropped when the empty field fails to parse.
        for (String token : text.split(";")) {
            String[] fields = token.split(",", -1);
            if (fields.length != 3) continue;
            try {
                coordinates.add(new Coordinate(
                        Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2])));
            } catch (NumberFormatException ignored) {
            }
        }
        return coordinates;
    }

    /**
     * Example: {(2,0,0), (1,5,-3), (2,0,0)} encodes as "1,5,-3;2,0,0".
     */
    public static String encode(Collection<Coordinate> coordinates) {
        return String.join(";", new TreeSet<>(coordinates).stream()
                .map(Coordinate::toString)
                .toList());
    }
}
