package app.mandarin;

import app.core.PhoneticIndex;
import app.core.PinyinMarker;
import app.core.StrokeMarker;
import app.phonetic.PhoneticType;
import app.phonetic.Syllable;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Mandarin syllable index: every standard pinyin syllable (ü written as v) with its zhuyin
 * spelling, in tones 1 to 5. Raw syllables are the pinyin followed by the tone number, e.g. "lv3".
 */
public class ToneData extends PhoneticIndex {

    /**
     * Zhuyin tone marks, indexed by tone number - 1; tone 1 has no mark.
     */
    public static final String[] ZHUYIN_TONE_MARKS = {"", "\u02ca", "\u02c7", "\u02cb", "\u02d9"};

    /**
     * The standard syllables, without tones.
     */
    private static final String SYLLABLES =
            "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu "
            + "ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong "
            + "chou chu chua chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo "
            + "da dai dan dang dao de dei den deng di dia dian diao die ding diu dong dou du duan "
            + "dui dun duo e ei en eng er fa fan fang fei fen feng fo fou fu ga gai gan gang gao "
            + "ge gei gen geng gong gou gu gua guai guan guang gui gun guo ha hai han hang hao he "
            + "hei hen heng hm hng hong hou hu hua huai huan huang hui hun huo ji jia jian jiang "
            + "jiao jie jin jing jiong jiu ju juan jue jun ka kai kan kang kao ke kei ken keng "
            + "kong kou ku kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia "
            + "lian liang liao lie lin ling liu lo long lou lu luan lun luo lv lve m ma mai man "
            + "mang mao me mei men meng mi mian miao mie min ming miu mo mou mu n na nai nan nang "
            + "nao ne nei nen neng ng ni nian niang niao nie nin ning niu nong nou nu nuan nun "
            + "nuo nv nve o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou "
            + "pu qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun r ran rang rao re "
            + "ren reng ri rong rou ru rua ruan rui run ruo sa sai san sang sao se sen seng sha "
            + "shai shan shang shao she shei shen sheng shi shou shu shua shuai shuan shuang shui "
            + "shun shuo si song sou su suan sui sun suo ta tai tan tang tao te tei teng ti tian "
            + "tiao tie ting tong tou tu tuan tui tun tuo wa wai wan wang wei wen weng wo wu xi "
            + "xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun ya yan yang yao ye yi "
            + "yin ying yo yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng zha zhai "
            + "zhan zhang zhao zhe zhei zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui "
            + "zhun zhuo zi zong zou zu zuan zui zun zuo";

    /**
     * Syllables spelt without a standard final, with their zhuyin.
     */
    private static final String[][] SPECIAL_ZHUYIN = {
            {"er", "\u3126"}, {"r", "\u3126"}, {"m", "\u3107"}, {"n", "\u310b"},
            {"ng", "\u312b"}, {"hm", "\u310f\u3107"}, {"hng", "\u310f\u312b"},
    };

    /**
     * Pinyin initials, the rows of a syllable table, with the zhuyin letter each stands for (y and w
     * stand for the medials i and u).
     */
    public enum Letter implements PinyinMarker {
        ZH("zh", '\u3113'), CH("ch", '\u3114'), SH("sh", '\u3115'),
        B("b", '\u3105'), P("p", '\u3106'), M("m", '\u3107'), F("f", '\u3108'),
        D("d", '\u3109'), T("t", '\u310a'), N("n", '\u310b'), L("l", '\u310c'),
        G("g", '\u310d'), K("k", '\u310e'), H("h", '\u310f'),
        J("j", '\u3110'), Q("q", '\u3111'), X("x", '\u3112'),
        R("r", '\u3116'), Z("z", '\u3117'), C("c", '\u3118'), S("s", '\u3119'),
        Y("y", '\u3127'), W("w", '\u3128');

        public final String pinyin;
        public final char symbol;

        Letter(String pinyin, char symbol) {
            this.pinyin = pinyin;
            this.symbol = symbol;
        }

        @Override
        public String format(PhoneticType type) {
            return type == PinyinSystem.ZHUYIN_MARKED ? String.valueOf(symbol) : pinyin;
        }
    }

    /**
     * Pinyin finals, the columns of a syllable table, with their zhuyin.
     */
    public enum Final implements StrokeMarker {
        A("a", "\u311a"), O("o", "\u311b"), E("e", "\u311c"), AI("ai", "\u311e"),
        EI("ei", "\u311f"), AO("ao", "\u3120"), OU("ou", "\u3121"), AN("an", "\u3122"),
        EN("en", "\u3123"), ANG("ang", "\u3124"), ENG("eng", "\u3125"), ONG("ong", "\u3128\u3125"),
        I("i", "\u3127"), IA("ia", "\u3127\u311a"), IO("io", "\u3127\u311b"),
        IE("ie", "\u3127\u311d"), IAO("iao", "\u3127\u3120"), IU("iu", "\u3127\u3121"),
        IAN("ian", "\u3127\u3122"), IN("in", "\u3127\u3123"), IANG("iang", "\u3127\u3124"),
        ING("ing", "\u3127\u3125"), IONG("iong", "\u3129\u3125"),
        U("u", "\u3128"), UA("ua", "\u3128\u311a"), UO("uo", "\u3128\u311b"),
        UAI("uai", "\u3128\u311e"), UI("ui", "\u3128\u311f"), UAN("uan", "\u3128\u3122"),
        UN("un", "\u3128\u3123"), UANG("uang", "\u3128\u3124"), UENG("ueng", "\u3128\u3125"),
        V("v", "\u3129"), VE("ve", "\u3129\u311d"), VAN("van", "\u3129\u3122"),
        VN("vn", "\u3129\u3123");

        public final String pinyin;
        public final String zhuyin;

        Final(String pinyin, String zhuyin) {
            this.pinyin = pinyin;
            this.zhuyin = zhuyin;
        }

        @Override
        public String format(PhoneticType type) {
            return type == PinyinSystem.ZHUYIN_MARKED ? zhuyin : pinyin;
        }
    }

    private static final Map<String, Final> FINALS = new HashMap<>();

    static {
        for (Final f : Final.values()) {
            FINALS.put(f.pinyin, f);
        }
    }

    public ToneData() {
        super(5);
        final String[] keys = SYLLABLES.split(" ");
        sortedSyllables = new TreeMap<>();
        syllableMap = new HashMap<>();
        for (String key : keys) {
            final String zhuyin = toZhuyin(key);
            final Syllable[] tones = new Syllable[maxTone];
            for (int tone = 1; tone <= maxTone; tone++) {
                final MandarinSyllable syllable = new MandarinSyllable(key, zhuyin, tone);
                tones[tone - 1] = syllable;
                sortedSyllables.put(syllable.getRaw(), syllable);
            }
            syllableMap.put(key, tones);
        }
        trie = buildTrie(keys);
    }

    /**
     * Spells a pinyin syllable (ü as v) in zhuyin, or gives null if it has no known final.
     */
    static String toZhuyin(String key) {
        for (String[] special : SPECIAL_ZHUYIN) {
            if (special[0].equals(key)) return special[1];
        }
        Letter initial = null;
        for (Letter letter : Letter.values()) {
            if (key.startsWith(letter.pinyin)) {
                initial = letter;
                break;
            }
        }
        String rest = initial == null ? key : key.substring(initial.pinyin.length());
        if (rest.isEmpty()) return null;
        if (initial == Letter.Y || initial == Letter.W) {
            // y and w only spell the medial, which the final then carries
            final char medial = initial == Letter.Y ? 'i' : 'u';
            if (rest.equals("ou")) rest = "iu";
            else if (rest.equals("ei")) rest = "ui";
            else if (rest.equals("en")) rest = "un";
            else if (rest.equals("ong")) rest = "iong";
            else if (medial == 'i' && rest.startsWith("u")) rest = "v" + rest.substring(1);
            else if (rest.charAt(0) != medial) rest = medial + rest;
            final Final f = FINALS.get(rest);
            return f == null ? null : f.zhuyin;
        }
        if ((initial == Letter.J || initial == Letter.Q || initial == Letter.X) && rest.startsWith("u")) {
            rest = "v" + rest.substring(1);
        }
        // the i of zhi, chi, shi, ri, zi, ci and si is not written in zhuyin
        if (rest.equals("i") && initial != null && "\u3113\u3114\u3115\u3116\u3117\u3118\u3119".indexOf(initial.symbol) >= 0) {
            return String.valueOf(initial.symbol);
        }
        final Final f = FINALS.get(rest);
        if (f == null) return null;
        return initial == null ? f.zhuyin : initial.symbol + f.zhuyin;
    }

    /**
     * Syllables outside the standard list are created when their spelling has a known final.
     */
    @Override
    protected Syllable createSyllable(String key, int toneNum) {
        final String zhuyin = toZhuyin(key);
        return zhuyin == null ? null : new MandarinSyllable(key, zhuyin, toneNum);
    }

    @Override
    public boolean isSyllable(String token) {
        return syllableMap.containsKey(token);
    }

    /**
     * @return the finals, which a syllable table puts after each initial
     */
    @Override
    public StrokeMarker[] getInitials() {
        return Final.values();
    }

    /**
     * @return the initials, which a syllable table pairs with each final
     */
    @Override
    public PinyinMarker[] getFinals() {
        return Letter.values();
    }
}
