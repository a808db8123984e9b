#!/usr/bin/env python3
"""Builds every data file the game reads, in its plainest working form.

Usage: make_data.py OUTDIR        writes the files under OUTDIR (the build passes
                                  target/generated-resources/data, which goes on the class path root)
       make_data.py OUTDIR --java  also prints the Measurable.names/sizes lines to paste after a change

Layouts of every file follow the readers (DataInputStream, big endian): b = signed byte,
ub = unsigned byte, s = short, i = int; 16.16 fixed point where 65536 = 1.0 (FX).
Each table below is one readable line per entry: change the line, rerun the build, and copy the
new size into Measurable.sizes (ResourceTableTest fails until the two agree).
"""
import math
import os
import struct
import sys
import zlib

FX = 65536
HERE = os.path.dirname(os.path.abspath(__file__))


def b(*v): return struct.pack('>%db' % len(v), *v)
def ub(*v): return struct.pack('>%dB' % len(v), *v)
def s(*v): return struct.pack('>%dh' % len(v), *v)
def i(*v): return struct.pack('>%di' % len(v), *v)


def utf(text):
    """DataOutputStream.writeUTF for plain ASCII text."""
    data = text.encode('ascii')
    return s(len(data)) + data


def png(width, height, rgba):
    """A one-colour PNG (colour type 6, 8 bits per channel)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgba) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def silent_wav(samples=800, rate=8000):
    """RIFF WAVE, 8-bit mono PCM of silence (value 128): the first byte 'R' selects audio/x-wav."""
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


# ------------------------------------------------------------------------------------------------
# Images: blank placeholders. Many resource ids share one file.
# ------------------------------------------------------------------------------------------------
IMAGES = {                      # path: (width, height, RGBA)
    '/img/sheet.png': (32, 32, (0, 0, 0, 0)),        # sprite sheets (SpriteAnimData bank)
    '/img/icon.png': (16, 16, (255, 255, 255, 0)),   # layout images and status icons
    '/img/map.png': (256, 256, (40, 80, 40, 255)),   # career event map (drawLayer 3)
    '/img/sky.png': (64, 24, (120, 160, 220, 255)),  # skyline strip, one per track style
    '/img/para.png': (64, 16, (80, 110, 80, 255)),   # parallax strip, one per track style
    '/img/road.png': (352, 64, (96, 96, 96, 255)),   # road texture: 64 rows, wider than any slice
    '/img/font.png': (8, 8, (0, 0, 0, 0)),           # font glyph images (fonts use system faces)
}
SHEET_IDS = [54, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 30,
             37, 44, 55, 57, 63, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 82, 95,
             16, 21, 26]        # last three: the garage's car sheets (one per car picture)
ICON_IDS = [1, 2, 3, 4, 38, 45, 60, 62, 77, 78, 79, 80, 81, 90]
SKY_IDS = [83, 85, 87]          # style 2 / 0 / 1
PARALLAX_IDS = [84, 86, 88]
MAP_ID, ROAD_ID = 61, 93

# ------------------------------------------------------------------------------------------------
# Code-side tables (mirrored in the Java interfaces)
# ------------------------------------------------------------------------------------------------
FONT_DATA_IDS = [96, 97, 98, 99]       # ResourceIds.dataIds
FONT_IMAGE_IDS = [100, 101, 102, 103]  # ResourceIds.imageIds
STRINGS_BASE = 104                     # language L's strings = resource 104 + L
LANGUAGES = ['en', 'fr']
LANGUAGE_COUNT_ID = 116
SOUND_ID = 115                         # one silent sound shared by every sound id (after the languages)

# MIDP font per font index: face (0 system), style (0 plain, 1 bold), size (8 small, 0 medium, 16 large)
FONTS = [
    (0, 0, 8),    # 0 small: menu items, HUD
    (0, 1, 0),    # 1 medium bold: titles
    (0, 0, 8),    # 2 small: paged texts
    (0, 1, 16),   # 3 large bold: big banners
]


# ------------------------------------------------------------------------------------------------
# R36 palette: RGB triplets. Named entries, the rest a grey ramp.
# ------------------------------------------------------------------------------------------------
PALETTE = {0: (0, 0, 0), 1: (255, 255, 255), 2: (200, 30, 30), 3: (30, 160, 30), 4: (40, 60, 200),
           5: (240, 210, 0), 6: (128, 128, 128), 7: (64, 64, 64), 8: (0, 160, 200), 9: (230, 120, 0),
           234: (0, 0, 0),          # start-up clear colour
           235: (255, 220, 0)}      # results chart


def palette():
    return b''.join(ub(*PALETTE.get(n, (n, n, n))) for n in range(256))


# ------------------------------------------------------------------------------------------------
# R0 animation frames: 282 frames; each part = s value, ub fields, fields (type + payload).
# Field types used: 10 colour (ub palette index), 4 fill rect (s x, y, w, h), 7 anchor (s x, y).
# Every frame has 8 parts (drawn by part index: sizes, levels, trophy states); part 0 largest.
# ------------------------------------------------------------------------------------------------
FRAME_COUNT = 282
FRAME_SIZE = {                      # frame: (colour, width, height) of part 0
    226: (5, 80, 20),               # countdown banner
    228: (2, 8, 8),                 # lock icon
    259: (5, 12, 12), 260: (5, 12, 12),   # trophy icon / carousel (parts: locked, granted, special)
    269: (2, 40, 6), 270: (2, 8, 8),      # pursuit meter / alarm
    261: (9, 8, 8), 278: (8, 8, 8), 279: (3, 8, 8),   # HUD icons: roadblocks, spike strips, sprint progress
}
GROWING = (229, 245, 246, 247)      # roadside decor: part 0 far (small) .. 7 near (large)
PART_COLOURS = {259: (6, 5, 9), 260: (6, 5, 9)}   # trophies: grey locked, yellow granted, orange special


def frame(n):
    colour, w, h = FRAME_SIZE.get(n, (2 + n % 8, 24, 16))
    parts = []
    for p in range(8):
        k = p if n in GROWING else 7 - p
        pw, ph = max(2, w * (k + 1) // 8), max(2, h * (k + 1) // 8)
        c = PART_COLOURS[n][min(p, 2)] if n in PART_COLOURS else colour
        fields = ub(10, c) + ub(4) + s(-pw // 2, -ph, pw, ph) + ub(7) + s(0, -ph)
        parts.append(s(100) + ub(3) + fields)
    return ub(len(parts)) + b''.join(parts)


def frames():
    return b''.join(frame(n) for n in range(FRAME_COUNT))


def sprite_rects():
    """R56: 391 x (ub image slot, s x, y, w, h); no frame draws them, all point at slot 0."""
    return b''.join(ub(0) + s(0, 0, 8, 8) for _ in range(391))


# ------------------------------------------------------------------------------------------------
# Strings: resource 104 + L = u2 count, count x writeUTF. Text id n is string n.
# ------------------------------------------------------------------------------------------------
def read_strings(lang):
    table = {} if lang == 'en' else dict(enumerate(read_strings('en')))   # missing ids: English
    with open(os.path.join(HERE, 'strings_%s.txt' % lang), encoding='ascii') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            num, _, text = line.partition(' ')
            table[int(num)] = text
    return [table.get(n, '') for n in range(max(table) + 1)]


def strings(lang):
    texts = read_strings(lang)
    return struct.pack('>H', len(texts)) + b''.join(utf(t) for t in texts)


# ------------------------------------------------------------------------------------------------
# Screen flow (R47). Event = (type, code, param).
# Types: L R U D = keys, SEL = fire/5/left soft, BACK = right soft, FOCUS = menu item selected,
# END = state animation finished. Codes: JUMP (replace the stack), PUSH, POP, REPLACE (top);
# any other code is the scene's setParam(code, param) (comments name them).
# ------------------------------------------------------------------------------------------------
L, R, U, D, SEL, BACK, FOCUS, END = 1, 2, 3, 4, 5, 6, 7, 8
JUMP, PUSH, POP, REPLACE = 1, 2, 3, 4
MAIN = 9            # garage setParam 9: jump to the main menu (7 or 8)

# Menu items: (label text id or ('key', scene text key), showFlag, [events]); mode 2 = vertical.
MENUS = {
    'language': [(('key', 117 + n), 0, [(SEL, 18, n)]) for n in range(len(LANGUAGES))],  # 18: set language n
    'sound': [(302, 0, [(SEL, 5, 0)]), (303, 0, [(SEL, 5, 1)])],       # 5: sound on (0) / off (1)
    'main': [(305, 0, [(SEL, 32, 0)]),          # career: intro first time, then the map
             (306, 0, [(SEL, 31, 0)]),          # cop career
             (307, 0, [(SEL, JUMP, 35)]),       # quick race: the showroom's car races (34)
             (308, 0, [(SEL, JUMP, 10)]),       # garage
             (350, 0, [(SEL, JUMP, 35)]),       # showroom
             (309, 0, [(SEL, JUMP, 11)]),       # options
             (310, 0, [(SEL, JUMP, 20)]),       # help
             (311, 0, [(SEL, JUMP, 21)]),       # about
             (312, 0, [(SEL, JUMP, 22)]),       # trophies
             (314, 3, [(SEL, 56, 0)]),          # more games, shown when available (56: open it)
             (313, 0, [(SEL, JUMP, 24)])],      # exit
    'cop': [(316, 0, [(SEL, 36, 28)]),          # the map: its cop events (blue) set the cop mode (51)
            (317, 0, [(SEL, 33, 0)]),
            (307, 0, [(SEL, 35, 0)]),           # quick race, cop mode (35)
            (315, 0, [(SEL, MAIN, 0)])],
    'options': [(349, 0, [(SEL, 14, 0)]),       # music (14: toggle)
                (318, 0, [(SEL, 16, 0)]),       # vibration
                (319, 0, [(SEL, 15, 0)]),       # help hints
                (320, 0, [(SEL, 17, 0)]),       # units km / mi
                (321, 0, [(SEL, PUSH, 12)]),    # language
                (355, 0, [(SEL, 10, 0)]),       # new career (10: confirm if the tutorial is done)
                (317, 0, [(SEL, 33, 0)]),       # tutorial
                (315, 0, [(SEL, MAIN, 0)])],
    'upgrades': [(343 + slot, 0, [(FOCUS, 27, slot), (SEL, 28, 0)]) for slot in range(4)],
    'new_career': [(302, 0, [(SEL, 11, 0)]), (303, 0, [(SEL, POP, 0)])],
    'hub': [(327, 0, [(SEL, MAIN, 0)])],
    'details': [(328, 0, [(SEL, 42, 0)]),       # race this event
                (329, 0, [(SEL, 23, 0)]),       # choose the car first
                (315, 0, [(SEL, 43, 0)])],      # back to the map
    'results': [(327, 0, [(SEL, 45, 0)]), (341, 0, [(SEL, 44, 0)])],
    'pause': [(335, 0, [(SEL, POP, 0)]), (336, 0, [(SEL, PUSH, 54)]), (309, 0, [(SEL, PUSH, 52)]),
              (310, 0, [(SEL, PUSH, 53)]), (337, 0, [(SEL, PUSH, 55)])],
    'pause_options': [(349, 0, [(SEL, 14, 0)]), (318, 0, [(SEL, 16, 0)]), (319, 0, [(SEL, 15, 0)]),
                      (315, 0, [(SEL, POP, 0)])],
    'restart': [(302, 0, [(SEL, JUMP, 40)]), (303, 0, [(SEL, POP, 0)])],
    'quit': [(302, 0, [(SEL, JUMP, 50)]), (303, 0, [(SEL, POP, 0)])],
}
MENU_ORDER = list(MENUS)
# Labels shown beside option items: scene text keys (the current value).
VALUE_KEYS = {('options', 0): 1, ('options', 1): 2, ('options', 2): 3, ('options', 3): 132,
              ('upgrades', 0): 79, ('upgrades', 1): 80, ('upgrades', 2): 81, ('upgrades', 3): 82,
              ('pause_options', 0): 1, ('pause_options', 1): 2, ('pause_options', 2): 3}

PAGED = [(U, 8, 0), (D, 7, 0)]         # 8 / 7: paged text up / down
CAR_KEYS = [(L, 20, 0), (R, 19, 0)]    # 20 / 19: previous / next owned car
MAP = [(U, 47, 0), (D, 48, 0), (R, 49, 0), (L, 50, 0), (SEL, 51, 0), (BACK, MAIN, 0)]

# state: (layout group, menu, [state events]); -1 = none. Menu scene 0-35, race scene 36-56.
STATES = {
    0: (0, 'language', []),                        # language choice (first run)
    1: (1, 'sound', []),                           # sound prompt
    2: (2, None, [(END, JUMP, 3)]),                # splash 1 (input locked)
    3: (3, None, [(END, JUMP, 4)]),                # splash 2
    4: (4, None, []),                              # loading; the scene moves on
    5: (5, None, [(END, MAIN, 0)]),                # title
    6: (4, None, []),                              # loading after a race
    7: (7, 'main', []),                            # main menu (more games available)
    8: (7, 'main', []),                            # main menu
    9: (9, 'cop', [(BACK, MAIN, 0)]),              # cop career menu
    10: (10, None, CAR_KEYS + [(SEL, PUSH, 13), (BACK, MAIN, 0)]),   # garage: owned cars
    11: (11, 'options', [(BACK, MAIN, 0)]),        # options
    12: (0, 'language', [(BACK, POP, 0)]),         # language from the options (18 jumps to 11)
    13: (13, 'upgrades', [(BACK, POP, 0)]),        # upgrades: focus picks the slot (27), 28 buys
    15: (15, 'new_career', [(BACK, POP, 0)]),      # start a new career?
    16: (16, None, [(SEL, JUMP, 28), (BACK, JUMP, 28)]),   # racer career intro
    17: (17, None, [(SEL, JUMP, 9), (BACK, JUMP, 9)]),     # cop career intro
    18: (18, None, [(SEL, JUMP, 28), (BACK, JUMP, 28)]),   # after the tutorial (racer)
    19: (18, None, [(SEL, JUMP, 9), (BACK, JUMP, 9)]),     # after the tutorial (cop)
    20: (20, None, PAGED + [(SEL, MAIN, 0), (BACK, MAIN, 0)]),   # help (text 26)
    21: (21, None, PAGED + [(SEL, MAIN, 0), (BACK, MAIN, 0)]),   # about (text 23)
    22: (22, None, [(L, 52, 0), (R, 53, 0), (SEL, MAIN, 0), (BACK, MAIN, 0)]),  # trophies
    23: (23, None, []),                            # router to the main menu
    24: (89, None, []),                            # exit
    26: (26, 'hub', [(BACK, MAIN, 0)]),            # after a race
    27: (27, None, CAR_KEYS + [(SEL, 21, 0), (BACK, MAIN, 0)]),     # choose a car for the event
    28: (28, None, MAP),                           # racer event map
    29: (29, 'details', [(BACK, 43, 0)]),          # event details
    30: (28, None, MAP),                           # unused: no map code runs in 30 (cop events are on 28)
    33: (33, None, [(SEL, 29, 0), (BACK, 29, 0)]), # notice (29: next notice or close)
    34: (33, None, [(SEL, POP, 0), (BACK, POP, 0)]),   # first-visit notice of 26 / 28 (text 100)
    35: (35, None, CAR_KEYS + [(SEL, 34, 0), (BACK, MAIN, 0)]),     # quick race's car (34: race it if owned)
    36: (36, None, []),                            # race loading
    37: (-1, None, []),                            # transit: the scene moves on to 38
    38: (90, None, []),                            # fly-in
    39: (91, None, [(BACK, PUSH, 51)]),            # countdown
    40: (40, None, [(END, REPLACE, 37)]),          # (re)start: cue 37, then 37
    41: (92, None, [(BACK, PUSH, 51)]),            # racing
    42: (42, None, []),                            # finished
    43: (43, None, []),                            # lost
    44: (44, None, []),                            # busted
    45: (45, None, [(SEL, 46, 0)]),                # results (46: back to the menu)
    46: (46, 'results', []),                       # results (45: menu or quit confirm, 44: retry)
    47: (46, 'results', []),                       # career results
    48: (48, None, [(SEL, POP, 0), (BACK, POP, 0)]),   # tutorial pop-up
    49: (92, None, [(BACK, PUSH, 51)]),            # racing (variant)
    50: (50, None, []),                            # quit to the menu
    51: (51, 'pause', [(BACK, POP, 0)]),           # pause
    52: (52, 'pause_options', [(BACK, POP, 0)]),   # pause: options
    53: (53, None, PAGED + [(SEL, POP, 0), (BACK, POP, 0)]),    # pause: help (text 26)
    54: (54, 'restart', [(BACK, POP, 0)]),         # restart?
    55: (55, 'quit', [(BACK, POP, 0)]),            # quit?
    56: (54, 'quit', [(BACK, POP, 0)]),            # skip the tutorial?
}
STATE_COUNT = 57


def event(e):
    return b(e[0], e[1]) + s(e[2])


def flow():
    out = b(STATE_COUNT)
    for n in range(STATE_COUNT):
        group, menu, events = STATES.get(n, (-1, None, []))
        out += s(group, MENU_ORDER.index(menu) if menu else -1) + b(len(events))
        out += b''.join(event(e) for e in events)
    out += b(len(MENU_ORDER))
    for name in MENU_ORDER:
        items = MENUS[name]
        out += b(2, len(items))                      # mode 2 = vertical
        for label, flag, events in items:
            out += s(flag) + b(len(events)) + b''.join(event(e) for e in events)
    return out


# ------------------------------------------------------------------------------------------------
# Layout (R59): groups of quads over vertices (x, y in 176x208 screen pixels; the relative parts
# are 0), keyframes and items. Anchors: 17 = TOP|HCENTER, 20 = TOP|LEFT, 24 = TOP|RIGHT.
# ------------------------------------------------------------------------------------------------
COLOURS = [(0, 0, 0), (20, 30, 90), (240, 200, 0), (255, 255, 255), (90, 90, 90), (170, 20, 20)]
BLACK, BLUE, YELLOW, WHITE, GREY, RED = range(6)
LAYOUT_IMAGES = ICON_IDS                      # GameCanvas.hudImages (61 is the garage's own): loaded when listed
W, H = 176, 208
TOP_CENTRE, TOP_LEFT, TOP_RIGHT = 17, 20, 24
QUAD_SHORTS = {0: 1, 1: 1, 2: 1, 3: 1, 4: 3, 5: 3, 6: 4, 7: 4, 8: 1, 9: 5, 10: 5, 11: 2}
MENU_ITEM = 10                                # ms between menu item times


class Group:
    def __init__(self):
        self.quads, self.items, self.verts, self.keys = [], [], [], []

    def _add(self, kind, points, payload):
        first = len(self.verts)
        self.verts += points
        self.quads.append((kind, payload))
        return first

    def rect(self, colour, x1, y1, x2, y2):           # 0: colour rect
        return self._add(0, [(x1, y1), (x2, y2)], ub(colour))

    def layer(self, n, x1, y1, x2, y2):               # 1: scene drawLayer(n, rect)
        return self._add(1, [(x1, y1), (x2, y2)], ub(n))

    def at(self, n, x, y):                            # 2: scene drawAt(n, x, y)
        return self._add(2, [(x, y)], ub(n))

    def text(self, text_id, x, y, font=0, anchor=TOP_CENTRE):   # 4: text id
        return self._add(4, [(x, y)], s(text_id, anchor, font))

    def key(self, key, x, y, font=0, anchor=TOP_CENTRE):        # 5: scene text by key
        return self._add(5, [(x, y)], s(key, anchor, font))

    def item(self, time, kind, value=0):              # 0 menu item, 1 cue, 2 end marker
        self.items.append((time, kind, value))

    def move(self, vertex, field, keys):              # keys: (time, value, easing 0 step/1 linear)
        for time, value, easing in keys:
            self.keys.append((vertex * 4 + field, easing, time, value))

    def data(self):
        out = b(len(self.quads), len(self.items))
        out += b''.join(s(t) + b(k, v) for t, k, v in self.items)
        out += b(len(self.verts)) + b''.join(s(x, y) + ub(0, 0) for x, y in self.verts)
        out += s(len(self.keys)) + b''.join(s(f) + b(e) + s(t, v) for f, e, t, v in self.keys)
        return out + b''.join(b(kind) + payload for kind, payload in self.quads)


def screen(title=None, colour=BLUE):
    g = Group()
    g.rect(colour, 0, 0, W, H)
    if title is not None:
        g.text(title, W // 2, 8, font=1)
    return g


def menu_items(g, menu, x1, x2, top, step=14):
    """Item labels and a highlight bar that steps to item i at its time (i * MENU_ITEM)."""
    items = MENUS[menu]
    bar = g.rect(GREY, x1, top - 1, x2, top + step - 3)
    for n in range(len(items)):
        g.item(n * MENU_ITEM, 0)
    g.move(bar, 1, [(n * MENU_ITEM, top - 1 + n * step, 0) for n in range(len(items))])
    g.move(bar + 1, 1, [(n * MENU_ITEM, top + step - 3 + n * step, 0) for n in range(len(items))])
    for n, (label, _, _) in enumerate(items):
        y = top + n * step
        if (menu, n) in VALUE_KEYS:                   # label on the left, current value on the right
            g.text(label, x1 + 8, y, anchor=TOP_LEFT)
            g.key(VALUE_KEYS[(menu, n)], x2 - 8, y, anchor=TOP_RIGHT)
        elif isinstance(label, tuple):
            g.key(label[1], W // 2, y)
        else:
            g.text(label, W // 2, y)


def menu_screen(title, menu, top=40, colour=BLUE):
    g = screen(title, colour)
    menu_items(g, menu, 8, W - 8, top)
    return g


def dialog(keys=(), texts=(), menu=None):
    """A box in the middle of the screen over the states below it."""
    g = Group()
    g.rect(WHITE, 14, 58, W - 14, 150)
    g.rect(BLUE, 16, 60, W - 16, 148)
    y = 66
    for t in texts:
        g.text(t, W // 2, y)
        y += 14
    for k in keys:
        g.key(k, W // 2, y)
        y += 14
    if menu:
        menu_items(g, menu, 30, W - 30, y + 10)
    return g


def splash(text_id, end, font=1):
    g = screen(None, BLACK)
    g.text(text_id, W // 2, 96, font=font)
    g.item(end, 2)                                    # end of the intro: its END event fires
    return g


def paged(title, layer, page=65):
    g = screen(title)
    g.layer(layer, 8, 28, W - 8, H - 20)              # 5: text 23, 6: text 26 (pages)
    g.key(page, W // 2, H - 16)                       # page n/m
    return g


def row(g, label, key, y):
    """A label (text id, or a scene text key as ('key', n)) on the left, a scene text key on the right."""
    if isinstance(label, tuple):
        g.key(label[1], 16, y, anchor=TOP_LEFT)
    else:
        g.text(label, 16, y, anchor=TOP_LEFT)
    g.key(key, W - 16, y, anchor=TOP_RIGHT)


def cars(title, extra=False):
    g = screen(title)
    g.at(6, W // 2, 74)                               # car picture
    g.at(29, W // 2, 74)                              # lock when not owned
    g.key(114, W // 2, 26, font=1)                    # car name, or "Locked n/m"
    rows = [(('key', 181), 182), (('key', 183), None), (356, 95)]   # top speed, handling bar (owned cars), price
    rows += [(360, 5)] if extra else []               # the car's value
    rows += [(357, 4)] + ([(358, 8)] if extra else [])   # money, reputation
    rows += [(343 + n, 79 + n) for n in range(4)]     # upgrade slot ratings
    for n, (label, key) in enumerate(rows):
        y = 80 + 12 * n
        if key is None:
            g.key(label[1], 16, y, anchor=TOP_LEFT)
            g.at(30, W - 40, y + 4)
        else:
            row(g, label, key, y)
    g.item(1, 2)                                      # intro ends at once
    for n, cue in enumerate((8, 9, 10, 11)):          # car change cues, 100 ms each
        g.item(1000 + 200 * n, 1, cue)
        g.item(1100 + 200 * n, 2)
    return g


def race(title=None, hud=True):
    g = Group()
    g.at(1, 0, 0)                                     # 3D view and overlays
    if hud:
        g.key(147, 4, 4, anchor=TOP_LEFT)             # race time
        g.key(86, W - 4, 4, anchor=TOP_RIGHT)         # position
        g.key(149, W - 4, H - 16, anchor=TOP_RIGHT)   # speed
    if title is not None:
        g.rect(BLACK, 0, 84, W, 112)
        g.text(title, W // 2, 88, font=1)
    return g


def race_hud():
    """The racing HUD; items of other modes than the race's draw nothing."""
    g = race()
    g.key(103, 4, 16, anchor=TOP_LEFT)                # lap n/total
    g.at(23, 8, 38)                                   # sprint: progress icon and %
    g.key(168, 14, 28, anchor=TOP_LEFT)
    g.at(17, 5, 42)                                   # knockout: racers left
    g.at(16, 5, 42)                                   # speed trap: cameras passed
    g.at(4, W - 28, 18)                               # chase gauge
    g.at(8, W - 12, 24)                               # chase target in range
    g.at(20, W - 24, 162)                             # cop: spike strips and roadblocks left
    g.key(157, W - 4, 152, anchor=TOP_RIGHT)
    g.at(21, W - 24, 176)
    g.key(158, W - 4, 166, anchor=TOP_RIGHT)
    g.layer(2, 4, H - 48, 48, H - 4)                  # track map with the cars
    g.at(7, W - 30, H - 24)                           # nitro
    return g


def layout_groups():
    g = {}
    g[0] = menu_screen(300, 'language')
    g[1] = menu_screen(301, 'sound', top=80)
    g[2] = splash(348, 1500)
    g[3] = splash(347, 1500, font=3)
    g[4] = screen(332)
    g[4].key(67, W // 2, 100)                         # loading progress
    g[5] = splash(347, 2000, font=3)
    g[7] = menu_screen(304, 'main', top=30)
    g[9] = menu_screen(306, 'cop', top=60)
    g[10] = cars(308, extra=True)
    g[11] = menu_screen(309, 'options', top=40)
    g[13] = menu_screen(342, 'upgrades', top=60)
    g[13].text(356, 16, 140, anchor=TOP_LEFT)         # next level's price
    g[13].key(83, W - 16, 140, anchor=TOP_RIGHT)
    g[13].text(357, 16, 160, anchor=TOP_LEFT)         # money
    g[13].key(4, W - 16, 160, anchor=TOP_RIGHT)
    g[15] = dialog(texts=(323,), menu='new_career')
    g[16] = screen(305)
    g[16].text(324, W // 2, 80)
    g[16].text(353, W // 2, 94)
    g[17] = screen(306)
    g[17].text(325, W // 2, 80)
    g[17].text(354, W // 2, 94)
    g[18] = screen(326)
    g[18].text(78, W // 2, 180)
    g[20] = paged(310, 6)                             # help: text 26, as in the race's pause
    g[21] = paged(311, 5)                             # about: text 23
    g[22] = screen(312)
    for n, x in enumerate((24, 56, 88, 120, 152)):    # carousel 24-28, selected at the centre
        g[22].at(24 + n, x, 60)
    g[22].at(22, W // 2, 90)
    g[22].key(160, W // 2, 110, font=1)               # trophy name
    g[22].key(161, W // 2, 130)                       # trophy description
    g[23] = screen()
    g[24] = Group()                                   # race: message while not racing
    g[24].key(169, W // 2, 60, font=1)
    g[26] = menu_screen(340, 'hub', top=100)
    g[26].key(87, W // 2, 36)                         # race time
    g[26].key(94, W // 2, 50)                         # the last race's prize
    row(g[26], 358, 8, 68)                            # reputation
    row(g[26], 359, 58, 80)                           # total score
    g[26].layer(1, W // 2 - 30, 124, W // 2 + 30, 184)   # the recent races
    g[27] = cars(329)
    g[28] = screen(330)
    g[28].layer(3, 0, 24, W, H - 36)                  # the map with its 24 markers
    g[28].at(19, W // 2, 100)                         # lock on a locked event
    g[28].key(130, W // 2, H - 32)                    # event name
    g[28].key(68, W // 2, H - 18)                     # event type
    g[28].key(133, W - 8, H - 18, anchor=TOP_RIGHT)   # its stars, or "Locked"
    g[28].key(156, W - 8, H - 18, anchor=TOP_RIGHT)
    g[29] = menu_screen(331, 'details', top=150)
    g[29].layer(4, 8, 24, 24, 40)                     # event icon
    g[29].key(130, W // 2, 26)                        # name
    g[29].key(71, W // 2, 38)                         # type
    for n in range(4):                                # the type's labels and values (laps, best, stars)
        g[29].key(171 + n, 16, 50 + 12 * n, anchor=TOP_LEFT)
        g[29].key(176 + n, W - 16, 50 + 12 * n, anchor=TOP_RIGHT)
    for n in range(3):                                # prizes for 1st, 2nd, 3rd: 3, 2, 1 stars
        g[29].text(178 + n, 16, 98 + 12 * n, anchor=TOP_LEFT)
        g[29].key(139 - n, W - 16, 98 + 12 * n, anchor=TOP_RIGHT)
        g[29].key(74 + n, W // 2, 98 + 12 * n)        # the tier's goal
    g[33] = dialog(keys=(98,))                        # 98 and 99 give the same text
    g[35] = cars(350)
    g[36] = screen(None, BLACK)
    g[38] = screen(None, GREY)                        # garage backdrop (drawAt 2)
    g[39] = screen(None, BLUE)                        # menu backdrop
    g[40] = screen(None, BLACK)
    g[40].item(0, 1, 37)                              # cue 37 (restart)
    g[40].item(1, 2)
    g[41] = screen(None, BLACK)                       # race backdrop
    g[42] = race(338)
    g[42].at(18, W - 20, 94)                          # continue mark
    g[43] = race(339)
    g[43].at(18, W - 20, 94)
    g[44] = race(230)
    g[45] = race(340, hud=False)
    g[46] = menu_screen(340, 'results', top=150, colour=BLACK)
    g[46].key(86, W // 2, 26)                         # place
    for n in range(7):                                # time, rating, top speed, best lap, distance or busts, races (prize), target beaten
        row(g[46], ('key', 140 + n), (147, 148, 149, 150, 151, 89, 153)[n], 40 + 12 * n)
    g[46].key(159, W // 2, 128)                       # passed
    g[48] = dialog(keys=(112, 113))
    g[50] = screen(None, BLACK)
    g[51] = menu_screen(334, 'pause', top=60)
    g[52] = menu_screen(309, 'pause_options', top=60)
    g[53] = paged(310, 6, page=66)                    # the race's page counter
    g[54] = dialog(keys=(112, 113), menu='restart')   # texts by state: 46/51 and 204/47
    g[55] = dialog(keys=(112, 113, 108), menu='quit')   # 197, 204, and 47 or 213 in the tutorial
    g[68] = screen(332, BLACK)                        # race loading overlay
    g[68].key(67, W // 2, 100)                        # loading progress
    g[68].key(70, W // 2, 116)                        # track style
    g[88] = Group()                                   # trophy pop-up at y 104: leaves after 3 s
    bar = g[88].rect(RED, 0, 0, W, 20)
    label = g[88].key(162, W // 2, 4)
    g[88].move(bar, 1, [(2500, 0, 0), (3000, 200, 1)])
    g[88].move(bar + 1, 1, [(2500, 20, 0), (3000, 220, 1)])
    g[88].move(label, 1, [(2500, 4, 0), (3000, 204, 1)])
    g[89] = screen(333)
    g[90] = race_hud()
    g[91] = race_hud()
    g[92] = race_hud()
    g[92].key(169, W // 2, 40, font=1)                # race messages
    g[92].at(31, W // 2, H - 30)                      # pursuit meter
    return g


def layout():
    groups = layout_groups()
    count = max(groups) + 1
    all_groups = [groups.get(n, Group()) for n in range(count)]
    quads = sum(1 + QUAD_SHORTS[k] for g in all_groups for k, _ in g.quads)
    verts = sum(len(g.verts) for g in all_groups)
    keys = sum(len(g.keys) for g in all_groups)
    items = sum(len(g.items) for g in all_groups)
    out = b(count, len(COLOURS)) + b''.join(ub(*c) for c in COLOURS)
    out += b(len(LAYOUT_IMAGES)) + s(*LAYOUT_IMAGES)
    out += s(quads, 4 * verts, 3 * keys, 3 * items)
    return out + b''.join(g.data() for g in all_groups)


# ------------------------------------------------------------------------------------------------
# Game tables
# ------------------------------------------------------------------------------------------------
# R6 cars. The short fields are ids the code draws or loads, so each is kept a valid one:
# sheet = unread; ai1, ai2 = AI car frames (the race); ai3 = garage car picture's sheet (a
# Lifecycle.resourceIds entry the garage loads), ai4 = the frame the garage draws;
# turnL/turnR = turn frames; maskA/maskB = asset masks >> 14 (the race loads the packTable
# entries sharing a bit: 1 << 16 = bit 30, 1 << 6 = bit 20, ...);
# flags: 1 career car, 8 civilian; reward = event whose win gives the car (-1 none).
BODY = [165, 158, 151, 144, 200, 172, 179, 186, 193]      # body frame per steer band (4 = straight)
OVERLAY = [210, 209, 208, 207, 215, 211, 212, 213, 214]   # overlay frame per steer band
GEARS = [(4 * FX, 200), (3 * FX, 250), (2 * FX, 300), (3 * FX // 2, 360)]   # (torque, rpm): the top speed at which steering holds the loop's bend
CAR_FIELDS = ('sheet name maskA maskB ai1 ai2 ai3 ai4 turnL turnR price upgrade flags '
              'accel brake upgradeI handling unlock reward').split()
CARS = [  # sheet name maskA maskB ai1..ai4 turnL turnR price upgrade flags accel brake upgradeI handling unlock reward
    (16, 282, 1 << 16, 1 << 17, 100, 101, 16, 103, 90, 91, 10000, FX, 1, FX, FX, FX, 2 * FX, -1, -1),    # starter
    (21, 283, 1 << 6, 1 << 7, 104, 105, 21, 107, 90, 91, 20000, FX, 1, FX, FX, FX, 2 * FX, 1000, 13),  # rival
    (26, 284, 1 << 10, 1 << 11, 108, 109, 26, 111, 90, 91, 0, FX, 8, FX, FX, FX, 2 * FX, -1, -1),      # civilian
    (16, 285, 1 << 4, 1 << 5, 112, 113, 16, 115, 90, 91, 0, FX, 0, FX, FX, FX, 2 * FX, -1, -1),        # cop
]
CAR_BOUNDS = (-19114, -13653, 19114, 13653)   # x0, z0, x1, z1 (16.16), loaded x1.2: the code's own car box (curveOffsets)


def car_table():
    out = ub(len(CARS))
    for c in CARS:
        f = dict(zip(CAR_FIELDS, c))
        out += s(f['sheet'], f['name']) + i(f['maskA'], f['maskB'])
        out += s(f['ai1'], f['ai2'], f['ai3'], f['ai4']) + s(*BODY) + s(*OVERLAY)
        out += s(f['turnL'], f['turnR']) + i(f['price'], f['upgrade'], f['flags']) + i(*CAR_BOUNDS)
        out += i(f['accel'], f['brake'], f['upgradeI'], f['handling'], f['unlock'])
        out += s(f['reward']) + b(len(GEARS)) + b''.join(i(t, r) for t, r in GEARS)
    return out


# R94 upgrades: slots 0 rpm, 1 torque, 2 accel/brake, 3 multiplier; levels (cost, factor 16.16).
UPGRADE_LEVELS = [(1000, FX + FX // 10), (2000, FX + FX // 5), (3000, FX + 3 * FX // 10), (4000, FX + 2 * FX // 5)]
UPGRADES = [(0, UPGRADE_LEVELS) for slot in range(4)]   # four levels: the garage shows and sells 4


def upgrade_table():
    out = b(len(UPGRADES))
    for power, levels in UPGRADES:
        out += s(power) + b(len(levels)) + b''.join(i(c, f) for c, f in levels)
    return out


def limits():
    # R64 per object kind (the track pieces' kinds 0-24): s limit, b flags (16: never spawned),
    # s points (applyAction 2), i speed lost in an obstacle hit (16.16); all 0.
    return b(25) + (s(0) + b(0) + s(0) + i(0)) * 25


# R89 road-piece models: bounds (x0, z0, x1, z1) and centre-line points (x, y, z, curve k), 16.16.
# One point per piece: the road runs from it to the next cell's point (Grid joins them).
PIECE_LEN = 40
PIECE_BOUNDS = (-8 * FX, 0, 8 * FX, PIECE_LEN * FX)
MODELS = [
    (PIECE_BOUNDS, [(0, 0, 0, 0)]),     # 0 straight
    (PIECE_BOUNDS, [(0, 0, 0, 2)]),     # 1 bend (used by the loop)
]


def models():
    out = b(len(MODELS))
    for bounds, parts in MODELS:
        out += i(*bounds) + b(len(parts)) + b''.join(i(x, y, z) + b(k) for x, y, z, k in parts)
    return out


# R92 tracks: style (environment 0-2), flags (1 laps, 2 point to point), skin, geometry file.
TRACKS = [(0, 1, 0, 48), (1, 2, 1, 49)]


def tracks():
    return b(len(TRACKS)) + b''.join(b(st) + s(fl) + b(sk) + i(p) for st, fl, sk, p in TRACKS)


def road_rows():
    """R91: tables 0-3 = widths, offsets, alt widths, alt offsets; row 0 far .. 63 near."""
    widths = [40 + 2 * r for r in range(64)]
    offsets = [w // 2 for w in widths]
    return b(4) + b''.join(s(*t) for t in (widths, offsets, widths, offsets))


# Track geometry. Cells: (x, z, ry degrees, flags, model, curve, decor); pieces: (x, z, kind).
# Kinds: 3 opponent, 4 cop, 6/7 civilian, 18 start, 19 finish, 21 speed camera.
def loop_track(cells=18):
    """Bend pieces turned 360 / cells degrees each, end to end round a closed loop."""
    out, x, z = [], 0.0, 0.0
    for n in range(cells):
        ry = n * 360 // cells
        out.append((int(x * FX), int(z * FX), ry, 0, 1, 0, 0))
        a = math.radians(ry)
        x, z = x - PIECE_LEN * math.sin(a), z + PIECE_LEN * math.cos(a)
    return out


def piece_point(cells, n, along=0.5):
    x, z, ry = cells[n][0], cells[n][1], cells[n][2]
    a = math.radians(ry)
    return (int(x - along * PIECE_LEN * FX * math.sin(a)), int(z + along * PIECE_LEN * FX * math.cos(a)))


LOOP = loop_track()
LOOP_PIECES = [(0, 18), (17, 19), (4, 21), (12, 21), (8, 4), (3, 6), (10, 6), (14, 7)]
LINE = [(0, n * PIECE_LEN * FX, 0, 0, 0, 0, 0) for n in range(10)]
LINE_PIECES = [(0, 18), (8, 19), (5, 21), (3, 6)]   # no parked cop on the first events' track: its rams fill the bust meter


def track(cells, pieces):
    out = b(len(cells)) + b''.join(i(x, z) + s(ry) + b(fl) + s(m) + i(c) + s(d)
                                   for x, z, ry, fl, m, c, d in cells)
    out += s(len(pieces))
    for cell, kind in pieces:
        along = {18: 0.1, 19: 0.9}.get(kind, 0.5)      # start near the cell's start, finish near its end
        out += i(*piece_point(cells, cell, along)) + s(kind)
    return out


# R46 events: the 24 career map markers and the tutorial (24). Types: 0 sprint, 1 circuit,
# 2 knockout, 3 speed trap, 4 escape, 5 pursuit, 6 cordon (5, 6: the cop career), 7 tutorial.
# Tracks: 0 loop (laps), 1 point to point (1 lap). Cars: opponents (car table indices).
# Required: the event to win first (-1: open from the start). Goals (1, 2, 3 stars) by type.
EVENTS = [  # type track laps cars  map x, y, required
    (0, 1, 1, [1, 1, 1],  32,  40, -1),   # 0 sprint
    (1, 0, 2, [1, 1, 1],  70,  40, -1),   # 1 circuit
    (2, 0, 2, [1, 1, 1], 108,  40, -1),   # 2 knockout
    (3, 1, 1, [],        146,  40, -1),   # 3 speed trap
    (4, 1, 1, [],        184,  40, -1),   # 4 escape
    (5, 0, 2, [1, 0, 2], 222,  40, -1),   # 5 pursuit
    (6, 0, 2, [1, 0, 2],  32,  96, -1),   # 6 cordon
    (0, 1, 1, [1, 1, 1],  70,  96,  0),   # 7 sprint
    (1, 0, 2, [1, 1, 1], 108,  96,  1),   # 8 circuit
    (2, 0, 2, [1, 1, 1], 146,  96,  2),   # 9 knockout
    (3, 0, 2, [],        184,  96,  3),   # 10 speed trap
    (4, 1, 1, [],        222,  96,  4),   # 11 escape
    (5, 0, 2, [1, 0, 2],  32, 152,  5),   # 12 pursuit
    (6, 0, 2, [1, 0, 2],  70, 152,  6),   # 13 cordon
    (0, 1, 1, [1, 1, 1], 108, 152,  7),   # 14 sprint
    (1, 0, 2, [1, 1, 1], 146, 152,  8),   # 15 circuit
    (2, 0, 2, [1, 1, 1], 184, 152,  9),   # 16 knockout
    (3, 0, 2, [],        222, 152, 10),   # 17 speed trap
    (4, 1, 1, [],         32, 208, 11),   # 18 escape
    (5, 0, 2, [1, 0, 2],  70, 208, 12),   # 19 pursuit
    (6, 0, 2, [1, 0, 2], 108, 208, 13),   # 20 cordon
    (0, 1, 1, [1, 1, 1], 146, 208, 14),   # 21 sprint
    (1, 0, 2, [1, 1, 1], 184, 208, 15),   # 22 circuit
    (2, 0, 2, [1, 1, 1], 222, 208, 16),   # 23 knockout
    (7, 0, 1, [1, 0, 2], 128, 128, -1),   # 24 tutorial (its cop half chases one of these, as a cop event)
]
RIVAL_SPEEDS = (FX // 2, FX)   # the rivals' speed range (0 to 1.0: cruising at 126 to 192 km/h); suspects keep 0
LIMITS = {6: 20}   # cordon: the time to bust in (s; 0: 240)
GOALS = {3: (100, 150, 200), 4: (180, 120, 90), 5: (180, 120, 90), 6: (1, 2, 3)}   # distance, s, s, busts
BLOCKS = {5: (3, 2), 6: (3, 2), 7: (1, 1)}   # the cop's roadblocks and spike strips (keys 1, 3), by type
# A cop event lists suspect cars of two kinds besides the player's own (prepareAllowedCars swaps it out, and
# spawnFlanker picks a kind other than the last).


def events():
    out = b(len(EVENTS))
    for n, (etype, track_no, laps, cars, x, y, required) in enumerate(EVENTS):
        tier = n // 8   # the level: the first events have no traffic and no cops; both rise with it
        out += b(0, 0, tier, etype) + s(track_no, 257 + n) + b(0, 0, 0, laps)   # name: text 257 + n
        out += i(3 * FX, 3000, 2000, 1000, tier * FX // 3, tier * FX // 3, 0)   # distance, prizes for 3/2/1 stars, traffic, cops ramming, limit
        out += b(len(cars), 1, tier, tier, *BLOCKS.get(etype, (0, 0)))   # opponents, skill, chasers, roadblock cops, roadblocks, spike strips
        out += i(*[g * FX for g in GOALS.get(etype, (0, 0, 0))]) + i(*(RIVAL_SPEEDS if etype < 5 else (0, 0))) + i(LIMITS.get(etype, 0), x, y, 0, 0, 0, 0)   # rival speeds, duration (s)
        out += s(0, required, -1) + i(0) + b(0, len(cars)) + s(*cars)   # icon kind 0
    return out


# ------------------------------------------------------------------------------------------------
# The resource table: index -> (path, bytes). Indices not listed are unused (null, size 0).
# ------------------------------------------------------------------------------------------------
def resources():
    table = {0: ('/anim.bin', frames()), 6: ('/cars.bin', car_table()), 36: ('/pal.bin', palette()),
             46: ('/events.bin', events()), 47: ('/flow.bin', flow()), 48: ('/track0.bin', track(LOOP, LOOP_PIECES)),
             49: ('/track1.bin', track(LINE, LINE_PIECES)), 56: ('/rects.bin', sprite_rects()),
             59: ('/layout.bin', layout()), 64: ('/limits.bin', limits()), 89: ('/models.bin', models()),
             91: ('/roads.bin', road_rows()), 92: ('/tracks.bin', tracks()), 94: ('/upgrades.bin', upgrade_table()),
             SOUND_ID: ('/silence.wav', silent_wav()),
             LANGUAGE_COUNT_ID: ('/langs.bin', i(len(LANGUAGES)))}
    images = {p: png(*spec) for p, spec in IMAGES.items()}
    for ids, path in ((SHEET_IDS, '/img/sheet.png'), (ICON_IDS, '/img/icon.png'), ([MAP_ID], '/img/map.png'),
                      (SKY_IDS, '/img/sky.png'), (PARALLAX_IDS, '/img/para.png'), ([ROAD_ID], '/img/road.png'),
                      (FONT_IMAGE_IDS, '/img/font.png')):
        for r in ids:
            table[r] = (path, images[path])
    for n, (face, style, size) in enumerate(FONTS):
        table[FONT_DATA_IDS[n]] = ('/font%d.bin' % n, ub(face, style, size))
    for n, lang in enumerate(LANGUAGES):
        table[STRINGS_BASE + n] = ('/lang_%s.bin' % lang, strings(lang))
    return table


# Files read by path, outside the table: the "more games" data (any bytes: the menu item shows when
# it exists).
FILES = {'/moregames': b'more games'}


def main(argv):
    out_dir = argv[1]
    table = resources()
    for path, data in set(table.values()) | set(FILES.items()):
        target = os.path.join(out_dir, path.lstrip('/'))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, 'wb') as f:
            f.write(data)
    if '--java' in argv:
        count = max(table) + 1
        print('    String[] names = {')
        for n in range(count):
            print('        %-22s // %d' % (('"%s",' % table[n][0]) if n in table else 'null,', n))
        print('    };')
        print('    int[] sizes = {')
        for n in range(count):
            print('        %-22s // %d' % ('%d,' % (len(table[n][1]) if n in table else 0), n))
        print('    };')


if __name__ == '__main__':
    main(sys.argv)
