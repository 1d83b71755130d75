/*
 * Reads the game's text configuration, item, task, crafting and skill tables into static fields at
 * startup, and keeps per-slot save summaries and a stored table of "fee" flags. loadConfig must
 * run once before anything else is used: it fills the public settings in a fixed order, then calls
 * loadSaveSlots and loadFeeSymbols, which read the device record stores. The parse helpers cut
 * item names, arguments, directions and rectangle lists out of config text, and loadConfig uses
 * them as well. Fee flags live in one shared evaluator, and every change made through enableFee or
 * disableFee is written straight back to its record store; getRunSpeed reads one of these flags.
 * Shared sprites are built on first request and then cached.
 */
package cyrotor.game.system;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Config;
import unnamed.DataArchive;
import unnamed.Display;
import unnamed.ExpressionEvaluator;
import unnamed.Inventory;
import unnamed.Item;
import unnamed.ResourceTable;
import unnamed.Stage;
import unnamed.StringUtil;
import unnamed.TimeStamp;

/**
 * contain the share data. before use this class,you have call loadConfig() first.
 */
public final class Share {
    /**
     * 存档信息
     */
    public static final TimeStamp[] slots = new TimeStamp[3];
    /**
     * Zero-length result shared by the argument parsers whenever the parenthesised or bracketed
     * text is blank or absent; being empty, it cannot be altered by callers.
     */
    private static final String[] emptyStrings = new String[0];
    /**
     * 共享图片
     */
    private static Image[] shareImages;
    /**
     * 共享精灵
     */
    private static DialogPanel shareSprites;
    /**
     * 标记表达式
     */
    private static ExpressionEvaluator feeSymbols;
//------------------------------------------------------------------------------------------------
    /**
     * 双击按键
     */
    public static int doubleClickKey;
    /**
     * 扭曲延迟
     */
    public static int distortDelay;
    /**
     * 镜头跟随速度
     */
    public static int cameraFollowSpeed;
    /**
     * 屏幕黑边颜色
     */
    public static int borderColor;
    /**
     * 屏幕黑边渐变速度
     */
    public static int borderFadeSpeed;

    /**
     * 系统框最小上下边距
     */
    public static int panelMinVPad;
    /**
     * 系统框最大上下边距
     */
    public static int panelMaxVPad;
    /**
     * 系统框最大左右边距
     */
    public static int panelMaxHPad;
    /**
     * 系统框背景色
     */
    public static int systemPanelBg;
    /**
     * 对话框背景色
     */
    public static int dialogBg;
    /**
     * 对话框文字行间距
     */
    public static int dialogLineGap;
    /**
     * 对话框文字滚动速度
     */
    public static int dialogScrollSpeed;
    /**
     * 主角走路速度
     */
    public static int heroWalkSpeed;
    /**
     * 主角跑步速度
     */
    private static int heroRunSpeed;
    /**
     * 主角推动物体的速度
     */
    public static int heroPushSpeed;
    /**
     * 主角搬运物体的速度
     */
    public static int heroCarrySpeed;
    /**
     * 主角为避开障碍绕行的距离
     */
    public static int heroAutoDetour;
    /**
     * NPC的数量
     */
    public static int npcCount;
    /**
     * NPC移动最小距离
     */
    public static int npcMinMove;
    /**
     * NPC移动最大距离
     */
    public static int npcMaxMove;
    /**
     * NPC最短停留时间
     */
    public static int npcMinStay;
    /**
     * NPC最长停留时间
     */
    public static int npcMaxStay;
    /**
     * 小鸟飞行速度
     */
    public static int birdSpeed;
    /**
     * 松鼠逃跑速度
     */
    public static int mouseFleeSpeed;
    /**
     * 松鼠出现概率
     */
    public static int mouseAppearChance;
    /**
     * 战地摄像机最大移动速度
     */
    public static int cameraMoveSpeed;
    /**
     * 被攻击方生命残影消逝速度
     */
    public static int enemyDrainSpeed;
    /**
     * 生命值最大显示位数
     */
    public static int hpDisplayDigits;
    /**
     * 战斗数值水平最大速度
     */
    public static int battleHSpeedMax;
    /**
     * 战斗时数值垂直移动速度
     */
    public static int battleVSpeed;
    /**
     * 战斗时数值垂直加速度
     */
    public static int battleVAccel;
    /**
     * 伤害数值间距
     */
    public static int hitGap;
    /**
     * 爆击数值间距
     */
    public static int blastGap;
    /**
     * 恢复数值间距
     */
    public static int healGap;
    /**
     * 技能图标间距
     */
    public static int skillIconGap;
    /**
     * 技能列队长度
     */
    public static int skillQueueLength;
    /**
     * 小石头控制区域
     */
    public static int[][] smallStoneZones;
    /**
     * 大石头控制区域
     */
    public static int[][] bigStoneZones;
    /**
     * 帮助
     */
    public static String helpText;
    /**
     * 关于
     */
    public static String aboutText;
    /**
     * 砸石头掉落矿石
     */
    public static String stoneDropOre;
    /**
     * 抽奖
     */
    public static String prizeLabel;
    /**
     * 系统框X坐标
     */
    public static String panelX;
    /**
     * 系统框Y坐标
     */
    public static String panelY;
    /**
     * Stored as the raw config text rather than parsed to integers like the settings above;
     * loadConfig fills every one of these position strings.
     */
    public static String keyHintX;
    public static String keyHintY;
    public static String heroStatusX;
    public static String heroStatusY;
    public static String enemyOneStatusX;
    public static String enemyOneStatusY;
    public static String enemyTwoStatusX;
    public static String enemyTwoStatusY;
    public static String leftStatusX;
    public static String leftStatusY;
    public static String rightStatusX;
    public static String rightStatusY;
    public static String hitPointX;
    public static String hitPointY;
    /**
     * 主角战斗X坐标
     */
    public static String heroBattleX;
    /**
     * 主角战斗Y坐标
     */
    public static String heroBattleY;
    /**
     * Battle and skill icon positions, also kept as unparsed config text.
     */
    public static String enemyOneBattleX;
    public static String enemyOneBattleY;
    public static String enemyTwoBattleX;
    public static String enemyTwoBattleY;
    public static String skillIconX;
    public static String skillIconY;
    /**
     * 读取资源加载描述
     */
    public static String[] loadingTips;
    /**
     * 游戏提示
     */
    public static String[] tips;
    /**
     * 配置道具对象的静态数据时,配置的二维表结构
     */
    public static String[][] itemConfig;
    /**
     * 主线任务
     */
    public static String[][] mainTasks;
    /**
     * 支线任务
     */
    public static String[][] sideTasks;
    /**
     * 合成表
     */
    public static Inventory[] strengthenMakes, otherMakes;
    /**
     * 地图名称标记
     */
    public static String mapNameMarker;
    /**
     * 技能名称
     */
    public static String[] skillNames;

    /**
     * 资源默认字体对象
     */
    public static Font defaultFont = Display.defaultFont;

    /**
     * 读取游戏属性配置文件
     */
    public static void loadConfig() {
        // Counts completed load stages so the message printed on failure shows how far loading
        // got: 0 means the config file itself could not be opened, 1 that a setting failed to
        // read, and each later increment marks one more finished table, up to 8 when the failure
        // came while reading skill names.
        int i = 0;
        // Any exception ends the method at that point: later fields keep their previous values,
        // and the save slots and fee flags are not loaded, so on a first run feeSymbols stays null
        // for enableFee, disableFee and getRunSpeed.
        try {
            Config config = new Config("/str/config_game.str");
            i++;
            // Each numeric setting goes through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException and ends loading with the stage counter at 1.
            doubleClickKey = Integer.parseInt(config.get("双击按键"));
            distortDelay = Integer.parseInt(config.get("扭曲延迟"));
            Integer.parseInt(config.get("白天时间"));
            Integer.parseInt(config.get("晚上时间"));
            cameraFollowSpeed = Integer.parseInt(config.get("镜头跟随速度"));
            borderColor = Integer.parseInt(config.get("屏幕黑边颜色"));
            borderFadeSpeed = Integer.parseInt(config.get("屏幕黑边渐变速度"));
            Integer.parseInt(config.get("面板背景色"));
            Integer.parseInt(config.get("面板边框色"));
            Integer.parseInt(config.get("容器背景色"));
            panelMinVPad = Integer.parseInt(config.get("系统框最小上下边距"));
            panelMaxVPad = Integer.parseInt(config.get("系统框最大上下边距"));
            Integer.parseInt(config.get("系统框最小左右边距"));
            panelMaxHPad = Integer.parseInt(config.get("系统框最大左右边距"));
            systemPanelBg = Integer.parseInt(config.get("系统框背景色"));
            dialogBg = Integer.parseInt(config.get("对话框背景色"));
            dialogLineGap = Integer.parseInt(config.get("对话框文字行间距"));
            dialogScrollSpeed = Integer.parseInt(config.get("对话框文字滚动速度"));
            heroWalkSpeed = Integer.parseInt(config.get("主角走路速度"));
            heroRunSpeed = Integer.parseInt(config.get("主角跑步速度"));
            heroPushSpeed = Integer.parseInt(config.get("主角推重物移动速度"));
            heroCarrySpeed = Integer.parseInt(config.get("主角举东西移动速度"));
            heroAutoDetour = Integer.parseInt(config.get("主角自动绕路距离"));
            Integer.parseInt(config.get("主角扔出的石头飞行速度"));
            npcCount = Integer.parseInt(config.get("NPC数量"));
            npcMinMove = Integer.parseInt(config.get("NPC最小移动距离"));
            npcMaxMove = Integer.parseInt(config.get("NPC最大移动距离"));
            npcMinStay = Integer.parseInt(config.get("NPC最短站立时间"));
            npcMaxStay = Integer.parseInt(config.get("NPC最长站立时间"));
            birdSpeed = Integer.parseInt(config.get("小鸟飞行速度"));
            mouseFleeSpeed = Integer.parseInt(config.get("松鼠逃跑速度"));
            mouseAppearChance = Integer.parseInt(config.get("松鼠出现概率"));
            Integer.parseInt(config.get("战地摄像机最大角度"));
            Integer.parseInt(config.get("战地摄像机仰角修正系数"));
            cameraMoveSpeed = Integer.parseInt(config.get("战地摄像机最大移动速度"));
            Integer.parseInt(config.get("敌人种类"));
            enemyDrainSpeed = Integer.parseInt(config.get("被攻击方生命残影消逝速度"));
            hpDisplayDigits = Integer.parseInt(config.get("生命值最大显示位数"));
            battleHSpeedMax = Integer.parseInt(config.get("战斗数值水平最大速度"));
            battleVSpeed = Integer.parseInt(config.get("战斗数值垂直速度"));
            battleVAccel = Integer.parseInt(config.get("战斗数值垂直加速度"));
            hitGap = Integer.parseInt(config.get("伤害数值间距"));
            blastGap = Integer.parseInt(config.get("爆击数值间距"));
            healGap = Integer.parseInt(config.get("恢复数值间距"));
            skillIconGap = Integer.parseInt(config.get("技能图标间距"));
            skillQueueLength = Integer.parseInt(config.get("技能列队长度"));
            // Zone lists use the parseRects format; a malformed value does not stop loading but
            // leaves the field null.
            smallStoneZones = parseRects(config.get("小石头控制区域"));
            bigStoneZones = parseRects(config.get("大石头控制区域"));
            stoneDropOre = config.get("砸石头掉落矿石");
            prizeLabel = config.get("抽奖");
            panelX = config.get("系统框X坐标");
            panelY = config.get("系统框Y坐标");
            heroBattleX = config.get("主角战斗X坐标");
            heroBattleY = config.get("主角战斗Y坐标");
            enemyOneBattleX = config.get("敌一战斗X坐标");
            enemyOneBattleY = config.get("敌一战斗Y坐标");
            enemyTwoBattleX = config.get("敌二战斗X坐标");
            enemyTwoBattleY = config.get("敌二战斗Y坐标");
            keyHintX = config.get("按键提示X坐标");
            keyHintY = config.get("按键提示Y坐标");
            heroStatusX = config.get("主角战斗属性框X坐标");
            heroStatusY = config.get("主角战斗属性框Y坐标");
            enemyOneStatusX = config.get("敌一战斗属性框X坐标");
            enemyOneStatusY = config.get("敌一战斗属性框Y坐标");
            enemyTwoStatusX = config.get("敌二战斗属性框X坐标");
            enemyTwoStatusY = config.get("敌二战斗属性框Y坐标");
            leftStatusX = config.get("左战斗属性框X坐标");
            leftStatusY = config.get("左战斗属性框Y坐标");
            rightStatusX = config.get("右战斗属性框X坐标");
            rightStatusY = config.get("右战斗属性框Y坐标");
            hitPointX = config.get("被攻击方生命槽X坐标");
            hitPointY = config.get("被攻击方生命槽Y坐标");
            skillIconX = config.get("技能图标X坐标");
            skillIconY = config.get("技能图标Y坐标");
            helpText = config.get("帮助");
            aboutText = config.get("关于");
            i++;
            mapNameMarker = config.get("对话框中地图名的标记符");
            loadingTips = ResourceTable.loadEntries("/str/tips_in_loading.str");//读取资源加载描述
            tips = ResourceTable.loadEntries("/str/tips.str"); //读取游戏提示

            ResourceTable itemTable = new ResourceTable("/str/config_item.str"); //道具配置表
            // One row per entry of the item table, each entry split on '|' into its columns; for
            // example, an entry "a|b|c" becomes {"a","b","c"}.
            itemConfig = new String[itemTable.size()][]; //声明道具二维数组
            i++;
            for (int t = 0; t < itemConfig.length; t++) { //遍历道具二维数组
                itemConfig[t] = StringUtil.split(itemTable.entry(t), "|"); //将道具配置转换为数组
            }
            String[] tmpMainStrs, tmpSideStrs, tmpMakeStrs;
            String[] taskEntries = new ResourceTable("/str/task.str").getEntries(); //任务
            int mainTaskCount = 0, sideTaskCount = 0;
            // The first pass only counts entries: one whose first '|' field equals 主线 is a main
            // task, and every other entry is a side task.
            for (int l = 0; l < taskEntries.length; l++) {
                tmpMainStrs = StringUtil.split(taskEntries[l], "|");
                if (tmpMainStrs[0].equals("主线")) {
                    mainTaskCount++;
                } else {
                    sideTaskCount++;
                }
            }
            i++;
            // Each row holds fields 1 and 2 of its entry; field 0, the type, is only logged.
            mainTasks = new String[mainTaskCount][2];
            sideTasks = new String[sideTaskCount][2];
            // Main tasks are taken from the first mainTaskCount entries and side tasks from the
            // entries after them, so task.str must list every 主线 entry before any other; with 2
            // main and 3 side entries, side task 0 is entry 2.
            for (int l = 0; l < mainTasks.length; l++) {
                tmpMainStrs = StringUtil.split(taskEntries[l], "|");
                mainTasks[l][0] = tmpMainStrs[1];
                mainTasks[l][1] = tmpMainStrs[2];
                Inventory.debugLog(23, "********" + tmpMainStrs[0]);
            }
            for (int l = 0; l < sideTasks.length; l++) {
                tmpSideStrs = StringUtil.split(taskEntries[l + mainTaskCount], "|");
                sideTasks[l][0] = tmpSideStrs[1];
                sideTasks[l][1] = tmpSideStrs[2];
                Inventory.debugLog(23, "////////" + tmpSideStrs[0]);
            }
            i++;
            // Crafting entries are comma-separated: field 0 names the recipe, field 1 gives its
            // kind (强化 or anything else), and field 2 holds a '|'-separated list of formulas.
            String[] makeEntries = new ResourceTable("/str/config_make.str").getEntries(); //合成表
            int strengthenCount = 0, otherCount = 0;
            for (int l = 0; l < makeEntries.length; l++) {
                tmpMakeStrs = StringUtil.split(makeEntries[l], ",");
                Inventory.debugLog(23, "============>>>" + tmpMakeStrs[1]);
                if (tmpMakeStrs[1].equals("强化")) {
                    strengthenCount++;
                } else {
                    otherCount++;
                }
            }
            i++;
            // As with tasks, strengthen recipes are read from the first strengthenCount entries
            // and the others from the entries that follow, so config_make.str must list all 强化
            // entries first.
            strengthenMakes = new Inventory[strengthenCount];
            for (int l = 0; l < strengthenMakes.length; l++) {
                tmpMakeStrs = StringUtil.split(makeEntries[l], ",");
                // The second argument is 0 for a 强化 entry and 1 otherwise, decided again from the
                // entry's own field 1.
                strengthenMakes[l] = new Inventory(tmpMakeStrs[0], tmpMakeStrs[1].equals("强化") ? 0 : 1);
                Inventory.debugLog(23, "11 ============>>>" + tmpMakeStrs[0]);
                String[] tempFormulas = StringUtil.split(tmpMakeStrs[2], "|"); //每个合成公式分解成数组
                for (int k = 0; k < tempFormulas.length; k++) {
                    // Each formula yields one Item: the name between '.' and '(' and the first
                    // parenthesised argument as an int. A formula such as "x.ore(3)" gives "ore"
                    // and 3, while empty parentheses return the shared empty array, whose index 0
                    // lookup throws and stops loading.
                    Item item = new Item(parseItemName(tempFormulas[k]), Integer.parseInt(parseArguments(tempFormulas[k])[0]));
                    strengthenMakes[l].addItem(item);
                }
            }
            i++;
            otherMakes = new Inventory[otherCount];
            for (int l = 0; l < otherMakes.length; l++) {
                tmpMakeStrs = StringUtil.split(makeEntries[l + strengthenCount], ",");
                otherMakes[l] = new Inventory(tmpMakeStrs[0], tmpMakeStrs[1].equals("强化") ? 0 : 1);
                Inventory.debugLog(23, "22 ============>>>" + tmpMakeStrs[0]);
                String[] tempFormulas = StringUtil.split(tmpMakeStrs[2], "|"); //每个合成公式分解成数组
                for (int k = 0; k < tempFormulas.length; k++) {
                    Item item = new Item(parseItemName(tempFormulas[k]), Integer.parseInt(parseArguments(tempFormulas[k])[0]));
                    otherMakes[l].addItem(item);
                }
            }
            i++;
            // The array is sized from the table's entry count and then filled with one entry per
            // index.
            skillNames = new String[ResourceTable.readCount("/str/skill.str")]; //技能名称
            for (int l = 0; l < skillNames.length; l++) {
                skillNames[l] = ResourceTable.loadEntry("/str/skill.str", l);
            }
            // Both of these read the record stores and report their own errors, so a failure
            // inside them does not reach the catch below.
            loadSaveSlots(); //获取存档信息
            loadFeeSymbols(); //获取标记表达式
        } catch (Exception e) {
            // Prints the stage counter before passing the exception to the display's error report.
            System.out.println("loadConfig()-->dd==" + i);
            Display.getInstance().reportError(e, "loadConfig()");
        }
    }

    /**
     * 获取共享精灵的精灵对象
     * @return (DialogPanel)共享精灵的精灵对象
     */
    public static DialogPanel getShareSprites() {
        // Built once and cached, so later calls return the same DialogPanel instance.
        if (shareSprites != null) {
            return shareSprites;
        } else {
            // The decoded images are cached separately from the panel, so each image is decoded
            // only once.
            if (shareImages == null) {
                // Each archive entry holds one encoded image and is decoded in order, so image
                // index i matches entry i of share.bin.
                byte[][] data = DataArchive.readAllEntries("/bin/share.bin".getClass().getResourceAsStream("/bin/share.bin"));
                shareImages = new Image[data.length];
                for (int i = 0; i < shareImages.length; i++)//遍历图像数组
                {
                    shareImages[i] = Image.createImage(data[i], 0, data[i].length); //加载图片
                }
            }
            shareSprites = new DialogPanel(shareImages, Stage.load("/ant/share.ant"));
            return shareSprites;
        }
    }

    /**
     * 将字符串表示的方位转换为原定义的数值
     * @param str (String)字符串表示的方位
     * @return (int)原定义的数值
     */
    public static int parseDirection(String str) {
        // Matching is exact and case-sensitive. The four directions map to distinct bits (1, 2, 4,
        // 8) and "keep" maps to -1; any other text throws IllegalArgumentException, which
        // parseRects turns into a null result.
        if (str.equals("up")) {
            return 1;
        } else if (str.equals("down")) {
            return 2;
        } else if (str.equals("left")) {
            return 4;
        } else if (str.equals("right")) {
            return 8;
        } else if (str.equals("keep")) {
            return -1;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 执行"分号语句"解析
     * @param str (String)分号语句
     * @return (String[])返回字符串集
     */
    public static String[] splitStatements(String str) {
        return StringUtil.split(str, ";");
    }

    /**
     * 执行"取出道具名"解析
     * @param str (String)原始字符串
     * @return (String)提取出来的道具名
     */
    public static String parseItemName(String str) {
        // Takes the text between the first '.' and the first '(': "bag.ore(3)" gives "ore".
        // Without a '.', indexOf returns -1, so the cut starts at 0 and "ore(3)" also gives "ore";
        // a string without '(' makes substring throw.
        return str.substring(str.indexOf(".") + 1, str.indexOf("("));
    }

    /**
     * 取出圆括号内以逗号分隔的参数
     * @param str (String)原始字符串
     * @return (String[])返回字符串数组
     */
    public static String[] parseArguments(String str) {
        // Only the first '(' and the first ')' are used. "f(1,2)" gives {"1","2"}, while "f()" or
        // "f(  )" gives the shared empty array.
        String inner = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
        if (inner.trim().length() > 0) {
            return StringUtil.split(inner, ",");
        } else {
            return emptyStrings;
        }
    }

    /**
     * 取出圆括号内以"|"分隔的参数
     * @param str (String)原始字符串
     * @return (String[])返回字符串集
     */
    public static String[] parseBarArguments(String str) {
        // Same cut as parseArguments but split on '|': "f(a|b)" gives {"a","b"}, and blank
        // parentheses give the shared empty array.
        String inner = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
        if (inner.trim().length() > 0) {
            return StringUtil.split(inner, "|");
        } else {
            return emptyStrings;
        }
    }

    /**
     * 执行"方括号语句"解析
     * @param str (String)方括号语句
     * @return (String[])返回字符串集
     */
    public static String[] parseBracketArguments(String str) {
        // No '[' means no arguments; a '[' without a later ']' makes substring throw.
        int index = str.indexOf("[");
        if (index == -1) {
            return emptyStrings;
        }
        String inner = str.substring(index + 1, str.indexOf("]"));
        if (inner.trim().length() > 0) {
            return StringUtil.split(inner, ",");
        } else {
            return emptyStrings;
        }
    }

    /**
     * 解析区域描述串
     * @param str (String)平面数据的描述串
     * @return (int[][])提取的平面数据
     */
    public static int[][] parseRects(String str) {
        // Accepts text such as "{0,0,16,16,up},{8,8,4,4,keep}": the outer braces are stripped and
        // the rest is split on "},{", which gives rows {0,0,16,16,1} and {8,8,4,4,-1}. Each row
        // holds four integers followed by a direction code from parseDirection.
        if (str == null) {
            return null;
        } else if (!str.startsWith("{") || !str.endsWith("}")) {
            return null;
        }
        String[] rectTexts = StringUtil.split(str.substring(1, str.length() - 1), "},{");
        int[][] rects = new int[rectTexts.length][];
        // Any bad row, whether it has a non-number, fewer than five values or an unknown
        // direction, discards the whole result: the trace is printed and null is returned.
        try {
            for (int i = 0; i < rects.length; i++) {
                String[] values = StringUtil.split(rectTexts[i], ",");
                rects[i] = new int[]{Integer.parseInt(values[0]),
                            Integer.parseInt(values[1]),
                            Integer.parseInt(values[2]),
                            Integer.parseInt(values[3]),
                            Share.parseDirection(values[4])};
            }
            return rects;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 检查所给的Stage[]对象中是否有包含Zone
     * @param stages(Stage[])作为参数的Stage[]对象
     * @return (boolean)如果有则返回true,没有则返回false
     */
    public static boolean containsZone(Stage[] stages, int zoneID) {
        // Null entries are skipped; the method returns true at the first stage that reports the
        // zone, and false for an empty array or when no stage does.
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] == null) {
                continue;
            }
            if (stages[i].hasZone(zoneID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取存档信息,将存档信息放置在TimeStamp数组中
     */
    private static void loadSaveSlots() {
        // Each of the three slots has its own record store, named by its index and created if
        // absent; an empty store marks the slot as unused with null.
        for (int i = 0; i < slots.length; i++) {
            RecordStore store = null;
            DataInputStream dataStream = null;
            try {
                store = RecordStore.openRecordStore("GYKD_TITLE" + i, true);
                if (store.getNumRecords() == 0) {
                    slots[i] = null;
                } else {
                    // Record 1 holds an int count, that many thumbnail ints, a long, then three
                    // UTF strings, read in exactly this order, so any change must match how the
                    // record is written.
                    byte[] record = store.getRecord(1);
                    dataStream = StringUtil.openStream(record, 0, record.length);

                    int thumbnail[] = new int[dataStream.readInt()];
                    for (int m = 0; m < thumbnail.length; m++) {
                        thumbnail[m] = dataStream.readInt();
                    }
                    slots[i] = new TimeStamp(i,
                            thumbnail,
                            dataStream.readLong(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF());
                }
            } catch (Exception ex) {
                // A failure in one slot is reported and the loop moves on to the next slot; that
                // slot keeps whatever value it had, which is null on first load.
                Display.getInstance().reportError(ex, "Share.initRecord()");
            } finally {
                // Stream and store are closed in finally, so every store this loop opens is closed
                // even after a read error.
                if (dataStream != null) {
                    try {
                        dataStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 执行对话框表达式"fee?=1"
     * @param index (int)表达式号
     */
    public static void enableFee(int index) {
        // The flag is set to 1 and the whole flag table is written back to storage at once;
        // enableFee(5), for example, evaluates "fee5=1". feeSymbols must exist, so loadConfig has
        // to have reached loadFeeSymbols.
        feeSymbols.evaluate("fee" + index + "=1");
        saveFeeSymbols();
    }

    /**
     * 执行对话框表达式"fee?=0"
     * @param index (int)表达式号
     */
    public static void disableFee(int index) {
        // Mirrors enableFee with the value 0 and saves immediately as well.
        feeSymbols.evaluate("fee" + index + "=0");
        Share.saveFeeSymbols();
    }

    /**
     * 初始化标记表达式对象,并从RecordStore中读取已保存的变量
     */
    private static void loadFeeSymbols() {
        // A fresh evaluator replaces any earlier one, so calling this again drops flags that were
        // not saved and reloads them from storage.
        feeSymbols = new ExpressionEvaluator();
        RecordStore store = null;
        DataInputStream dataStream = null;
        try {
            // Record 1 holds an int count followed by that many name and long pairs; each pair is
            // replayed as an assignment such as "fee5=1".
            store = RecordStore.openRecordStore("GYKD_FEE_SYMBOL", true);
            if (store.getNumRecords() > 0) {
                byte[] tempBytes = store.getRecord(1);
                dataStream = StringUtil.openStream(tempBytes, 0, tempBytes.length);
                int tempInt = dataStream.readInt();
                for (int j = 0; j < tempInt; j++) {
                    feeSymbols.evaluate(dataStream.readUTF() + "=" + dataStream.readLong());
                }
            }
        } catch (Exception ex) {
            Display.getInstance().reportError(ex, "Share.initFeeSymbol()");
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存标记表达式
     */
    private static void saveFeeSymbols() {
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            store = RecordStore.openRecordStore("GYKD_FEE_SYMBOL", true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            // Writes the same layout loadFeeSymbols reads: the variable count, then each name with
            // its current value, which is obtained by evaluating the name alone.
            String names[] = feeSymbols.getVariableNames();
            dataStream.writeInt(names.length);
            for (int i = 0; i < names.length; i++) {
                dataStream.writeUTF(names[i]);
                dataStream.writeLong(feeSymbols.evaluate(names[i]));
            }
            byte[] tempBytes = byteStream.toByteArray();
            // The first save adds the record, and later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(tempBytes, 0, tempBytes.length);
            } else {
                store.setRecord(1, tempBytes, 0, tempBytes.length);
            }
        } catch (Throwable e) {
            // Throwable is caught, so any error while saving is reported here instead of reaching
            // the caller of enableFee or disableFee.
            Display.getInstance().reportError(e, "Share.saveFeeSymbol()");
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取有速度加成次主角的移动速度.根据标记表达式判断当前是否有速度加成,有则为移动速度增加
     * @return (int)有加成则返回获取有速度加成次主角的移动速度,无加成则返回实际移动速度
     */
    public static int getRunSpeed() {
        // Flag fee5 grants the bonus: when it evaluates to 1, the configured run speed is raised
        // by 3, so 6 becomes 9; any other value leaves the speed unchanged.
        int i = 5;
        if (feeSymbols.evaluate("fee" + i) == 1) {
            return Share.heroRunSpeed + 3;
        } else {
            return Share.heroRunSpeed;
        }
    }
}
