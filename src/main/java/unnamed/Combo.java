/*
 * Combo groups a reference into a shared SpriteSet array with an offset, a duration, a label and
 * two ordered lists of Hit objects, called hits and effects. Callers build it through the package
 * constructor and then fill both lists with addHit and addEffect. copy builds a new Combo that
 * shares the frames array but holds copies of every Hit. equals compares the frames arrays element
 * by element, while sameAs leaves frames out, and neither compares label.
 */
package unnamed;

import java.util.Vector;

public final class Combo {
    /**
     * Index into frames that getFrame reads; it is not checked here, so a value outside the array
     * throws only when getFrame is called.
     */
    private int frameIndex;
    public final int offsetX;
    public final int offsetY;
    public long duration;
    public String label;
    /**
     * Raw Vectors that hold Hit objects; their order matters because both equality checks compare
     * them pair by pair.
     */
    private Vector hits;
    private Vector effects;
    private SpriteSet[] frames;

    /**
     * Both lists start empty, and the frames array is stored by reference, so every Combo built
     * from it, copies included, sees the same SpriteSet entries.
     */
    Combo(int frameIndex, int offsetX, int offsetY, long duration, String label,
          SpriteSet[] frames) {
        this.frameIndex = frameIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.duration = duration;
        this.label = label;
        this.frames = frames;
        hits = new Vector();
        effects = new Vector();
    }

    public final SpriteSet getFrame() {
        return frames[frameIndex];
    }

    public final void addHit(Hit h) {
        hits.addElement(h);
    }

    public final Hit getHit(int index) {
        return (Hit) hits.elementAt(index);
    }

    public final int hitCount() {
        return hits.size();
    }

    public final void addEffect(Hit effect) {
        effects.addElement(effect);
    }

    public final Hit getEffect(int index) {
        return (Hit) effects.elementAt(index);
    }

    public final int effectCount() {
        return effects.size();
    }

    /**
     * The cheap field and length checks run first, so the index loops below never step past the
     * shorter list or array.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof Combo)) {
            return false;
        }

        Combo combo = (Combo) o;
        if (this.frameIndex != combo.frameIndex ||
            this.offsetX != combo.offsetX ||
            this.offsetY != combo.offsetY ||
            this.duration != combo.duration ||
            this.hits.size() != combo.hits.size() ||
            this.effects.size() != combo.effects.size() ||
            this.frames.length != combo.frames.length) {
            return false;
        }

        for (int i = 0, len = this.hits.size(); i < len; ++i) {
            if (!this.hits.elementAt(i).equals(combo.hits.elementAt(i))) {
                return false;
            }
        }

        for (int i = 0, len = this.effects.size(); i < len; ++i) {
            if (!this.effects.elementAt(i).equals(combo.effects.elementAt(i))) {
                return false;
            }
        }

        for (int i = 0; i < this.frames.length; ++i) {
            if (!this.frames[i].equals(combo.frames[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Works like equals without the type check and without comparing frames, so two combos that
     * differ only in their SpriteSet array still count as the same; other must not be null.
     */
    final boolean sameAs(Combo other) {
        if (frameIndex != other.frameIndex || offsetX != other.offsetX ||
            offsetY != other.offsetY || duration != other.duration ||
            hits.size() != other.hits.size() ||
            effects.size() != other.effects.size()) {
            return false;
        }

        for (int i = 0, len = hits.size(); i < len; ++i) {
            if (!hits.elementAt(i).equals(other.hits.elementAt(i))) {
                return false;
            }
        }

        for (int i = 0, len = effects.size(); i < len; ++i) {
            if (!effects.elementAt(i).equals(other.effects.elementAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * The scalar fields, the label and the frames array carry over unchanged, but each Hit is
     * replaced by its copy(), so adding to or removing from the new lists leaves this Combo's
     * lists as they were.
     */
    public final Combo copy() {
        Combo combo = new Combo(frameIndex, offsetX, offsetY, duration, label, frames);

        for (int i = 0, len = hits.size(); i < len; ++i) {
            combo.addHit(((Hit) hits.elementAt(i)).copy());
        }

        for (int i = 0, len = effects.size(); i < len; ++i) {
            combo.addEffect(((Hit) effects.elementAt(i)).copy());
        }

        return combo;
    }
}
