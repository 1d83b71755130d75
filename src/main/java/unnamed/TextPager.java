/*
 * Wraps text into lines for a given width and font and serves them in fixed-size pages numbered
 * from 1.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPager {

    private String[] lines;
    private int linesPerPage;
    private int pageCount;

    public TextPager(String text, int lineWidth, int pageHeight, int lineSpacing, Font font) {

        if (font == null) {
            font = Display.defaultFont;
        }

        this.lines = StringUtil.wrapText(text, lineWidth, font);

        // n lines need n*fontHeight + (n-1)*spacing pixels, e.g. height 100, spacing 2, font 14
        // gives 102/16 = 6 lines per page.
        this.linesPerPage = (pageHeight + lineSpacing) / (font.getHeight() + lineSpacing);

        if (this.linesPerPage <= 0) {
            pageCount = 0;
            lines = null;

            return;
        }

        // 13 lines at 6 per page give 12/6+1 = 3 pages; zero lines give -1/6+1 = 1 page.
        pageCount = Math.max(1, (lines.length - 1) / this.linesPerPage + 1);
    }

    public final String[] getPage(int pageNumber) {

        if (pageCount <= 0) {
            throw new IllegalArgumentException();
        }

        // Pages are numbered from 1
        int start = (pageNumber - 1) * linesPerPage;

        int pageSize = Math.min(lines.length, (pageNumber * linesPerPage)) - start;

        String[] page = new String[pageSize];

        for (int i = 0; i < pageSize; ++i) {
            page[i] = lines[i + start];
        }

        return page;
    }

    public final boolean equals(Object object) {
        if (!(object instanceof TextPager)) {
            return false;
        }

        TextPager pager = (TextPager) object;

        if (linesPerPage != pager.linesPerPage
                || pageCount != pager.pageCount
                || lines.length != pager.lines.length) {
            return false;
        }

        for (int i = 0; i < lines.length; ++i) {
            if (!lines[i].equals(pager.lines[i])) {
                return false;
            }
        }

        return true;
    }
}
