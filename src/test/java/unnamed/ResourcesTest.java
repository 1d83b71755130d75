package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cyrotor.game.system.Share;
import harness.MicroEmuRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The readers that every scene loads through: configuration, string tables, image archives and animations. */
@RunWith(MicroEmuRunner.class)
public class ResourcesTest {
    @Test
    public void configKeepsKeyValueLinesAndSkipsCommentsAndOthers() {
        Config config = new Config(new String[] {" 名字 = 唐风 ", "#注释=1", "no equals sign", " =empty key", "script=a=b"});
        assertEquals("唐风", config.get("名字"));
        assertNull(config.get("#注释"));
        assertNull(config.get(""));
        assertEquals("a=b", config.get("script"));
    }

    @Test
    public void resourceTableReadsCountsAndSkipsToAnEntry() throws Exception {
        assertEquals(13, ResourceTable.readCount("/str/skill.str"));
        assertEquals("技能13说明", ResourceTable.loadEntry("/str/skill.str", 12));
        assertEquals(2, new ResourceTable("/str/task.str").size());
    }

    @Test
    public void archiveSkipsNamesAndReadsEachImage() throws Exception {
        assertEquals(1, DataArchive.readEntryCount("/xjoy.bin"));
        byte[] png = DataArchive.readEntry("/xjoy.bin", 0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        assertEquals(png.length, DataArchive.readAllEntries(getClass().getResourceAsStream("/xjoy.bin"))[0].length);
    }

    @Test
    public void stageFindsAnimationsByNameAndKnowsItsImages() {
        Stage stage = Stage.load("/xjoy.ant");
        Animation stars = stage.findAnimation("星级");
        assertEquals(2, stars.frames.length);
        assertEquals(400, stars.frames[1].key);
        assertNull(stage.findAnimation("missing"));
        assertTrue(stage.hasZone(0));
        assertTrue(!stage.hasZone(1));
    }

    @Test
    public void playedAnimationStepsThroughItsFrames() throws Exception {
        Animation stars = Stage.load("/xjoy.ant").findAnimation("星级");
        stars.play();
        Thread.sleep(450);
        stars.advance();
        assertEquals(1, stars.getFrameIndex());
    }

    @Test
    public void gameConfigurationLoadsEveryTable() {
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
