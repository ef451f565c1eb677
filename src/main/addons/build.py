#!/usr/bin/env python3
"""Builds the bundled add-ons that first run installs, from the text files beside this script.

Usage: python3 build.py OUT_DIR   (aapt.sh runs it; OUT_DIR becomes the app's assets folder)

Each add-on becomes OUT_DIR/plugins/<plugin path>/installer.zip, the asset that Plugin.getInstallerPair
opens (Plugin.resolvePath("installer.zip")). The zip holds manifest.xml, in the form PluginManifest.parse
reads, and the raw files that the plugin's installer renames and indexes. README: "Bundled add-ons".
"""
import math, os, re, sqlite3, struct, subprocess, sys, tempfile, zipfile
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
# ZhExamplesPlugin.getCipherKey(): the key the example rows are decoded with
EXAMPLES_CIPHER_KEY = "samplevendor" + str(360448)
# english.EnglishTextUtil.STOP_WORDS, the words a query strips off into its disambiguation
STOP_WORDS = ["sth ", "to ", "not ", "not to ", "be ", "become ", "it ", "is ", "its ", "it's ", "is it ",
              "in ", "on ", "at ", "a ", "an ", "sb ", "sbs ", "sb's ", "the ", "no "]
NOTICE = "Sample data written for this project in the formats of the add-ons; not the published data set."
# one raw AAC-LC frame of a single channel without spectral data (1024 samples of silence)
SILENT_FRAME = bytes([0x01, 0x40, 0x20, 0x07])


def lines(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [l.rstrip("\n") for l in f if l.strip() and not l.startswith("#")]


def key3(pinyin):
    """Stored pinyin: lower case, tone numbers, v for u:, padded with a space on each side."""
    return " " + pinyin.lower().replace("u:", "v") + " "


def new_db(path, script, user_version=0):
    db = sqlite3.connect(path)
    db.executescript(script)
    db.execute("PRAGMA user_version = %d" % user_version)
    return db


def manifest(spec_type, name, uri, size, extra=()):
    tags = [("name", name), ("uri", uri), ("versionCode", "1"), ("versionName", "1.0-sample"),
            ("specVersionCode", "1"), ("specMinVersionCode", "1"), ("installationSize", str(size)),
            ("contentLegalNoticeTitle", name), ("contentLegalNoticeText", NOTICE)] + list(extra)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<hanpingPluginManifest _manifestSpecType="%s"'
            ' _manifestSpecVersionCode="1" _manifestSpecMinVersionCode="1">\n' % spec_type
            + "".join("  <%s>%s</%s>\n" % (k, escape(v), k) for k, v in tags)
            + "</hanpingPluginManifest>\n")


def write_zip(out, path, spec_type, name, files, extra=()):
    """files: {name in zip: path of the file}; the manifest comes first, as readManifestFromZipStream scans."""
    size = sum(os.path.getsize(f) for f in files.values())
    target = os.path.join(out, "plugins", path)
    os.makedirs(target, exist_ok=True)
    with zipfile.ZipFile(os.path.join(target, "installer.zip"), "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("manifest.xml", manifest(spec_type, name, "/" + path.replace("_", "/"), size, extra))
        for entry, f in files.items():
            z.write(f, entry)


def read_cedict():
    entries = []
    for l in lines("cedict.txt"):
        m = re.match(r"^(\S+) (\S+) \[([^\]]+)\] /(.*)/$", l)
        if not m:
            raise ValueError("not a CC-CEDICT line: " + l)
        entries.append((m.group(1), m.group(2), m.group(3), m.group(4).split("/")))
    return entries


def read_core_vocab():
    """[(code, label, description, [(trad, simp, pinyin, alt pinyin or None)])]"""
    tags = []
    for l in lines("core_vocab.txt"):
        m = re.match(r"^\[(\S+)\] (.*?) \| (.*)$", l)
        if m:
            tags.append((m.group(1), m.group(2), m.group(3), []))
            continue
        m = re.match(r"^(\S+) (\S+) \[([^\]]+)\](?: \[([^\]]+)\])?$", l)
        if not m or not tags:
            raise ValueError("not a core vocab line: " + l)
        tags[-1][3].append(m.groups())
    return tags


def index_item(gloss):
    """(item, sub_item) of description_index for one gloss: its words as a query normalizes them
    (QueryNormalizer), without bracketed text, with leading stop words moved to sub_item, each padded
    with spaces; None for classifier and reading notes."""
    if gloss.startswith("CL:") or gloss.startswith("also pr."):
        return None
    text = re.sub(r"\([^()]*\)", " ", gloss).lower().replace("'", "")
    text = " ".join(re.findall(r"[a-z0-9]+", text))
    if not text:
        return None
    sub = ""
    for stop in STOP_WORDS:
        if " " in text and text.startswith(stop):
            text = text[len(stop):].strip()
            sub += stop
    return " " + text + " ", (" " + sub.strip() + " ") if sub else None


def build_cedict(out, tmp, vocab):
    levels = {}
    for n, (code, _, _, words) in enumerate(vocab):
        for t, s, p, _ in words:
            levels.setdefault((t, s, key3(p)), len(vocab) - n)
    path = os.path.join(tmp, "cccedict_raw.dsd")
    db = new_db(path, """
        CREATE TABLE info (key TEXT, value TEXT);
        CREATE TABLE entries (_id INTEGER PRIMARY KEY, key1 TEXT, key2 TEXT, key3 TEXT, description TEXT,
            priority INTEGER);
        CREATE TABLE description_index (item TEXT, sub_item TEXT, entry_id INTEGER);""")
    entries = read_cedict()
    db.executemany("INSERT INTO info VALUES (?, ?)", [
        ("name", "CC-CEDICT (sample)"), ("entries", str(len(entries))), ("notice", NOTICE)])
    for trad, simp, pinyin, glosses in entries:
        # core vocab words rank first, lower levels before higher ones
        cur = db.execute("INSERT INTO entries (key1, key2, key3, description, priority) VALUES (?, ?, ?, ?, ?)",
                         (trad, simp, key3(pinyin), "/".join(glosses), levels.get((trad, simp, key3(pinyin)), 0)))
        for item in filter(None, map(index_item, glosses)):
            db.execute("INSERT INTO description_index VALUES (?, ?, ?)", item + (cur.lastrowid,))
    db.commit()
    db.close()
    write_zip(out, "cmn_dict_cccedict", "dict", "CC-CEDICT (sample)", {"cccedict_raw.dsd": path},
              [("contentTargetLang", "en")])
    return entries


def build_core_vocab(out, tmp, vocab):
    path = os.path.join(tmp, "cmn_core_vocab_raw.db")
    db = new_db(path, """
        CREATE TABLE words (_id INTEGER PRIMARY KEY, trad TEXT, simp TEXT, phonetic TEXT, alt_phonetic TEXT);
        CREATE TABLE tags (_id INTEGER PRIMARY KEY, code TEXT, label TEXT, title TEXT, description TEXT,
            url TEXT, min_tagging_id INTEGER, max_tagging_id INTEGER);
        CREATE TABLE tagging (_id INTEGER PRIMARY KEY, tag_id INTEGER, word_id INTEGER);""")
    word_ids = {}
    for code, label, description, words in vocab:
        tag_id = db.execute("INSERT INTO tags (code, label, title, description) VALUES (?, ?, ?, ?)",
                            (code, label, label, description)).lastrowid
        first = None
        for trad, simp, pinyin, alt in words:
            key = (trad, simp, key3(pinyin))
            if key not in word_ids:
                word_ids[key] = db.execute("INSERT INTO words (trad, simp, phonetic, alt_phonetic) VALUES (?, ?, ?, ?)",
                                           key + (alt and key3(alt),)).lastrowid
            last = db.execute("INSERT INTO tagging (tag_id, word_id) VALUES (?, ?)", (tag_id, word_ids[key])).lastrowid
            first = first or last
        # each tag covers the tagging rows min_tagging_id..max_tagging_id
        db.execute("UPDATE tags SET min_tagging_id = ?, max_tagging_id = ? WHERE _id = ?", (first, last, tag_id))
    db.commit()
    db.close()
    write_zip(out, "cmn_vocab", "lists", "Core vocab (sample)", {"cmn_core_vocab_raw.db": path})


def build_radicals(out, tmp):
    forms = {}
    for number, l in enumerate(lines("kangxi_radicals.txt"), 1):
        f = l.split("\t")
        forms[f[0][0]] = (number, int(re.match(r"\D(\d+)", f[0]).group(1)))
        if f[5]:
            # a character written with the supplementary form is filed under the radical number + 214
            forms[f[5][0]] = (number + 214, int(f[5][1:]))
        for v, strokes in re.findall(r"(\D)(\d+)", f[6]):
            forms[v] = (number, int(strokes))
    path = os.path.join(tmp, "galnorel_raw.db")
    # RadicalsDatabase opens it through a SQLiteOpenHelper of version 1
    db = new_db(path, """
        CREATE TABLE radical_stroke_counts (hanzi TEXT, radical_id INTEGER, total_stroke_count INTEGER,
            add_stroke_count INTEGER, pinyin TEXT, jyutping TEXT, flags INTEGER);""", 1)
    for l in lines("radical_chars.txt"):
        hanzi, radical, strokes, pinyin, jyutping = l.split("\t")
        radical_id, radical_strokes = forms[radical]
        # flags 8: a common character, listed first (RadicalsDatabase.findCharsForRadical)
        db.execute("INSERT INTO radical_stroke_counts VALUES (?, ?, ?, ?, ?, ?, 8)",
                   (hanzi, radical_id, int(strokes), int(strokes) - radical_strokes, pinyin, jyutping))
    db.commit()
    db.close()
    write_zip(out, "cmn_galnorel", "core", "Radicals (sample)", {
        "galnorel_raw.db": path, "kangxi_radicals.txt": os.path.join(HERE, "kangxi_radicals.txt")})


def build_examples(out, tmp, entries):
    rows = [l.split("\t") for l in lines("examples.txt")]
    # the uri names the examples source that owns the row (ZhDictProvider.TUTOR_MANDARIN accepts it)
    plain = "".join("\t".join(r + ["tutormandarin:sample/%d" % n]) + "\n" for n, r in enumerate(rows, 1))
    encoded = subprocess.run(["java", os.path.join(HERE, "EncodeRows.java"), EXAMPLES_CIPHER_KEY], input=plain,
                             capture_output=True, text=True, encoding="utf-8", check=True).stdout.split()
    path = os.path.join(tmp, "cmn_examples_raw.db")
    # ExampleDb opens it through a SQLiteOpenHelper whose version is the manifest's versionCode
    db = new_db(path, """
        CREATE TABLE examples (_id INTEGER PRIMARY KEY, enc_sentence BLOB, prefix_id INTEGER);
        CREATE TABLE hanzi_word_lookup (trad TEXT, simp TEXT, example_id INTEGER);
        CREATE TABLE prefix (_id INTEGER PRIMARY KEY, trad TEXT, simp TEXT, phonetic TEXT, english TEXT);""", 1)
    words = sorted({(t, s) for t, s, _, _ in entries})
    for (trad, simp, _, _), enc in zip(rows, encoded):
        example_id = db.execute("INSERT INTO examples (enc_sentence, prefix_id) VALUES (?, 0)",
                                (bytes.fromhex(enc),)).lastrowid
        db.executemany("INSERT INTO hanzi_word_lookup VALUES (?, ?, ?)",
                       [(t, s, example_id) for t, s in words if t in trad and s in simp])
    db.commit()
    db.close()
    write_zip(out, "cmn_examples", "core", "Example sentences (sample)", {"cmn_examples_raw.db": path})


def stroke_outline(points, half_width=40):
    """The closed outline of one stroke as StrokeData.parse reads it: it starts where the brush starts, runs
    along the stroke's right side to where it ends, and back along the left side; (split, [outline points]),
    where split is how far along the outline the stroke ends. Points are in the 1024 square."""
    def side(sign):
        dirs = []
        for (x0, y0), (x1, y1) in zip(points, points[1:]):
            n = math.hypot(x1 - x0, y1 - y0)
            dirs.append(((x1 - x0) / n, (y1 - y0) / n))
        normals = [(-dy * sign, dx * sign) for dx, dy in dirs]
        out = [(points[0][0] + half_width * normals[0][0], points[0][1] + half_width * normals[0][1])]
        for (x, y), a, b in zip(points[1:-1], normals, normals[1:]):
            mx, my = a[0] + b[0], a[1] + b[1]
            # mitred corner, its length kept within twice the half width at sharp turns (hooks)
            scale = half_width / max(0.5, (mx * b[0] + my * b[1]) / math.hypot(mx, my)) / math.hypot(mx, my)
            out.append((x + mx * scale, y + my * scale))
        out.append((points[-1][0] + half_width * normals[-1][0], points[-1][1] + half_width * normals[-1][1]))
        return out
    # coordinates are stored as bytes, a quarter of the value
    q = lambda p: (min(255, max(0, round(p[0] / 4))) * 4, min(255, max(0, round(p[1] / 4))) * 4)
    right = [q(p) for p in side(1)]
    outline = [q(points[0])] + right + [q(points[-1])] + [q(p) for p in reversed(side(-1))]
    first = outline[:len(right) + 2]
    length = sum(math.hypot(x1 - x0, y1 - y0) for (x0, y0), (x1, y1) in zip(first, first[1:]))
    return int(length) // 8 * 8, outline


def build_strokes(out):
    """plugins/zh_stroke/strokes.dat, the asset StrokeIndex reads: a 2-byte count N, then N entries of a
    2-byte code point and the 2-byte length of its stroke data (0: indexed, but no data in this edition),
    all little-endian, then the data of the entries in their order. A character's data is its strokes, each
    a byte of split / 8, the start point, a line (1, x, y) to each outline point and a 0 byte."""
    index, data = b"", b""
    chars = [l.split("\t") for l in lines("strokes.txt")]
    for c in chars:
        strokes = b""
        for stroke in filter(None, (c[1] if len(c) > 1 else "").split(";")):
            # the 0..100 grid inside the 1024 square
            points = [(112 + 8 * float(x), 112 + 8 * float(y)) for x, y in
                      (p.split(",") for p in stroke.split())]
            split, outline = stroke_outline(points)
            strokes += bytes([split // 8, outline[0][0] // 4, outline[0][1] // 4])
            for x, y in outline[1:]:
                strokes += bytes([1, x // 4, y // 4])
            strokes += b"\0"
        index += struct.pack("<HH", ord(c[0]), len(strokes))
        data += strokes
    target = os.path.join(out, "plugins", "zh_stroke")
    os.makedirs(target, exist_ok=True)
    with open(os.path.join(target, "strokes.dat"), "wb") as f:
        f.write(struct.pack("<H", len(chars)) + index + data)


def sound(syllables):
    """One sound as EeaAtomicSoundFactoryBase reads it: header version 0, length in sample frames and
    leading blank samples (none), then the packets, each after its length (its own 2 bytes counted)."""
    frames = 10 * syllables
    packet = struct.pack(">H", 2 + len(SILENT_FRAME)) + SILENT_FRAME
    return struct.pack(">HIH", 0, frames * 1024, 0) + packet * frames


def build_base_audio(out, vocab):
    """The base audio that the app bundles in its assets (ZhDictProvider.MEIQI_BASE, read where it lies
    through AssetSoundFactory): manifest.xml and audio.dat, a 2-byte little-endian index length, the index
    (per sound its key's length, the key, its data length in 2 bytes little-endian), then the sounds. Its
    sounds are silent: one per syllable of the core vocab words, and one per two-syllable word of level 1
    (the tone pairs)."""
    keys = set()
    for code, _, _, words in vocab:
        for _, _, pinyin, _ in words:
            syllables = pinyin.lower().replace("u:", "v").split()
            keys.update(syllables)
            if code == "hsk::1" and len(syllables) == 2:
                keys.add("".join(syllables))
    index, data = b"", b""
    for key in sorted(keys):
        item = sound(len(re.findall(r"\d", key)))
        index += bytes([len(key)]) + key.encode("ascii") + struct.pack("<H", len(item))
        data += item
    target = os.path.join(out, "plugins", "cmn_audio_meiqi_base")
    os.makedirs(target, exist_ok=True)
    with open(os.path.join(target, "audio.dat"), "wb") as f:
        f.write(struct.pack("<H", len(index)) + index + data)
    with open(os.path.join(target, "manifest.xml"), "w", encoding="utf-8") as f:
        f.write(manifest("audio", "Base audio (sample, silent)", "/cmn/audio/meiqi/base", 2 + len(index) + len(data),
                         [("sampleFrequency", "44100")]))


def main(out):
    with tempfile.TemporaryDirectory() as tmp:
        vocab = read_core_vocab()
        entries = build_cedict(out, tmp, vocab)
        build_core_vocab(out, tmp, vocab)
        build_radicals(out, tmp)
        build_examples(out, tmp, entries)
        build_base_audio(out, vocab)
        write_zip(out, "zh_handwriting", "core", "Handwriting (sample)",
                  {"handwriting.dat": os.path.join(HERE, "handwriting.dat")})
        build_strokes(out)


if __name__ == "__main__":
    main(sys.argv[1])
