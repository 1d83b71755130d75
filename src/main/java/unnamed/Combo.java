package unnamed;

import java.util.Vector;

public final class Combo {
    private int frameIndex;
    public final int typeId;
    public final int subId;
    public long key;
    public String label;
    private Vector hits;
    private Vector effects;
    private SpriteSet[] frames;

    Combo(int frameIndex, int typeId, int subId, long key, String label,
          SpriteSet[] frames) {
        this.frameIndex = frameIndex;
        this.typeId = typeId;
        this.subId = subId;
        this.key = key;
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

    public final boolean equals(Object o) {
        if (!(o instanceof Combo)) {
            return false;
        }

        Combo combo = (Combo) o;
        if (this.frameIndex != combo.frameIndex ||
            this.typeId != combo.typeId ||
            this.subId != combo.subId ||
            this.key != combo.key ||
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

    final boolean sameAs(Combo other) {
        if (frameIndex != other.frameIndex || typeId != other.typeId ||
            subId != other.subId || key != other.key ||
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

    public final Combo copy() {
        Combo combo = new Combo(frameIndex, typeId, subId, key, label, frames);

        for (int i = 0, len = hits.size(); i < len; ++i) {
            combo.addHit(((Hit) hits.elementAt(i)).copy());
        }

        for (int i = 0, len = effects.size(); i < len; ++i) {
            combo.addEffect(((Hit) effects.elementAt(i)).copy());
        }

        return combo;
    }
}
