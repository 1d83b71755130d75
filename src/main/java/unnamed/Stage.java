/*
 * Loads a level's binary resource into zone records, tile sprite sets and named animations, with
 * lookups by animation name and zone id. read consumes the stream strictly in order: zones, then
 * sets, then animations with their frames, hit boxes and effect boxes, so the reader must match
 * that layout exactly. Any failure, a missing resource included, leaves as the original throwable
 * after the stream is closed. copy duplicates only the animations, sharing tiles and zones with
 * the source.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Stage {

    public final SpriteSet[] tiles;
    public final Animation[] animations;
    private final int[][] zones;

    private Stage(SpriteSet[] tiles, Animation[] animations, int[][] zones) {

        this.tiles = tiles;
        this.animations = animations;
        this.zones = zones;
    }

    public static Stage load(String name) {

        // The lookup goes through String's class, so a name without a leading '/' is resolved
        // relative to that class's package.
        return read(name.getClass().getResourceAsStream(name));
    }

    private static Stage read(InputStream stream) {
        try {
            DataInputStream input = ( stream instanceof DataInputStream ?
                    ( DataInputStream ) stream : new DataInputStream(stream));

            try {
                // Read action zones
                int[][] zones = new int[input.readInt()][5];

                for (int i = 0; i < zones.length; ++i) {
                    // Java evaluates arguments left to right, so each record's five ints are read
                    // in field order; the same holds for every constructor call below.
                    zones[i] = new int[]{
                            input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt()
                    };
                }

                // Read image sets
                SpriteSet[] sets = new SpriteSet[input.readInt()];

                for (int i = 0; i < sets.length; ++i) {
                    int[][] sprites = new int[input.readInt()][4];

                    for (int j = 0; j < sprites.length; ++j) {
                        // The fourth value is one signed byte widened to int, so it ranges
                        // -128..127.
                        sprites[j] = new int[]{
                                input.readInt(), input.readInt(), input.readInt(), input.readByte()
                        };
                    }

                    // Every set receives the whole zone table plus its own sprite rows.
                    sets[i] = new SpriteSet(zones, sprites);
                }

                // Read animations
                Animation[] sequences = new Animation[input.readInt()];

                for (int i = 0; i < sequences.length; ++i) {
                    String id = input.readUTF();
                    String description = input.readUTF();
                    Combo[] frames = new Combo[input.readInt()];

                    for (int j = 0; j < frames.length; ++j) {
                        frames[j] = new Combo(
                                input.readInt(), input.readInt(),
                                input.readInt(), input.readLong(),
                                input.readUTF(), sets
                        );

                        int total;

                        total = input.readInt();
                        for (int k = 0; k < total; ++k) {
                            // Boxes are stored relative to the frame's offsets; effect boxes
                            // follow hit boxes, each with its own count.
                            frames[j].addHit(new Hit(
                                    input.readInt() + frames[j].offsetX, input.readInt() + frames[j].offsetY,
                                    input.readInt(), input.readInt(), input.readUTF()
                            ));
                        }

                        total = input.readInt();
                        for (int k = 0; k < total; ++k) {
                            frames[j].addEffect(new Hit(
                                    input.readInt() + frames[j].offsetX, input.readInt() + frames[j].offsetY,
                                    input.readInt(), input.readInt(), input.readUTF()
                            ));
                        }
                    }

                    sequences[i] = new Animation(frames, id, description, -1, 0, sets, null);
                }

                return new Stage(sets, sequences, zones);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignore) {
                        // Ignore
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final Animation findAnimation(String id) {
        for (int i = 0; i < animations.length; ++i) {
            // The first animation with a matching name wins; null is returned when none matches.
            if (animations[i].name.equals(id)) {
                return animations[i];
            }
        }

        return null;
    }

    public final boolean hasZone(int id) {
        for (int i = 0; i < zones.length; ++i) {
            // Zones are matched by the first of their five values.
            if (zones[i][0] == id) {
                return true;
            }
        }

        return false;
    }

    public final boolean equals(Object object) {
        if (!(object instanceof Stage)) {
            return false;
        }

        Stage data = (Stage) object;

        // Zones and animation names are not compared; animations match by frame count and
        // frame-by-frame sameAs.
        if (tiles.length != data.tiles.length
                || animations.length != data.animations.length) {
            return false;
        }

        // Check tiles
        for (int i = 0; i < tiles.length; ++i) {
            if (!tiles[i].equals(data.tiles[i])) {
                return false;
            }
        }

        // Check animations
        for (int i = 0; i < animations.length; ++i) {

            Animation first = animations[i];
            Animation second = data.animations[i];

            if (!(first.frames.length == second.frames.length) ) {
                return false;
            }

            for (int j = 0; j < first.frames.length; ++j) {
                if (!first.frames[j].sameAs(second.frames[j])) {
                    return false;
                }
            }
        }

        return true;
    }

    public final Stage copy() {
        Animation[] sequences = new Animation[animations.length];

        for (int i = 0; i < sequences.length; ++i) {
            sequences[i] = animations[i].copy();
        }

        // tiles and zones are the same arrays as in the source.
        return new Stage(tiles, sequences, zones);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unwrapped; the return type lets callers write throw.
        throw (T) thrown;
    }
}
