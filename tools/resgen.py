#!/usr/bin/env python3
"""Creates the resources that the code names (R.type.name) and src/main/res lacks.

Scans src/main/java for R.<type>.<name> uses, reads src/main/res to learn what exists, and
writes only what is missing: plain values (strings, colors, dimens, styles, arrays, ids,
styleables), anims, placeholder drawables and small layouts whose views are the ones the code
looks up. An existing file or entry is never overwritten; new value entries go into
values/gen_*.xml (appended to when those files exist).
  tools/resgen.py [--dry] [--why]
--dry writes nothing; --why also lists what could not be inferred (layouts with no looked-up
views, ids left to values/gen_ids.xml, ids guessed into a file's main layout).
A layout this script made (it carries MARK) takes, on a later run, the views that newer code
looks up in it; a layout written by hand is never touched.
Run from the project root; then `mvn generate-sources` makes R.
"""
import colorsys, hashlib, os, re, struct, sys, zlib
from xml.sax.saxutils import escape

JAVA = ["src/main/java"]
CLASS_ROOTS = ["src/main/java", "stubs/java"]
RES = os.environ.get("RESGEN_RES", "src/main/res")
DRY = "--dry" in sys.argv
ANDROID = "http://schemas.android.com/apk/res/android"
MARK = "<!-- made by tools/resgen.py from the views the code looks up -->"

# ---------------------------------------------------------------- java reading

def strip_comments(src):
    out, i, n = [], 0, len(src)
    while i < n:
        c = src[i]
        if src.startswith("//", i):
            j = src.find("\n", i)
            i = n if j < 0 else j
        elif src.startswith("/*", i):
            j = src.find("*/", i + 2)
            i = n if j < 0 else j + 2
            out.append(" ")
        elif c == '"' or c == "'":
            j = i + 1
            while j < n and src[j] != c:
                j += 2 if src[j] == "\\" else 1
            out.append(src[i:j + 1])
            i = j + 1
        else:
            out.append(c)
            i += 1
    return "".join(out)


def java_files(roots):
    for root in roots:
        for d, _, names in os.walk(root):
            for n in sorted(names):
                if n.endswith(".java"):
                    yield os.path.join(d, n)


class JFile:
    def __init__(self, path):
        self.path = path
        raw = open(path, encoding="utf-8", errors="replace").read()
        self.text = re.sub(r"\s+", " ", strip_comments(raw))
        m = re.search(r"\bpackage ([\w.]+);", self.text)
        self.package = m.group(1) if m else ""
        self.name = os.path.basename(path)[:-5]
        self.fqcn = (self.package + "." if self.package else "") + self.name
        self.imports = {}
        self.wild = []
        for m in re.finditer(r"\bimport (static )?([\w.]+)(\.\*)?;", self.text):
            if m.group(1):
                continue
            if m.group(3):
                self.wild.append(m.group(2))
            else:
                self.imports[m.group(2).rsplit(".", 1)[-1]] = m.group(2)
        # class declarations (top level and nested): name -> (extends, abstract)
        self.classes = {}
        for m in re.finditer(r"((?:\b(?:public|private|protected|static|final|abstract)\s+)*)"
                             r"\b(class|interface|enum) (\w+)(?:<[^{]*?>)?"
                             r"(?: extends ([\w.]+))?", self.text):
            self.classes[m.group(3)] = (m.group(4), "abstract" in m.group(1) or m.group(2) != "class")
        m = re.search(r"\bclass " + re.escape(self.name) + r"\b(?:<[^{]*?>)? extends ([\w.]+)", self.text)
        self.extends = m.group(1) if m else None


# Android view classes that LayoutInflater finds by simple name, with their parents.
ANDROID_VIEWS = {
    "View": None, "ViewGroup": "View", "TextView": "View", "Button": "TextView",
    "EditText": "TextView", "AutoCompleteTextView": "EditText",
    "MultiAutoCompleteTextView": "AutoCompleteTextView", "CheckedTextView": "TextView",
    "Chronometer": "TextView", "DigitalClock": "TextView", "TextClock": "TextView",
    "CompoundButton": "Button", "CheckBox": "CompoundButton", "RadioButton": "CompoundButton",
    "ToggleButton": "CompoundButton", "Switch": "CompoundButton",
    "ImageView": "View", "ImageButton": "ImageView", "QuickContactBadge": "ImageView",
    "ZoomButton": "ImageButton", "ProgressBar": "View", "AbsSeekBar": "ProgressBar",
    "SeekBar": "AbsSeekBar", "RatingBar": "AbsSeekBar", "SurfaceView": "View",
    "VideoView": "SurfaceView", "TextureView": "View", "ViewStub": "View",
    "LinearLayout": "ViewGroup", "RelativeLayout": "ViewGroup", "FrameLayout": "ViewGroup",
    "AbsoluteLayout": "ViewGroup", "TableLayout": "LinearLayout", "TableRow": "LinearLayout",
    "RadioGroup": "LinearLayout", "ZoomControls": "LinearLayout", "TabWidget": "LinearLayout",
    "NumberPicker": "LinearLayout", "ScrollView": "FrameLayout",
    "HorizontalScrollView": "FrameLayout", "TabHost": "FrameLayout",
    "ViewAnimator": "FrameLayout", "ViewFlipper": "ViewAnimator", "ViewSwitcher": "ViewAnimator",
    "TextSwitcher": "ViewSwitcher", "ImageSwitcher": "ViewSwitcher",
    "DatePicker": "FrameLayout", "TimePicker": "FrameLayout", "CalendarView": "FrameLayout",
    "MediaController": "FrameLayout", "GridLayout": "ViewGroup",
    "AdapterView": "ViewGroup", "AbsListView": "AdapterView", "ListView": "AbsListView",
    "GridView": "AbsListView", "ExpandableListView": "ListView", "AbsSpinner": "AdapterView",
    "Spinner": "AbsSpinner", "Gallery": "AbsSpinner", "StackView": "AdapterView",
    "AdapterViewFlipper": "AdapterView", "SlidingDrawer": "ViewGroup", "WebView": "AbsoluteLayout",
}
ANDROID_PKGS = {"WebView": "android.webkit"}
# Abstract android classes and the concrete one written in their place.
CONCRETE = {"ViewGroup": "LinearLayout", "AdapterView": "ListView", "AbsListView": "ListView",
            "CompoundButton": "CheckBox", "AbsSeekBar": "SeekBar", "AbsSpinner": "Spinner"}
SUPPORT = {"ViewPager": "android.support.v4.view.ViewPager"}
# Views that RemoteViews can inflate.
REMOTABLE = {"TextView", "Button", "ImageView", "ImageButton", "ProgressBar", "LinearLayout",
             "FrameLayout", "RelativeLayout", "Chronometer", "ViewFlipper", "ListView", "GridView"}
LIST_LIKE = {"ListView", "GridView", "ExpandableListView", "WebView", "ScrollView", "ViewPager",
             "ViewFlipper", "Gallery", "FrameLayout", "HorizontalScrollView"}


class Classes:
    """Index of the tree's classes for resolving view types."""

    def __init__(self, files):
        self.by_fqcn = {}
        self.files = {}
        for jf in files:
            self.files[jf.fqcn] = jf
            for cname, (ext, abstract) in jf.classes.items():
                fq = jf.fqcn if cname == jf.name else jf.fqcn + "$" + cname
                self.by_fqcn[fq] = (jf, ext, abstract)

    def resolve(self, simple, jf):
        """Returns a type key: an android simple name, or a project/support FQCN (nested: $)."""
        if not simple:
            return None
        simple = re.sub(r"<.*", "", simple)
        parts = simple.split(".")
        head = parts[0]
        if simple.startswith("android.") or simple.startswith("com.") or simple.startswith("java."):
            if parts[-1] in ANDROID_VIEWS and simple.startswith("android."):
                return parts[-1]
            return self._nested(simple)
        if head in jf.classes and head != jf.name:
            return self._nested(jf.fqcn + "." + simple)
        if head in jf.imports:
            fq = jf.imports[head]
            if fq.startswith("android.") and not fq.startswith("android.support") and parts[-1] in ANDROID_VIEWS:
                return parts[-1]
            return self._nested(".".join([fq] + parts[1:]))
        if len(parts) == 1 and head in ANDROID_VIEWS:
            return head
        for w in jf.wild:
            fq = w + "." + simple
            if self._nested(fq) in self.by_fqcn:
                return self._nested(fq)
        fq = (jf.package + "." if jf.package else "") + simple
        if self._nested(fq) in self.by_fqcn or fq in self.files:
            return self._nested(fq)
        if head in SUPPORT:
            return SUPPORT[head]
        return None

    def _nested(self, fq):
        parts = fq.split(".")
        for i in range(len(parts), 0, -1):
            outer = ".".join(parts[:i])
            if outer in self.files:
                return outer + "".join("$" + p for p in parts[i:])
        return fq

    def chain(self, t):
        """Type key, then its supertypes, ending at an android view class if one is reached."""
        seen = []
        while t and t not in seen:
            seen.append(t)
            if t in ANDROID_VIEWS:
                t = ANDROID_VIEWS[t]
            elif t in self.by_fqcn:
                jf, ext, _ = self.by_fqcn[t]
                t = self.resolve(ext, jf) if ext else None
            elif t == SUPPORT["ViewPager"]:
                t = "ViewGroup"
            else:
                t = None
        return seen

    def android_base(self, t):
        for c in self.chain(t):
            if c in ANDROID_VIEWS:
                return c
        return None

    def is_view(self, t):
        return self.android_base(t) is not None or t == SUPPORT["ViewPager"]

    def is_group(self, t):
        return "ViewGroup" in self.chain(t) or t == SUPPORT["ViewPager"]

    def abstract(self, t):
        if t in CONCRETE:
            return True
        return t in self.by_fqcn and self.by_fqcn[t][2]

    def more_specific(self, a, b):
        """The more derived of two types when one extends the other, else None."""
        if a is None:
            return b
        if b is None or a == b:
            return a
        if b in self.chain(a):
            return a
        if a in self.chain(b):
            return b
        return None


# ---------------------------------------------------------------- existing res

def existing_res():
    have = {}
    def add(t, n):
        have.setdefault(t, set()).add(n)
    layout_ids = set()
    if not os.path.isdir(RES):
        return have, layout_ids
    for d in sorted(os.listdir(RES)):
        full = os.path.join(RES, d)
        if not os.path.isdir(full):
            continue
        kind = d.split("-")[0]
        for f in os.listdir(full):
            path = os.path.join(full, f)
            if kind != "values":
                add(kind, f.split(".")[0])
                if f.endswith(".xml"):
                    text = open(path, encoding="utf-8", errors="replace").read()
                    for m in re.finditer(r'@\+id/(\w+)', text):
                        layout_ids.add(m.group(1))
                        add("id", m.group(1))
                continue
            if not f.endswith(".xml"):
                continue
            text = strip_xml_comments(open(path, encoding="utf-8", errors="replace").read())
            for m in re.finditer(r"<(string-array|integer-array|array|declare-styleable|string|color|"
                                 r"dimen|style|bool|integer|drawable|attr|plurals|item|fraction)"
                                 r"(?=[\s>/])([^>]*)>", text):
                tag, attrs = m.group(1), m.group(2)
                nm = re.search(r'\bname="([^"]+)"', attrs)
                if not nm:
                    continue
                name = nm.group(1)
                if tag == "item":
                    ty = re.search(r'\btype="(\w+)"', attrs)
                    if not ty:
                        continue  # an item inside a style or array
                    tag = ty.group(1)
                if tag in ("string-array", "integer-array"):
                    tag = "array"
                if tag == "declare-styleable":
                    tag = "styleable"
                if tag == "attr" and name.startswith("android:"):
                    continue
                add(tag, name.replace(".", "_"))
    return have, layout_ids


def strip_xml_comments(text):
    return re.sub(r"<!--.*?-->", "", text, flags=re.S)


# ---------------------------------------------------------------- helpers

def split_args(text, open_idx):
    """Arguments of the call whose '(' is at open_idx: list of (start, end)."""
    depth, start, args, i = 0, open_idx + 1, [], open_idx
    n = len(text)
    while i < n:
        c = text[i]
        if c in "([{":
            depth += 1
        elif c in ")]}":
            depth -= 1
            if depth == 0:
                if text[start:i].strip():
                    args.append((start, i))
                return args, i
        elif c == "," and depth == 1:
            args.append((start, i))
            start = i + 1
        elif c == '"' or c == "'":
            j = i + 1
            while j < n and text[j] != c:
                j += 2 if text[j] == "\\" else 1
            i = j
        i += 1
    return args, n


def words(name):
    w = [p for p in re.split(r"_+", name) if p]
    out = []
    for p in w:
        out += re.findall(r"[A-Z]?[a-z]+|[A-Z]+(?![a-z])|\d+", p) or [p]
    return [x.lower() for x in out]


# spelling slips and short forms in resource names, read as words
WORD_MAP = {"quxiao": "cancel", "cancle": "cancel", "sucess": "success", "faile": "failed",
            "allready": "already", "decrption": "description", "unknow": "unknown",
            "unvalid": "invalid", "moible": "mobile", "wattingpc": "waiting for PC",
            "hasnot": "has not", "lable": "label", "fav": "favorites", "wx": "WeChat",
            "pcsync": "PC sync", "nor": "normal", "ok": "OK", "filluname": "fill in user name",
            "uname": "user name", "regist": "register", "logining": "logging in", "pwd": "password",
            "userid": "user ID", "playsong": "play song", "emptyplaylist": "empty playlist",
            "waitprocessing": "waiting", "nocache": "no cache", "notwifi": "not on Wi-Fi",
            "wifi": "Wi-Fi", "syncinfo": "sync info", "verifycode": "verification code",
            "audiorecord": "audio recording", "nodata": "no data", "busyness": "busy",
            "repeatall": "repeat all", "repeatone": "repeat one", "ting": "music",
            "bdmusic": "music", "tingplaza": "music plaza", "i": "I",
            "nosdcard": "no SD card", "sdcard": "SD card", "nowifi": "no Wi-Fi"}
DROP_WORDS = {"btn", "sapi", "baidu", "txt", "tv"}


def sentence(name):
    ws = [WORD_MAP.get(w, w) for w in words(name) if w not in DROP_WORDS] or words(name)
    if not ws:
        return name
    s = " ".join(ws)
    return s[0].upper() + s[1:]


def hue_of(name):
    return int(hashlib.md5(name.encode()).hexdigest()[:8], 16) / 0xFFFFFFFF


def rgb(h, l, s):
    r, g, b = colorsys.hls_to_rgb(h, l, s)
    return int(r * 255), int(g * 255), int(b * 255)


def png(width, height, color):
    r, g, b = color
    raw = b"".join(b"\x00" + bytes((r, g, b, 255)) * width for _ in range(height))
    def chunk(tag, data):
        c = tag + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


created = []
WEAK_PLACED = set()   # ids of listener/foreign views put into the file's main layout as a guess


def write_new(path, data):
    if os.path.exists(path):
        return False
    created.append(path)
    if DRY:
        return True
    os.makedirs(os.path.dirname(path), exist_ok=True)
    mode = "wb" if isinstance(data, bytes) else "w"
    with open(path, mode, **({} if mode == "wb" else {"encoding": "utf-8"})) as f:
        f.write(data)
    return True


def add_values(fname, entries):
    """Appends entries (xml strings) to values/<fname>, creating it when absent."""
    if not entries:
        return
    path = os.path.join(RES, "values", fname)
    body = "".join("    " + e + "\n" for e in entries)
    created.append("%s (+%d)" % (path, len(entries)))
    if DRY:
        return
    if os.path.exists(path):
        text = open(path, encoding="utf-8").read()
        i = text.rfind("</resources>")
        text = text[:i] + body + text[i:]
    else:
        os.makedirs(os.path.dirname(path), exist_ok=True)
        text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + body + "</resources>\n"
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


# ---------------------------------------------------------------- scanning uses

R_REF = re.compile(r"(?<![\w.])R\.(\w+)\.(\w+)")


def scan_refs(files):
    refs = {}
    users = {}
    for jf in files:
        for m in R_REF.finditer(jf.text):
            refs.setdefault(m.group(1), set()).add(m.group(2))
            users.setdefault((m.group(1), m.group(2)), []).append((jf, m.start()))
    return refs, users


def string_arg_counts(files):
    """Format arguments each string is given: the fewest over its formatting uses (more
    placeholders than arguments would throw, fewer only drop a value)."""
    counts = {}
    def note(name, k):
        counts[name] = min(counts.get(name, k), k)
    get = r"get(?:String|Text)\s*\(\s*R\.string\.(\w+)\s*\)"
    for jf in files:
        t = jf.text
        for m in re.finditer(r"\b(getString|format)\s*\(", t):
            args, _ = split_args(t, m.end() - 1)
            if not args:
                continue
            texts = [t[a:b].strip() for a, b in args]
            if m.group(1) == "getString":
                s = re.fullmatch(r"R\.string\.(\w+)", texts[0])
                if s and len(texts) > 1:
                    note(s.group(1), len(texts) - 1)
                continue
            for k in range(min(2, len(texts))):
                s = re.search(get, texts[k])
                if s and len(texts) > k + 1:
                    note(s.group(1), len(texts) - k - 1)
                    break
                v = re.fullmatch(r"(?:this\.)?([A-Za-z_]\w*)", texts[k])
                if v and len(texts) > k + 1:
                    found = False
                    for a in re.finditer(r"\b" + v.group(1) + r"\s*=\s*([^;]*)", t):
                        for s in re.finditer(get, a.group(1)):
                            note(s.group(1), len(texts) - k - 1)
                            found = True
                    if found:
                        break
    return counts


# ---------------------------------------------------------------- layouts

class Layout:
    def __init__(self, name):
        self.name = name
        self.root = None          # type key of the root, from a cast
        self.remote = False
        self.item = False
        self.array_item = False   # given to an ArrayAdapter: the root must be a TextView
        self.root_id = None
        self.views = {}           # id -> {"types": [...], "text": bool, "bg_anim": bool, ...}
        self.order = []

    def add(self, vid, vtype=None, **flags):
        v = self.views.get(vid)
        if v is None:
            v = self.views[vid] = {"types": [], "text": False, "bg_anim": False, "src_anim": False,
                                   "container": False, "determinate": False, "image": False}
            self.order.append(vid)
        if vtype:
            v["types"].append(vtype)
        for k, val in flags.items():
            if val:
                v[k] = True


STMT_START = re.compile(r"[;{}]")
ADAPTER_METHODS = {"getView", "bindView", "newView", "getChildView", "getGroupView",
                   "onBindViewHolder", "getDropDownView", "setData", "bind"}
KEYWORDS = {"if", "for", "while", "switch", "catch", "synchronized", "return", "new", "else",
            "do", "try", "throw", "case"}


def method_decls(text):
    """Method and constructor declarations: (position, name, [param names])."""
    out = []
    for m in re.finditer(r"(?:^|[;{}]\s*|@\w+\s+)(?:(?:public|protected|private|static|final|synchronized|abstract|native)\s+)*"
                         r"(?:<[^<>]*>\s*)?(?:([\w.]+(?:<[^()]*?>)?(?:\[\])*)\s+)?(\w+)\s*\(([^()]*)\)\s*"
                         r"(?:throws\s+[\w.,\s]+)?\{", text):
        ty, name = m.group(1), m.group(2)
        if name in KEYWORDS or ty in KEYWORDS or ty == "new":
            continue
        params = []
        for p in m.group(3).split(","):
            p = re.sub(r"@\w+\s*", "", p).strip()
            if p:
                params.append(p.split()[-1].replace("...", ""))
        out.append((m.start(2), name, params, block_end(text, m.end() - 1)))
    return out


def block_end(text, open_idx):
    depth, i, n = 0, open_idx, len(text)
    while i < n:
        c = text[i]
        if c == "{":
            depth += 1
        elif c == "}":
            depth -= 1
            if depth == 0:
                return i
        elif c == '"' or c == "'":
            j = i + 1
            while j < n and text[j] != c:
                j += 2 if text[j] == "\\" else 1
            i = j
        i += 1
    return n


def enclosing_decl(decls, pos):
    """Index of the innermost declaration whose body holds pos, -1 when none."""
    best = -1
    for i, d in enumerate(decls):
        if d[0] <= pos <= d[3] and (best < 0 or d[0] > decls[best][0]):
            best = i
    return best


def statement_prefix(text, pos):
    i = pos
    depth = 0
    while i > 0:
        c = text[i - 1]
        if c == ")":
            depth += 1
        elif c == "(":
            if depth == 0:
                # inside a call's arguments: the prefix is still this expression's statement
                pass
            else:
                depth -= 1
        elif c in ";{}" and depth <= 0:
            break
        i -= 1
    return text[i:pos]


def assign_target(prefix):
    """For 'Type var = (Cast) expr.' returns (var, cast), var None when not an assignment."""
    m = re.match(r"\s*(?:final\s+)?(?:[\w.<>\[\], ]+?\s+)?([\w.]+)\s*=\s*(?:\(\s*([\w.]+)\s*\)\s*)?", prefix)
    if m and "==" not in prefix[:m.end() + 1]:
        return m.group(1), m.group(2)
    m = re.match(r"\s*return\s*(?:\(\s*([\w.]+)\s*\)\s*)?", prefix)
    if m:
        return None, m.group(1)
    m = re.match(r"\s*\(\s*\(\s*([\w.]+)\s*\)", prefix)
    if m:
        return None, m.group(1)
    return None, None


def norm_recv(r):
    if r is None:
        return None
    r = r.strip().rstrip(".").strip()
    r = re.sub(r"^this\.", "", r)
    r = re.sub(r"^\(+", "", r)
    if r in ("", "this", "getWindow()", "super"):
        return None
    return r


def receiver_before(text, pos):
    """Receiver expression before '.findViewById' / '.setX' at pos, None when unqualified."""
    i = pos
    while i > 0 and text[i - 1] == " ":
        i -= 1
    if i == 0 or text[i - 1] != ".":
        return None, i
    i -= 1
    while i > 0 and text[i - 1] == " ":
        i -= 1
    j = i
    depth = 0
    while j > 0:
        c = text[j - 1]
        if c == ")":
            if depth == 0 and text[j:j + 1] != ".":
                break
            depth += 1
        elif c == "(":
            if depth == 0:
                break
            depth -= 1
        elif depth == 0 and not (c.isalnum() or c in "_."):
            if c == " " and (text[j - 2:j - 1] == "." or text[j:j + 1] == "."):
                pass
            else:
                break
        j -= 1
    return text[j:i].replace(" ", ""), j


def cast_before(text, pos):
    m = re.search(r"\(\s*([A-Z][\w.]*)\s*\)\s*\(?\s*$", text[max(0, pos - 120):pos])
    return m.group(1) if m else None


def layouts_from_java(files, classes, layout_names, existing_layout_ids=()):
    """Which views each layout must hold, read from the code that uses it.

    A file's layouts are bound to what receives them: setContentView (the activity or dialog),
    the variable an inflate(...) is assigned to (and the view itself when inflated into this),
    a RemoteViews. Each findViewById / RemoteViews set...(R.id.x) is then given to the layout
    bound to its receiver at that point of the file; unqualified lookups go to the file's main
    layout (its content view, the layout it inflates into itself, or the layout it roots). A
    layout handed to another class (an adapter's constructor, a widget's getLayoutId) takes that
    class's lookups on views it inflates from a variable. The cast at a lookup gives the view
    type; a cast of the inflated view gives the root type.
    """
    layouts = {n: Layout(n) for n in layout_names}
    dynamic = {}                # class fqcn -> [(id, type, flags)]
    dyn_remote = set()          # classes whose dynamic layout is a RemoteViews
    loose = {}                  # layout -> [fqcn of classes given it]
    unattributed = {}           # jf.fqcn -> [(id, type, flags)]
    weak = []                   # ([layouts], id, type, flags) used only for ids placed nowhere else
    global_binds = {}           # variable name -> layouts bound to it in any file
    root_class = {}             # type key -> layout whose root it is
    per_file = []
    for jf in files:
        t = jf.text
        if "R.layout." not in t and "R.id." not in t:
            continue
        events = []   # (pos, kind, data)
        for m in re.finditer(r"(?<![\w.])R\.layout\.(\w+)", t):
            lay = m.group(1)
            pre = statement_prefix(t, m.start())
            ctx = t[max(0, m.start() - 60):m.start()]
            if re.search(r"setContentView\s*\(\s*$", ctx):
                r, _ = receiver_before(t, re.search(r"setContentView\s*\(\s*$", ctx).start() + max(0, m.start() - 60))
                events.append((m.start(), "bind", (norm_recv(r), lay, None)))
            elif re.search(r"inflate\s*\((?:\s*[\w.()]+\s*,)?\s*$", ctx):
                var, cast = assign_target(pre)
                args, _ = split_args(t, t.rfind("(", 0, m.start()))
                rest = [t[a:b].strip() for a, b in args]
                into_this = any(x == "this" for x in rest[1:] if x)
                if cast:
                    layouts[lay].root = layouts[lay].root or classes.resolve(cast, jf)
                    if layouts[lay].root:
                        root_class.setdefault(layouts[lay].root, set()).add(lay)
                if re.search(r"convertView|rowView|getView|newView", pre + t[m.end():m.end() + 40]) \
                        or re.search(r"(?i)item|cell|row|head|foot|bar", lay):
                    layouts[lay].item = True
                events.append((m.start(), "bind", (norm_recv(var), lay, None)))
                if into_this:
                    events.append((m.start(), "bind", (None, lay, None)))
            elif re.search(r"new RemoteViews\s*\([^;]*$", ctx):
                var, _ = assign_target(pre)
                layouts[lay].remote = True
                events.append((m.start(), "bind", (norm_recv(var), lay, "remote")))
            else:
                nm = re.search(r"(?:new\s+([\w.]+)\s*(?:<[^>]*>)?\s*\(|super\s*\()[^;]*$", pre)
                if nm:
                    cls = classes.resolve(nm.group(1), jf) if nm.group(1) else jf.fqcn
                    loose.setdefault(lay, []).append(cls)
                else:
                    var, _ = assign_target(pre)
                    if var:
                        events.append((m.start(), "bindvar", (norm_recv(var), lay)))
                    else:
                        loose.setdefault(lay, []).append(jf.fqcn + "#self")
        for m in re.finditer(r"\bsetContentView\s*\(", t):
            args, _ = split_args(t, m.end() - 1)
            if len(args) < 1 or "R.layout." in t[args[0][0]:args[0][1]]:
                continue
            r, _ = receiver_before(t, m.start())
            arg = t[args[0][0]:args[0][1]].strip()
            events.append((m.start(), "setcv", (norm_recv(r), arg)))
        for m in re.finditer(r"(?:^|[;{}(]\s*|\s)(?:[\w.<>\[\]]+\s+)?([\w.]+)\s*=\s*(?:\(\s*[\w.]+\s*\)\s*)?"
                             r"((?:this\.)?\w+)(?:\.(?:getContentView|getRootView)\(\))?\s*;", t):
            if m.group(1) != m.group(2):
                events.append((m.start(1), "alias", (m.group(1), norm_recv(m.group(2)))))
        # dynamic inflations: inflate(expr) / new RemoteViews(.., expr) with expr not R.layout
        for m in re.finditer(r"\binflate\s*\(", t):
            args, _ = split_args(t, m.end() - 1)
            if not args:
                continue
            texts = [t[a:b].strip() for a, b in args]
            layarg = texts[1] if re.search(r"\bView\s*\.\s*$", t[max(0, m.start() - 8):m.start()]) and len(texts) > 1 else texts[0]
            if "R.layout." in layarg:
                continue
            var, cast = assign_target(statement_prefix(t, m.start()))
            events.append((m.start(), "dyn", (norm_recv(var), layarg)))
        for m in re.finditer(r"new RemoteViews\s*\(", t):
            args, _ = split_args(t, m.end() - 1)
            if any("R.layout." in t[a:b] for a, b in args):
                continue
            var, _ = assign_target(statement_prefix(t, m.start()))
            events.append((m.start(), "dyn", (norm_recv(var), "remote")))
            dyn_remote.add(jf.fqcn)
        # lookups
        for m in re.finditer(r"\bfindViewById\s*\(\s*R\.id\.(\w+)\s*\)", t):
            r, rs = receiver_before(t, m.start())
            cast = cast_before(t, rs)
            vid = m.group(1)
            flags = {}
            after = t[m.end():m.end() + 40]
            if re.match(r"\s*\)?\s*\.\s*setText\s*\(", after):
                flags["text"] = True
            var, _ = assign_target(statement_prefix(t, rs))
            if var:
                v = re.escape(var.split(".")[-1])
                if re.search(r"\b" + v + r"\s*\.\s*setText\s*\(", t):
                    flags["text"] = True
                if re.search(r"\b" + v + r"\s*\.\s*set(?:Image\w*|Background\w*)\s*\(", t) or \
                        re.search(r"\b(?:load\w*|display\w*|setImage\w*|fetch\w*|set\w*Image\w*)\s*\([^;]*\b" + v + r"\s*[,)]", t):
                    flags["image"] = True
                if re.search(r"\b" + v + r"\s*\.\s*set(?:Progress|Max|SecondaryProgress)\s*\(", t):
                    flags["determinate"] = True
                if re.search(r"\(\s*AnimationDrawable\s*\)\s*" + v + r"\s*\.\s*getBackground\s*\(", t):
                    flags["bg_anim"] = True
                if re.search(r"\(\s*AnimationDrawable\s*\)\s*" + v + r"\s*\.\s*getDrawable\s*\(", t):
                    flags["src_anim"] = True
            events.append((m.start(), "look", (norm_recv(r), vid, classes.resolve(cast, jf) if cast else None, flags)))
        decls0 = method_decls(t)
        helpers = {}
        for i, (dpos, dname, dparams, _) in enumerate(decls0):
            end = decls0[i][3]
            for h in re.finditer(r"\bfindViewById\s*\(\s*(\w+)\s*\)", t[dpos:end]):
                if h.group(1) in dparams:
                    r, rs = receiver_before(t, dpos + h.start())
                    cast = cast_before(t, rs)
                    rkey = norm_recv(r)
                    helpers[dname] = (dparams.index(h.group(1)),
                                      dparams.index(rkey) if rkey in dparams else None,
                                      rkey, classes.resolve(cast, jf) if cast else None)
        for m in re.finditer(r"\b(\w+)\s*\(", t):
            if m.group(1) not in helpers:
                continue
            args, _ = split_args(t, m.end() - 1)
            qi, ri, rkey, cast = helpers[m.group(1)]
            if qi >= len(args):
                continue
            q = re.fullmatch(r"\s*R\.id\.(\w+)\s*", t[args[qi][0]:args[qi][1]])
            if not q:
                continue
            recv = norm_recv(t[args[ri][0]:args[ri][1]]) if ri is not None and ri < len(args) else rkey
            events.append((m.start(), "look", (recv, q.group(1), cast, {})))
        for m in re.finditer(r"\b(setTextViewText|setImageViewResource|setImageViewBitmap|setImageViewUri|"
                             r"setProgressBar|setOnClickPendingIntent|setViewVisibility|setInt|"
                             r"setChronometer|setTextColor|setFloat|setBoolean)\s*\(\s*R\.id\.(\w+)", t):
            r, _ = receiver_before(t, m.start())
            ty = {"setTextViewText": "TextView", "setImageViewResource": "ImageView",
                  "setImageViewBitmap": "ImageView", "setImageViewUri": "ImageView",
                  "setProgressBar": "ProgressBar", "setChronometer": "Chronometer",
                  "setTextColor": "TextView"}.get(m.group(1))
            if m.group(1) == "setOnClickPendingIntent":
                ty = "ImageView"
            if m.group(1) == "setInt":
                how = re.match(r"\s*,\s*\"(\w+)\"", t[m.end():m.end() + 40])
                how = how.group(1) if how else ""
                ty = ("ProgressBar" if how in ("setMax", "setProgress", "setSecondaryProgress") else
                      "ImageView" if how.startswith("setImage") else
                      "TextView" if how in ("setTextColor", "setMaxLines", "setGravity") else None)
            flags = {"text": m.group(1) == "setTextViewText",
                     "image": m.group(1).startswith("setImageView") or ty == "ImageView" and m.group(1) == "setInt",
                     "determinate": ty == "ProgressBar"}
            events.append((m.start(), "look", (norm_recv(r), m.group(2), ty, flags)))
        for m in re.finditer(r"\b(?:add|replace)\s*\(\s*R\.id\.(\w+)\s*,", t):
            events.append((m.start(), "look", (None, m.group(1), "FrameLayout", {"container": True})))
        for m in re.finditer(r"\(\s*([A-Z][\w.]*)\s*\)\s*([a-z_]\w*(?:\.\w+)*)\s*(?=[;,)])", t):
            ty = classes.resolve(m.group(1), jf)
            if ty and classes.is_view(ty) or ty and ty.startswith("com.") and ty not in classes.by_fqcn:
                events.append((m.start(), "cast", (norm_recv(m.group(2)), ty)))
        events.sort(key=lambda e: e[0])
        per_file.append((jf, events))

    # roots named by a later cast of the inflated view: (CellX) convertView
    for jf, events in per_file:
        cur = {}
        for pos, kind, data in events:
            if kind == "bind" and data[0]:
                cur[data[0].split(".")[-1]] = data[1]
            elif kind == "dyn" and data[0]:
                cur.pop(data[0].split(".")[-1], None)
            elif kind == "cast" and data[0] and data[0].split(".")[-1] in cur:
                lay = layouts[cur[data[0].split(".")[-1]]]
                better = classes.more_specific(lay.root, data[1])
                if better:
                    lay.root = better
                    root_class.setdefault(better, set()).add(lay.name)

    # layouts each method binds, for views that other classes get from it (a dialog factory)
    method_binds = {}
    for jf, events in per_file:
        ds = method_decls(jf.text)
        st = [d[0] for d in ds]
        for pos, kind, data in events:
            k = enclosing_decl(ds, pos)
            if kind == "bind" and k >= 0:
                method_binds.setdefault((jf.fqcn, ds[k][1]), set()).add(data[1])

    # resolve lookups to layouts
    for jf, events in per_file:
        t = jf.text
        decls = method_decls(t)
        starts = [d[0] for d in decls]
        def enclosing(pos):
            return enclosing_decl(decls, pos)
        # a method called right after a view is inflated into a field works on that view
        follow = {}
        mnames = {d[1] for d in decls}
        bev = [(p, d) for p, kd, d in events if kd == "bind" and d[0]]
        for i, (pos, data) in enumerate(bev):
            key = data[0].split(".")[-1]
            k = enclosing(pos)
            limit = decls[k][3] if k >= 0 else len(t)
            for p2, d2 in bev[i + 1:]:
                if d2[0].split(".")[-1] == key and p2 < limit:
                    limit = p2
                    break
            for m in re.finditer(r"\b(\w+)\s*\(", t[pos:limit]):
                if m.group(1) in mnames:
                    follow.setdefault((m.group(1), key), set()).add(data[1])
        binds = [e for e in events if e[1] == "bind"]
        # layouts passed to this file's own methods: (method, param index) -> layouts
        bind_pos = {}
        for pos, kind, data in events:
            if kind == "bind" and data[0]:
                bind_pos.setdefault(data[0].split(".")[-1], []).append((pos, data[1]))
        names = {d[1] for d in decls}
        param_lays = {}
        dyn_pos = {}
        for pos, kind, data in events:
            if kind == "dyn" and data[0]:
                dyn_pos.setdefault(data[0].split(".")[-1], []).append(pos)
        adapter_lays = set()
        for pos, kind, data in events:
            if kind == "bind" and enclosing(pos) >= 0 and decls[enclosing(pos)][1] in ADAPTER_METHODS:
                adapter_lays.add(data[1])
        for m in re.finditer(r"\b(\w+)\s*\(", t):
            if m.group(1) in names and not (enclosing(m.start()) >= 0 and decls[enclosing(m.start())][0] == m.start()):
                args, _ = split_args(t, m.end() - 1)
                for i, (x, y) in enumerate(args):
                    v = re.fullmatch(r"\s*(?:this\.)?(\w+)\s*", t[x:y])
                    if v and v.group(1) in dyn_pos and v.group(1) not in bind_pos:
                        param_lays.setdefault((m.group(1), i), set()).add("DYN")
        for m in re.finditer(r"\b(\w+)\s*\(", t):
            if m.group(1) not in names or enclosing(m.start()) >= 0 and decls[enclosing(m.start())][0] == m.start():
                continue
            args, _ = split_args(t, m.end() - 1)
            for i, (x, y) in enumerate(args):
                v = re.fullmatch(r"\s*(?:this\.)?(\w+)\s*", t[x:y])
                if v and v.group(1) in bind_pos:
                    before = [l for p, l in bind_pos[v.group(1)] if p < m.start()] or [bind_pos[v.group(1)][-1][1]]
                    param_lays.setdefault((m.group(1), i), set()).add(before[-1])
        main = None
        for e in binds:
            if e[2][0] is None:
                main = e[2][1]
                break
        if main is None and any(e[1] == "setcv" and e[2][0] is None for e in events):
            main = "DYN"
        own_roots = []
        for c in [jf.fqcn] + [jf.fqcn + "$" + n for n in jf.classes]:
            own_roots += sorted(root_class.get(c, ()))
        if main is None and own_roots:
            main = own_roots
        if main is None:
            oc = t.find("onCreateView(")
            for e in binds:
                if oc >= 0 and e[0] > oc:
                    main = e[2][1]
                    break
        if main is None and binds:
            main = binds[0][2][1]
        cur = {}
        dyn_vars = set()
        var_layouts = {}
        bound_in = set()
        for pos, kind, data in events:
            if kind == "bind":
                recv, lay, _ = data
                cur[recv] = lay
                if recv:
                    cur[recv.split(".")[-1]] = lay
                    dyn_vars.discard(recv.split(".")[-1])
                    bound_in.add((enclosing(pos), recv.split(".")[-1]))
            elif kind == "setcv":
                recv, arg = data
                akey = norm_recv(arg)
                akey = akey.split(".")[-1] if akey else akey
                lay = cur.get(akey) if akey else None
                cur[recv] = lay or "DYN"
                if recv:
                    cur[recv.split(".")[-1]] = lay or "DYN"
            elif kind == "alias":
                dst, src = data
                skey = src.split(".")[-1] if src else None
                if skey in dyn_vars and dst:
                    dkey = dst.split(".")[-1]
                    dyn_vars.add(dkey)
                    cur.pop(dkey, None)
                    bound_in.add((enclosing(pos), dkey))
                    var_layouts["dyn:" + dkey] = list(var_layouts.get("dyn:" + skey, []))
                elif skey in cur and cur[skey]:
                    dst = norm_recv(dst)
                    if dst:
                        cur[dst] = cur[skey]
                        cur[dst.split(".")[-1]] = cur[skey]
                        if isinstance(cur[skey], str) and cur[skey] != "DYN":
                            global_binds.setdefault(dst.split(".")[-1], set()).add(cur[skey])
                        bound_in.add((enclosing(pos), dst.split(".")[-1]))
            elif kind == "bindvar":
                var_layouts.setdefault(data[0].split(".")[-1] if data[0] else None, []).append(data[1])
            elif kind == "dyn":
                recv, arg = data
                key = recv.split(".")[-1] if recv else None
                if key:
                    dyn_vars.add(key)
                    cur.pop(key, None)
                    cur.pop(recv, None)
                    bound_in.add((enclosing(pos), key))
                    var_layouts.setdefault("dyn:" + key, []).extend(var_layouts.get(arg.split(".")[-1], []))
            elif kind == "look":
                recv, vid, ty, flags = data
                if recv:
                    recv = re.sub(r"\.(getContentView|getRootView)\(\)$", "", recv)
                key = recv.split(".")[-1] if recv else None
                key = re.sub(r"\(\)$", "", key) if key else key
                target = None
                k = enclosing(pos)
                params = decls[k][2] if k >= 0 else []
                is_param = key in params and (k, key) not in bound_in
                if recv is None:
                    target = cur.get(None, main)
                elif k >= 0 and not is_param and (k, key) not in bound_in and (decls[k][1], key) in follow:
                    for lay in follow[(decls[k][1], key)]:
                        layouts[lay].add(vid, ty, **flags)
                    continue
                elif is_param and (
                        param_lays.get((decls[k][1], params.index(key))) or decls[k][1] in ADAPTER_METHODS):
                    lays = param_lays.get((decls[k][1], params.index(key))) or set()
                    for lay in lays - {"DYN"}:
                        layouts[lay].add(vid, ty, **flags)
                    if "DYN" in lays:
                        dynamic.setdefault(jf.fqcn, []).append((vid, ty, flags))
                    if not lays:
                        if adapter_lays:
                            for lay in adapter_lays:
                                layouts[lay].add(vid, ty, **flags)
                        else:
                            dynamic.setdefault(jf.fqcn, []).append((vid, ty, flags))
                    continue
                elif recv in cur and not is_param:
                    target = cur[recv]
                elif key in cur and not is_param:
                    target = cur[key]
                elif key in dyn_vars and not is_param:
                    laid = var_layouts.get("dyn:" + key)
                    if laid:
                        for lay in laid:
                            layouts[lay].add(vid, ty, **flags)
                        continue
                    dynamic.setdefault(jf.fqcn, []).append((vid, ty, flags))
                    continue
                else:
                    target = main
                    # a listener's view, or a view got from elsewhere (a dialog another class
                    # made): the id most likely lives in another layout
                    listener = key in params and re.match(
                        r"on\w*(Click|Touch|Check|Select|Change|Key|Focus|Scroll)", decls[k][1])
                    assigned = re.findall(r"\b" + re.escape(key) + r"\s*=\s*([^;=][^;]*)", t)
                    foreign = assigned and not any(
                        "inflate" in a or "findViewById" in a or "R.layout." in a or "RemoteViews" in a or
                        (re.fullmatch(r"\s*(?:this\.)?(\w+)\s*", a) and
                         (a.strip().split(".")[-1] in bind_pos or a.strip().split(".")[-1] in dyn_pos))
                        for a in assigned)
                    made = set()
                    for a in assigned if foreign else []:
                        f = re.match(r"\s*(?:\(\s*\w+\s*\)\s*)?([A-Z][\w.]*)\.(\w+)\s*\(", a)
                        if f:
                            made |= method_binds.get((classes.resolve(f.group(1), jf), f.group(2)), set())
                    if made:
                        for lay in made:
                            layouts[lay].add(vid, ty, **flags)
                        continue
                    if listener or foreign:
                        if target and target != "DYN":
                            weak.append(([target] if isinstance(target, str) else target, vid, ty, flags, key))
                        continue
                if target == "DYN":
                    dynamic.setdefault(jf.fqcn, []).append((vid, ty, flags))
                elif target:
                    for lay in ([target] if isinstance(target, str) else target):
                        layouts[lay].add(vid, ty, **flags)
                else:
                    unattributed.setdefault(jf.fqcn, []).append((vid, ty, flags))

    # layouts handed to other classes take those classes' dynamic lookups (or, failing those,
    # the lookups of a class that the receiving class hands its layout on to)
    def lookups_of(c, depth=0):
        got, rem = list(unattributed.get(c.split("$")[0], [])), False
        for k in (classes.chain(c) if c in classes.by_fqcn else [c]):
            for src in {k, k.split("$")[0]}:
                if src in dynamic:
                    got += dynamic[src]
                    rem |= src in dyn_remote
        if not got and depth < 2 and c.split("$")[0] in classes.files:
            jf = classes.files[c.split("$")[0]]
            for m in re.finditer(r"new\s+([\w.]+)\s*\(", jf.text):
                d = classes.resolve(m.group(1), jf)
                if d and d != c and d in classes.by_fqcn:
                    got, rem = lookups_of(d, depth + 1)
                    if got:
                        break
        return got, rem
    weak_later = weak
    for lay, clss in loose.items():
        for cls in clss:
            if cls is None:
                continue
            c = cls.split("#")[0]
            got, rem = lookups_of(c)
            layouts[lay].remote |= rem
            for vid, ty, flags in got:
                layouts[lay].add(vid, ty, **flags)
            if c == "android.widget.ArrayAdapter" or "ArrayAdapter" in classes.chain(c) or \
                    any(x.endswith("ArrayAdapter") for x in classes.chain(c)):
                layouts[lay].array_item = True
    # a project view that finds its own children (onFinishInflate) gets them nested inside it
    for lay in layouts.values():
        for vid in list(lay.order):
            t = choose_type(classes, lay.views[vid]["types"])
            if t and t in classes.by_fqcn and classes.is_group(t):
                kids = unattributed.get(t.split("$")[0])
                if kids:
                    sub = lay.views[vid].setdefault("children", Layout(vid))
                    for cid, cty, cfl in kids:
                        if cid != vid:
                            sub.add(cid, cty, **cfl)
    placed = set(existing_layout_ids)
    for lay in layouts.values():
        placed.update(lay.views)
        for v in lay.views.values():
            if v.get("children"):
                placed.update(v["children"].views)
    # a field of one class that another class reaches (mFooLayout) is the view bound under that
    # name elsewhere, when the name is bound to one layout only
    for jf, events in per_file:
        for pos, kind, data in events:
            if kind == "bind" and data[0]:
                global_binds.setdefault(data[0].split(".")[-1], set()).add(data[1])
    # a click id that no lookup places, handled for an inflated view that is clicked as a whole
    # and named like its layout, is the id of that layout's root
    for jf, events in per_file:
        cases = set(re.findall(r"case\s+R\.id\.(\w+)\s*:", jf.text))
        cases |= set(re.findall(r"getId\(\)\s*==\s*R\.id\.(\w+)", jf.text))
        cases -= placed
        for pos, kind, data in events:
            if kind != "bind" or not data[0] or not cases:
                continue
            key = data[0].split(".")[-1]
            if not re.search(r"\b" + re.escape(key) + r"\s*\.\s*setOnClickListener\s*\(", jf.text):
                continue
            for x in sorted(cases):
                if len(set(words(x)) & set(words(data[1]))) >= 2 and not layouts[data[1]].root_id:
                    layouts[data[1]].root_id = x
                    placed.add(x)
    # a click id still placed nowhere whose name starts with a layout's whole name
    # (popup_tip_button, popup_tip) is a view of that layout
    all_cases = set()
    for jf, events in per_file:
        all_cases |= set(re.findall(r"case\s+R\.id\.(\w+)\s*:", jf.text))
    for x in sorted(all_cases - placed):
        wx = words(x)
        hits = [l for l in layouts.values()
                if len(words(l.name)) >= 2 and wx[:len(words(l.name))] == words(l.name) and len(wx) > len(words(l.name))]
        if len(hits) == 1:
            hits[0].add(x, "Button" if re.search(r"btn|button", x) else None)
            placed.add(x)
    rest = []
    for lays, vid, ty, flags, key in weak_later:
        g = global_binds.get(key, set())
        if key and re.match(r"m[A-Z]\w{5,}", key) and len(g) == 1:
            layouts[next(iter(g))].add(vid, ty, **flags)
            placed.add(vid)
        else:
            rest.append((lays, vid, ty, flags))
    for lays, vid, ty, flags in rest:
        if vid not in placed:
            for lay in lays:
                layouts[lay].add(vid, ty, **flags)
            WEAK_PLACED.add((vid, tuple(lays)))
    return layouts


def view_element(classes, t, remote):
    """The element name for a type key."""
    if t is None:
        return None
    if t in ANDROID_VIEWS:
        t = CONCRETE.get(t, t)
        return t
    if classes.abstract(t):
        base = classes.android_base(t)
        return CONCRETE.get(base, base) if base else None
    return t


def choose_type(classes, types):
    best = None
    for t in types:
        if t is None or not (classes.is_view(t) or t.startswith("com.") and t not in classes.by_fqcn):
            continue
        nb = classes.more_specific(best, t)
        if nb is not None:
            best = nb
    return best


def xml_tag(el):
    if "$" in el:
        return "view", ' class="%s"' % el
    return el, ""


def render_views(classes, lay, indent, linear, relative, height, remote):
    lines = []
    prev = None
    pad = " " * indent
    for vid in lay.order:
        v = lay.views[vid]
        t = choose_type(classes, v["types"])
        el = view_element(classes, t, remote)
        if el is None or el == "View":
            # untyped (or plain View): the name tells a container, a rule, a picture or a label
            n = vid.lower()
            if re.search(r"(layout|container|panel|_ll$|_rl$|group|area|frame)", n):
                el = "LinearLayout"
            elif re.search(r"(divider|line$|split|shadow|focus|dummy|placeholder)", n):
                el = "View"
            elif re.search(r"(img|image|icon|pic|avatar|logo)", n):
                el = "ImageView"
            else:
                el = "TextView"
        if remote and el not in REMOTABLE:
            base = classes.android_base(el) if el not in ANDROID_VIEWS else el
            el = base if base in REMOTABLE else ("ImageView" if base == "ImageButton" else
                                                 "LinearLayout" if base in ("View", "ViewGroup") else "TextView")
        chain = classes.chain(el) if el not in ANDROID_VIEWS else classes.chain(el)
        base = classes.android_base(el) or el
        w, h = "match_parent", "wrap_content"
        big = base in LIST_LIKE or el == SUPPORT["ViewPager"] or v["container"]
        if base in ("ImageView", "ImageButton", "CheckBox", "RadioButton", "ToggleButton", "Switch") \
                or (base == "ProgressBar" and not v["determinate"]):
            w = "wrap_content"
        if base == "View" and re.search(r"(divider|line|split)", vid.lower()):
            h = "1dp"
        tag, extra = xml_tag(el)
        attrs = ['android:id="@+id/%s"' % vid, 'android:layout_width="%s"' % w]
        if big and linear and height == "match_parent":
            attrs += ['android:layout_height="0dp"', 'android:layout_weight="1"']
        elif big:
            attrs.append('android:layout_height="%s"' % ("match_parent" if height == "match_parent" else "wrap_content"))
        else:
            attrs.append('android:layout_height="%s"' % h)
        if relative and prev:
            attrs.append('android:layout_below="@id/%s"' % prev)
        prev = vid
        if "LinearLayout" in chain and base != "RadioGroup":
            attrs.append('android:orientation="vertical"')
        if "focus" in vid.lower():
            attrs += ['android:focusable="true"', 'android:focusableInTouchMode="true"']
        if base == "ProgressBar" and v["determinate"]:
            attrs.append('style="?android:attr/progressBarStyleHorizontal"')
        if base in ("TextView", "Button", "EditText", "CheckBox", "RadioButton", "CheckedTextView",
                    "AutoCompleteTextView", "ToggleButton") and not v["text"]:
            if base == "EditText" or base == "AutoCompleteTextView":
                attrs.append('android:hint="%s"' % escape(sentence(vid)))
            else:
                attrs.append('android:text="%s"' % escape(sentence(vid)))
        if base in ("ImageView", "ImageButton") and v["src_anim"]:
            attrs.append('android:src="@drawable/gen_loading_frames"')
        elif base in ("ImageView", "ImageButton") and not v["image"] and not v["bg_anim"] and \
                not re.search(r"line|divider|shadow|split|_bg|background|mask", vid.lower()):
            # nothing in the code gives it a picture: a placeholder keeps it visible
            attrs.append('android:src="@drawable/gen_image"')
        if v["bg_anim"]:
            attrs.append('android:background="@drawable/gen_loading_frames"')
        kids = v.get("children")
        if kids and kids.order and not remote:
            klinear = "LinearLayout" in chain
            krel = "RelativeLayout" in chain
            lines.append(pad + "<%s%s" % (tag, extra))
            lines.append(pad + "    " + ("\n" + pad + "    ").join(attrs) + ">")
            lines += render_views(classes, kids, indent + 4, klinear, krel, "wrap_content", remote)
            lines.append(pad + "</%s>" % tag_close(el))
        else:
            lines.append(pad + "<%s%s" % (tag, extra))
            lines.append(pad + "    " + ("\n" + pad + "    ").join(attrs) + " />")
    return lines


def render_layout(classes, lay):
    remote = lay.remote
    root = lay.root
    if lay.array_item and root is None and not lay.views:
        # ArrayAdapter takes the whole row as its TextView
        mark = ("listChoiceIndicatorMultiple" if "box" in lay.name else
                "listChoiceIndicatorSingle" if "choice" in lay.name else None)
        return ('<?xml version="1.0" encoding="utf-8"?>\n' + MARK + '\n<%s xmlns:android="%s"\n'
                '    android:layout_width="match_parent"\n    android:layout_height="wrap_content"\n'
                '    android:minHeight="48dp"\n    android:gravity="center_vertical"\n'
                '    android:paddingLeft="16dp"\n    android:paddingRight="16dp"%s />\n'
                % ("CheckedTextView" if mark else "TextView", ANDROID,
                   '\n    android:checkMark="?android:attr/%s"' % mark if mark else ""))
    root_el = view_element(classes, root, remote) if root else None
    if root_el and not (classes.is_group(root) or classes.android_base(root) is None):
        # a non-group root: the layout is that one view
        tag, extra = xml_tag(root_el)
        text = ' android:text="%s"' % escape(sentence(lay.name)) if "TextView" in classes.chain(root) else ""
        return ('<?xml version="1.0" encoding="utf-8"?>\n' + MARK + '\n<%s%s xmlns:android="%s"\n'
                '    android:layout_width="match_parent"\n    android:layout_height="wrap_content"%s />\n'
                % (tag, extra, ANDROID, text))
    root_el = root_el or "LinearLayout"
    linear = root_el == "LinearLayout" or "LinearLayout" in classes.chain(root or "")
    relative = "RelativeLayout" in classes.chain(root or "")
    prev = None
    tag, extra = xml_tag(root_el)
    height = "wrap_content" if lay.item and not any(
        choose_type(classes, v["types"]) in LIST_LIKE for v in lay.views.values()) else "match_parent"
    # a long plain screen scrolls, so that all of it can be seen
    scroll = (root is None and not remote and height == "match_parent" and len(lay.order) >= 8 and
              not any(choose_type(classes, v["types"]) in LIST_LIKE or v["container"] or
                      choose_type(classes, v["types"]) == SUPPORT["ViewPager"]
                      for v in lay.views.values()))
    lines = ['<?xml version="1.0" encoding="utf-8"?>', MARK]
    ind = ""
    if scroll:
        lines += ['<ScrollView xmlns:android="%s"' % ANDROID,
                  '    android:layout_width="match_parent"',
                  '    android:layout_height="match_parent"',
                  '    android:fillViewport="true">']
        ind = "    "
        height = "wrap_content"
    lines += [ind + '<%s%s%s' % (tag, extra, "" if scroll else ' xmlns:android="%s"' % ANDROID)]
    if lay.root_id:
        lines.append(ind + '    android:id="@+id/%s"' % lay.root_id)
    lines += [ind + '    android:layout_width="match_parent"',
              ind + '    android:layout_height="%s"' % height]
    if linear:
        lines.append(ind + '    android:orientation="vertical"')
    lines[-1] += ">"
    lines += render_views(classes, lay, 4 + len(ind), linear, relative, "match_parent" if not scroll else "wrap_content", remote)
    if lay.root_id and not lay.order:
        # clicked as a whole: a label so that there is something to click
        lines += [ind + '    <TextView', ind + '        android:layout_width="match_parent"',
                  ind + '        android:layout_height="wrap_content"',
                  ind + '        android:padding="16dp"',
                  ind + '        android:text="%s" />' % escape(sentence(re.sub(r"^[a-z]{1,2}_", "", lay.root_id)))]
    lines.append(ind + "</%s>" % tag_close(root_el))
    if scroll:
        lines.append("</ScrollView>")
    return "\n".join(lines) + "\n"


def tag_close(el):
    return "view" if "$" in el else el


# ---------------------------------------------------------------- values

COLOR_WORDS = [
    ("transparent", "#00000000"), ("white", "#FFFFFFFF"), ("black", "#FF000000"),
    ("pink", "#FFE0507A"), ("red", "#FFD93A3A"), ("green", "#FF3A9D4A"), ("orange", "#FFF08A24"),
    ("blue", "#FF2D8CEB"), ("grey", "#FFDDDDDD"), ("gray", "#FFDDDDDD"), ("dark", "#FF555555"),
    ("play_status", "#FF2D8CEB"), ("seq_no_color_1", "#FFE0403A"), ("seq_no_color_2_3", "#FFF08A24"),
    ("seq_no_color_other", "#FF888888"), ("confirm", "#FF2D8CEB"), ("background", "#FFF4F4F4"),
    ("second", "#FF888888"), ("tip", "#FF888888"), ("info", "#FF888888"), ("title", "#FF222222"),
    ("text", "#FF333333"),
]

DIMEN_WORDS = [
    (r"^oneh_dip$", "100dp"), (r"^ten_dip$", "10dp"), (r"^eight_dip$", "8dp"),
    (r"^side_dip$", "16dp"), (r"status_bar_height", "25dp"), (r"mini_bar_height", "56dp"),
    (r"search_height", "48dp"), (r"item_height", "56dp"), (r"text_area_size", "16sp"),
    (r"text_size|_size$", "14sp"), (r"padding_bottom", "12dp"), (r"padding", "8dp"),
    (r"margin_top", "16dp"), (r"margin", "8dp"), (r"height", "48dp"), (r"width", "48dp"),
]


def color_value(name):
    for w, v in COLOR_WORDS:
        if w in name:
            return v
    r, g, b = rgb(hue_of(name), 0.45, 0.55)
    return "#FF%02X%02X%02X" % (r, g, b)


def dimen_value(name):
    m = re.match(r"^(\d+)_?(dip|dp|sp|px)$", name)
    if m:
        return m.group(1) + ("dp" if m.group(2) == "dip" else m.group(2))
    for pat, v in DIMEN_WORDS:
        if re.search(pat, name):
            return v
    return "8dp"


def style_entry(name):
    n = name.lower()
    if n.startswith("animation"):
        return ('<style name="%s" parent="@android:style/Animation">'
                '<item name="android:windowEnterAnimation">@android:anim/fade_in</item>'
                '<item name="android:windowExitAnimation">@android:anim/fade_out</item></style>' % name)
    items = ['<item name="android:windowNoTitle">true</item>']
    if "withoutdim" in n:
        items.append('<item name="android:backgroundDimEnabled">false</item>')
    elif "dim" in n:
        items.append('<item name="android:backgroundDimEnabled">true</item>')
    return '<style name="%s" parent="@android:style/Theme.Dialog">%s</style>' % (name, "".join(items))


def array_entry(name):
    n = name.lower()
    if "quality" in n:
        items = ["Auto (by network)", "Smooth (saves data)", "High quality"]
    elif "singer_category" in n:
        items = ["Hot"] + [chr(c) for c in range(ord("A"), ord("Z") + 1)] + ["#"]
    elif "playlist_category" in n:
        # the first category is the code's "all" value (PlayListFragment compares against it)
        items = ["\u5168\u90e8", "\u534e\u8bed", "\u6b27\u7f8e", "\u6d41\u884c", "\u6447\u6eda",
                 "\u8f7b\u97f3\u4e50", "\u7ecf\u5178", "\u6c11\u8c23"]
    else:
        items = [sentence(name) + " 1", sentence(name) + " 2"]
    return '<string-array name="%s">%s</string-array>' % (
        name, "".join("<item>%s</item>" % escape(i) for i in items))


ANIMS = {
    "slide_in_right": '<translate xmlns:android="%s" android:duration="300" android:fromXDelta="100%%p" android:toXDelta="0" />',
    "slide_out_left": '<translate xmlns:android="%s" android:duration="300" android:fromXDelta="0" android:toXDelta="-100%%p" />',
    "round": '<rotate xmlns:android="%s" android:duration="1000" android:fromDegrees="0" android:toDegrees="360" android:pivotX="50%%" android:pivotY="50%%" android:repeatCount="infinite" android:interpolator="@android:anim/linear_interpolator" />',
    "loading": '<rotate xmlns:android="%s" android:duration="1000" android:fromDegrees="0" android:toDegrees="360" android:pivotX="50%%" android:pivotY="50%%" android:repeatCount="infinite" android:interpolator="@android:anim/linear_interpolator" />',
    "turn2up": '<rotate xmlns:android="%s" android:duration="200" android:fromDegrees="0" android:toDegrees="-180" android:pivotX="50%%" android:pivotY="50%%" android:fillAfter="true" />',
    "turn2bottom": '<rotate xmlns:android="%s" android:duration="200" android:fromDegrees="-180" android:toDegrees="0" android:pivotX="50%%" android:pivotY="50%%" android:fillAfter="true" />',
    "disappear": '<alpha xmlns:android="%s" android:duration="300" android:fromAlpha="1.0" android:toAlpha="0.0" />',
    "away": '<alpha xmlns:android="%s" android:duration="300" android:fromAlpha="1.0" android:toAlpha="0.0" />',
    "out": '<alpha xmlns:android="%s" android:duration="300" android:fromAlpha="1.0" android:toAlpha="0.0" />',
    "appear": '<alpha xmlns:android="%s" android:duration="300" android:fromAlpha="0.0" android:toAlpha="1.0" />',
    "start": '<alpha xmlns:android="%s" android:duration="300" android:fromAlpha="0.0" android:toAlpha="1.0" />',
}


def anim_xml(name, frame_anim):
    if frame_anim:
        return animation_list()
    for key, body in ANIMS.items():
        if key in name:
            return '<?xml version="1.0" encoding="utf-8"?>\n' + body % ANDROID + "\n"
    return ('<?xml version="1.0" encoding="utf-8"?>\n<alpha xmlns:android="%s" android:duration="300" '
            'android:fromAlpha="0.0" android:toAlpha="1.0" />\n' % ANDROID)


def animation_list():
    return ('<?xml version="1.0" encoding="utf-8"?>\n<animation-list xmlns:android="%s" android:oneshot="false">\n'
            '    <item android:drawable="@drawable/gen_frame_a" android:duration="150" />\n'
            '    <item android:drawable="@drawable/gen_frame_b" android:duration="150" />\n'
            '</animation-list>\n' % ANDROID)


def selector_xml(name):
    h = hue_of(name)
    pressed = "#FF%02X%02X%02X" % rgb(h, 0.55, 0.45)
    normal = "#FF%02X%02X%02X" % rgb(h, 0.93, 0.45)
    return ('<?xml version="1.0" encoding="utf-8"?>\n<selector xmlns:android="%s">\n'
            '    <item android:state_pressed="true"><shape><solid android:color="%s" /></shape></item>\n'
            '    <item android:state_selected="true"><shape><solid android:color="%s" /></shape></item>\n'
            '    <item><shape><solid android:color="%s" /></shape></item>\n</selector>\n'
            % (ANDROID, pressed, pressed, normal))


def drawable_png(name):
    n = name.lower()
    light = re.search(r"(^bg_|_bg$|background|input|shadow|welcome|boot|default_|play_background)", n)
    h = 0.0 if re.search(r"wrong|error|fail", n) else hue_of(name)
    color = rgb(h, 0.86 if light else 0.5, 0.5 if light else 0.6)
    size = 96 if re.search(r"(default_|welcome|boot|recommend|large|album|artist|bg_)", n) else 48
    return png(size, size, color)


# ---------------------------------------------------------------- main

def main():
    files = [JFile(p) for p in java_files(CLASS_ROOTS)]
    own = [jf for jf in files if any(jf.path.startswith(r + "/") for r in JAVA)]
    classes = Classes(files)
    refs, users = scan_refs(own)
    have, layout_ids = existing_res()
    def missing(t):
        return sorted(n for n in refs.get(t, ()) if n not in have.get(t, set()))
    counts = {}

    # strings
    args = string_arg_counts(own)
    entries = []
    for n in missing("string"):
        text = escape(sentence(n)).replace("'", "\\'")
        k = args.get(n, 0)
        if k:
            text += ": " + " ".join("%%%d$s" % (i + 1) for i in range(k))
        entries.append('<string name="%s">%s</string>' % (n, text))
    add_values("gen_strings.xml", entries)
    counts["string"] = len(entries)

    entries = []
    for n in missing("color"):
        if "list_text_color" in n:
            # a list row's text on a selector background: light while pressed
            write_new(os.path.join(RES, "color", n + ".xml"),
                      '<?xml version="1.0" encoding="utf-8"?>\n<selector xmlns:android="%s">\n'
                      '    <item android:state_pressed="true" android:color="#FFFFFFFF" />\n'
                      '    <item android:state_selected="true" android:color="#FFFFFFFF" />\n'
                      '    <item android:color="%s" />\n</selector>\n' % (ANDROID, color_value(n)))
        else:
            entries.append('<color name="%s">%s</color>' % (n, color_value(n)))
    add_values("gen_colors.xml", entries)
    counts["color"] = len(entries)

    entries = ['<dimen name="%s">%s</dimen>' % (n, dimen_value(n)) for n in missing("dimen")]
    add_values("gen_dimens.xml", entries)
    counts["dimen"] = len(entries)

    entries = [style_entry(n) for n in missing("style")]
    add_values("gen_styles.xml", entries)
    counts["style"] = len(entries)

    entries = [array_entry(n) for n in missing("array")]
    add_values("gen_arrays.xml", entries)
    counts["array"] = len(entries)

    # styleables: the indices read after obtainStyledAttributes(attrs, R.styleable.X)
    entries = []
    for n in missing("styleable"):
        reads = {}
        for jf, pos in users[("styleable", n)]:
            m = re.search(r"(\w+)\s*=\s*[\w.()]*obtainStyledAttributes\([^;]*R\.styleable\." + n, jf.text)
            if not m:
                continue
            for g in re.finditer(r"\b" + m.group(1) + r"\.get(\w+)\(\s*(\d+)", jf.text):
                idx = int(g.group(2))
                var = re.search(r"(\w+)\s*=\s*" + m.group(1) + r"\.get" + g.group(1) + r"\(\s*" + g.group(2), jf.text)
                reads.setdefault(idx, (g.group(1), var.group(1) if var else "attr%d" % idx))
        fmt = {"String": "string", "Int": "integer", "Integer": "integer", "ResourceId": "reference",
               "Boolean": "boolean", "Color": "color", "Dimension": "dimension",
               "DimensionPixelSize": "dimension", "Float": "float", "Drawable": "reference"}
        attrs = ["<attr name=\"%s\" format=\"%s\" />" % (reads[i][1], fmt.get(reads[i][0], "string"))
                 for i in sorted(reads)]
        entries.append('<declare-styleable name="%s">%s</declare-styleable>' % (n, "".join(attrs)))
    add_values("gen_attrs.xml", entries)
    counts["styleable"] = len(entries)

    # anims
    c = 0
    for n in missing("anim"):
        frame = any(re.search(r"setImageResource\s*\(\s*R\.anim\." + n, jf.text) for jf, _ in users[("anim", n)])
        if write_new(os.path.join(RES, "anim", n + ".xml"), anim_xml(n, frame)):
            c += 1
    counts["anim"] = c

    # layouts
    layouts = layouts_from_java(own, classes, refs.get("layout", set()), layout_ids)
    c = 0
    grown = 0
    for n in sorted(refs.get("layout", ())):
        path = os.path.join(RES, "layout", n + ".xml")
        if n not in have.get("layout", set()) or not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read()
        if MARK not in text:
            continue
        # a layout this script made earlier takes the views that later code looks up
        present = set(re.findall(r'@\+id/(\w+)', text))
        new_ids = [v for v in layouts[n].order if v not in present]
        if not new_ids:
            continue
        full = render_layout(classes, layouts[n])
        blocks = [b.group(0) for v in new_ids for b in
                  [re.search(r" *<[^\n]+\n *android:id=\"@\+id/%s\"[^>]*/>\n" % v, full)] if b]
        i = text.rfind("</")
        if re.search(r"^<ScrollView", text, re.M):
            i = text.rfind("</", 0, i)
        if blocks and i > 0 and not DRY:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text[:i] + "".join(blocks) + text[i:])
            grown += len(blocks)
            layout_ids.update(new_ids)
    counts["views added to earlier layouts"] = grown
    for n in missing("layout"):
        lay = layouts[n]
        xml = render_layout(classes, lay)
        if write_new(os.path.join(RES, "layout", n + ".xml"), xml):
            c += 1
            layout_ids.update(re.findall(r"@\+id/(\w+)", xml))
    counts["layout"] = c
    # ids found in no layout
    have2, layout_ids2 = existing_res()
    known = layout_ids | layout_ids2 | have2.get("id", set())
    entries = ['<item type="id" name="%s" />' % n for n in sorted(refs.get("id", ())) if n not in known]
    entries_ids = entries
    add_values("gen_ids.xml", entries)
    counts["id"] = len(entries)

    # drawables
    c = 0
    frame_drawables = set()
    for jf in own:
        for m in re.finditer(r"\(\s*AnimationDrawable\s*\)\s*[\w.()]*getDrawable\s*\(\s*R\.drawable\.(\w+)", jf.text):
            frame_drawables.add(m.group(1))
    for n in missing("drawable"):
        uses = [jf.text[pos - 40:pos] for jf, pos in users[("drawable", n)]]
        if n in frame_drawables:
            ok = write_new(os.path.join(RES, "drawable", n + ".xml"), animation_list())
        elif ("selector" in n or re.search(r"(^|_)bg_btn|btn_bg|button_bg", n)) and all(re.search(r"set(BackgroundResource|Selector)\s*\(\s*$", u) for u in uses):
            ok = write_new(os.path.join(RES, "drawable", n + ".xml"), selector_xml(n))
        else:
            ok = write_new(os.path.join(RES, "drawable", n + ".png"), drawable_png(n))
        c += ok
    counts["drawable"] = c
    if "gen_image" not in have.get("drawable", set()):
        write_new(os.path.join(RES, "drawable", "gen_image.png"), png(48, 48, rgb(0.6, 0.6, 0.35)))
    # frames for the frame animations (voice_anim, loading views, anim/ animation-lists)
    for nm, l in (("gen_frame_a", 0.35), ("gen_frame_b", 0.65)):
        if nm not in have.get("drawable", set()):
            write_new(os.path.join(RES, "drawable", nm + ".png"), png(48, 48, rgb(0.58, l, 0.6)))
    if "gen_loading_frames" not in have.get("drawable", set()):
        write_new(os.path.join(RES, "drawable", "gen_loading_frames.xml"), animation_list())

    # xml (appwidget providers)
    c = 0
    for n in missing("xml"):
        lay = None
        for jf, _ in users[("xml", n)]:
            m = re.search(r"R\.layout\.(\w+)", jf.text)
            lay = lay or (m.group(1) if m else None)
        body = ('<?xml version="1.0" encoding="utf-8"?>\n<appwidget-provider xmlns:android="%s"\n'
                '    android:minWidth="250dp"\n    android:minHeight="40dp"\n'
                '    android:updatePeriodMillis="0"%s />\n'
                % (ANDROID, '\n    android:initialLayout="@layout/%s"' % lay if lay else ""))
        c += write_new(os.path.join(RES, "xml", n + ".xml"), body)
    counts["xml"] = c

    # appwidget-provider info for each widget provider, for the manifest's meta-data
    for jf in own:
        chain = classes.chain(jf.fqcn)
        if not any(c.endswith("AppWidgetProviderBase") or c.endswith("AppWidgetProvider") for c in chain[1:]):
            continue
        m = re.search(r"getLayoutId\s*\(\s*\)\s*\{[^}]*?R\.layout\.(\w+)", jf.text)
        if not m:
            continue
        lay = m.group(1)
        cells = re.search(r"_(\d)_(\d)_", lay + "_")
        w, h = (int(cells.group(1)), int(cells.group(2))) if cells else (4, 1)
        body = ('<?xml version="1.0" encoding="utf-8"?>\n<appwidget-provider xmlns:android="%s"\n'
                '    android:minWidth="%ddp"\n    android:minHeight="%ddp"\n'
                '    android:updatePeriodMillis="0"\n    android:initialLayout="@layout/%s" />\n'
                % (ANDROID, 70 * w - 30, 70 * h - 30, lay))
        name = re.sub(r"_layout$", "", lay) + "_info"
        if name not in have.get("xml", set()):
            counts["xml"] += write_new(os.path.join(RES, "xml", name + ".xml"), body)
    if "--why" in sys.argv:
        print("layouts with no looked-up views:", " ".join(sorted(
            n for n in missing("layout") if not layouts[n].views and not layouts[n].root_id)) or "-")
        print("ids in values/gen_ids.xml only:", " ".join(
            e.split('"')[3] for e in entries_ids) or "-")
        print("ids guessed into the file's main layout:", " ".join(
            "%s->%s" % (v, ",".join(l)) for v, l in sorted(WEAK_PLACED)) or "-")
    print("created: " + ", ".join("%s %d" % kv for kv in sorted(counts.items())))
    print("named: " + ", ".join("%s %d" % (t, len(refs[t])) for t in sorted(refs)))


if __name__ == "__main__":
    main()
