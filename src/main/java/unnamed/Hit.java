/*
 * Holds a labelled rectangle, given by two corner points plus an untyped tag, and supports value
 * equality and copying.
 */
package unnamed;

public final class Hit
{
    public Hit(final int x1, final int y1, final int x2, final int y2, final String label)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.label = label;
    }

    /**
     * Equality covers the four coordinates and the label only; tag is not compared here and copy()
     * does not carry it over.
     */
    public final boolean equals(final Object o)
    {
        if (!(o instanceof Hit))
        {
            return false;
        }
        final Hit hit = (Hit)o;
        return this.x1 == hit.x1 && this.y1 == hit.y1 && this.x2 == hit.x2 && this.y2 == hit.y2 && this.label.equals(hit.label);
    }

    public final Hit copy()
    {
        return new Hit(this.x1, this.y1, this.x2, this.y2, this.label);
    }

    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public String label;
    Object tag;
}
