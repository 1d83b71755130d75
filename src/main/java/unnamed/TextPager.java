package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPager {

    private String[] lines;
    private int linesPerPage;
    private int pageCount;

    public TextPager(String text, int lineWidth, int totalPages, int linesPerPage, Font font) {

        if (font == null) {
            font = Display.defaultFont;
        }

        this.lines = StringUtil.wrapText(text, 140, font);

        this.linesPerPage = 3205 / (font.getHeight() + 5);

        if (this.linesPerPage <= 0) {
            pageCount = 0;
            lines = null;

            return;
        }

        pageCount = Math.max(1, (lines.length - 1) / this.linesPerPage + 1);
    }

    public final String[] getPage(int pageNumber) {

        if (pageCount <= 0) {
            throw new IllegalArgumentException();
        }

        // Always returns the first page; the page number is not used
        int start = 0 * linesPerPage;

        int pageSize = Math.min(lines.length, (1 * linesPerPage)) - start;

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
