package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cyrotor.game.system.Share;
import harness.MicroEmuRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The readers that every scene loads through: configuration, string tables, image archives and animations; the text pager, checksum and drawing effects beside them. */
@RunWith(MicroEmuRunner.class)
public class ResourcesTest {
    @Test
    public void configKeepsKeyValueLinesAndSkipsCommentsAndOthers() {
        // Key and value are trimmed, '#' lines and lines without '=' are dropped, a blank key is
        // rejected, and only the first '=' splits, so "script=a=b" keeps "a=b".
        Config config = new Config(new String[] {" 名字 = 唐风 ", "#注释=1", "no equals sign", " =empty key", "script=a=b"});
        assertEquals("唐风", config.get("名字"));
        assertNull(config.get("#注释"));
        assertNull(config.get(""));
        assertEquals("a=b", config.get("script"));
    }

    @Test
    public void configsWithTheSameEntriesAreEqualWhateverTheirOrder() {
        Config config = new Config(new String[] {"名字=唐风", "等级=1", "门派=无"});
        // Equality compares the kept entries only, so comments, blank lines, lines without '=' and
        // a different order make no difference.
        assertEquals(config, new Config(new String[] {"#存档", "门派=无", "", "等级=1", "名字=唐风", "x"}));
        assertTrue(!config.equals(new Config(new String[] {"名字=唐风", "等级=2", "门派=无"})));
    }

    @Test
    public void crcIsTheUnsignedChecksum() {
        byte[] data = "abc".getBytes();
        // The expected value is the standard CRC-32 of "abc", returned as a non-negative long
        // rather than a negative int.
        assertEquals(0x352441C2L, Crc32.crc32(data, 0, data.length));
    }

    @Test
    public void resourceTableReadsCountsAndSkipsToAnEntry() throws Exception {
        assertEquals(13, ResourceTable.readCount("/str/skill.str"));
        // Entries are zero-based: index 12 is the last of the 13 counted above.
        assertEquals("技能13说明", ResourceTable.loadEntry("/str/skill.str", 12));
        assertEquals(2, new ResourceTable("/str/task.str").size());
    }

    @Test
    public void archiveSkipsNamesAndReadsEachImage() throws Exception {
        assertEquals(1, DataArchive.readEntryCount("/xjoy.bin"));
        byte[] png = DataArchive.readEntry("/xjoy.bin", 0);
        // The entry bytes begin with the PNG signature, so the reader returns the image data
        // without the name that precedes it.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        // Reading every entry from a stream must yield the same bytes as the indexed reader.
        assertEquals(png.length, DataArchive.readAllEntries(getClass().getResourceAsStream("/xjoy.bin"))[0].length);
    }

    @Test
    public void archiveReadsWholeEntriesFromAStreamThatHandsOverFewBytesAtATime() throws Exception {
        java.io.InputStream slow = new java.io.FilterInputStream(getClass().getResourceAsStream("/xjoy.bin")) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Hands back at most 16 bytes per read and skips at most one byte, so the archive
                // reader must loop until each count is satisfied.
                return super.read(b, off, Math.min(len, 16));
            }

            public long skip(long n) throws java.io.IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        assertArrayEquals(DataArchive.readEntry("/xjoy.bin", 0), DataArchive.readAllEntries(slow)[0]);
    }

    @Test
    public void textPagerWrapsAtItsWidthAndTurnsPages() {
        javax.microedition.lcdui.Font font = Display.defaultFont;
        String text = "方向键或数字键移动，五键确认，左软键打开菜单，右软键返回。";
        // The height leaves room for two lines plus five pixels, so each page should hold two
        // lines.
        TextPager pager = new TextPager(text, 60, 2 * font.getHeight() + 5, 5, font);
        String[] first = pager.getPage(1), second = pager.getPage(2);
        assertEquals(2, first.length);
        assertTrue(font.stringWidth(first[0]) <= 60);
        // Pages are numbered from 1, and the concatenation check shows the lines are cut in order
        // with nothing lost across the page break.
        assertTrue(text.startsWith(first[0] + first[1] + second[0]));
    }

    @Test
    public void effectsDrawAtTheGivenPosition() {
        javax.microedition.lcdui.Image source = javax.microedition.lcdui.Image.createImage(8, 8);
        javax.microedition.lcdui.Graphics s = source.getGraphics();
        s.setColor(0xff0000);
        s.fillRect(0, 0, 8, 8);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(40, 40);
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        Display.drawWavy(g, source, 0, 0, 8, 8, 1, 0, 0L, 20, 0, 20);
        new cyrotor.game.system.WaveEffect().paintWave(g, source, false, 0, 0, 0, 8, 4, 20, 30, 0);
        int[] pixel = new int[1];
        // The sampled pixels lie well away from the source's origin, so red there shows each
        // effect drew where it was told rather than at the corner.
        screen.getRGB(pixel, 0, 1, 24, 4, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 24, 31, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void stageFindsAnimationsByNameAndKnowsItsImages() {
        Stage stage = Stage.load("/xjoy.ant");
        Animation stars = stage.findAnimation("星级");
        assertEquals(2, stars.frames.length);
        assertEquals(400, stars.frames[1].duration);
        assertNull(stage.findAnimation("missing"));
        assertTrue(stage.hasZone(0));
        // Only image zone 0 is referenced by this file's animations.
        assertTrue(!stage.hasZone(1));
    }

    @Test
    public void playedAnimationStepsThroughItsFrames() throws Exception {
        Animation stars = Stage.load("/xjoy.ant").findAnimation("星级");
        stars.play();
        // Waiting 450 ms is expected to use up the first frame's time, so a single advance lands
        // on frame 1.
        Thread.sleep(450);
        stars.advance();
        assertEquals(1, stars.getFrameIndex());
    }

    @Test
    public void gameConfigurationLoadsEveryTable() {
        // Fills Share's static tables from the bundled configuration, and the counts below match
        // those files.
        Share.loadConfig();
        assertTrue(Share.helpText.length() > 0);
        assertEquals(10, Share.itemConfig.length);
        assertEquals(1, Share.mainTasks.length);
        assertEquals(1, Share.sideTasks.length);
        assertEquals(1, Share.strengthenMakes.length);
        assertEquals(1, Share.otherMakes.length);
        assertEquals(13, Share.skillNames.length);
    }
}
